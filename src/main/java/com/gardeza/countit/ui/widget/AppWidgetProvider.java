/*
 * Runs a home screen widget that lists items and lets the user step their counts from the widget.
 * onUpdate binds each widget's list to ListWidgetService and registers broadcast templates that
 * send taps back to this provider. onReceive handles the intents that the list rows fill in:
 * "update" applies one step up or down within the item's limits, stores the result through
 * ItemsManager and makes every widget of this provider reload its list, while "open" launches the
 * main activity on the tapped item. The current value and limits come from the intent extras, so
 * each step uses the values the row was built with.
 */
package com.gardeza.countit.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.gardeza.commons.utils.Utils;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.MainActivity;
import com.gardeza.inventory.R;

import java.math.BigDecimal;

import timber.log.Timber;

/**
 * Implementation of App Widget functionality.
 *
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Timber.d("widget enabled");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for (int i = 0; i < appWidgetIds.length; i++) {
			Intent intent = new Intent(context, ListWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Putting the intent's own URI into its data makes the service intent unique per
			// widget id, because extras alone do not make intents distinct for the framework.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.app_widget);
			rv.setRemoteAdapter(appWidgetIds[i], R.id.lv_content, intent);
			rv.setEmptyView(R.id.lv_content, R.id.empty_view);

			Intent itemClickIntent = new Intent(context, AppWidgetProvider.class);
			// One template serves all rows. It has no action, so each row's fill-in intent
			// supplies "open" or "update" together with the extras.
			PendingIntent itemClickPendingIntent = PendingIntent.getBroadcast(
					context,
					0,
					itemClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.lv_content, itemClickPendingIntent);

			Intent openAppIntent = new Intent(context, AppWidgetProvider.class);
			openAppIntent.setAction("open");
			PendingIntent openPendingIntent = PendingIntent.getBroadcast(
					context, 23,
					openAppIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// A tap on the empty view sends "open" without an item id, so createLaunchIntent
			// receives -1.
			rv.setOnClickPendingIntent(R.id.empty_view, openPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		Timber.d("widget updated");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass routes the standard widget broadcasts, such as update, to onUpdate; the
		// custom actions are handled below.
		super.onReceive(context, intent);
		Timber.d("onReceive action=" + intent.getAction());
		if (TextUtils.equals(intent.getAction(), "update")) {
			// Update the item
			int id = intent.getIntExtra("extra_item_id", -1);
			double currentValue = intent.getDoubleExtra("extra_item_value", -1);
			double increment = intent.getDoubleExtra("extra_increment_value", 1);
			boolean hasMaxValue = intent.getBooleanExtra("extra_has_max_value", false);
			double maxValue = intent.getDoubleExtra("extra_max_value", 0);
			boolean hasMinValue = intent.getBooleanExtra("extra_has_min_value", false);
			double minValue = intent.getDoubleExtra("extra_min_value", 0);
			boolean isPositiveAction = intent.getBooleanExtra("extra_action_positive", false);

			Timber.d("onIntent id=" + id + ";value=" + currentValue + ";positive=" + isPositiveAction +
					":maxValue=" + maxValue);

			boolean achievedLimit = false;
			if (isPositiveAction) {
				// BigDecimal keeps binary rounding out of the sum. For example, 0.1 + 0.2 gives
				// 0.3, not 0.30000000000000004.
				currentValue = BigDecimal.valueOf(currentValue).add(BigDecimal.valueOf(increment)).doubleValue();
				// Only going past the maximum clamps the value and flags the limit. For example, 9
				// + 2 with max 10 stores 10, while 8 + 2 stores 10 with no flag.
				achievedLimit = hasMaxValue && currentValue > maxValue;
				if (achievedLimit) {
					currentValue = maxValue;
				}
			} else {
				currentValue = BigDecimal.valueOf(currentValue)
						.subtract((BigDecimal.valueOf(increment))).doubleValue();
				achievedLimit = hasMinValue && currentValue < minValue;
				if (achievedLimit) {
					currentValue = minValue;
				}
			}

			boolean isVibrate = PreferencesManager.isVibrate(context);
			// Vibrate
			if (achievedLimit) {
				// The vibrate flag tells Utils.vibrate whether a limit was hit; nothing vibrates
				// when the preference is off.
				if (isVibrate) {
					Utils.vibrate(context, true);
				}
			} else {
				if (isVibrate) {
					Utils.vibrate(context, false);
				}
			}

			// Update the DB
			ItemsManager.getInstance(context).updateItemValue(
					id, currentValue, achievedLimit,
					isPositiveAction ?	LogEvent.EventType.INCREMENT : LogEvent.EventType.DECREMENT,
					LogEvent.EventSource.WIDGET);

			// Update the widget
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			// Every instance of this widget is refreshed, which makes each list factory reload its
			// items in onDataSetChanged.
			mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(context, AppWidgetProvider.class)),
					R.id.lv_content);
		} else if (TextUtils.equals(intent.getAction(), "open")) {
			// Open the main application
			context.startActivity(
					MainActivity.createLaunchIntent(
							context,
							intent.getIntExtra("extra_item_id", -1)));
		}
	}
}
