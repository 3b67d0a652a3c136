/*
 * Robolectric tests for the contextual action mode on the main item list. A long press starts a
 * selection, taps add rows to it, and the bar's menu restarts, deletes, shares or exports the
 * selected items. Static helpers store items through the ItemsManager singleton, start
 * MainActivity, and idle the main looper after each simulated gesture so that queued UI work runs
 * before anything is asserted. Results are read back from the manager's items and logs and from
 * the visible rows, and undo is pressed through the snackbar's button.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;

import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BulkActionsTest extends AppTestCase {

    /**
     * Builds an item with increment 1 and a fixed colour, then stores it through the manager. With
     * no categories passed, the item gets an empty list. Tests call this before start() so that
     * the list already holds the items when the activity comes up.
     */
    static Item item(String title, String reference, double initial, double current, Category... categories) {
        Item item = new Item();
        item.title = title;
        item.reference = reference;
        item.initial = initial;
        item.current = current;
        item.increment = 1;
        item.color = 0xff33b5e5;
        item.categories = Arrays.asList(categories);
        ItemsManager.getInstance(RuntimeEnvironment.getApplication()).addItem(item);
        return item;
    }

    static MainActivity start() {
        // setup() drives the activity through create, start and resume. Idling afterwards runs the
        // work posted during creation before the test reads any views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The list of the page shown ("all" is first). */
    static ListView list(MainActivity activity) {
        // Idles first so the adapter reflects the latest changes before the view is handed out.
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.lv_items);
    }

    static View row(ListView list, int position) {
        // getChildAt takes an index among the laid-out children, not an adapter position, so the
        // first visible position is subtracted. With nothing scrolled, position 1 maps to child 1.
        // A row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, int position) {
        // The position also serves as the row id. In action mode this tap toggles the row's
        // selection, as the select-all title change in the first test shows.
        list.performItemClick(row(list, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The menu of the contextual action bar, as the user sees it. */
    static Menu actionMenu(MainActivity activity) {
        // The appcompat context bar holds the mode's views, and only its ActionMenuView child
        // carries the menu. If no such child is found, the method returns null.
        ViewGroup bar = activity.findViewById(androidx.appcompat.R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        return null;
    }

    static Menu longPress(MainActivity activity, int position) {
        // Asserts that the long click was consumed, then idles so the action mode exists before
        // its menu is looked up.
        assertTrue(row(list(activity), position).performLongClick());
        ShadowLooper.idleMainLooper();
        return actionMenu(activity);
    }

    static void click(Menu menu, int id) {
        // performIdentifierAction returns false when no item handles the id, so a missing or
        // disabled action fails here instead of later.
        assertTrue(menu.performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    private static List<Item> items() {
        return ItemsManager.getInstance(RuntimeEnvironment.getApplication()).getItems();
    }

    private static List<LogEvent> logs(Item item) {
        // The range runs from the epoch to the largest date, so every log of the item is returned.
        return ItemsManager.getInstance(RuntimeEnvironment.getApplication()).getLogs(item.id, new Date(0), new Date(Long.MAX_VALUE));
    }

    @Test
    public void longPressSelectsAndRestartsWithUndo() {
        // Bolt is stored after Apple, and the manager lists it first. So position 0 and
        // items().get(0) are Bolt (initial 1, current 7), and index 1 is Apple (initial 0, current
        // 5).
        item("Apple", "A1", 0, 5);
        item("Bolt", "B2", 1, 7);
        MainActivity activity = start();

        // The title still reads "select all" because only one of the two rows is selected. Tapping
        // the second row selects everything, so the title flips.
        Menu menu = longPress(activity, 0);
        assertTrue(activity.isInActionMode());
        assertEquals(activity.getString(R.string.select_all), menu.findItem(R.id.action_select_all).getTitle());
        tap(list(activity), 1);
        assertEquals(activity.getString(R.string.unselect_all), menu.findItem(R.id.action_select_all).getTitle());

        // Restart brings each selected count back to its initial value: Bolt goes from 7 to 1 and
        // Apple from 5 to 0. The action mode closes afterwards.
        click(menu, R.id.action_restart);
        assertFalse(activity.isInActionMode());
        assertEquals(1.0, items().get(0).current, 0);
        assertEquals(0.0, items().get(1).current, 0);
        // The restart is the first log entry returned for Bolt.
        assertEquals(LogEvent.EventType.RESTART, logs(items().get(0)).get(0).getEventType());
        assertEquals("1", ((android.widget.TextView) row(list(activity), 0).findViewById(R.id.tv_count)).getText().toString());

        // a new selection before the undo leaves the undo to the restarted items
        click(longPress(activity, 0), R.id.action_select_all);
        // Undo restores 7 and 5 and removes the restart logs, so each item has only its CREATE
        // entry left.
        activity.findViewById(com.github.mrengineer13.snackbar.R.id.snackButton).performClick();
        assertEquals(7.0, items().get(0).current, 0);
        assertEquals(5.0, items().get(1).current, 0);
        for (Item item : items()) {
            assertEquals(1, logs(item).size());
            assertEquals(LogEvent.EventType.CREATE, logs(item).get(0).getEventType());
        }
    }

    @Test
    public void selectAllTogglesAndDeleteUndoKeepsCategories() {
        ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());
        // Only Apple is linked to Tools. After the undo, the test checks that this link came back.
        Category tools = manager.addCategory("Tools");
        item("Apple", "A1", 0, 5, tools);
        item("Bolt", "B2", 1, 7);
        MainActivity activity = start();

        Menu menu = longPress(activity, 0);
        // Tapping the only selected row again clears the selection. The three select-all clicks
        // that follow cycle the title: all rows selected, then none, then all again before the
        // delete.
        tap(list(activity), 0);
        click(menu, R.id.action_select_all);
        assertEquals(activity.getString(R.string.unselect_all), menu.findItem(R.id.action_select_all).getTitle());
        click(menu, R.id.action_select_all);
        assertEquals(activity.getString(R.string.select_all), menu.findItem(R.id.action_select_all).getTitle());
        click(menu, R.id.action_select_all);

        click(menu, R.id.action_delete);
        assertTrue(items().isEmpty());
        // The list is re-read through list(), which idles first, so the count reflects the
        // deletion.
        assertEquals(0, list(activity).getCount());
        activity.findViewById(com.github.mrengineer13.snackbar.R.id.snackButton).performClick();
        assertEquals(2, list(activity).getCount());
        List<Item> inTools = manager.getItems(tools.getId());
        assertEquals(1, inTools.size());
        assertEquals("Apple", inTools.get(0).title);
    }

    @Test
    public void shareAndExportWithStoragePermission() throws Exception {
        item("Apple, red", "A1", 0, 5);
        item("Bolt", "B2", 1, 7);
        MainActivity activity = start();

        // Position 1 is Apple. The shared text joins the title, the reference in brackets and the
        // current count.
        click(longPress(activity, 1), R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Apple, red (A1): 5", share.getStringExtra(Intent.EXTRA_TEXT));

        // the export goes to shared storage, which asks for the permission (legacy storage)
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // The share leaves the action mode open, so the same bar's menu is read again for the
        // export.
        Menu menu = actionMenu(activity);
        click(menu, R.id.action_export);
        assertFalse(activity.isInActionMode());
        // The activity asks for storage with request code 20. The test answers with the same code
        // to reach its result handler.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.required_storage_export), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "inventory");
        // On denial the activity shows a toast and writes nothing. listFiles gives null because
        // the folder was never created.
        assertNull(dir.listFiles());

        // The export closed the action mode, so a new long press is needed before selecting all
        // and exporting again.
        menu = longPress(activity, 0);
        click(menu, R.id.action_select_all);
        click(menu, R.id.action_export);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow grant makes a permission check agree with the GRANTED result passed in next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertEquals(activity.getString(R.string.util_file_saved, files[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        // Rows follow the list order, Bolt first. "Apple, red" is quoted because it contains a
        // comma. Both value columns are 0 because the items were made without a unit value.
        assertEquals("Name,Reference,Count,Unit value,Total value\nBolt,B2,7,0,0\n\"Apple, red\",A1,5,0,0\n",
                new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
    }
}
