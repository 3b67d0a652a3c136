/*
 * Tests ItemsManager against the app database: deleting items renumbers the rest so a new item
 * lands on top, limits round-trip through updateItem and getItem, and a category move persists.
 * Every test uses the shared instance from getInstance. One check reads categories through a
 * freshly built ItemsManager so that the order it sees comes from storage.
 */
package com.gardeza.countit.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.database.LogEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemsManagerTest extends AppTestCase {
    private final ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void deleteRenumbersOrdersSoANewItemGoesOnTop() {
        for (String name : new String[]{"A", "B", "C", "D"}) {
            add(name);
        }
        // getItems lists the newest item first, so after adding A to D the list is D, C, B, A.
        // Index 1 is C and index 3 is A, which leaves D and B.
        List<Item> items = manager.getItems();
        manager.deleteItems(Arrays.asList(items.get(1), items.get(3)));
        add("E");
        List<String> shown = new ArrayList<>();
        for (Item item : manager.getItems()) {
            shown.add(item.title + item.order);
        }
        // Worked: the remaining B and D are renumbered to 0 and 1 with their relative order kept,
        // so E gets order 2 and is shown first.
        assertEquals(Arrays.asList("E2", "D1", "B0"), shown);
    }

    @Test
    public void limitsAreStoredAsTextWhereEmptyMeansNone() {
        Item item = add("A");
        item.hasLimit = true;
        // A limit of zero is still a limit, so hasLimit must come back true with limit 0 rather
        // than being read as no limit.
        item.limit = 0;
        manager.updateItem(item, false, LogEvent.EventType.EDIT, null, false, false);
        Item saved = manager.getItem(item.id);
        assertTrue(saved.hasLimit);
        assertEquals(0, saved.limit, 0);
        assertFalse(saved.hasLimitMin);

        // Both flags are flipped on the reloaded copy. This checks that clearing one limit and
        // setting the other, with a fractional minimum, are both stored.
        saved.hasLimit = false;
        saved.hasLimitMin = true;
        saved.limitMin = 2.5;
        manager.updateItem(saved, false, LogEvent.EventType.EDIT, null, false, false);
        saved = manager.getItem(item.id);
        assertFalse(saved.hasLimit);
        assertTrue(saved.hasLimitMin);
        assertEquals(2.5, saved.limitMin, 0);
    }

    @Test
    public void categoryOrderIsKeptInTheDatabaseAsShown() {
        for (String name : new String[]{"A", "B", "C"}) {
            manager.addCategory(name);
        }
        // Newly added categories come first, so A, B, C read back as C, B, A.
        List<Category> shown = manager.getCategories();
        assertEquals("[C, B, A]", names(shown));
        // Moving the last shown category (A) to position 0 gives A, C, B. The shown list is passed
        // so positions are taken from what is displayed.
        manager.updateCategoryPosition(shown.get(2), 0, shown);
        assertEquals("[A, C, B]", names(manager.getCategories()));
        // A separate instance holds none of the singleton's state, so a match here shows the order
        // was written to the database.
        assertEquals("[A, C, B]", names(new ItemsManager(RuntimeEnvironment.getApplication()).getCategories()));
    }

    private Item add(String title) {
        Item item = new Item();
        item.title = title;
        manager.addItem(item);
        // Returns the stored copy, which carries the id, on the assumption that the newest item is
        // first in getItems.
        return manager.getItems().get(0);
    }

    private static String names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.getName());
        }
        return names.toString();
    }
}
