/*
 * Robolectric tests for drag-to-reorder in the main item list, driven by touch events built by
 * hand and dispatched to the window's decor view. The paused main looper only runs tasks whose
 * time has come, so the helpers advance the clock in 16 ms frames and run the due tasks; this lets
 * the long-press pickup, the drag scroller and the drop animation play out. One test checks the
 * new order in storage and on screen, and the other checks when dragging is enabled. Seeding,
 * activity start and action mode come from BulkActionsTest helpers.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.inventory.R;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

public class ReorderTest extends AppTestCase {

    /** Runs the main looper frame by frame (the list's drag scroller and drop animation post themselves each frame). */
    private static void run(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Steps 16 ms at a time; for example, 1000 ms gives 63 frames, at 0, 16 and so on up to
        // 992.
        for (long frame = 0; frame < ms; frame += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // Runs at most 50 due tasks in each frame; a zero next time means the queue is empty,
            // and the cap keeps tasks that repost themselves at once from looping without end.
            for (int i = 0; i < 50 && !looper.getNextScheduledTaskTime().isZero()
                    && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.runOneTask();
            }
        }
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event stamped with the current uptime at window coordinates x and y; it
        // is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float centerY(View row) {
        int[] at = new int[2];
        // Takes the row's position in the window, since touches go to the decor view in window
        // coordinates.
        row.getLocationInWindow(at);
        return at[1] + row.getHeight() / 2f;
    }

    /** A finger holds the row until it is picked up, moves it onto the row at "to" and lets go. */
    private static void drag(MainActivity activity, int from, int to) {
        ListView list = BulkActionsTest.list(activity);
        View root = activity.getWindow().getDecorView();
        float y = centerY(BulkActionsTest.row(list, from)), toY = centerY(BulkActionsTest.row(list, to));
        touch(root, MotionEvent.ACTION_DOWN, 100, y);
        // Holds the finger past the long-press timeout so the list picks the row up.
        run(ViewConfiguration.getLongPressTimeout() + 200);
        // Moves the finger in ten equal steps from the source row's center to the target row's
        // center, with 20 ms between moves so the drag can follow.
        for (int i = 1; i <= 10; i++) {
            touch(root, MotionEvent.ACTION_MOVE, 100, y + (toY - y) * i / 10);
            run(20);
        }
        touch(root, MotionEvent.ACTION_UP, 100, toY);
        // Lets the drop animation finish.
        run(1000);
    }

    @Test
    public void dragInActionModeReordersTheAllPage() {
        BulkActionsTest.item("Apple", "A1", 0, 5);
        BulkActionsTest.item("Bolt", "B2", 0, 7);
        BulkActionsTest.item("Cog", "C3", 0, 9);
        MainActivity activity = BulkActionsTest.start();
        // A long press on the first row starts action mode, which turns on dragging on the All
        // page.
        BulkActionsTest.longPress(activity, 0);

        // Dragging Cog from row 2 onto row 0 leaves it between Apple and Bolt.
        drag(activity, 2, 0);

        List<Item> items = ItemsManager.getInstance(RuntimeEnvironment.getApplication()).getItems();
        String[] titles = {"Apple", "Cog", "Bolt"};
        ListView list = BulkActionsTest.list(activity);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], items.get(i).title);
            // Stored order values go 2, 1, 0 from the top down, and the on-screen rows match the
            // stored list.
            assertEquals(2 - i, items.get(i).order);
            assertEquals(titles[i], ((TextView) BulkActionsTest.row(list, i).findViewById(R.id.tv_title)).getText().toString());
        }
    }

    @Test
    public void dragOnlyInActionModeOnTheAllPageSortedByHand() {
        Category tools = ItemsManager.getInstance(RuntimeEnvironment.getApplication()).addCategory("Tools");
        BulkActionsTest.item("Apple", "A1", 0, 5, tools);
        BulkActionsTest.item("Bolt", "B2", 0, 7, tools);
        MainActivity activity = BulkActionsTest.start();
        DragSortListView all = (DragSortListView) BulkActionsTest.list(activity);
        // Dragging is off outside action mode and turns on with it; closing action mode turns it
        // off again.
        assertFalse(all.isDragEnabled());
        BulkActionsTest.longPress(activity, 0);
        assertTrue(all.isDragEnabled());
        activity.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        assertFalse(activity.isInActionMode());
        assertFalse(all.isDragEnabled());

        // With alphabetical sorting on, action mode does not turn on dragging.
        PreferencesManager.setSortAlphabetically(true, activity);
        BulkActionsTest.longPress(activity, 0);
        assertFalse(all.isDragEnabled());
        activity.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        PreferencesManager.setSortAlphabetically(false, activity);

        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.vp_categories)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        DragSortListView page = null;
        // The category page's list is the fragment list that is not the All list.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView().findViewById(R.id.lv_items) != all) {
                page = fragment.getView().findViewById(R.id.lv_items);
            }
        }
        page.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isInActionMode());
        // Action mode on a category page leaves dragging off.
        assertFalse(page.isDragEnabled());
    }
}
