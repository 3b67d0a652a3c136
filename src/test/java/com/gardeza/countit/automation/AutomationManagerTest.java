package com.gardeza.countit.automation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.database.DBHelper;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AutomationManagerTest extends AppTestCase {
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ItemsManager manager = ItemsManager.getInstance(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void savedRecurrenceSetsAnAlarmThatAppliesTheActionAndReschedules() throws Exception {
        Item counted = add(9, 2, 10, rule(EventRecurrence.HOURLY, 0), Action.INCREMENT);
        Item plain = add(5, 1, 10, null, Action.RESTART);
        long nextHour = counted.recurrenceNextTrigger;
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(nextHour, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        shiftTrigger(counted, -HOUR);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Item after = manager.getItem(counted.id);
        assertEquals(10, after.current, 0);
        assertEquals(nextHour, after.recurrenceNextTrigger);
        // Logged at the planned trigger, which the shift put before the item's creation.
        LogEvent log = manager.getLogs(counted.id, new Date(0), new Date(Long.MAX_VALUE)).get(1);
        assertEquals(LogEvent.EventSource.AUTO, log.getEventSource());
        assertEquals(LogEvent.EventType.INCREMENT, log.getEventType());
        assertEquals(true, log.isReachedLimit());
        assertEquals(nextHour - HOUR + 1000, log.getTimestamp().getTime());
        assertEquals(5, manager.getItem(plain.id).current, 0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(nextHour, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void nextTriggerIsTheStartOfTheSlotAnIntervalAhead() {
        AutomationManager automation = AutomationManager.getInstance(app);
        Calendar from = new GregorianCalendar(2024, Calendar.MARCH, 10, 10, 37, 12);
        from.set(Calendar.MILLISECOND, 500);
        assertEquals(at(10, 11), automation.calculateNextTrigger(rule(EventRecurrence.HOURLY, 0), from));
        assertEquals(at(10, 13), automation.calculateNextTrigger(rule(EventRecurrence.HOURLY, 3), from));
        assertEquals(at(11, 0), automation.calculateNextTrigger(rule(EventRecurrence.DAILY, 0), from));
        assertEquals(at(12, 0), automation.calculateNextTrigger(rule(EventRecurrence.DAILY, 2), from));
        from.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(at(11, 0), automation.calculateNextTrigger(rule(EventRecurrence.HOURLY, 0), from));
    }

    @Test
    public void dueItemsGetTheirOwnActionOthersWaitAndBootSetsTheAlarmAgain() throws Exception {
        Item restarted = add(7, 2, 10, rule(EventRecurrence.HOURLY, 0), Action.RESTART);
        Item decremented = add(0.3, 0.1, 10, rule(EventRecurrence.DAILY, 2), Action.DECREMENT);
        Item waiting = add(5, 1, 10, rule(EventRecurrence.HOURLY, 0), Action.INCREMENT);
        long nextHour = waiting.recurrenceNextTrigger;
        shiftTrigger(restarted, -HOUR);
        shiftTrigger(decremented, -3 * 24 * HOUR);
        Calendar planned = Calendar.getInstance();
        planned.setTimeInMillis(manager.getItem(decremented.id).recurrenceNextTrigger);
        planned.add(Calendar.DAY_OF_MONTH, 2);

        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, manager.getItem(restarted.id).current, 0);
        assertEquals(LogEvent.EventType.RESTART, manager.getLogs(restarted.id, new Date(0), new Date(Long.MAX_VALUE)).get(1).getEventType());
        assertEquals(0.2, manager.getItem(decremented.id).current, 0);
        assertEquals(planned.getTimeInMillis(), manager.getItem(decremented.id).recurrenceNextTrigger);
        assertEquals(5, manager.getItem(waiting.id).current, 0);
        assertEquals(nextHour, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(nextHour, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    private static long at(int day, int hour) {
        return new GregorianCalendar(2024, Calendar.MARCH, day, hour, 0).getTimeInMillis();
    }

    private Item add(double current, double increment, double max, String recurrence, Action action) {
        Item item = new Item();
        item.title = "Item " + current;
        item.initial = 1;
        item.current = current;
        item.increment = increment;
        item.hasLimit = true;
        item.limit = max;
        item.recurrence = recurrence;
        item.recurrenceAction = action.ordinal();
        manager.addItem(item);
        return manager.getItems().get(0);
    }

    /** The rule as the create form's recurrence dialog writes it. */
    private static String rule(int freq, int interval) {
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = freq;
        recurrence.interval = interval;
        return recurrence.toString();
    }

    /** The clock can't be moved, so the trigger is: an item's slot comes due as if time had passed. */
    private void shiftTrigger(Item item, long by) {
        DBHelper helper = new DBHelper(app);
        helper.getWritableDatabase().execSQL("UPDATE " + DBHelper.TABLE_ITEMS + " SET " + DBHelper.COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER
                + " = " + DBHelper.COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER + " + ? WHERE id = ?", new Object[]{by, item.id});
        helper.close();
    }
}
