/*
 * Defines the SQLite schema for items, categories, their join table and item logs, and opens or
 * migrates the database through SQLiteOpenHelper. Fresh installs get the full version 3 schema
 * from onCreate. Older databases reach it through onUpgrade, which runs one ALTER TABLE step per
 * version in ascending order. The table and column constants are public so other database code can
 * build queries with the same names.
 */
package com.gardeza.countit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardeza.countit.config.constants.Configs;

import timber.log.Timber;

public class DBHelper extends SQLiteOpenHelper {

    // Database table
    public static final String TABLE_ITEMS = "inventory_items";
    public static final String TABLE_ITEM_TO_CATEGORIES = "inventoryitem_to_categories";
    public static final String TABLE_CATEGORIES = "inventory_categories";
    public static final String TABLE_LOGS = "inventory_logs";

    /**
     * Items and logs both name their key column id, so a query joining them needs table-qualified
     * names.
     */
    public static final String COLUMN_ITEMS_ID = "id";
    public static final String COLUMN_ITEMS_NAME = "name";
    public static final String COLUMN_ITEMS_REFERENCE = "reference";
    public static final String COLUMN_ITEMS_NOTE = "notes";
    public static final String COLUMN_ITEMS_START = "start";
    public static final String COLUMN_ITEMS_CURRENT = "current";
    public static final String COLUMN_ITEMS_COLOR = "color";

    public static final String COLUMN_ITEMS_INCREMENT = "increment";
    public static final String COLUMN_ITEMS_ORDER = "item_order";
    public static final String COLUMN_ITEMS_MAX_VALUE = "max_value";
    public static final String COLUMN_ITEMS_MIN_VALUE = "min_value";

    // v2 columns
    public static final String COLUMN_ITEMS_RECURRENCE = "item_recurrence";
    public static final String COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER = "item_recurrence_next_trigger";
    public static final String COLUMN_ITEMS_RECURRENCE_ACTION = "item_recurrence_action";

    /**
     * These columns are in CREATE_TABLE_ITEMS, and the v3 upgrade step adds them.
     */
    public static final String COLUMN_ITEMS_UNITARY_VALUE = "unitary_value";
    public static final String COLUMN_ITEMS_LAST_INTERVAL = "last_interval";
    public static final String COLUMN_ITEMS_REQUEST_DESCRIPTION = "request_description";
    public static final String COLUMN_ITEMS_IMAGE = "image";
    public static final String COLUMN_ITEMS_DATE = "last_updated";

    /**
     * Each row of the join table pairs one item id with one category id, so an item in several
     * categories has several rows.
     */
    public static final String COLUMN_ITEMS_TO_CATEGORIES_ITEM_ID = "items_to_categories_counter_id";
    public static final String COLUMN_ITEMS_TO_CATEGORIES_CATEGORY_ID = "items_to_categories_category_id";

    public static final String COLUMN_CATEGORIES_NAME = "category_name";
    public static final String COLUMN_CATEGORIES_ID = "category_id";
    public static final String COLUMN_CATEGORIES_ORDER = "category_order";
    public static final String COLUMN_CATEGORIES_COLOR = "category_color";

    public static final String COLUMN_LOGS_ID = "id";
    public static final String COLUMN_LOGS_ITEM_ID = "item_id";
    public static final String COLUMN_LOGS_VALUE = "value";
    public static final String COLUMN_LOGS_TYPE = "type";
    public static final String COLUMN_LOGS_SOURCE = "source";
    public static final String COLUMN_LOGS_LIMIT = "reached_limit";
    public static final String COLUMN_LOGS_DESCRIPTION = "log_description";
    public static final String COLUMN_LOGS_TIMESTAMP = "timestamp";

    //v3
    private static final int DATABASE_VERSION = 3;
    /**
     * Resolves to "inventory_db" from Configs.
     */
    private static final String DATABASE_NAME = Configs.APP_BASE_NAME + "_db";

    // Database creation sql statement
    private static final String CREATE_TABLE_ITEMS =
            "create table " + TABLE_ITEMS + " ("
                    + COLUMN_ITEMS_ID + " integer primary key autoincrement, "
                    + COLUMN_ITEMS_NAME + " text, "
                    + COLUMN_ITEMS_REFERENCE + " text, "
                    + COLUMN_ITEMS_NOTE + " text, "
                    + COLUMN_ITEMS_START + " real, "
                    + COLUMN_ITEMS_CURRENT + " real, "
                    + COLUMN_ITEMS_COLOR + " integer,"
                    + COLUMN_ITEMS_INCREMENT + " real,"
                    + COLUMN_ITEMS_ORDER + " integer,"
                    + COLUMN_ITEMS_MAX_VALUE + " text,"
                    + COLUMN_ITEMS_MIN_VALUE + " text,"
                    + COLUMN_ITEMS_RECURRENCE + " text,"
                    + COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER + " long DEFAULT -1, "
                    + COLUMN_ITEMS_RECURRENCE_ACTION + " integer,"
                    + COLUMN_ITEMS_UNITARY_VALUE + " real,"
                    + COLUMN_ITEMS_LAST_INTERVAL + " integer,"
                    + COLUMN_ITEMS_REQUEST_DESCRIPTION + " integer,"
                    + COLUMN_ITEMS_IMAGE + " text,"
                    + COLUMN_ITEMS_DATE + " long);";

    /**
     * Its columns hold LogEvent's value, type, source, reached-limit flag, description and
     * timestamp.
     */
    private static final String CREATE_TABLE_LOG =
            "create table " + TABLE_LOGS + " ("
                    + COLUMN_LOGS_ID + " integer primary key autoincrement, "
                    + COLUMN_LOGS_ITEM_ID + " integer, "
                    + COLUMN_LOGS_VALUE + " real, "
                    + COLUMN_LOGS_TYPE + " integer, "
                    + COLUMN_LOGS_SOURCE + " integer, "
                    + COLUMN_LOGS_LIMIT + " integer, "
                    + COLUMN_LOGS_DESCRIPTION + " text, "
                    + COLUMN_LOGS_TIMESTAMP + " long);";

    private static final String CREATE_TABLE_CATEGORIES =
            "create table " + TABLE_CATEGORIES + " ("
                    + COLUMN_CATEGORIES_ID + " integer primary key autoincrement, "
                    + COLUMN_CATEGORIES_NAME + " text, "
                    + COLUMN_CATEGORIES_ORDER + " int,"
                    + COLUMN_CATEGORIES_COLOR + " int);";

    /**
     * This table declares no primary key or constraint; rows are plain id pairs.
     */
    private static final String CREATE_TABLE_ITEM_TO_CATEGORIES =
            "create table " + TABLE_ITEM_TO_CATEGORIES + " ("
                    + COLUMN_ITEMS_TO_CATEGORIES_ITEM_ID + " integer, "
                    + COLUMN_ITEMS_TO_CATEGORIES_CATEGORY_ID + " integer)";


    /**
     * Nothing is opened here; SQLiteOpenHelper runs onCreate or onUpgrade only when the database
     * is first opened.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists and builds the version 3 schema in one go, so fresh
     * installs never pass through the upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Timber.d("onCreate");
        database.execSQL(CREATE_TABLE_ITEMS);
        database.execSQL(CREATE_TABLE_LOG);
        database.execSQL(CREATE_TABLE_CATEGORIES);
        database.execSQL(CREATE_TABLE_ITEM_TO_CATEGORIES);
    }

    /**
     * Applies every step from oldVersion+1 up to newVersion in order. From 1 to 3 it runs
     * upgradeV1toV2, then upgradeV2toV3; from 2 it runs only upgradeV2toV3. Versions without a
     * case fall to the default branch and change nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.d("onUpdate");
        int upgradeTo = oldVersion + 1;
        while (upgradeTo <= newVersion) {
            Timber.d("onUpdate i=" + upgradeTo);
            switch (upgradeTo) {
                case 2:
                    upgradeV1toV2(db);
                    break;
                case 3:
                    upgradeV2toV3(db);
                    break;
                default:
                    break;
            }
            upgradeTo++;
        }
    }

    /**
     * Existing rows get NULL in the new text and integer columns and -1 in the next-trigger
     * column, from its DEFAULT. SQLite rejects ADD COLUMN for a column that already exists, so
     * each step must run only once per database.
     */
    private void upgradeV1toV2(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_RECURRENCE + " text");
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_RECURRENCE_NEXT_TRIGGER + " long DEFAULT -1");
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_RECURRENCE_ACTION + " integer");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same pattern for the five version 3 columns. None has a DEFAULT, so existing rows get NULL
     * in all of them.
     */
    private void upgradeV2toV3(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_UNITARY_VALUE + " real");
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_LAST_INTERVAL + " integer");
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_REQUEST_DESCRIPTION + " integer");
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_IMAGE + " text");
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + COLUMN_ITEMS_DATE + " long");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
