/*
 * Static helpers for activities and the home-screen widget: one starts an activity and, when no
 * installed app can handle the intent, shows a short toast with the given string resource instead
 * of failing; the other tells every placed copy of the app's widget that its list data changed.
 */
package com.gardeza.countit.util;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.gardeza.countit.ui.widget.AppWidgetProvider;
import com.gardeza.inventory.R;

public class ActivityUtils {

    static public void startActivityOrWarn(Activity activity, Intent intent, int message) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void updateWidget(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, AppWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // The version check skips this on platforms before Honeycomb, which lack
            // notifyAppWidgetViewDataChanged; on newer ones each widget's collection view under
            // lv_content reloads its data.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lv_content);
        }
    }
}
