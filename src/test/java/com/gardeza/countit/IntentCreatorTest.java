package com.gardeza.countit;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.ui.ItemDetailsActivity;
import com.gardeza.countit.ui.MainActivity;
import com.gardeza.countit.ui.MainActivityTest;
import com.gardeza.countit.ui.SettingsActivity;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntentCreatorTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An app that handles the action (and scheme or type) from now on.
     */
    private void install(String action, String scheme, String type) throws Exception {
        ComponentName handler = new ComponentName("org.example.handler", "Handler" + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        } else {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /**
     * Without an app for it the user is told; with one, the intent is sent.
     */
    private Intent sendTwice(Activity activity, Runnable send, int warning, String action, String scheme, String type) throws Exception {
        send.run();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(warning), ShadowToast.getTextOfLatestToast());
        install(action, scheme, type);
        send.run();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareRateAndFeedback() throws Exception {
        MainActivityTest.addItem("Screws", "A1", 12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.lv_side_menu);

        // drawer "share": the app's store page through a chooser
        menu.performItemClick(menu.getChildAt(5), 5, 5);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.gardeza.inventory"));

        shadowOf(app).checkActivities(true);
        Intent rate = sendTwice(main, () -> menu.performItemClick(menu.getChildAt(2), 2, 2),
                R.string.google_play_not_available, Intent.ACTION_VIEW, "market", null);
        assertEquals("market://details?id=com.gardeza.inventory", rate.getDataString());

        ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class,
                ItemDetailsActivity.create(app, ItemsManager.getInstance(app).getItems().get(0))).setup().get();
        Intent items = sendTwice(details, () -> shadowOf(details).clickMenuItem(R.id.action_share),
                R.string.share_item_error, Intent.ACTION_SEND, null, "text/plain");
        assertEquals("Screws (A1): 12", items.getStringExtra(Intent.EXTRA_TEXT));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent email = sendTwice(settings, () -> settings.findViewById(R.id.bt_feedback).performClick(),
                R.string.email_not_available, Intent.ACTION_SENDTO, "mailto", null);
        assertEquals("mailto:" + IntentCreator.SUPPORT_EMAIL, email.getDataString());
    }
}
