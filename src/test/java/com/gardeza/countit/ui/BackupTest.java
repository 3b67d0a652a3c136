/*
 * Drives backup export and import through SettingsActivity and ItemPickerActivity, starting from
 * two items: Screws, which has every field set and a "Metal" category, and Nails, which keeps
 * defaults. Export starts the picker for a result, selects all, confirms, and hands the picker's
 * result back to settings. The saved path is then read from the latest toast. Import opens the
 * picker over a file's items, either from a file chosen through ACTION_GET_CONTENT or from an
 * ACTION_VIEW intent. Comparisons use describe, which flattens each stored field and the item's
 * categories to text.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.backup.BackupUtils;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.util.FileUtils;
import com.gardeza.inventory.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackupTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ItemsManager manager = ItemsManager.getInstance(app);

    @Before
    public void addItems() {
        // the import task runs at once, its result on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Screws gets a non-default value in every field describe prints, so any field lost in a
        // round trip changes the text.
        Category metal = manager.addCategory("Metal");
        Item screws = new Item();
        screws.title = "Screws";
        screws.reference = "S1";
        screws.initial = 10;
        screws.current = 7.5;
        screws.increment = 2.5;
        screws.unitaryValue = 0.2;
        screws.color = 0xFF3F51B5;
        screws.hasLimit = true;
        screws.limit = 100;
        screws.hasLimitMin = true;
        screws.limitMin = 1;
        screws.notes = "box";
        screws.categories = Arrays.asList(metal);
        manager.addItem(screws);
        Item nails = new Item();
        nails.title = "Nails";
        nails.increment = 1;
        manager.addItem(nails);
    }

    /** The picker the settings screen has just opened, driven to its result. */
    private void pick(SettingsActivity settings, Boolean keepCategories) {
        // Only valid right after settings has started the picker for a result; the picker is built
        // from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        ItemPickerActivity picker = Robolectric.buildActivity(ItemPickerActivity.class, started.intent).setup().get();
        // Lets work posted to the main looper finish before the checkbox and menu are used.
        shadowOf(Looper.getMainLooper()).idle();
        // Null leaves the keep-categories checkbox as the picker sets it.
        if (keepCategories != null) {
            ((CheckBox) picker.findViewById(R.id.cb_keep_categories)).setChecked(keepCategories);
        }
        shadowOf(picker).clickMenuItem(R.id.action_select_all);
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        assertTrue(picker.isFinishing());
        // Returns the picker's result to settings the way the system would, which is what triggers
        // the export or the import.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Fields are joined without separators, so equal strings mean the same values in the same
     * order.
     */
    private static String describe(List<Item> items, ItemsManager manager) {
        StringBuilder text = new StringBuilder();
        for (Item i : items) {
            text.append(i.title).append(i.reference).append(i.initial).append(i.current).append(i.increment)
                    .append(i.unitaryValue).append(i.color).append(i.hasLimit).append(i.limit).append(i.hasLimitMin)
                    .append(i.limitMin).append(i.notes);
            // Categories come from the database by item id, not from i.categories. For that reason
            // the export test checks the loaded categories separately.
            for (Category category : manager.getItemCategories(i.id)) {
                text.append(category.getName());
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Writes the text as UTF-8 to a new temp file and returns a file Uri that the activity can
     * open like a chosen document.
     */
    private static Uri write(String content) throws Exception {
        File file = File.createTempFile("backup", ".backup");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return Uri.fromFile(file);
    }

    @Test
    public void exportWritesTheBackupOfThePickedItems() throws Exception {
        // With legacy external storage set, the picker asks for WRITE_EXTERNAL_STORAGE before it
        // finishes, as checked below.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.bt_export).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        ItemPickerActivity picker = Robolectric.buildActivity(ItemPickerActivity.class, started.intent).setup().get();

        // Confirming with nothing selected shows the empty-selection toast instead of finishing.
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        assertEquals(picker.getString(R.string.backup_error_empty), ShadowToast.getTextOfLatestToast());
        shadowOf(picker).clickMenuItem(R.id.action_select_all);
        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        // storage permission is asked first
        assertFalse(picker.isFinishing());
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The grant is delivered by calling the callback directly; the picker finishes only after
        // that.
        picker.onRequestPermissionsResult(20, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        String toast = ShadowToast.getTextOfLatestToast();
        // The toast names the file; everything from its first '/' on is taken as the path.
        String path = toast.substring(toast.indexOf('/'));
        assertTrue(path, new File(path).getName().startsWith("inventory_backup_"));
        // Reads the file back with the V2 loader so its items can be compared with the live ones.
        List<Item> saved = BackupUtils.loadBackupV2(FileUtils.readFile(Uri.fromFile(new File(path)), app), app);
        assertEquals(describe(manager.getItems(), manager), describe(saved, manager));
        // Newest first puts Nails at 0 and Screws at 1. Screws' category is read here from the
        // loaded list itself.
        assertEquals("Metal", saved.get(1).categories.get(0).getName());
    }

    @Test
    public void exportThenImportGivesBackTheItems() throws Exception {
        String before = describe(manager.getItems(), manager);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.bt_export).performClick();
        pick(settings, null);
        String toast = ShadowToast.getTextOfLatestToast();
        Uri file = Uri.fromFile(new File(toast.substring(toast.indexOf('/'))));
        // Items and the only category, Metal, are removed, so the import has to recreate both.
        manager.deleteItems(manager.getItems());
        manager.deleteCategory(manager.getCategories().get(0));

        settings.findViewById(R.id.bt_import).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // Answers the chooser with the exported file, as a document picker would.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // Lets the read's result reach the main looper so that settings opens the picker.
        shadowOf(Looper.getMainLooper()).idle();
        pick(settings, null);

        assertEquals(settings.getString(R.string.backup_success_import), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        // An identical description means every field and the Metal link came back.
        assertEquals(before, describe(manager.getItems(), manager));
    }

    @Test
    public void importKeepsOrDropsCategories() throws Exception {
        // Each item's category list is filled from the database before the backup text is built
        // from the items.
        List<Item> items = new ArrayList<>(manager.getItems());
        for (Item item : items) {
            item.categories = manager.getItemCategories(item.id);
        }
        Uri file = write(BackupUtils.getBackupStringV2(items, app));
        // The same file is imported twice, first keeping categories and then dropping them.
        for (boolean keep : new boolean[]{true, false}) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    new Intent(Intent.ACTION_VIEW, file)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            pick(settings, keep);
        }
        // kept: matched to the existing "Metal"; dropped: no link
        assertEquals(1, manager.getCategories().size());
        List<Item> all = manager.getItems();
        // Two originals plus two items from each of the two imports.
        assertEquals(6, all.size());
        // Only Screws had a category, so the item at index 3 is a Screws copy from the keep pass.
        // The copy at index 1 comes from the drop pass and has no link.
        assertEquals("Metal", manager.getItemCategories(all.get(3).id).get(0).getName());
        assertTrue(manager.getItemCategories(all.get(1).id).isEmpty());
    }

    @Test
    public void importRejectsBadFilesAndReadsV1() throws Exception {
        // Three failure cases: a file that does not exist, text that is not a backup, and a file
        // holding only whitespace.
        Uri missing = Uri.fromFile(new File("/no/such.backup"));
        Uri bad = write("this is not a backup");
        Uri blank = write(" \n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(bad, "application/octet-stream");
        // Checks that an octet-stream VIEW intent resolves to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        for (Uri uri : new Uri[]{missing, bad, blank}) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    new Intent(Intent.ACTION_VIEW, uri)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the missing file gets the not-found message. Bad and blank content share the
            // content message, and both messages are formatted with the Uri.
            int message = uri == missing ? R.string.backup_error_notfound_import : R.string.backup_error_content_import;
            assertEquals(settings.getString(message, uri), ShadowToast.getTextOfLatestToast());
            // A failed read starts no picker.
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        // a plain JSON (V1) backup is still read, and only once when the screen is recreated
        Intent v1 = new Intent(Intent.ACTION_VIEW, write(BackupUtils.getBackupStringV1(manager.getItems(), app)));
        // The activity is set up and then recreated. The single pick on the new instance, followed
        // by no further picker, shows the file was imported once.
        ActivityController<SettingsActivity> opened = Robolectric.buildActivity(SettingsActivity.class, v1).setup();
        shadowOf(Looper.getMainLooper()).idle();
        opened.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        pick(opened.get(), false);
        assertNull(shadowOf(opened.get()).getNextStartedActivityForResult());
        // Two originals plus the two V1 items, so the V1 import ran exactly once.
        assertEquals(4, manager.getItems().size());

        // closed while the file is read: the import stops with its dialog, and no picker opens
        List<Runnable> reading = new ArrayList<>();
        // Holding the read in a list lets the activity be destroyed before the read runs.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        SettingsActivity closed = Robolectric.buildActivity(SettingsActivity.class, v1).setup().destroy().get();
        // Destroying the activity leaves its progress dialog no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The held read runs after destroy, and its result must not start a picker.
        reading.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(closed).getNextStartedActivityForResult());
    }
}
