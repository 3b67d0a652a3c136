/*
 * Robolectric tests that drive the item details screen through its three pages, its toolbar
 * actions, its counting buttons and its period spinner, then check what ends up in ItemsManager
 * and in the event list. Items are seeded through helpers shared with CreateItemActivityTest, and
 * each test opens the screen either from an item's own intent or from a MainActivity list row.
 * Robolectric only records activities started for a result, so the tests build the target activity
 * from the recorded intent themselves and hand its result back with receiveResult. AsyncTasks are
 * set to run inline before every test, so work the screen queues on them finishes before the next
 * assertion.
 */
package com.gardeza.countit.ui;

import static com.gardeza.countit.ui.CreateItemActivityTest.addItem;
import static com.gardeza.countit.ui.CreateItemActivityTest.answer;
import static com.gardeza.countit.ui.CreateItemActivityTest.layout;
import static com.gardeza.countit.ui.CreateItemActivityTest.row;
import static com.gardeza.countit.ui.CreateItemActivityTest.start;
import static com.gardeza.countit.ui.CreateItemActivityTest.text;
import static com.gardeza.countit.ui.CreateItemActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.TestPurchases;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.iap.Configs;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.inventory.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

public class ItemDetailsActivityTest extends AppTestCase {

    /**
     * Used to change items after they are added and to read stored values back after the screens
     * act on them.
     */
    private final ItemsManager manager = ItemsManager.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void loadLogsInline() {
        // Every paused-looper AsyncTask now runs on the calling thread, so work the details screen
        // queues finishes at once instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void editFromDetailsPrefillsTheFormSavesAnEditLogAndRefreshes() {
        // Marks the limits SKU as paid before the item gets a limit, which the edit form later
        // shows as 10.
        TestPurchases.setPaid(Configs.LIMITS_SKU);
        Item item = addItem("Screws", 5, 1);
        item.hasLimit = true;
        item.limit = 10;
        // Persists the limit of 10 before the screen opens, so the edit form can prefill it.
        manager.updateItem(item, false, LogEvent.EventType.EDIT, null, false, false);
        ItemDetailsActivity details = open(item);
        // Two increments of 1 take the count from 5 to 7; idling after each click lets the posted
        // UI update run.
        for (int i = 0; i < 2; i++) {
            details.findViewById(R.id.tv_increment).performClick();
            ShadowLooper.idleMainLooper();
        }
        ViewPager pager = details.findViewById(R.id.vp_details);
        // The count is read only after paging to the chart and back, so the asserted 7 is what the
        // first page shows when it is revisited.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals("7", text(details, R.id.tv_count));
        shadowOf(details).clickMenuItem(R.id.action_share);
        // The share text carries the current count, checked here by the ": 7" it contains after
        // two increments.
        assertTrue(shadowOf(details).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(": 7"));

        shadowOf(details).clickMenuItem(R.id.action_edit);
        // The form is built from the recorded intent by hand, and the same intent is used later to
        // route the form's result code back to the details screen.
        Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
        CreateItemActivity form = start(CreateItemActivity.class, edit);
        assertEquals(form.getString(R.string.ab_edit_item), form.getSupportActionBar().getTitle());
        // Name, current value and limit are joined with spaces, so one assertion checks all three
        // prefilled fields: Screws, 7 and 10.
        assertEquals("Screws 7 10", text(form, R.id.tv_name) + " " + text(form, R.id.tv_current_value) + " "
                + text(form, R.id.et_max_value));
        assertTrue(form.findViewById(R.id.tv_current_value).isShown());

        type(form, R.id.tv_name, "Bolts");
        // A decimal current value, typed while the limits SKU is paid.
        type(form, R.id.tv_current_value, "7.5");
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        assertEquals(form.getString(R.string.item_update_success), ShadowToast.getTextOfLatestToast());
        // Delivers the form's result code, with no data intent, to the details screen; it then
        // shows the new title and count and has the edit as its newest log entry at index 0.
        shadowOf(details).receiveResult(edit, shadowOf(form).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertEquals("Bolts", details.getSupportActionBar().getTitle());
        assertEquals("Bolts 7.5", text(details, R.id.tv_name) + " " + text(details, R.id.tv_count));
        assertEquals(LogEvent.EventType.EDIT, details.getData().get(0).getEventType());
        // The newest event holds the edited value 7.5; a delta of 0 demands exact equality.
        assertEquals(7.5, details.getData().get(0).getValue(), 0);
    }

    @Test
    public void countOnTheDetailsPageAsksTheDescriptionAndTakesPaidDecimals() {
        TestPurchases.setPaid(Configs.LIMITS_SKU);
        // Milk starts at 1 with an increment of 1; setting requestDescription makes counting
        // prompt for a note.
        Item item = addItem("Milk", 1, 1);
        item.requestDescription = true;
        manager.updateItem(item, false, LogEvent.EventType.EDIT, null, false, false);
        ItemDetailsActivity details = open(item);

        details.findViewById(R.id.tv_increment).performClick();
        // Fills the description dialog and presses its positive button; the count becomes 2 and
        // the note is stored on the newest event.
        answer(R.id.et_description, "delivery", DialogAction.POSITIVE);
        assertEquals("2", text(details, R.id.tv_count));
        assertEquals("delivery", details.getData().get(0).getDescription());

        // A long press on decrement asks for an amount; entering only "-" leaves the count at 2.
        details.findViewById(R.id.tv_decrement).performLongClick();
        answer(R.id.et_value, "-", DialogAction.POSITIVE);
        assertEquals("2", text(details, R.id.tv_count));
        details.findViewById(R.id.tv_decrement).performLongClick();
        // Subtracting 0.5 from 2 gives 1.5; the description prompt that follows is left empty and
        // dismissed with the neutral button, and the count still changes.
        answer(R.id.et_value, "0.5", DialogAction.POSITIVE);
        answer(R.id.et_description, "", DialogAction.NEUTRAL);
        assertEquals("1.5", text(details, R.id.tv_count));
        // Checks the stored item as well, not only the label.
        assertEquals(1.5, manager.getItem(item.id).current, 0);
    }

    @Test
    public void detailsFromTheListShowPagesExportShareAndHandBackRestartAndDeleteWithUndo() throws Exception {
        // The item starts at 5 and is updated to 6 as an INCREMENT with the note "sold, paid", so
        // it has an increment event after its first one.
        Item item = addItem("Screws", 5, 1);
        item.current = 6;
        manager.updateItem(item, false, LogEvent.EventType.INCREMENT, "sold, paid", false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = row(main);
        ((ListView) row.getParent()).performItemClick(row, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ItemDetailsActivity details = start(ItemDetailsActivity.class, open);

        ViewPager pager = details.findViewById(R.id.vp_details);
        // Three pages: the counter, the event list and the chart, which are visited in that order
        // below.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("6", text(details, R.id.tv_count));
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        ListView events = details.findViewById(R.id.lv_actions);
        // The list is laid out first so that getChildAt(0) has a row to return; row 0 is the
        // increment to 6.
        layout(events);
        TextView type = events.getChildAt(0).findViewById(R.id.tv_type);
        assertEquals(details.getString(R.string.incremented), type.getText().toString());
        // An increment row is tinted with the shared increment color.
        assertEquals(ContextCompat.getColor(details, com.gardeza.commons.R.color.increment), type.getCurrentTextColor());
        assertEquals("sold, paid", ((TextView) events.getChildAt(0).findViewById(R.id.tv_description)).getText().toString());
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertTrue(details.findViewById(R.id.clicks_chart).isShown());

        Toolbar bar = details.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(bar.getMenu().findItem(R.id.action_export).isVisible());
        shadowOf(details).clickMenuItem(R.id.action_export);
        String saved = ShadowToast.getTextOfLatestToast().toString();
        // The toast text contains the export path, starting at its first '/'; that part is cut out
        // and read as CSV lines.
        List<String> csv = Files.readAllLines(new File(saved.substring(saved.indexOf('/'))).toPath());
        assertEquals(details.getString(R.string.export_item_details_header), csv.get(0));
        // Row 1 is the increment to 6, with its note quoted because the note contains a comma; row
        // 2 is the earlier event at 5, which has no note column.
        assertTrue(csv.get(1).endsWith(",6,0,false,\"sold, paid\"") && csv.get(2).endsWith(",5,4,false"));

        shadowOf(details).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text shows the title, the reference in parentheses and the current count.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Screws (R-Screws): 6"));

        // Restart closes the details screen with a result that MainActivity applies: the count
        // goes back to the initial 5, and the snackbar undo brings back 6.
        shadowOf(details).clickMenuItem(R.id.action_restart);
        assertTrue(details.isFinishing());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertEquals(5, manager.getItem(item.id).current, 0);
        undo(main);
        assertEquals(6, manager.getItem(item.id).current, 0);

        // The same open intent starts a fresh details screen; the delete takes effect when
        // MainActivity gets the result, and undo restores the item.
        details = start(ItemDetailsActivity.class, open);
        shadowOf(details).clickMenuItem(R.id.action_delete);
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertTrue(manager.getItems().isEmpty());
        undo(main);
        assertEquals("Screws", manager.getItems().get(0).title);
    }

    @Test
    public void periodSpinnerSetsTheRangeAndRejectsAStartAfterTheEnd() {
        Item item = addItem("Screws", 5, 1);
        ItemDetailsActivity details = open(item);
        // The default range is one day, or 24 hours.
        assertEquals(1, details.getDaysRange());
        assertEquals(24, details.getHoursRange());
        // Spinner positions 1 and 2 give day ranges of 2 and 8.
        select(details, 1);
        assertEquals(2, details.getDaysRange());
        select(details, 2);
        assertEquals(8, details.getDaysRange());

        // Position 3 opens a start and end date dialog; a start one day ahead of an end of today
        // is rejected with a toast, and the range stays at 8.
        select(details, 3);
        pickDates(1, 0);
        assertEquals(details.getString(R.string.start_date_error), ShadowToast.getTextOfLatestToast());
        assertEquals(8, details.getDaysRange());

        select(details, 3);
        // A start four days back and an end of today count both ends, giving 5 days; this is
        // stored on the item as lastInterval and shown as the spinner's fourth label.
        pickDates(-4, 0);
        assertEquals(5, details.getDaysRange());
        assertEquals(5, manager.getItem(item.id).lastInterval);
        Spinner spinner = details.findViewById(R.id.sp_period);
        assertEquals("Last 5 days", spinner.getAdapter().getItem(3));
        select(details, 0);
        assertEquals(1, details.getDaysRange());
        // Choosing position 3 again brings back the stored 5-day interval.
        select(details, 3);
        assertEquals(5, details.getDaysRange());
    }

    /**
     * Builds the details intent for the item and starts the activity through the shared start
     * helper.
     */
    private ItemDetailsActivity open(Item item) {
        return start(ItemDetailsActivity.class, ItemDetailsActivity.create(RuntimeEnvironment.getApplication(), item));
    }

    private static void select(ItemDetailsActivity details, int position) {
        Spinner spinner = details.findViewById(R.id.sp_period);
        // An AdapterView passes on a selection change only after layout, so each change is
        // followed by a layout and then a looper idle before the range is read.
        spinner.setSelection(position);
        layout(spinner);
        ShadowLooper.idleMainLooper();
    }

    private static void pickDates(int startDays, int endDays) {
        // Takes the date dialog that spinner position 3 opened, sets both pickers relative to
        // today and confirms with the positive button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        int[] days = {startDays, endDays};
        int[] pickers = {R.id.dp_start, R.id.dp_end};
        for (int i = 0; i < 2; i++) {
            Calendar day = Calendar.getInstance();
            // Offsets are in days from today; for example, -4 gives four days ago, and Calendar
            // rolls the month and year over as needed.
            day.add(Calendar.DAY_OF_MONTH, days[i]);
            ((DatePicker) dialog.findViewById(pickers[i])).updateDate(day.get(Calendar.YEAR),
                    day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so MainActivity's undo snackbar is showing, then clicks its button.
     */
    private static void undo(MainActivity main) {
        ShadowLooper.idleMainLooper();
        main.findViewById(com.github.mrengineer13.snackbar.R.id.snackButton).performClick();
    }
}
