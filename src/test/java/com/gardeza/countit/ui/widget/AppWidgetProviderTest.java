package com.gardeza.countit.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.gardeza.commons.objects.Item;
import com.gardeza.commons.utils.Utils;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.ui.MainActivity;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // the row's background is drawn into a bitmap
public class AppWidgetProviderTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetListsItemsAndItsButtonsCountWithinTheLimits() throws Exception {
        Item item = new Item();
        item.title = "Apples";
        item.current = 9;
        item.increment = 2;
        item.hasLimit = true;
        item.limit = 10;
        item.hasLimitMin = true;
        item.limitMin = 8;
        item.color = 0xff3366cc;
        ItemsManager manager = ItemsManager.getInstance(app);
        manager.addItem(item);

        // The launcher binds a widget of the manifest's provider and sends it APPWIDGET_UPDATE.
        ComponentName provider = new ComponentName(app, AppWidgetProvider.class);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).bindAppWidgetId(7, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shadowOf(widgets).getViewFor(7).findViewById(R.id.lv_content);

        // Its list is filled from the factory of the bound service.
        Intent bind = new Intent(app, ListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsFactory factory = Robolectric.buildService(ListWidgetService.class, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        View row = showRows(list, factory);
        assertEquals("Apples", text(row, R.id.tv_title));
        assertEquals("9", text(row, R.id.tv_count));
        assertEquals("8", text(row, R.id.tv_min));
        assertEquals("10", text(row, R.id.tv_max));
        assertEquals(Utils.buildTextColor(item, app), ((TextView) row.findViewById(R.id.tv_count)).getCurrentTextColor());
        BitmapDrawable background = (BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_bg)).getDrawable();
        assertEquals(item.color, background.getBitmap().getPixel(background.getBitmap().getWidth() / 2, background.getBitmap().getHeight() / 2));

        // + stops at the max, - steps by the increment, then stops at the min; each refreshes the row.
        tap(showRows(list, factory), R.id.tv_increment);
        assertEquals("10", text(showRows(list, factory), R.id.tv_count));
        tap(showRows(list, factory), R.id.tv_decrement);
        tap(showRows(list, factory), R.id.tv_decrement);
        assertEquals("8", text(showRows(list, factory), R.id.tv_count));
        List<LogEvent> logs = manager.getLogs(1, new Date(0), new Date(Long.MAX_VALUE));
        assertEquals(4, logs.size());
        assertLog(logs.get(2), LogEvent.EventType.INCREMENT, 10, true);
        assertLog(logs.get(1), LogEvent.EventType.DECREMENT, 8, false);
        assertLog(logs.get(0), LogEvent.EventType.DECREMENT, 8, true);

        // A row opens the app, and so does the empty list's text.
        row = showRows(list, factory);
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(widgets).getViewFor(7).findViewById(R.id.empty_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the host's remote adapter does: reload the factory and show its rows in the widget's list. */
    private View showRows(ListView list, RemoteViewsFactory factory) throws Exception {
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        RemoteViews rowViews = factory.getViewAt(0);
        Method addFlags = RemoteViews.class.getDeclaredMethod("addFlags", int.class);
        addFlags.setAccessible(true);
        addFlags.invoke(rowViews, 2); // FLAG_WIDGET_IS_COLLECTION_CHILD, set by the host's adapter
        final View row = rowViews.apply(app, list);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return 1; }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return row; }
        });
        list.setVisibility(View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 480);
        return row;
    }

    private static void tap(View row, int id) {
        assertTrue(row.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertLog(LogEvent log, LogEvent.EventType type, double value, boolean reachedLimit) {
        assertEquals(type, log.getEventType());
        assertEquals(LogEvent.EventSource.WIDGET, log.getEventSource());
        assertEquals(value, log.getValue(), 0);
        assertEquals(reachedLimit, log.isReachedLimit());
    }
}
