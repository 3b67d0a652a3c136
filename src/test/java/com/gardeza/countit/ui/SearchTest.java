/*
 * Exercises MainActivity's search action. Expanding it shows a results list, the query matches
 * titles and references regardless of case with the matched text in bold, a result row has working
 * controls, and a barcode header row can fill the query from a scan. Items are created and the
 * activity is started through BulkActionsTest helpers. The helpers here idle the main looper
 * before reading views so that posted updates are visible.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gardeza.countit.AppTestCase;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public class SearchTest extends AppTestCase {

    private static Menu toolbarMenu(MainActivity activity) {
        // Idling first lets posted menu and list updates land before the toolbar is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static ListView results(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.lv_search_results);
    }

    /** Text of each result row (the first row is the barcode header). */
    private static String shown(MainActivity activity) {
        ListView list = results(activity);
        StringBuilder titles = new StringBuilder();
        // Starts at 1 to skip the barcode header row.
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText()).append(';');
        }
        return titles.toString();
    }

    /** The text the span marks bold in the row's view. */
    private static String bold(View row, int id) {
        Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
        // Only the first style span is checked, and it must be bold.
        StyleSpan span = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, span.getStyle());
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void searchHighlightsMatchesAndOpensDetails() {
        BulkActionsTest.item("Bolt", "B-2", 0, 7);
        BulkActionsTest.item("Screw (M4)", "SB-44", 0, 3);
        BulkActionsTest.item("Apple", "A1", 0, 5);
        MainActivity activity = BulkActionsTest.start();
        MenuItem search = toolbarMenu(activity).findItem(R.id.search);
        assertTrue(toolbarMenu(activity).performIdentifierAction(R.id.search, 0));
        assertEquals(View.VISIBLE, results(activity).getVisibility());

        EditText query = activity.findViewById(androidx.appcompat.R.id.search_src_text);
        // Apple contains no b and is not listed. In each row only the letter "B" is bold, not the
        // brackets. Screw comes before Bolt because it was added later.
        query.setText("(b)");
        assertEquals("Screw (M4);Bolt;", shown(activity));
        assertEquals("B", bold(results(activity).getChildAt(1), R.id.tv_reference));
        assertEquals("B", bold(results(activity).getChildAt(2), R.id.tv_title));
        // "m4" matches "M4" in the title regardless of case, and the bold part keeps the title's
        // own casing.
        query.setText("m4");
        assertEquals("Screw (M4);", shown(activity));
        assertEquals("M4", bold(results(activity).getChildAt(1), R.id.tv_title));

        results(activity).getChildAt(1).findViewById(R.id.tv_increment).performClick();
        // The row's count reads 4 after the plus, so the result row refreshes after a change.
        assertEquals("4", ((TextView) results(activity).getChildAt(1).findViewById(R.id.tv_count)).getText().toString());

        results(activity).performItemClick(results(activity).getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ItemDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        // Details are opened for a result with request code 4 and the tapped item in extra_item.
        assertEquals(4, details.requestCode);
        assertEquals("Screw (M4)", ((com.gardeza.commons.objects.Item) details.intent.getSerializableExtra("extra_item")).title);

        search.collapseActionView();
        assertEquals(View.GONE, results(activity).getVisibility());
        // After collapse, only the header row remains in the adapter.
        assertEquals(0, results(activity).getAdapter().getCount() - 1);
    }

    @Test
    public void barcodeHeaderFillsTheQueryFromAScan() throws Exception {
        BulkActionsTest.item("Bolt", "4006381333931", 0, 7);
        BulkActionsTest.item("Apple", "A1", 0, 5);
        // With camera permission already granted, the scan button starts the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = BulkActionsTest.start();
        toolbarMenu(activity).performIdentifierAction(R.id.search, 0);
        // Child 0 is the header, and its bt_reference button starts the scan.
        results(activity).getChildAt(0).findViewById(R.id.bt_reference).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity scanner = ScanTest.scan(started, "4006381333931");
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("4006381333931", ((EditText) activity.findViewById(androidx.appcompat.R.id.search_src_text)).getText().toString());
        // The scanned code becomes the query and matches only Bolt's reference.
        assertEquals("Bolt;", shown(activity));
    }
}
