package com.gardeza.countit.automation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.gardeza.countit.config.constants.Constants;
import com.gardeza.countit.database.DBHelper;

import java.util.Calendar;

import timber.log.Timber;

/**
 * Computes recurrence triggers and keeps one alarm set at the earliest trigger of all items; the
 * alarm reaches AlarmReceiver, which applies the due actions.
 */
public class AutomationManager {
    private static AutomationManager sInstance;

    private Context mContext;
    private DBHelper mDataAccess;

    private AutomationManager(Context context) {
        mContext = context.getApplicationContext();
        mDataAccess = new DBHelper(mContext);
    }

    public static AutomationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AutomationManager(context);
        }

        return sInstance;
    }

    public long calculateNextTrigger(String rrule) {
        return calculateNextTrigger(rrule, Calendar.getInstance());
    }

    /**
     * Triggers fall on the start of an hour (HOURLY) or of a day (DAILY): the result is "from"
     * rounded down to that unit plus the interval, so any time inside a slot gives the same next
     * trigger. An interval of 0 means 1. Other frequencies have no trigger (-1).
     */
    public long calculateNextTrigger(String rrule, Calendar from) {
        EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.parse(rrule);
        int interval = eventRecurrence.interval <= 1 ? 1 : eventRecurrence.interval;

        Calendar next = (Calendar) from.clone();
        next.set(Calendar.MILLISECOND, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MINUTE, 0);
        if (eventRecurrence.freq == EventRecurrence.HOURLY) {
            next.add(Calendar.HOUR_OF_DAY, interval);
        } else if (eventRecurrence.freq == EventRecurrence.DAILY) {
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.add(Calendar.DAY_OF_MONTH, interval);
        } else {
            Timber.w("unsupported recurrence " + rrule);
            return -1;
        }

        return next.getTimeInMillis();
    }

    /**
     * Sets the alarm at the earliest next trigger among items with a recurrence, or cancels it
     * when there is none.
     */
    public void scheduleNextAlarm() {
        SQLiteDatabase db = mDataAccess.getReadableDatabase();
        Cursor cursor = db.query(DBHelper.TABLE_ITEMS, new String[]{"MIN(" + DBHelper.COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER + ")"},
                DBHelper.COLUMN_ITEMS_RECURRENCE + " IS NOT NULL AND " + DBHelper.COLUMN_ITEMS_RECURRENCE + " != ? AND "
                        + DBHelper.COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER + " > ?",
                new String[]{"", "0"}, null, null, null);

        long nextTrigger = -1;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            nextTrigger = cursor.getLong(0);
        }
        cursor.close();

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, Constants.ALARM_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Timber.d("scheduleNextAlarm nextTrigger=" + nextTrigger);
        if (nextTrigger == -1) {
            alarmManager.cancel(pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);
        }
    }

    SQLiteDatabase getWritableDatabase() {
        return mDataAccess.getWritableDatabase();
    }
}
