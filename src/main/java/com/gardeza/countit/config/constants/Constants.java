/*
 * Shared keys, request codes and fixed values used across screens, preferences and intents. Most
 * entries are plain string or int constants. PREFS_NAME builds on Configs.APP_BASE_NAME and
 * resolves to "inventory_preferences". The side menu is described by two parallel lists of
 * resource ids.
 */
package com.gardeza.countit.config.constants;

import com.gardeza.inventory.R;

import java.util.Arrays;
import java.util.List;

public class Constants {

    /**
     * Preference keys: renaming a value loses whatever is already stored under the old key.
     */
    public static final String PREF_START_AT_ZERO = "start_at_zero";
    public static final String PREF_DATE_FORMAT = "date_format";
    public static final String PREF_INTERSTITIAL = "interstitial_count";
    public static final String PREF_VIBRATE = "vibrate";
    public static final String PREF_KEEP_ON = "keep_screen_on";
    public static final String PREF_COLORS = "colors";
    public static final String PREF_SORT_ALPHABETICALLY = "sort_alphabetically";
    public static final String PREF_SORT_CATEGORIES_ALPHABETICALLY = "sort_categories_alphabetically";

    public static final String RATE_ME_COUNT_PREF = "launch_count";
    public static final String RATE_ME_NEVER_PREF = "dontshowagain";
    public static final String RATE_ME_DATE_PREF = "date_first_launch";

    public static final int LAUNCHES_UNTIL_PROMPT = 7;
    public static final int DAYS_UNTIL_PROMPT = 3;

    /**
     * Intent extra keys; sender and receiver must use the same constant for a value to arrive.
     */
    public static final String EXTRA_MAX_VALUE = "extra_max_value";
    public static final String EXTRA_MIN_VALUE = "extra_min_value";
    public static final String EXTRA_HAS_MAX_VALUE = "extra_has_max_value";
    public static final String EXTRA_HAS_MIN_VALUE = "extra_has_min_value";
    public static final String EXTRA_INCREMENT_VALUE = "extra_increment_value";
    public static final String EXTRA_ITEMS_PICKED = "extra_items_picked";
    public static final String EXTRA_ITEM = "extra_item";
    public static final String EXTRA_ITEM_VALUE = "extra_item_value";
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    public static final String EXTRA_ITEM_ACTION = "extra_item_action";
    public static final String EXTRA_EVENTS = "extra_events";
    public static final String EXTRA_CATEGORY = "extra_category";
    public static final String EXTRA_KEEP_CATEGORIES = "extra_keep_categories";

    /**
     * An iCalendar recurrence rule: repeat daily, with weeks starting on Sunday.
     */
    public static final String DEFAULT_RECURRENCE = "FREQ=DAILY;WKST=SU";
    public static final int ALARM_INTENT_ID = 20;

    public static final String EXTRA_ACTION_UPDATE = "update";
    public static final String EXTRA_ACTION_OPEN = "open";

    public static final String EXTRA_ACTION_POSITIVE = "extra_action_positive";

    //Preferences file name
    public static final String PREFS_NAME = Configs.APP_BASE_NAME + "_preferences";

    //Results
    public static final int REQUEST_CODE_CREATE = 3;
    /**
     * The REQUEST_CODE_* values here and under billing are 2 to 6, each used once. A new code
     * should not reuse any of them, or results could not be told apart by code.
     */
    public static final int REQUEST_CODE_DETAILS = 4;
    public static final int REQUEST_CODE_PICK_REFERENCE = 6;

    //Intent ids
    public static final int REQ_CODE_STORAGE = 20;
    public static final int REQ_CODE_CAMERA = 21;
    public static final int REQ_CODE_CAMERA_STORAGE = 22;

    /**
     * Parallel to SIDE_MENU_ICONS: index i in one list belongs with index i in the other, six
     * entries each. An entry must be added or removed in both lists at the same position.
     * Arrays.asList gives fixed-size lists, so they cannot grow at runtime.
     */
    public static final List<Integer> SIDE_MENU_TEXTS = Arrays.asList(
            R.string.opt_create_item, R.string.opt_categories, R.string.rate_us, R.string.premium_store, R.string.settings, R.string.share_us);

    public static final List<Integer> SIDE_MENU_ICONS = Arrays.asList(
            R.drawable.ic_add_dark, R.drawable.ic_categories, R.drawable.ic_rate, R.drawable.ic_store, R.drawable.ic_settings, R.drawable.ic_share_dark);

    //Other
    public static final int INVALID_ID = -1;

    //Ad UNIT
    public static final int INTERSTITIAL_AD_WAIT_TIMES = 5;

    public static final String EXTRA_PREMIUM = "premium";

    //In app billing
    public static final int REQUEST_CODE_PURCHASE = 2;
    public static final int REQUEST_CODE_PURCHASE_AND_FINISH = 5;

    //Promo
    public static final String ACTION_PROMO_CHECKED = "action_promo";

}
