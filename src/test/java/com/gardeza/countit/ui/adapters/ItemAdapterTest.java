/*
 * Drives the plus and minus controls of a main-list row, using CreateItemActivityTest helpers to
 * create the item, find its row and answer dialogs. The first test shows steps clamping at the
 * maximum and minimum limits, a short vibration on reaching the top and a pattern when pushing
 * past it, a toast past the minimum, and the resulting log events. The second shows a long press
 * asking for an amount, decimals being refused with a message, and a description being asked when
 * requestDescription is set. Each check reads the stored item back through the shared manager.
 */
package com.gardeza.countit.ui.adapters;

import static com.gardeza.countit.ui.CreateItemActivityTest.addItem;
import static com.gardeza.countit.ui.CreateItemActivityTest.answer;
import static com.gardeza.countit.ui.CreateItemActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.MainActivity;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

public class ItemAdapterTest extends AppTestCase {

    private final ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void plusAndMinusOnAListRowStepByTheIncrementClampAtTheLimitsAndLogEachChange() {
        // Limits of 0.3 and -0.1 are set on the created item so the steps below reach both bounds.
        Item item = addItem("Flour", 0.1, 0.2);
        item.hasLimit = true;
        item.limit = 0.3;
        item.hasLimitMin = true;
        item.limitMin = -0.1;
        manager.updateItem(item, false, LogEvent.EventType.EDIT, null, false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // One plus brings current to 0.3, exactly the maximum, with a 40 ms vibration.
        row(main).findViewById(R.id.tv_increment).performClick();
        assertEquals(0.3, manager.getItem(item.id).current, 0);
        assertEquals("0.3", ((TextView) row(main).findViewById(R.id.tv_count)).getText().toString());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        // A further plus would pass the limit, so current stays at 0.3. The vibrator then plays
        // the pattern, and no toast appears.
        row(main).findViewById(R.id.tv_increment).performClick();
        assertEquals(0.3, manager.getItem(item.id).current, 0);
        assertArrayEquals(new long[]{0, 120, 80, 120, 80, 120}, shadowOf(vibrator).getPattern());
        assertNull(ShadowToast.getLatestToast());

        // Vibration is turned off for the remaining steps.
        PreferencesManager.setVibrate(false, main);
        // Worked: steps of 0.2 take 0.3 to 0.1 and then to -0.1, exactly the minimum, so no toast
        // appears yet.
        row(main).findViewById(R.id.tv_decrement).performClick();
        row(main).findViewById(R.id.tv_decrement).performClick();
        assertEquals(-0.1, manager.getItem(item.id).current, 0);
        assertNull(ShadowToast.getLatestToast());
        // A third minus would pass the minimum, so the count stays at -0.1 and the
        // item_max_limit_reached toast is shown.
        row(main).findViewById(R.id.tv_decrement).performClick();
        assertEquals(-0.1, manager.getItem(item.id).current, 0);
        assertEquals("-0.1", ((TextView) row(main).findViewById(R.id.tv_count)).getText().toString());
        assertEquals(main.getString(R.string.item_max_limit_reached), ShadowToast.getTextOfLatestToast());

        List<LogEvent> logs = logs(item);
        // Every minus click logs a DECREMENT, including the clamped third one, and two events
        // carry the reached-limit flag.
        assertEquals(3, logs.stream().filter(l -> l.getEventType() == LogEvent.EventType.DECREMENT).count());
        assertEquals(2, logs.stream().filter(LogEvent::isReachedLimit).count());
    }

    @Test
    public void longPressAsksAnAmountRefusesUnpaidDecimalsAndAsksTheDescription() {
        Item item = addItem("Rope", 1, 1);
        item.requestDescription = true;
        manager.updateItem(item, false, LogEvent.EventType.EDIT, null, false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        row(main).findViewById(R.id.tv_increment).performLongClick();
        // "2.5" is refused with the decimals message and the count stays at 1.
        answer(R.id.et_value, "2.5", DialogAction.POSITIVE);
        assertEquals(main.getString(R.string.decimals_message),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertEquals(1, manager.getItem(item.id).current, 0);
        row(main).findViewById(R.id.tv_increment).performLongClick();
        // A lone "." is not a number, and the count stays unchanged.
        answer(R.id.et_value, ".", DialogAction.POSITIVE);
        assertEquals(1, manager.getItem(item.id).current, 0);

        row(main).findViewById(R.id.tv_increment).performLongClick();
        // 3 is accepted, then the description dialog takes "cut": 1 + 3 = 4.
        answer(R.id.et_value, "3", DialogAction.POSITIVE);
        answer(R.id.et_description, "cut", DialogAction.POSITIVE);
        assertEquals(4, manager.getItem(item.id).current, 0);
        row(main).findViewById(R.id.tv_decrement).performClick();
        // A plain minus also asks for a description. NEUTRAL closes the dialog without saving the
        // text but the change still applies: 4 - 1 = 3.
        answer(R.id.et_description, "ignored", DialogAction.NEUTRAL);
        assertEquals(3, manager.getItem(item.id).current, 0);

        // "cut" is stored on the log whose value is 4, while the log for 3 has no description.
        assertEquals("cut", logs(item).stream().filter(l -> l.getValue() == 4).findFirst().get().getDescription());
        assertNull(logs(item).stream().filter(l -> l.getValue() == 3).findFirst().get().getDescription());
    }

    private List<LogEvent> logs(Item item) {
        // The window from the epoch to a minute ahead takes in every log written during the test.
        return manager.getLogs(item.id, new Date(0), new Date(System.currentTimeMillis() + 60000));
    }
}
