/*
 * Robolectric tests for the item form: saving every field, rejecting bad input, and attaching,
 * showing and removing a picture. The form is started from intents captured on the main screen,
 * filled through helpers that set text, answer dialogs and force layout on views nothing has
 * measured, and saved through its confirm action. Results are read from ItemsManager and from the
 * main pager's pages, whose fragments the helpers select as a swipe would. Picture loading runs
 * off the main thread, so waitFor alternates sleeping with advancing the main looper until the
 * image shows.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.TestPurchases;
import com.gardeza.commons.components.SmartFragmentStatePagerAdapter;
import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.automation.Action;
import com.gardeza.countit.iap.Configs;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.iap.iap.StoreActivity;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class CreateItemActivityTest extends AppTestCase {

    @Test
    public void createFromToolbarSavesEveryFieldAndListsItOnAllAndCategoryPages() {
        // Recurrence is a paid feature, so it is bought first for its dialog to save.
        TestPurchases.setPaid(Configs.RECURRENCE_SKU);
        ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addCategory("Food");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_create);
        // The form is started from the intent that the toolbar's create action sent for a result.
        CreateItemActivity form = start(CreateItemActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        type(form, R.id.tv_name, "Screws");
        type(form, R.id.tv_reference, "A1");
        type(form, R.id.tv_initial_value, "5");
        type(form, R.id.tv_increment_value, "2");
        type(form, R.id.tv_value_value, "3");
        type(form, R.id.et_note, "Box 4");

        // a swatch of the grid, then a new colour through the grid's "add"
        form.findViewById(R.id.sp_colors).performClick();
        // Swatch 1 of the grid is selected and read back as 0xffe53935.
        shadowOf((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_colors)).performItemClick(1);
        assertEquals(0xffe53935, ((GridSpinner) form.findViewById(R.id.sp_colors)).getSelectedItem());
        form.findViewById(R.id.sp_colors).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_add).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every shown slider of the picker is set to 0x40. The saved colour is asserted further
        // down as ff404040.
        slide(picker.getWindow().getDecorView(), 0x40);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // "manage" opens the category manager; its result reloads the dialog's list
        form.findViewById(R.id.sp_categories).performClick();
        MaterialDialog categories = (MaterialDialog) ShadowDialog.getLatestDialog();
        categories.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent manage = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CategoryManagerActivity.class.getName(), manage.getComponent().getClassName());
        // A category added while the manager screen is "open" appears once RESULT_OK reloads the
        // dialog. The list then holds Tools and Food, newest first, so child 0 is Tools.
        Category tools = manager.addCategory("Tools");
        shadowOf(form).receiveResult(manage, Activity.RESULT_OK, null);
        ListView list = categories.getCustomView().findViewById(R.id.lv_categories);
        // The dialog's list has never been measured, so it has no children until it is laid out.
        layout(list);
        assertEquals(2, list.getCount());
        list.getChildAt(0).findViewById(R.id.cb_category).performClick();
        categories.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Tools", text(form, R.id.sp_categories));

        // Each limit is switched on by its checkbox before its value is typed.
        form.findViewById(R.id.cb_max_value).performClick();
        type(form, R.id.et_max_value, "20");
        form.findViewById(R.id.cb_min_value).performClick();
        type(form, R.id.et_min_value, "1");
        form.findViewById(R.id.cb_request_description).performClick();

        form.findViewById(R.id.tv_recurrence_value).performClick();
        MaterialDialog recurrence = (MaterialDialog) ShadowDialog.getLatestDialog();
        View group = recurrence.getCustomView();
        ((Spinner) group.findViewById(R.id.sp_action)).setSelection(Action.INCREMENT.ordinal());
        ((Spinner) group.findViewById(R.id.sp_recurrence)).setSelection(2);
        // Idles so the recurrence spinner's selection is handled before the interval is typed. As
        // saved, index 2 gives FREQ=DAILY.
        ShadowLooper.idleMainLooper();
        ((EditText) group.findViewById(R.id.et_interval)).setText("3");
        recurrence.getActionButton(DialogAction.POSITIVE).performClick();

        shadowOf(form).clickMenuItem(R.id.action_confirm);
        assertEquals(form.getString(R.string.item_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Item item = manager.getItems().get(0);
        // A new item starts with its current count equal to the initial value, so both read 5.0.
        assertEquals("Screws A1 5.0 5.0 2.0 3.0 Box 4 ff404040 20.0 1.0", item.title + " " + item.reference + " "
                + item.initial + " " + item.current + " " + item.increment + " " + item.unitaryValue + " " + item.notes
                + " " + Integer.toHexString(item.color) + " " + item.limit + " " + item.limitMin);
        assertTrue(item.hasLimit && item.hasLimitMin && item.requestDescription);
        assertTrue(item.recurrence.startsWith("FREQ=DAILY;INTERVAL=3"));
        assertEquals(Action.INCREMENT.ordinal(), item.recurrenceAction);
        assertEquals(Collections.singletonList(tools), manager.getItemCategories(item.id));

        // Resuming reloads the pager. Page 0 is "all". Tools, added after Food, is page 1 and
        // holds the item, while Food on page 2 is empty.
        main.onResume();
        assertEquals(1, page(main, 0).getCount());
        assertEquals("Screws", ((Item) page(main, 1).getItemAtPosition(0)).title);
        assertEquals(0, page(main, 2).getCount());
    }

    @Test
    public void saveRejectsMissingNameBadNumberAndUnpaidDecimals() {
        CreateItemActivity form = start(CreateItemActivity.class, null);
        // With no name, saving stops at the name check.
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        assertEquals(form.getString(R.string.item_save_name_problem), ShadowToast.getTextOfLatestToast());

        type(form, R.id.tv_reference, "A1");
        // "1,5" is not accepted as a number. "0.5" parses, but decimals are a paid feature.
        type(form, R.id.tv_increment_value, "1,5");
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        assertEquals(form.getString(R.string.item_save_number_problem), ShadowToast.getTextOfLatestToast());

        type(form, R.id.tv_increment_value, "0.5");
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.decimals_message), prompt.getContentView().getText().toString());
        // Accepting the prompt opens the store with the limits product highlighted. Nothing is
        // saved, and the form stays open.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(StoreActivity.class.getName() + Configs.LIMITS_SKU,
                store.getComponent().getClassName() + store.getStringExtra("extra_highlight"));
        assertTrue(ItemsManager.getInstance(form).getItems().isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void imageFromCameraOrGalleryShowsOnFormRowAndDetailsAndDeleteClearsIt() throws Exception {
        // AsyncTasks run inline on the calling thread, so the form's copying is finished when the
        // result call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fake camera activity with an image capture filter makes the capture intent resolve, so
        // the form can offer the camera.
        ComponentName cameraApp = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        CreateItemActivity form = start(CreateItemActivity.class, null);
        type(form, R.id.tv_name, "Crate");
        ImageView picker = form.findViewById(R.id.iv_image_picker);

        picker.performClick();
        choose(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.gardeza.inventory.android.fileprovider", output.getAuthority());
        // The FileProvider URI's last segment names the file in the app's external pictures
        // folder. A real PNG is written there before the camera result comes back.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writePicture(photo);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // The picker's tag holds the path of the picture the form will save.
        assertEquals(photo.getAbsolutePath(), picker.getTag());

        File picked = new File(app.getCacheDir(), "picked.png");
        writePicture(picked);
        picker.performClick();
        choose(1);
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The gallery result is turned into a copy with the same length as the source, and the
        // saved item keeps the copy's path.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String copy = (String) picker.getTag();
        assertEquals(picked.length(), new File(copy).length());
        waitFor(() -> picker.getDrawable() instanceof BitmapDrawable);
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        Item item = ItemsManager.getInstance(app).getItems().get(0);
        assertEquals(copy, item.imagePath);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView rowPicture = row(main).findViewById(R.id.iv_picture);
        waitFor(() -> rowPicture.isShown() && rowPicture.getDrawable() instanceof BitmapDrawable);
        // The list row and the details screen both load the saved picture.
        ImageView detailsPicture = start(ItemDetailsActivity.class, ItemDetailsActivity.create(app, item))
                .findViewById(R.id.iv_picture);
        waitFor(() -> detailsPicture.isShown() && detailsPicture.getDrawable() instanceof BitmapDrawable);

        form = start(CreateItemActivity.class, new Intent(app, CreateItemActivity.class).putExtra("extra_item", item));
        // Deleting the picture and saving clears imagePath. After the main screen resumes, the row
        // hides its picture.
        form.findViewById(R.id.iv_delete).performClick();
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        assertNull(ItemsManager.getInstance(app).getItem(item.id).imagePath);
        main.onResume();
        assertEquals(View.GONE, row(main).findViewById(R.id.iv_picture).getVisibility());
    }

    private static void choose(int which) {
        // The chooser's RecyclerView is laid out so its option rows exist: 0 is the camera and 1
        // the gallery.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        layout(dialog.getRecyclerView());
        dialog.getRecyclerView().getChildAt(which).performClick();
    }

    private static void writePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 ARGB bitmap is compressed to PNG, so the file decodes as a real image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void slide(View view, int value) {
        // Walks the view tree and sets only the sliders that are shown, leaving hidden ones alone.
        if (view instanceof SeekBar && view.isShown()) {
            ((SeekBar) view).setProgress(value);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                slide(((ViewGroup) view).getChildAt(i), value);
            }
        }
    }

    /** Picasso loads on its own threads and hands over on the main looper, whose clock must move. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of a 20 ms sleep plus 50 ms of looper time. The final assert fails if
        // the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void answer(int field, String text, DialogAction button) {
        // The field is looked up anywhere in the dialog, and idling afterwards runs what the
        // button posted.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getActionButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * initial and current both take the given count, and the reference is "R-" plus the title.
     */
    public static Item addItem(String title, double current, double increment) {
        Item item = new Item();
        item.title = title;
        item.reference = "R-" + title;
        item.initial = current;
        item.current = current;
        item.increment = increment;
        item.color = 0xffffffff;
        ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addItem(item);
        // The manager lists the newest item first, so this returns the stored copy with its id.
        return manager.getItems().get(0);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void layout(View view) {
        // Measures and lays the view out at a fixed 480 by 800 so its children are created and
        // placed.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The list of a page of the main pager (0 is "all"), selected as a swipe would. */
    public static ListView page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.vp_categories);
        // Switches the page without animation, then idles so the page's fragment and list exist.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        return ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(position).getView()
                .findViewById(R.id.lv_items);
    }

    public static View row(MainActivity main) {
        ListView list = page(main, 0);
        // Lays out the "all" page so that its first row can be read.
        layout(list);
        return list.getChildAt(0);
    }
}
