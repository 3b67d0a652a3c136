/*
 * One walk-through of the settings screen, opened from MainActivity's side menu. Each checkbox is
 * toggled and the effects are checked in PreferencesManager, a log's CSV date, and the feedback
 * button. Back on the main screen it checks the window flags, the category tabs, item order, the
 * start value and vibration. Later checks depend on the toggles made earlier, so the steps must
 * stay in this order.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.gardeza.commons.components.MySpinner;
import com.gardeza.commons.components.SmartFragmentStatePagerAdapter;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class SettingsActivityTest extends AppTestCase {

    @Test
    public void settingsAreStoredAndTheAppFollowsThem() {
        Context app = RuntimeEnvironment.getApplication();
        ItemsManager manager = ItemsManager.getInstance(app);
        // "beta" is lower case and added last, so "Alpha" on top later shows an alphabetical sort
        // rather than newest first. "Ant" and "Zed" serve the same purpose for categories.
        for (String name : new String[]{"Alpha", "beta"}) {
            Item item = new Item();
            item.title = name;
            item.increment = 1;
            manager.addItem(item);
        }
        manager.addCategory("Ant");
        manager.addCategory("Zed");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ListView) main.get().findViewById(R.id.lv_side_menu)).performItemClick(null, 4, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        for (int id : new int[]{R.id.cb_vibrate, R.id.cb_keep_screen_on, R.id.cb_start_at_zero,
                R.id.cb_sort_alphabetically, R.id.cb_sort_categories_alphabetically}) {
            // Each click flips a default. The asserts show vibrate turning off and keep-screen-on
            // and start-at-zero turning on.
            settings.findViewById(id).performClick();
        }
        assertFalse(PreferencesManager.isVibrate(app));
        assertTrue(PreferencesManager.isKeepScreenOn(app));
        assertTrue(PreferencesManager.isStartAtZero(app));

        // date format: the events (list and CSV) use the picked one
        ((MySpinner) settings.findViewById(R.id.sp_date_format)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PreferencesManager.getDateFormatType(app).ordinal());
        int itemId = manager.getItems().get(0).id;
        // The window from the epoch to a second ahead takes in the log written when the item was
        // added.
        String csv = manager.getLogs(itemId, new Date(0), new Date(System.currentTimeMillis() + 1000)).get(0).toCSVString();
        // The expected format is year.month.day, then the time, then a comma before the other CSV
        // fields.
        assertTrue(csv, csv.matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d,.*"));

        // feedback: the e-mail intent, or a toast when no app takes it
        settings.findViewById(R.id.bt_feedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(settings).getNextStartedActivity().getAction());
        // The feedback intent now fails to resolve, so the second click shows the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.bt_feedback).performClick();
        assertEquals(settings.getString(R.string.email_not_available), ShadowToast.getTextOfLatestToast());

        // back on the main screen
        settings.finish();
        // Pausing and resuming makes the main screen apply the changed settings.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewPager pager = main.get().findViewById(R.id.vp_categories);
        // "Ant" on page 1 ahead of the later-added "Zed" shows categories sorted by name.
        assertEquals("Ant", pager.getAdapter().getPageTitle(1).toString());
        ListView list = ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(0).getView()
                .findViewById(R.id.lv_items);
        assertEquals("Alpha", ((Item) list.getItemAtPosition(0)).title);
        list.getChildAt(0).findViewById(R.id.tv_increment).performClick();
        // One plus with increment 1 gives current 1, as start-at-zero expects.
        assertEquals(1, manager.getItems().get(0).current, 0);
        // Vibration was turned off, so the plus does not vibrate.
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
