/*
 * Checks that updateItemsOrder keeps item orders dense: the top item has order n-1, the bottom has
 * 0, and there are no gaps. shown asserts this while it builds the title string, so every
 * comparison also checks the numbering. move looks up both items by title and moves the first onto
 * the second's position.
 */
package com.gardeza.countit.managers;

import static org.junit.Assert.assertEquals;

import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ItemsOrderTest extends AppTestCase {

    /** Titles from the top of the list down, checking the orders run n-1..0 without gaps. */
    private static String shown(ItemsManager manager) {
        List<Item> items = manager.getItems();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Row i from the top must have order size-1-i, so a duplicate or a gap fails here.
            assertEquals(items.size() - 1 - i, items.get(i).order);
            titles.append(items.get(i).title);
        }
        return titles.toString();
    }

    private static Item find(ItemsManager manager, String title) {
        for (Item item : manager.getItems()) {
            if (item.title.equals(title)) {
                return item;
            }
        }
        return null;
    }

    private static void move(ItemsManager manager, String title, String onto) {
        Item from = find(manager, title);
        // The moved item's order and the target's order are both read before the call, together
        // with the id of the moved item.
        manager.updateItemsOrder(from.order, find(manager, onto).order, from.id);
    }

    @Test
    public void movesKeepOrdersDense() {
        ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());
        for (String title : new String[]{"A", "B", "C", "D"}) {
            Item item = new Item();
            item.title = title;
            item.reference = "";
            manager.addItem(item);
        }
        assertEquals("DCBA", shown(manager));
        // Worked: A moves from order 0 onto C at order 2. DCBA becomes DACB, and C and B each
        // shift down by one.
        move(manager, "A", "C");
        assertEquals("DACB", shown(manager));
        // In DACB, D has order 3 and B has order 0, so D drops to the bottom: ACBD.
        move(manager, "D", "B");
        assertEquals("ACBD", shown(manager));
        // Moving an item onto itself leaves both the list and the numbering unchanged.
        move(manager, "C", "C");
        assertEquals("ACBD", shown(manager));
    }
}
