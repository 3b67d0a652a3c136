/*
 * Reads and writes settings and counters in a single private SharedPreferences file, opening it
 * from the given context on each call and committing every write synchronously. Besides boolean
 * toggles with fixed defaults, it tracks when to ask for a rating and cycles an interstitial
 * counter. It also appends user colors to a comma-separated string that is listed after the
 * resource base colors, and stores the date style as an enum ordinal that DateFormatManager reads.
 */
package com.gardeza.countit.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.gardeza.commons.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PreferencesManager {

    private static final long DAYS_UNTIL_PROMPT = 3;
    private static final int INTERSTITIAL_AD_WAIT_TIMES = 5;
    private static final long LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Each call counts as one launch, so it should run once per launch. It returns true once the
     * count reaches 7 and 3 days have passed since the first recorded launch. For example, the 7th
     * call made on day 2 returns false, and a later call on day 4 returns true.
     */
    public static boolean shouldShowRateMe(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        // After an opt-out it returns before counting, so the launch count stops growing.
        if (prefs.getBoolean("dontshowagain", false)) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        Timber.d("launchCount=" + launch_count);

        // 0 means no first launch is stored yet, so the current time is saved on the first counted
        // call.
        Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        // The incremented count is saved before the thresholds are checked, so it persists
        // whatever the result.
        editor.commit();

        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // 3 days is 259,200,000 ms. DAYS_UNTIL_PROMPT is a long, so the product is computed in
            // long arithmetic and cannot overflow int.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60
                    * 60 * 1000)) {
                return true;
            }
        }

        return false;
    }

    public static void neverShowRateMe(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }

    public static void setVibrate(boolean vibrate, Context context) {
        setBooleanPref("vibrate", vibrate, context);
    }

    public static boolean isVibrate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        // Vibration defaults to on; every other toggle here defaults to off.
        return prefs.getBoolean("vibrate", true);
    }

    public static void setKeepScreenOn(boolean keepScreenOn, Context context) {
        setBooleanPref("keep_screen_on", keepScreenOn, context);
    }

    public static boolean isKeepScreenOn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("keep_screen_on", false);
    }

    public static void setStartAtZero(boolean startAtZero, Context context) {
        setBooleanPref("start_at_zero", startAtZero, context);
    }

    public static boolean isStartAtZero(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("start_at_zero", false);
    }

    public static void setSortAlphabetically(boolean sortAlphabetically, Context context) {
        setBooleanPref("sort_alphabetically", sortAlphabetically, context);
    }

    public static boolean isSortAlphabetically(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("sort_alphabetically", false);
    }

    public static void setSortCategoriesAlphabetically(boolean sortAlphabetically, Context context) {
        setBooleanPref("sort_categories_alphabetically", sortAlphabetically, context);
    }

    public static boolean isSortCategoriesAlphabetically(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("sort_categories_alphabetically", false);
    }

    /**
     * True when the counter is a multiple of 5. Because incrementShowAd keeps it within 0..4, that
     * means a counter of 0, which is also the default.
     */
    public static boolean shouldShowAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        int interstitialCount = prefs.getInt("interstitial_count", 0);
        return interstitialCount % INTERSTITIAL_AD_WAIT_TIMES == 0;
    }

    /**
     * With performed true the counter advances 0→1→2→3→4→0. With performed false, a counter of 0
     * stays 0, so shouldShowAd keeps returning true until a call with performed true. Any other
     * value advances as usual, so 4 still wraps to 0.
     */
    public static void incrementShowAd(Context context, boolean performed) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        int interstitialCount = prefs.getInt("interstitial_count", 0);
        if (performed) {
            interstitialCount = (interstitialCount + 1) % INTERSTITIAL_AD_WAIT_TIMES;
        } else {
            if (interstitialCount != 0) {
                interstitialCount = (interstitialCount + 1) % INTERSTITIAL_AD_WAIT_TIMES;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interstitial_count", interstitialCount);
        editor.commit();
    }

    /**
     * Shared writer for all the boolean toggles above.
     */
    private static void setBooleanPref(String pref, boolean value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref, value);
        editor.commit();
    }

    /**
     * Returns the resource base colors first, then the saved colors in the order they were added.
     * A stored string such as "123,-456," yields 123 and -456 after the base colors.
     */
    public static List<Integer> getColors(Context context) {
        int[] colorsToUse = context.getResources().getIntArray(R.array.base_colors);
        List<Integer> color = new ArrayList<>();
        for (int baseColor : colorsToUse) {
            color.add(baseColor);
        }
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        String colors = prefs.getString("colors", "");
        // An empty stored string splits into one empty part, which the isEmpty check skips. A part
        // that fails to parse is logged and dropped.
        String[] parts = colors.split(",");
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                try {
                    color.add(Integer.parseInt(part));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return color;
    }

    public static void addColor(int color, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        String colors = prefs.getString("colors", "");
        // Appends the decimal value and a trailing comma with no duplicate check, so a color added
        // twice appears twice.
        colors += color + ",";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("colors", colors);
        editor.commit();
    }

    public static DateFormatManager.DateFormatType getDateFormatType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        int type = prefs.getInt("date_format", 0);
        Timber.d("getDateFormat " + type);
        // The default 0 maps to EUROPE. A stored number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return DateFormatManager.DateFormatType.values()[type];
    }

    public static void setDateFormat(DateFormatManager.DateFormatType type, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inventory_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("date_format", type.ordinal());
        Timber.d("setDateFormat " + type.ordinal());
        editor.commit();
    }
}
