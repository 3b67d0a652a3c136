/*
 * Runs on each recurrence alarm. Inside one transaction it selects items whose trigger is positive
 * and not after now, hands each cursor row to ItemsManager.updateCounterScheduled, then sets the
 * next alarm and refreshes the widget. On boot it only reschedules, since alarms set through
 * AlarmManager do not survive a restart.
 */
package com.gardeza.countit.automation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gardeza.countit.database.DBHelper;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.util.ActivityUtils;

import timber.log.Timber;

/**
 * Receives the recurrence alarm set by AutomationManager and applies the action of every due item,
 * then sets the next alarm. After a reboot it only sets the alarm again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("onReceive action=" + intent.getAction());
        AutomationManager automationManager = AutomationManager.getInstance(context);
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            automationManager.scheduleNextAlarm();
            return;
        }

        SQLiteDatabase db = automationManager.getWritableDatabase();
        db.beginTransaction();

        // Uses the same filter as scheduleNextAlarm plus an upper bound of now. A trigger of 0
        // means nothing is pending. For example, with now at 1500, a trigger of 1000 is due and
        // one of 2000 is not.
        Cursor cursor = db.query(DBHelper.TABLE_ITEMS, null,
                DBHelper.COLUMN_ITEMS_RECURRENCE + " IS NOT NULL AND " + DBHelper.COLUMN_ITEMS_RECURRENCE + " != ? AND "
                        + DBHelper.COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER + " > ? AND "
                        + DBHelper.COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER + " <= ?",
                new String[]{"", "0", String.valueOf(System.currentTimeMillis())}, null, null, null);

        boolean updated = false;
        if (cursor.moveToFirst()) {
            ItemsManager itemsManager = ItemsManager.getInstance(context);
            do {
                // Passes the open database, so each update joins this transaction.
                itemsManager.updateCounterScheduled(db, cursor);
                updated = true;
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Marked successful before endTransaction so the updates commit; otherwise they roll back.
        db.setTransactionSuccessful();
        db.endTransaction();

        // Runs after the commit, so its MIN query reads the updated rows.
        automationManager.scheduleNextAlarm();
        // The widget is redrawn only when at least one due item was processed.
        if (updated) {
            ActivityUtils.updateWidget(context);
        }
    }
}
