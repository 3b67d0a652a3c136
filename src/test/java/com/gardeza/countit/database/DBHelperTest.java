package com.gardeza.countit.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.automation.Action;
import com.gardeza.countit.managers.ItemsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DBHelperTest extends AppTestCase {

    @Test
    public void versionOneDatabaseIsUpgradedWithTheLaterColumns() {
        Application app = RuntimeEnvironment.getApplication();
        // The app opened a new database when it started: a version-1 one takes its place.
        app.deleteDatabase("inventory_db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("inventory_db"), null);
        v1.execSQL("create table inventory_items (id integer primary key autoincrement, name text, reference text, notes text,"
                + " start real, current real, color integer, increment real, item_order integer, max_value text, min_value text)");
        v1.execSQL("create table inventory_logs (id integer primary key autoincrement, item_id integer, value real, type integer,"
                + " source integer, reached_limit integer, log_description text, timestamp long)");
        v1.execSQL("create table inventory_categories (category_id integer primary key autoincrement, category_name text,"
                + " category_order int, category_color int)");
        v1.execSQL("create table inventoryitem_to_categories (items_to_categories_counter_id integer, items_to_categories_category_id integer)");
        v1.execSQL("insert into inventory_items (name, start, current, increment, item_order, max_value, min_value)"
                + " values ('Old', 0, 4, 1, 0, '9', '')");
        v1.setVersion(1);
        v1.close();

        ItemsManager manager = new ItemsManager(app);
        Item old = manager.getItems().get(0);
        assertEquals("Old", old.title);
        assertEquals(4, old.current, 0);
        assertTrue(old.hasLimit && old.limit == 9 && !old.hasLimitMin);
        assertNull(old.recurrence);
        assertEquals(-1, old.recurrenceNextTrigger);
        assertNull(old.imagePath);

        old.recurrence = "FREQ=DAILY";
        old.recurrenceAction = Action.INCREMENT.ordinal();
        old.imagePath = "/pictures/old.jpg";
        manager.updateItem(old, false, LogEvent.EventType.EDIT, null, false, true);
        Item saved = manager.getItem(old.id);
        assertEquals("/pictures/old.jpg", saved.imagePath);
        assertEquals(Action.INCREMENT.ordinal(), saved.recurrenceAction);
        assertTrue(saved.recurrenceNextTrigger > System.currentTimeMillis());
    }
}
