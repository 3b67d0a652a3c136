/*
 * Formats dates for display in one of three styles held by a lazily created singleton. The style
 * is read from PreferencesManager when the instance is built, and setDateFormat writes it back
 * there. getInstance(Context) must run once before the no-argument getInstance, which throws
 * otherwise. Log-event dates honour all three styles, short and day formats only tell AMERICAN
 * apart from the rest, and the hour format ignores the style.
 */
package com.gardeza.countit.managers;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatManager {

    private static DateFormatManager INSTANCE;

    /**
     * Ordinals are what gets stored and what the positional overload indexes, so reordering the
     * constants changes what saved values mean.
     */
    public enum DateFormatType {
        EUROPE,
        AMERICAN,
        PC_READABLE
    }

    /**
     * The formatters are shared statics created at class load with the default locale.
     */
    private static final DateFormat LOG_EVENT_DATE_FORMATTER = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
    private static final DateFormat LOG_EVENT_DATE_FORMATTER_EN = new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");
    private static final DateFormat LOG_EVENT_DATE_FORMATTER_PC_R = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    private static final DateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("dd MMM");
    private static final DateFormat SHORT_DATE_FORMAT_EN = new SimpleDateFormat("MMM dd");
    private static final DateFormat DAY_FORMAT = new SimpleDateFormat("dd/MM");
    private static final DateFormat DAY_FORMAT_EN = new SimpleDateFormat("MM/dd");
    /**
     * The quoted 'h' is a literal, so 9 pm formats as "21h".
     */
    private static final DateFormat HOUR_FORMAT = new SimpleDateFormat("HH'h'");

    private DateFormatType mCurrentDateFormat;
    /**
     * Kept so setDateFormat can persist the new style.
     */
    private Context mContext;

    private DateFormatManager(Context context) {
        mContext = context;
        mCurrentDateFormat = PreferencesManager.getDateFormatType(context);
    }

    public String formatLogEventDate(Date date) {
        if (mCurrentDateFormat == DateFormatType.AMERICAN) {
            return LOG_EVENT_DATE_FORMATTER_EN.format(date);
        }
        if (mCurrentDateFormat == DateFormatType.PC_READABLE) {
            return LOG_EVENT_DATE_FORMATTER_PC_R.format(date);
        }
        return LOG_EVENT_DATE_FORMATTER.format(date);
    }

    /**
     * position is an enum ordinal: for example, 2 selects PC_READABLE. The current style is left
     * unchanged, and a value outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public String formatLogEventDate(Date date, int position) {
        DateFormatType dateFormatType = DateFormatType.values()[position];
        if (dateFormatType == DateFormatType.AMERICAN) {
            return LOG_EVENT_DATE_FORMATTER_EN.format(date);
        }
        if (dateFormatType == DateFormatType.PC_READABLE) {
            return LOG_EVENT_DATE_FORMATTER_PC_R.format(date);
        }
        return LOG_EVENT_DATE_FORMATTER.format(date);
    }

    public String formatShortDate(Date date) {
        if (mCurrentDateFormat == DateFormatType.AMERICAN) {
            return SHORT_DATE_FORMAT_EN.format(date);
        }
        return SHORT_DATE_FORMAT.format(date);
    }

    public String formatDay(Date date) {
        if (mCurrentDateFormat == DateFormatType.AMERICAN) {
            return DAY_FORMAT_EN.format(date);
        }
        return DAY_FORMAT.format(date);
    }

    public String formatHour(Date date) {
        return HOUR_FORMAT.format(date);
    }

    public void setDateFormat(DateFormatType dateFormatType) {
        mCurrentDateFormat = dateFormatType;
        PreferencesManager.setDateFormat(dateFormatType, mContext);
    }

    /**
     * Returns the ordinal, which can be passed straight back to formatLogEventDate(Date, int).
     */
    public int getDateFormat() {
        return mCurrentDateFormat.ordinal();
    }

    /**
     * Only the first call's context is stored; contexts passed on later calls are ignored.
     */
    public static DateFormatManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DateFormatManager(context);
        }
        return INSTANCE;
    }

    public static DateFormatManager getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("DateFormatManager not initialized");
        }
        return INSTANCE;
    }

}
