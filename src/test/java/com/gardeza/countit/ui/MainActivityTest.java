/*
 * Robolectric tests for the main screen: its category pager and spinner, its side drawer, its ad
 * area, the keep-screen-on flag and the rate-me prompt. Items and categories are seeded through
 * ItemsManager before the activity is built. The tests then recreate the activity, or pause and
 * resume it, to check what the screen takes up from storage and preferences at each point.
 */
package com.gardeza.countit.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.adapters.ItemsListAdapter;
import com.gardeza.iap.iap.StoreActivity;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A static seeding helper: it sets initial and current to the same count with an increment of
     * 1, and copies the varargs into a mutable category list, which is empty when no categories
     * are passed.
     */
    public static Item addItem(String title, String reference, double count, Category... categories) {
        Item item = new Item();
        item.title = title;
        item.reference = reference;
        item.initial = item.current = count;
        item.increment = 1;
        item.categories = new ArrayList<>(Arrays.asList(categories));
        ItemsManager.getInstance(RuntimeEnvironment.getApplication()).addItem(item);
        return item;
    }

    /**
     * Counts the rows in the list of the fragment registered for a page; that fragment must
     * already have a view, so the page has to exist.
     */
    static int listCount(ViewPager pager, int page) {
        View view = ((ItemsListAdapter) pager.getAdapter()).getRegisteredFragment(page).getView();
        return ((ListView) view.findViewById(R.id.lv_items)).getAdapter().getCount();
    }

    /**
     * Returns the category spinner from the options menu, or null when its menu item is hidden;
     * the menu itself must exist.
     */
    private static Spinner categorySpinner(MainActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        return menu.findItem(R.id.action_category_spinner).isVisible()
                ? (Spinner) menu.findItem(R.id.action_category_spinner).getActionView() : null;
    }

    @Test
    public void mainScreenShowsPagesDrawerAndAd() {
        ItemsManager manager = ItemsManager.getInstance(app);
        Category tools = manager.addCategory("Tools");
        Category food = manager.addCategory("Food");
        addItem("Screws", "A1", 12, tools);
        addItem("Apples", "F2", 3, food);
        PreferencesManager.setKeepScreenOn(true, app);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.vp_categories);

        // "all" first, then one page per category; tab strip and spinner are shown
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vp_strip).getVisibility());
        Spinner spinner = categorySpinner(activity);
        // The spinner holds the same three entries as the pager.
        assertEquals(3, spinner.getCount());

        // the spinner moves the pager, and every page lists its own items; the page survives rotation
        assertEquals(2, listCount(pager, 0));
        assertEquals(1, listCount(pager, 1));
        // The order of the category pages is not assumed, so the Tools page index is worked out
        // from its title.
        int toolsPage = pager.getAdapter().getPageTitle(1).equals("Tools") ? 1 : 2;
        spinner.setSelection(toolsPage);
        // Idles the main looper so the spinner's selection reaches the pager.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(toolsPage, pager.getCurrentItem());
        // recreate gives a new activity instance, so the activity and pager are fetched again
        // before checking that both the pager and the spinner kept the Tools page.
        controller.recreate();
        activity = controller.get();
        pager = activity.findViewById(R.id.vp_categories);
        assertEquals(toolsPage, pager.getCurrentItem());
        assertEquals(toolsPage, categorySpinner(activity).getSelectedItemPosition());

        // the six drawer entries
        ListView menu = activity.findViewById(R.id.lv_side_menu);
        assertEquals(6, menu.getCount());
        // Clicks each drawer row and records the started component's class, or the intent's action
        // when it has no component.
        String[] opened = new String[6];
        for (int i = 0; i < 6; i++) {
            menu.performItemClick(menu.getChildAt(i), i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened[i] = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
        }
        // Expected order: create item, categories, an ACTION_VIEW link, the store, settings, and a
        // chooser.
        assertEquals(Arrays.asList(CreateItemActivity.class.getName(), CategoryManagerActivity.class.getName(),
                Intent.ACTION_VIEW, StoreActivity.class.getName(), SettingsActivity.class.getName(), Intent.ACTION_CHOOSER),
                Arrays.asList(opened));

        // unpaid: the ad area shows; keep-screen-on follows the setting on resume
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Keep-screen-on was turned on before launch, so the window flag is set; after it is
        // turned off, a pause and resume clears the flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PreferencesManager.setKeepScreenOn(false, app);
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void tabsAndSpinnerOnlyWithMoreThanOnePage() {
        // One item with no category and no categories at all give only the All page, so the tab
        // strip is gone and the spinner's menu item is hidden.
        addItem("Screws", "A1", 12);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.vp_strip).getVisibility());
        assertNull(categorySpinner(activity));

        // Adding a category and then resuming rebuilds the pager with two pages and shows both
        // controls.
        ItemsManager.getInstance(app).addCategory("Tools");
        controller.pause().resume();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.vp_categories)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vp_strip).getVisibility());
        assertNotNull(categorySpinner(activity));
    }

    @Test
    public void rateMeAfterSevenLaunchesAndThreeDays() throws Exception {
        long day = 24 * 60 * 60 * 1000L;
        // Each shouldShowRateMe call here is taken as one launch, and the first six all return
        // false.
        for (int launch = 1; launch < 7; launch++) {
            assertFalse(PreferencesManager.shouldShowRateMe(app));
        }
        // the 7th launch within 3 days of the first is still too early
        assertFalse(PreferencesManager.shouldShowRateMe(app));
        // Moves the recorded first launch to one second past three days ago.
        app.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE).edit()
                .putLong("date_first_launch", System.currentTimeMillis() - 3 * day - 1000).commit();

        // the next start of the app asks; "rate" opens the store and it never asks again
        Field firstTime = MainActivity.class.getDeclaredField("firstTime");
        firstTime.setAccessible(true);
        firstTime.setBoolean(null, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the store page for the app's package; after that the prompt
        // stays off.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.gardeza.inventory",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(PreferencesManager.shouldShowRateMe(app));
    }
}
