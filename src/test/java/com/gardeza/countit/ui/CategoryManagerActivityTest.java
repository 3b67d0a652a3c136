/*
 * Robolectric tests for the category manager, opened from the item form's category dialog and from
 * the main side menu, with purchase state set through TestPurchases. Without the purchase, a lock
 * layer catches touches on the screen and opens the store, and the create action shows no dialog.
 * With it, categories are created, renamed, dragged, deleted and sorted through dialogs, and each
 * step is checked against ItemsManager. The main screen's pager and spinner are checked after
 * returning to it.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.TestPurchases;
import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.iap.Configs;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.inventory.R;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryManagerActivityTest extends AppTestCase {

    /**
     * JUnit creates a new test instance for each test, so this field is fetched again each time
     * from the application's manager.
     */
    private final ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());

    private static void answer(String name) {
        // Fills the name field of the latest MaterialDialog and presses its positive button. The
        // same helper serves both the create and the rename dialogs.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.et_name)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Names are kept in the manager's order, so the assertions check order as well as content.
        for (Category category : manager.getCategories()) {
            names.add(category.getName());
        }
        return names;
    }

    /** A finger tap where the view shows, so whatever lies on top of it gets the touch. */
    private static void tap(Activity activity, View target) {
        // The centre is computed in window coordinates: a view at x 0 with width 480 is tapped at
        // x 240. Dispatching to the decor view lets hit testing choose the topmost view, which a
        // performClick on the target would skip.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so the pair reads as a tap
        // and not a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so that click handling posted during the touch runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidCreateFromTheItemFormShowsLockAndStore() {
        CreateItemActivity form = Robolectric.buildActivity(CreateItemActivity.class).setup().get();
        // Opening the categories spinner shows a dialog whose neutral button starts the manager
        // for a result.
        form.findViewById(R.id.sp_categories).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CategoryManagerActivity.class.getName(), started.intent.getComponent().getClassName());
        CategoryManagerActivity activity = Robolectric.buildActivity(CategoryManagerActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the lock covers the empty view: tapping there offers the store
        assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.premium_layout)).getChildAt(1).getVisibility());
        tap(activity, activity.findViewById(R.id.tv_empty));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("store_fragment"));
        // Counting dialogs before the create action shows that it opens none while locked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).clickMenuItem(R.id.action_create);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(manager.getCategories().isEmpty());
        activity.finish();
        // Hands the manager's result code back to the form, so the form's result path also runs.
        shadowOf(form).receiveResult(started.intent, shadowOf(activity).getResultCode(), null);
    }

    @Test
    public void paidManageCategoriesAndMainPagerRebuilds() {
        TestPurchases.setPaid(Configs.CATEGORIES_SKU);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        ((ListView) mainController.get().findViewById(R.id.lv_side_menu)).performItemClick(null, 1, 0);
        Intent intent = shadowOf(mainController.get()).getNextStartedActivity();
        CategoryManagerActivity activity = Robolectric.buildActivity(CategoryManagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.premium_layout)).getChildAt(1).getVisibility());

        // create three categories; the newest comes first
        for (String name : new String[]{"Beta", "Alpha", "Gamma"}) {
            shadowOf(activity).clickMenuItem(R.id.action_create);
            answer(name);
        }
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), names());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // rename: blank is refused, then the name is saved
        DragSortListView list = activity.findViewById(R.id.lv_categories);
        // Idles so the list's rows exist before row 0 (Gamma) is clicked to rename it.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A blank name is refused with a toast, so the following answer still targets a rename
        // dialog.
        answer("  ");
        assertEquals(activity.getString(R.string.category_empty_error), ShadowToast.getTextOfLatestToast());
        answer("Delta");
        assertEquals(Arrays.asList("Delta", "Alpha", "Beta"), names());

        // drag Beta to the top
        list.moveItem(2, 0);
        assertEquals(Arrays.asList("Beta", "Delta", "Alpha"), names());

        // delete Delta: the item linked to it loses the link
        Item item = new Item();
        item.title = "Screws";
        // Index 1 of the current order is Delta, the category about to be deleted.
        item.categories = Arrays.asList(manager.getCategories().get(1));
        manager.addItem(item);
        int itemId = manager.getItems().get(0).id;
        assertEquals(1, manager.getItemCategories(itemId).size());
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is Delta. Its delete icon removes the category, and the item's link to it goes
        // too.
        list.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        assertEquals(Arrays.asList("Beta", "Alpha"), names());
        assertTrue(manager.getItemCategories(itemId).isEmpty());

        // sort alphabetically: the order follows the names and dragging stops
        shadowOf(activity).clickMenuItem(R.id.action_sort_alphabetically);
        assertTrue(PreferencesManager.isSortCategoriesAlphabetically(activity));
        assertEquals(Arrays.asList("Alpha", "Beta"), names());
        assertFalse(list.isDragEnabled());

        // back on the main screen the pager and the spinner hold "all" plus both categories
        activity.finish();
        // The pause and resume cycle makes the main screen rebuild from the changed categories.
        // The count of 3 is "all" plus Alpha and Beta in name order.
        mainController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = mainController.get().findViewById(R.id.vp_categories);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Alpha", pager.getAdapter().getPageTitle(1).toString());
        Spinner spinner = (Spinner) shadowOf(mainController.get()).getOptionsMenu()
                .findItem(R.id.action_category_spinner).getActionView();
        assertEquals(3, spinner.getAdapter().getCount());
    }
}
