/*
 * Stores counters and their categories in SQLite through DBHelper, and answers list, search and
 * single-row reads by copying each row into an Item. Every write that changes a counter's value
 * also appends a row to inventory_logs, and that history is later read back by getLogs. Multi-row
 * writes run inside one transaction. When a recurrence is involved, AutomationManager supplies the
 * next trigger time, and scheduleNextAlarm is called once the transaction has ended. Categories
 * are loaded into an in-memory map when the manager is built, and the category methods keep that
 * map and the table in step. mCategoriesVersion counts those category changes.
 */
package com.gardeza.countit.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.automation.Action;
import com.gardeza.countit.automation.AutomationManager;
import com.gardeza.countit.database.DBHelper;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.util.CategoryComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Reached through getInstance, which keeps one shared instance, although the public constructor
 * can still build separate instances that each hold their own category cache.
 */
public class ItemsManager {
    /**
     * Used by getCategories when the alphabetical-categories preference is off.
     */
    private static final CategoryComparator CATEGORY_COMPARATOR = new CategoryComparator();
    /**
     * Compares category names ignoring case, so "apple" sorts before "Banana".
     */
    private static final Comparator<Category> CATEGORY_ALPHABETICAL_COMPARATOR = new Comparator<Category>() {
        @Override
        public int compare(Category o1, Category o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };
    /**
     * Created on the first getInstance call and reused afterwards, so the context passed on that
     * first call is the one every caller shares.
     */
    private static ItemsManager sInstance;

    /**
     * Opens the readable and writable databases that every query and update here runs against.
     */
    private DBHelper mDataAccess;
    /**
     * Cache of every row of inventory_categories, keyed by category_id. getCategory, getCategories
     * and getItemCategories read from it, and the add, update and delete category methods change
     * it alongside the table.
     */
    private Map<Integer, Category> mCategories;
    /**
     * Used to read sorting preferences and to reach AutomationManager.
     */
    private Context mContext;

    /**
     * Reset to 0 by loadCategories and raised by one on every category change, so a caller can
     * compare two getCategoriesVersion results to learn whether its category list is stale.
     */
    private int mCategoriesVersion;


    /**
     * Opens the helper and fills the category cache at once, so the categories table is read
     * during construction.
     */
    public ItemsManager(Context context) {
        mContext = context;
        mDataAccess = new DBHelper(mContext);
        loadCategories();

    }

    /**
     * Passes -1, which getItems(int) treats as "no category filter".
     */
    public List<Item> getItems() {
        return getItems(-1);
    }

    /**
     * Builds the SQL by concatenation: it joins the link table only when a category is given, and
     * chooses its ORDER BY from the sorting preference. An empty result gives an empty list, never
     * null.
     */
    public List<Item> getItems(int categoryId) {
        SQLiteDatabase db = mDataAccess.getReadableDatabase();
        String query = "SELECT * FROM inventory_items";
        boolean filterByCategory = categoryId != -1;
        if (filterByCategory) {
            // The inner join keeps only items that have a link row to the requested category, so
            // an item with no categories never appears in a filtered list.
            query += " INNER JOIN inventoryitem_to_categories ON id = items_to_categories_counter_id";
            query += " WHERE items_to_categories_category_id = " + categoryId;
        }

        if (PreferencesManager.isSortAlphabetically(mContext)) {
            query += " ORDER BY name COLLATE NOCASE ASC ";
        } else {
            // The highest item_order comes first. With orders 0, 1 and 2, the item at 2 is listed
            // first, which is why new items are given the current count as their order.
            query += " ORDER BY item_order DESC ";
        }

        Timber.d("rawQuery=" + query);
        Cursor cursor = db.rawQuery(query, null);

        List<Item> list = new ArrayList<>();
        // If the cursor is null or has no rows, the loop is skipped and the list stays empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Item item = new Item();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.initial = cursor.getDouble(cursor.getColumnIndex("start"));
                item.current = cursor.getDouble(cursor.getColumnIndex("current"));
                item.color = cursor.getInt(cursor.getColumnIndex("color"));
                item.title = cursor.getString(cursor.getColumnIndex("name"));
                item.reference = cursor.getString(cursor.getColumnIndex("reference"));
                item.increment = cursor.getDouble(cursor.getColumnIndex("increment"));
                item.unitaryValue = cursor.getDouble(cursor.getColumnIndex("unitary_value"));
                item.order = cursor.getInt(cursor.getColumnIndex("item_order"));
                item.timestamp = cursor.getLong(cursor.getColumnIndex("last_updated"));
                item.lastInterval = cursor.getInt(cursor.getColumnIndex("last_interval"));
                // The flag is stored as an integer, and only the value 1 reads back as true.
                item.requestDescription = cursor.getInt(cursor.getColumnIndex("request_description")) == 1;
                item.notes = cursor.getString(cursor.getColumnIndex("notes"));
                item.recurrence = cursor.getString(cursor.getColumnIndex("item_recurrence"));
                item.recurrenceNextTrigger = cursor.getLong(cursor.getColumnIndex("item_recurrence_next_trigger"));
                item.recurrenceAction = cursor.getInt(cursor.getColumnIndex("item_recurrence_action"));
                item.imagePath = cursor.getString(cursor.getColumnIndex("image"));

                // Limits are stored as text, and an empty string or null means "no limit". For
                // example, "10.0" gives hasLimit true and limit 10.0, while "" gives hasLimit
                // false and limit 0.
                String maxValue = (cursor.getString(cursor.getColumnIndex("max_value")));
                if (TextUtils.isEmpty(maxValue)) {
                    item.hasLimit = false;
                    item.limit = 0;
                } else {
                    item.hasLimit = true;
                    item.limit = Double.parseDouble(maxValue);
                }

                // Same encoding as max_value, applied to the lower limit.
                String minValue = (cursor.getString(cursor.getColumnIndex("min_value")));
                if (TextUtils.isEmpty(minValue)) {
                    item.hasLimitMin = false;
                    item.limitMin = 0;
                } else {
                    item.hasLimitMin = true;
                    item.limitMin = Double.parseDouble(minValue);
                }
                list.add(item);
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after every row has been copied into an Item.
        closeCursor(cursor);

        return list;
    }

    /**
     * Substring search over name or reference. The text is wrapped in % on both sides and passed
     * as a bound argument, so "ap" matches "Grape", and any % or _ the user types still acts as a
     * LIKE wildcard.
     */
    public List<Item> getItems(String query) {
        Timber.d("query for =" + query);

        SQLiteDatabase db = mDataAccess.getReadableDatabase();
        String order;
        // Uses the same two orderings as getItems(int), so search results sort the way the main
        // list does.
        if (PreferencesManager.isSortAlphabetically(mContext)) {
            order = "name COLLATE NOCASE ASC ";
        } else {
            order = "item_order DESC ";
        }

        // No category join is applied, so the search covers every item.
        Cursor cursor = db.query("inventory_items", null, "name Like ? OR reference Like ? COLLATE NOCASE ", new String[]{"%" + query + "%",  "%" + query + "%"}, null, null, order);

        List<Item> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Item item = new Item();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.initial = cursor.getDouble(cursor.getColumnIndex("start"));
                item.current = cursor.getDouble(cursor.getColumnIndex("current"));
                item.color = cursor.getInt(cursor.getColumnIndex("color"));
                item.title = cursor.getString(cursor.getColumnIndex("name"));
                item.reference = cursor.getString(cursor.getColumnIndex("reference"));
                item.increment = cursor.getDouble(cursor.getColumnIndex("increment"));
                item.unitaryValue = cursor.getDouble(cursor.getColumnIndex("unitary_value"));
                item.order = cursor.getInt(cursor.getColumnIndex("item_order"));
                item.timestamp = cursor.getLong(cursor.getColumnIndex("last_updated"));
                item.lastInterval = cursor.getInt(cursor.getColumnIndex("last_interval"));
                item.requestDescription = cursor.getInt(cursor.getColumnIndex("request_description")) == 1;
                item.notes = cursor.getString(cursor.getColumnIndex("notes"));
                item.recurrence = cursor.getString(cursor.getColumnIndex("item_recurrence"));
                item.recurrenceNextTrigger = cursor.getLong(cursor.getColumnIndex("item_recurrence_next_trigger"));
                item.recurrenceAction = cursor.getInt(cursor.getColumnIndex("item_recurrence_action"));
                item.imagePath = cursor.getString(cursor.getColumnIndex("image"));

                String maxValue = (cursor.getString(cursor.getColumnIndex("max_value")));
                if (TextUtils.isEmpty(maxValue)) {
                    item.hasLimit = false;
                    item.limit = 0;
                } else {
                    item.hasLimit = true;
                    item.limit = Double.parseDouble(maxValue);
                }

                String minValue = (cursor.getString(cursor.getColumnIndex("min_value")));
                if (TextUtils.isEmpty(minValue)) {
                    item.hasLimitMin = false;
                    item.limitMin = 0;
                } else {
                    item.hasLimitMin = true;
                    item.limitMin = Double.parseDouble(minValue);
                }
                list.add(item);
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);

        return list;
    }

    /**
     * Returns null when no row has that id.
     */
    public Item getItem(int itemId) {
        // Reads one row by primary key with the same column mapping as the list queries, and
        // closes the cursor on both the found and the not-found paths.
        SQLiteDatabase db = mDataAccess.getReadableDatabase();

        Cursor cursor = db.query("inventory_items", null, "id = ?", new String[]{String.valueOf(itemId)}, null, null, "item_order DESC ");

        if (cursor != null && cursor.moveToFirst()) {
            Item item = new Item();
            item.id = cursor.getInt(cursor.getColumnIndex("id"));
            item.initial = cursor.getDouble(cursor.getColumnIndex("start"));
            item.current = cursor.getDouble(cursor.getColumnIndex("current"));
            item.color = cursor.getInt(cursor.getColumnIndex("color"));
            item.title = cursor.getString(cursor.getColumnIndex("name"));
            item.reference = cursor.getString(cursor.getColumnIndex("reference"));
            item.increment = cursor.getDouble(cursor.getColumnIndex("increment"));
            item.unitaryValue = cursor.getDouble(cursor.getColumnIndex("unitary_value"));
            item.order = cursor.getInt(cursor.getColumnIndex("item_order"));
            item.timestamp = cursor.getLong(cursor.getColumnIndex("last_updated"));
            item.lastInterval = cursor.getInt(cursor.getColumnIndex("last_interval"));
            item.requestDescription = cursor.getInt(cursor.getColumnIndex("request_description")) == 1;
            item.notes = cursor.getString(cursor.getColumnIndex("notes"));
            item.recurrence = cursor.getString(cursor.getColumnIndex("item_recurrence"));
            item.recurrenceNextTrigger = cursor.getLong(cursor.getColumnIndex("item_recurrence_next_trigger"));
            item.recurrenceAction = cursor.getInt(cursor.getColumnIndex("item_recurrence_action"));
            item.imagePath = cursor.getString(cursor.getColumnIndex("image"));

            String maxValue = (cursor.getString(cursor.getColumnIndex("max_value")));
            if (TextUtils.isEmpty(maxValue)) {
                item.hasLimit = false;
                item.limit = 0;
            } else {
                item.hasLimit = true;
                item.limit = Double.parseDouble(maxValue);
            }

            String minValue = (cursor.getString(cursor.getColumnIndex("min_value")));
            if (TextUtils.isEmpty(minValue)) {
                item.hasLimitMin = false;
                item.limitMin = 0;
            } else {
                item.hasLimitMin = true;
                item.limitMin = Double.parseDouble(minValue);
            }

            // The cursor is closed before returning, because the final closeCursor is not reached
            // on this path.
            closeCursor(cursor);
            return item;
        }

        closeCursor(cursor);
        return null;
    }

    /**
     * Inserts the item, its category links and a CREATE log entry in one transaction. If any step
     * throws before commit, all of them are rolled back together.
     */
    public void addItem(Item item) {
        Timber.d("addItem " + item);

        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        // new item goes on top of the current order
        int itemsCount = getItemCount(db);

        // last_interval and the item's own timestamp are not copied; last_updated is taken from
        // the clock instead.
        ContentValues values = new ContentValues();
        values.put("name", item.title);
        values.put("reference", item.reference);
        values.put("start", item.initial);
        values.put("current", item.current);
        values.put("color", item.color);
        values.put("last_updated", System.currentTimeMillis());
        values.put("increment", item.increment);
        values.put("unitary_value", item.unitaryValue);
        // With three existing items ordered 0 to 2, the count is 3, so the new item gets order 3
        // and lists first under item_order DESC.
        values.put("item_order", itemsCount);
        values.put("request_description", item.requestDescription);
        values.put("notes", item.notes);
        values.put("item_recurrence", item.recurrence);
        // -1 marks "no scheduled trigger". Otherwise the next trigger time is computed from the
        // recurrence text.
        if (TextUtils.isEmpty(item.recurrence)) {
            values.put("item_recurrence_next_trigger", -1);
        } else {
            values.put("item_recurrence_next_trigger", AutomationManager.getInstance(mContext).calculateNextTrigger(item.recurrence));
        }
        values.put("item_recurrence_action", item.recurrenceAction);
        values.put("image", item.imagePath);

        // Writes the same text encoding that the read methods decode: the number as a string, or
        // "" when there is no limit.
        if (item.hasLimit) {
            values.put("max_value", String.valueOf(item.limit));
        } else {
            values.put("max_value", "");
        }

        if (item.hasLimitMin) {
            values.put("min_value", String.valueOf(item.limitMin));
        } else {
            values.put("min_value", "");
        }

        // SQLiteDatabase.insert returns -1 when the row is not inserted. In that case the category
        // links below are skipped.
        long id = db.insert("inventory_items", null, values);

        if (id != -1 && item.categories != null && item.categories.size() > 0) {
            for (Category category : item.categories) {
                ContentValues catValues = new ContentValues();
                catValues.put("items_to_categories_category_id", category.getId());
                catValues.put("items_to_categories_counter_id", id);
                db.insert("inventoryitem_to_categories", null, catValues);
            }
        }

        logCreateAction(db, item, id);

        // Marks the transaction successful so that endTransaction commits it; without this call,
        // endTransaction rolls everything back.
        db.setTransactionSuccessful();
        db.endTransaction();
        // Only items with a recurrence need the alarm rescheduled, and this happens after the
        // transaction has ended.
        if (!TextUtils.isEmpty(item.recurrence)) {
            AutomationManager.getInstance(mContext).scheduleNextAlarm();
        }

    }

    /**
     * Bulk insert, for example for an import. When createDuplicatedCategory is true, each incoming
     * category is matched by name against the cache and created if it is missing. When it is
     * false, the incoming category ids are used as given.
     */
    public void addItems(List<Item> items, boolean createDuplicatedCategory) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        // The count is read once before the loop, and each item then takes count plus its index.
        int itemsCount = getItemCount(db);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            ContentValues values = new ContentValues();
            values.put("name", item.title);
            values.put("reference", item.reference);
            values.put("start", item.initial);
            values.put("current", item.current);
            values.put("color", item.color);
            values.put("last_updated", System.currentTimeMillis());
            values.put("increment", item.increment);
            values.put("unitary_value", item.unitaryValue);
            // With 5 existing items and 3 new ones, the orders are 5, 6 and 7, so the last item in
            // the list lists first under DESC order.
            values.put("item_order", itemsCount + i);
            values.put("request_description", item.requestDescription);
            values.put("notes", item.notes);
            values.put("item_recurrence", item.recurrence);
            if (TextUtils.isEmpty(item.recurrence)) {
                values.put("item_recurrence_next_trigger", -1);
            } else {
                values.put("item_recurrence_next_trigger", AutomationManager.getInstance(mContext).calculateNextTrigger(item.recurrence));
            }
            values.put("item_recurrence_action", item.recurrenceAction);
            values.put("image", item.imagePath);

            if (item.hasLimit) {
                values.put("max_value", String.valueOf(item.limit));
            } else {
                values.put("max_value", "");
            }

            if (item.hasLimitMin) {
                values.put("min_value", String.valueOf(item.limitMin));
            } else {
                values.put("min_value", "");
            }

            long id = db.insert("inventory_items", null, values);

            if (id != -1 && item.categories != null && item.categories.size() > 0) {
                for (Category category : item.categories) {
                    int catId = -1;
                    if (createDuplicatedCategory) {
                        // Matching is exact and case-sensitive, and the first cached category with
                        // that name wins.
                        for (Category cat : mCategories.values()) {
                            if (TextUtils.equals(cat.getName(), category.getName())) {
                                catId = cat.getId();
                                break;
                            }
                        }

                        if (catId == -1) {
                            //duplicated category does not exists, need to add first
                            Category c = addCategory(category.getName());
                            catId = c.getId();
                        }
                    } else {
                        //we have to add using the selected category
                        catId = category.getId();
                    }

                    ContentValues catValues = new ContentValues();
                    catValues.put("items_to_categories_category_id", catId);
                    catValues.put("items_to_categories_counter_id", id);
                    db.insert("inventoryitem_to_categories", null, catValues);
                }
            }

            logCreateAction(db, item, id);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        // Called after every batch, whether or not any item has a recurrence.
        AutomationManager.getInstance(mContext).scheduleNextAlarm();

    }

    /**
     * Rewrites every editable column of the row, but never item_order or last_interval. The stored
     * next trigger is recomputed only when updateRecurrence is true, category links are replaced
     * only when saveCategories is true, and one log entry always records the new current value.
     */
    public void updateItem(Item item, boolean reachedLimit, LogEvent.EventType logEventType, String description, boolean saveCategories, boolean updateRecurrence) {
        Timber.d("updateItem " + item + ";" + updateRecurrence);

        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("name", item.title);
        values.put("reference", item.reference);
        values.put("start", item.initial);
        values.put("current", item.current);
        values.put("color", item.color);
        values.put("increment", item.increment);
        values.put("unitary_value", item.unitaryValue);
        values.put("last_updated", System.currentTimeMillis());
        values.put("request_description", item.requestDescription);
        values.put("notes", item.notes);
        values.put("item_recurrence", item.recurrence);
        // When false, item_recurrence is still rewritten but the stored next trigger keeps its
        // previous value.
        if (updateRecurrence) {
            if (TextUtils.isEmpty(item.recurrence)) {
                values.put("item_recurrence_next_trigger", -1);
            } else {
                values.put("item_recurrence_next_trigger", AutomationManager.getInstance(mContext).calculateNextTrigger(item.recurrence));
            }
        }
        values.put("item_recurrence_action", item.recurrenceAction);
        values.put("image", item.imagePath);

        if (item.hasLimit) {
            values.put("max_value", String.valueOf(item.limit));
        } else {
            values.put("max_value", "");
        }

        if (item.hasLimitMin) {
            values.put("min_value", String.valueOf(item.limitMin));
        } else {
            values.put("min_value", "");
        }

        db.update("inventory_items", values, "id = " + item.id, null);

        if (saveCategories) {
            //reset all categories and re-add
            db.delete("inventoryitem_to_categories", "items_to_categories_counter_id = ?", new String[]{String.valueOf(item.id)});
            // After the delete, a null or empty category list leaves the item with no links at
            // all.
            if (item.categories != null && item.categories.size() > 0) {
                for (Category category : item.categories) {
                    ContentValues catValues = new ContentValues();
                    catValues.put("items_to_categories_category_id", category.getId());
                    catValues.put("items_to_categories_counter_id", item.id);
                    db.insert("inventoryitem_to_categories", null, catValues);
                }
            }
        }

        // Uses APP as the source; reachedLimit is whatever the caller decided, because no limit
        // check is done here.
        logUpdateEvent(db, item.id, item.current, reachedLimit, logEventType, LogEvent.EventSource.APP, description, System.currentTimeMillis());

        db.setTransactionSuccessful();
        db.endTransaction();
        if (updateRecurrence) {
            AutomationManager.getInstance(mContext).scheduleNextAlarm();
        }
    }

    /**
     * Writes only last_interval, with no transaction and no log entry.
     */
    public void updateItemLastPeriod(int id, int period) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("last_interval", period);

        db.update("inventory_items", values, "id = " + id, null);
    }

    /**
     * Changes only the current value and last_updated, then logs the change with the source the
     * caller gives. No limit is checked or applied here.
     */
    public void updateItemValue(int itemId, double newValue, boolean reachedLimit, LogEvent.EventType logEventType, LogEvent.EventSource logEventSource) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("current", newValue);
        values.put("last_updated", System.currentTimeMillis());

        db.update("inventory_items", values, "id = " + itemId, null);

        logUpdateEvent(db, itemId, newValue, reachedLimit, logEventType, logEventSource, null, System.currentTimeMillis());
    }

    /**
     * Removes each item's row, its log history and its category links, then renumbers the
     * remaining items so their orders run from 0 to n-1 with their relative order unchanged.
     */
    public void deleteItems(List<Item> itemsToRemove) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        boolean isCounterScheduledDeleted = false;
        for (Item item : itemsToRemove) {
            db.delete("inventory_items", "id = " + item.id, null);
            db.delete("inventory_logs", "item_id = " + item.id, null);
            db.delete("inventoryitem_to_categories", "items_to_categories_counter_id = " + item.id, null);
            // Once any removed item had a recurrence, the flag stays true for the rest of the
            // loop.
            if (isCounterScheduledDeleted || !TextUtils.isEmpty(item.recurrence)) {
                isCounterScheduledDeleted = true;
            }
        }

        //reorder
        List<Integer> itemIds = new ArrayList<>();

        // Ids are read highest order first, matching the display order.
        Cursor c = db.query("inventory_items", new String[]{"id"}, null, null, null, null, "item_order DESC ");
        if (c != null && c.moveToFirst()) {
            do {
                itemIds.add(c.getInt(c.getColumnIndex("id")));
            } while (c.moveToNext());
        }

        closeCursor(c);
        db.beginTransaction();

        for (int i = 0; i < itemIds.size(); i++) {
            // Remaining orders 7, 4 and 2 become 2, 1 and 0: the first id read gets size-1 and the
            // last gets 0.
            db.execSQL("UPDATE inventory_items SET item_order=" + (itemIds.size() - i - 1) + " WHERE id == " + itemIds.get(i));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // The alarm only needs rescheduling when a recurring counter was removed.
        if (isCounterScheduledDeleted) {
            AutomationManager.getInstance(mContext).scheduleNextAlarm();
        }

    }

    /**
     * Returns the row count of inventory_items, or 0 if count(*) yields no row.
     */
    private int getItemCount(SQLiteDatabase db) {
        int counter = 0;
        Cursor cursor = db.rawQuery("select count(*) from inventory_items", null);
        if (cursor.moveToFirst()) {
            counter = cursor.getInt(0);
        } else {
            return counter;
        }

        closeCursor(cursor);
        return counter;
    }

    /**
     * Moves one item from prevPosition to destPosition by shifting the items in between, then
     * writing destPosition to the moved item. For example, prev 2 and dest 5 shifts orders 3 to 5
     * down to 2 to 4, and the item takes 5. Prev 5 and dest 2 shifts orders 2 to 4 up to 3 to 5,
     * and the item takes 2.
     */
    public synchronized void updateItemsOrder(int prevPosition, int destPosition, int itemId) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        // A destPosition of -1 closes the gap above prevPosition. If itemId is also given, the
        // moved item is written with order -1, which sorts last under DESC.
        if (destPosition == -1) {
            //is on last position, substract one position
            db.execSQL("UPDATE inventory_items SET item_order=item_order-1 WHERE item_order > " + prevPosition);
        } else {
            if (destPosition > prevPosition) {
                db.execSQL("UPDATE inventory_items SET item_order=item_order-1 WHERE item_order > " + prevPosition + " and item_order <= " + destPosition + ";");
            } else {
                //we need to increase
                db.execSQL("UPDATE inventory_items SET item_order=item_order+1 " +
                        " WHERE item_order >= " + destPosition + " and item_order < " + prevPosition + ";");
            }
        }


        db.setTransactionSuccessful();
        db.endTransaction();

        // Runs after the shifting transaction has ended, as a separate write. An itemId of -1
        // skips it, leaving only the shift.
        if (itemId != -1) {
            ContentValues values = new ContentValues();
            values.put("item_order", destPosition);
            db.update("inventory_items", values, "id=?", new String[]{String.valueOf(itemId)});
        }
    }

    /**
     * When backup is true, each row's current value is set to the value carried in the Item, with
     * no log. When backup is false, it is reset to the item's initial value with a RESTART log. In
     * that case the returned array holds the new log ids in list order, ready for deleteLogs. With
     * backup true, the array keeps its default zeros.
     */
    public long[] restoreItemsValue(List<Item> selectedItems, boolean backup) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        long[] logsIds = new long[selectedItems.size()];
        // One ContentValues object is reused, so it is cleared for each item.
        ContentValues values = new ContentValues();
        int itemIndex = 0;
        for (Item item : selectedItems) {
            values.clear();
            values.put("current", backup ? item.current : item.initial);
            values.put("last_updated", System.currentTimeMillis());

            db.update("inventory_items", values, "id = " + item.id, null);
            if (!backup) {
                logsIds[itemIndex] = logUpdateEvent(db, item.id, backup ? item.current : item.initial, false, LogEvent.EventType.RESTART, LogEvent.EventSource.APP, null, System.currentTimeMillis());
                itemIndex++;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return logsIds;

    }

    /**
     * Accepts null, since several queries here may return a null cursor.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static ItemsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ItemsManager(context);
        }

        return sInstance;
    }

    /**
     * Records the item's current value at creation. Type and source are stored as enum ordinals,
     * and getLogs decodes them by position, so reordering the EventType or EventSource constants
     * would change the meaning of stored rows.
     */
    private void logCreateAction(SQLiteDatabase db, Item item, long itemId) {
        Timber.d("logCreateAction item=" + item);

        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("value", item.current);
        values.put("type", LogEvent.EventType.CREATE.ordinal());
        values.put("source", LogEvent.EventSource.APP.ordinal());
        values.put("reached_limit", false);
        values.put("timestamp", System.currentTimeMillis());

        db.insert("inventory_logs", null, values);
    }

    /**
     * Returns the new log row id, or -1 if the insert fails. An empty or null description leaves
     * log_description unset, and eventTimestamp lets scheduled updates date the entry at the
     * trigger time rather than now.
     */
    private long logUpdateEvent(SQLiteDatabase db, int itemId, double newValue, boolean reachedLimit, LogEvent.EventType eventType, LogEvent.EventSource eventSource, String description, long eventTimestamp) {
        Timber.d("logUpdateEvent item id=" + itemId + ";value=" + newValue + ";limitReached=" + reachedLimit + ";eventType=" + eventType + ";description=" + description);

        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("value", newValue);
        values.put("type", eventType.ordinal());
        values.put("source", eventSource.ordinal());
        values.put("reached_limit", reachedLimit);
        values.put("timestamp", eventTimestamp);
        if (!TextUtils.isEmpty(description)) {
            values.put("log_description", description);
        }

        return db.insert("inventory_logs", null, values);
    }

    /**
     * Returns the item's log entries within the inclusive range from startDate to endDate, newest
     * first. Stored ordinals are turned back into enum values, and an entry is dropped when
     * LogEvent.isDuplicated reports it matches the entry kept just before it.
     */
    public ArrayList<LogEvent> getLogs(int itemId, Date startDate, Date endDate) {
        SQLiteDatabase db = mDataAccess.getReadableDatabase();

        Cursor cursor = db.query("inventory_logs", null, "item_id = ? and timestamp >= ? and timestamp <= ? ", new String[]{String.valueOf(itemId), String.valueOf(startDate.getTime()), String.valueOf(endDate.getTime())}, null, null, "timestamp DESC ");

        ArrayList<LogEvent> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                double value = cursor.getDouble(cursor.getColumnIndex("value"));
                // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
                LogEvent.EventType eventType = LogEvent.EventType.values()[(cursor.getInt(cursor.getColumnIndex("type")))];
                LogEvent.EventSource eventSource = LogEvent.EventSource.values()[(cursor.getInt(cursor.getColumnIndex("source")))];
                boolean reachedLimit = cursor.getInt(cursor.getColumnIndex("reached_limit")) == 1;
                Date timestamp = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")));
                String description = cursor.getString(cursor.getColumnIndex("log_description"));
                LogEvent log = new LogEvent(value, eventType, eventSource, reachedLimit, timestamp, description);
                // Each entry is compared only with the last kept entry, so duplicates that are not
                // next to each other are both kept.
                if (list.size() > 0 && LogEvent.isDuplicated(log, list.get(list.size() - 1))) {
                    //duplicated event
                    continue;
                }

                list.add(log);
            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
        return list;
    }

    /**
     * Deletes log rows by id in one transaction, for example the ids returned by
     * restoreItemsValue.
     */
    public void deleteLogs(long[] selectedLogs) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        for (long log : selectedLogs) {
            db.delete("inventory_logs", "id = " + log, null);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds a new sorted list on each call, but the Category objects in it are the cached ones,
     * so changing them also changes the cache.
     */
    public List<Category> getCategories() {
        ArrayList<Category> categoryList = new ArrayList<>(mCategories.values());
        Collections.sort(categoryList, PreferencesManager.isSortCategoriesAlphabetically(mContext) ? CATEGORY_ALPHABETICAL_COMPARATOR : CATEGORY_COMPARATOR);

        return categoryList;
    }

    /**
     * Returns null for an id that is not in the cache.
     */
    public Category getCategory(int id) {
        return mCategories.get(id);
    }

    /**
     * Inserts the category with order 0, then raises every row's order by one, including the new
     * row. Existing orders 1 and 2 become 2 and 3, and the new category gets 1, so it sorts first.
     * The cache is updated the same way, since the new category is added to the map before the
     * loop raises its order from 0 to 1.
     */
    public Category addCategory(String name) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("category_name", name);
        values.put("category_order", 0);

        // The row id returned by insert is narrowed to int to serve as the category id.
        int insertedId = (int) db.insert("inventory_categories", null, values);

        db.execSQL("UPDATE inventory_categories SET category_order=category_order+1;");

        db.setTransactionSuccessful();
        db.endTransaction();

        Category c = new Category(name, insertedId, 0);
        mCategories.put(insertedId, c);

        for (Category cat : mCategories.values()) {
            cat.setOrder(cat.getOrder() + 1);
        }

        mCategoriesVersion++;

        return c;
    }

    /**
     * The category must already be in the cache; otherwise get returns null and setName throws
     * before the database is touched.
     */
    public void updateCategory(Category category, String newName) {
        Category cat = mCategories.get(category.getId());
        cat.setName(newName);

        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("category_name", newName);

        db.update("inventory_categories", values, "category_id = ? ", new String[]{String.valueOf(category.getId())});

        mCategoriesVersion++;
    }

    /**
     * Removes the category and every link to it, but the items themselves stay. The other
     * categories keep their order values, which can leave a gap in the sequence.
     */
    public void deleteCategory(Category category) {
        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        db.delete("inventory_categories", "category_id = ? ", new String[]{String.valueOf(category.getId())});
        db.delete("inventoryitem_to_categories", "items_to_categories_category_id = ? ", new String[]{String.valueOf(category.getId())});

        mCategories.remove(category.getId());

        db.setTransactionSuccessful();
        db.endTransaction();

        mCategoriesVersion++;
    }

    /**
     * Reads the item's link rows and resolves each one through the cache. A link to an id that is
     * not cached is logged and skipped, not returned.
     */
    public ArrayList<Category> getItemCategories(int itemId) {
        SQLiteDatabase db = mDataAccess.getReadableDatabase();

        Cursor cursor = db.query("inventoryitem_to_categories", null, "items_to_categories_counter_id = ?", new String[]{String.valueOf(itemId)}, null, null, null);

        ArrayList<Category> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int catId = cursor.getInt(cursor.getColumnIndex("items_to_categories_category_id"));
                Category category = mCategories.get(catId);
                if (category != null) {
                    list.add(category);
                } else {
                    Timber.w("category not found item=" + itemId + ";category=" + catId);
                }
            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
        return list;
    }

    /**
     * Moves cat within the caller's list, then writes orders 1 to n for the whole list. For
     * example, moving C to position 0 in [A, B, C] gives [C, A, B] with orders 1, 2 and 3.
     * Categories missing from the list keep their old order.
     */
    public void updateCategoryPosition(Category cat, int newPosition, List<Category> categorylist) {
        categorylist.remove(cat);
        categorylist.add(newPosition, cat);

        SQLiteDatabase db = mDataAccess.getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < categorylist.size(); i ++) {
            Category category = categorylist.get(i);
            category.setOrder(i + 1);
            ContentValues values = new ContentValues();
            values.put("category_order", category.getOrder());

            db.update("inventory_categories", values, "category_id = ?", new String[]{String.valueOf(category.getId())});
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        mCategoriesVersion++;
    }

    /**
     * Lets other code mark the category list as changed without going through these methods.
     */
    public void updateCategoriesVersion() {
        mCategoriesVersion++;
    }

    /**
     * Replaces the cache with a fresh read of every category, in category_order order, and resets
     * the version to 0.
     */
    private void loadCategories() {
        Cursor cursor = mDataAccess.getReadableDatabase().query("inventory_categories", null, null, null, null, null, "category_order ASC ");
        mCategories = new HashMap<>();
        mCategoriesVersion = 0;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
                int id = cursor.getInt(cursor.getColumnIndex("category_id"));
                int order = cursor.getInt(cursor.getColumnIndex("category_order"));
                mCategories.put(id, new Category(categoryName, id, order));
            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
    }

    /**
     * Applies the recurrence action of the row the caller's cursor is on, using the caller's
     * database so the caller controls the transaction. RESTART sets the value back to the start
     * value, INCREMENT adds the increment and clamps to the maximum, and DECREMENT subtracts with
     * no minimum check. An unknown action returns without writing anything.
     */
    public void updateCounterScheduled(SQLiteDatabase db, Cursor cursor) {
        int itemId = cursor.getInt(cursor.getColumnIndex("id"));
        String title = cursor.getString(cursor.getColumnIndex("name"));
        String recurrence = cursor.getString(cursor.getColumnIndex("item_recurrence"));
        int action = cursor.getInt(cursor.getColumnIndex("item_recurrence_action"));
        long recurrenceNextTrigger = cursor.getLong(cursor.getColumnIndex("item_recurrence_next_trigger"));

        double initial = cursor.getDouble(cursor.getColumnIndex("start"));
        double current = cursor.getDouble(cursor.getColumnIndex("current"));
        double increment = cursor.getDouble(cursor.getColumnIndex("increment"));
        double newValue = current;
        boolean reachedLimit = false;
        LogEvent.EventType eventType;
        LogEvent.EventSource eventSource = LogEvent.EventSource.AUTO;
        if (action == Action.RESTART.ordinal()) {
            newValue = initial;
            eventType = LogEvent.EventType.RESTART;
        } else if (action == Action.INCREMENT.ordinal()) {
            eventType = LogEvent.EventType.INCREMENT;
            // BigDecimal.valueOf uses the shortest decimal form of each double, so 0.1 plus 0.2
            // gives 0.3 instead of 0.30000000000000004.
            BigDecimal bigCurrent = BigDecimal.valueOf(current);
            BigDecimal bigIncrement = BigDecimal.valueOf(increment);

            newValue = bigCurrent.add(bigIncrement).doubleValue();

            String maxValue = (cursor.getString(cursor.getColumnIndex("max_value")));
            boolean hasLimit = !TextUtils.isEmpty(maxValue);
            double maxLimit = 0;
            if (hasLimit) {
                maxLimit = Double.parseDouble(maxValue);
            }

            // A value only counts as reaching the limit when it goes past the maximum. With
            // current 9, increment 2 and max "10", the sum 11 is clamped to 10 and reachedLimit is
            // true; a sum of exactly 10 would not be flagged.
            reachedLimit = hasLimit && newValue > maxLimit;
            if (reachedLimit) {
                //we've reached maximum
                newValue = maxLimit;
            }
        } else if (action == Action.DECREMENT.ordinal()) {
            // Unlike INCREMENT, the result is not checked against min_value.
            eventType = LogEvent.EventType.DECREMENT;
            BigDecimal bigCurrent = BigDecimal.valueOf(current);
            BigDecimal bigIncrement = BigDecimal.valueOf(increment);

            newValue = bigCurrent.subtract(bigIncrement).doubleValue();
        } else {
            Timber.d("action not found " + action);
            return;
        }

        Timber.d("updateItem id=" + itemId + ";recurrence=" + recurrence + ";title=" + title + ";" + recurrenceNextTrigger);
        // The next trigger is computed from a base 20 minutes after the trigger that just fired,
        // not from the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(recurrenceNextTrigger);
        calendar.add(Calendar.MINUTE, 20);
        long nextTrigger = AutomationManager.getInstance(mContext).calculateNextTrigger(recurrence, calendar);
        ContentValues values = new ContentValues();
        values.put("item_recurrence_next_trigger", nextTrigger);
        values.put("current", newValue);
        values.put("last_updated", System.currentTimeMillis());

        db.update("inventory_items", values, "id = " + itemId, null);

        // The log is dated one second after the scheduled trigger, not at the time this code runs,
        // so the history shows when the action was due.
        logUpdateEvent(db, itemId, newValue, reachedLimit, eventType, eventSource, null, recurrenceNextTrigger + 1000);

    }

    /**
     * Compare with an earlier value to tell whether any category change happened in between.
     */
    public int getCategoriesVersion() {
        return mCategoriesVersion;
    }
}
