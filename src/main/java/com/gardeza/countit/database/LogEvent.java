/*
 * An immutable record of one change to an item's count: value, kind, where it came from, whether a
 * limit was hit, and when. It converts itself to a CSV line for export through
 * BackupUtils.getCSVString and chooses, by type, whether it appears there. The nested enums map
 * each type to a display string, a color resource and a numeric code. isDuplicated compares two
 * events while ignoring the fields the code leaves out.
 */
package com.gardeza.countit.database;

import android.text.TextUtils;

import com.gardeza.commons.objects.ICSVConvertible;
import com.gardeza.commons.objects.Item;
import com.gardeza.commons.utils.Utils;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.inventory.R;

import java.io.Serializable;
import java.util.Date;

public class LogEvent implements Serializable, ICSVConvertible {

    private double mValue;
    private EventType mEventType;
    private EventSource mEventSource;
    private boolean mReachedLimit;
    private Date mTimestamp;
    private String mDescription;

    public LogEvent(double value, EventType eventType, EventSource eventSource,
                    boolean reachedLimit, Date timestamp, String description) {
        this.mValue = value;
        this.mEventType = eventType;
        this.mEventSource = eventSource;
        this.mReachedLimit = reachedLimit;
        this.mTimestamp = timestamp;
        this.mDescription = description;
    }

    public double getValue() {
        return mValue;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public EventSource getEventSource() {
        return mEventSource;
    }

    public boolean isReachedLimit() {
        return mReachedLimit;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "value=" + mValue +
                ";eventType=" + mEventType +
                ";eventSource=" + mEventSource +
                ";limitReached=" + mReachedLimit +
                ";timestamp=" + mTimestamp;
    }

    /**
     * Produces date, formatted value, type code and limit flag, plus an escaped description only
     * when one is non-empty. A row therefore has four or five fields. Example: an INCREMENT with
     * no limit and an empty description gives "<date>,<value>,0,false".
     */
    @Override
    public String toCSVString() {
        StringBuilder builder = new StringBuilder();
        builder.append(DateFormatManager.getInstance().formatLogEventDate(mTimestamp));
        builder.append(",");
        builder.append(Utils.formatNumber(mValue));
        builder.append(",");
        builder.append(mEventType.getCode());
        builder.append(",");
        builder.append(mReachedLimit);
        if (!TextUtils.isEmpty(mDescription)) {
            builder.append(",");
            builder.append(Item.escape(mDescription));
        }
        return builder.toString();
    }

    /**
     * True for every type except UNKNOWN, so unknown events are left out of CSV export.
     */
    @Override
    public boolean shouldLogToCSV() {
        return mEventType == LogEvent.EventType.INCREMENT ||
                mEventType == LogEvent.EventType.DECREMENT ||
                mEventType == LogEvent.EventType.RESTART ||
                mEventType == LogEvent.EventType.EDIT ||
                mEventType == LogEvent.EventType.CREATE;
    }

    /**
     * Declaration order differs from getCode: CREATE is declared before EDIT, yet EDIT has code 3
     * and CREATE has 4. The ordinal must not stand in for the code.
     */
    public enum EventType {

        INCREMENT, DECREMENT, RESTART, CREATE, EDIT, UNKNOWN;

        /**
         * Returns a string resource id; UNKNOWN takes the default branch.
         */
        public int getString() {
            switch (this) {
                case INCREMENT:
                    return R.string.incremented;
                case DECREMENT:
                    return R.string.decremented;
                case RESTART:
                    return R.string.restarted;
                case CREATE:
                    return R.string.created;
                case EDIT:
                    return R.string.edited;
                default:
                    return R.string.unknown;
            }
        }

        /**
         * CREATE, EDIT and UNKNOWN share the app's text_dark color; the other three come from the
         * commons module's resources.
         */
        public int getColor() {
            switch (this) {
                case INCREMENT:
                    return com.gardeza.commons.R.color.increment;
                case DECREMENT:
                    return com.gardeza.commons.R.color.decrement;
                case RESTART:
                    return com.gardeza.commons.R.color.restart;
                default:
                    return R.color.text_dark;
            }
        }

        /**
         * Numeric code written into each CSV row; UNKNOWN gives -1.
         */
        public int getCode() {
            switch (this) {
                case INCREMENT:
                    return 0;
                case DECREMENT:
                    return 1;
                case RESTART:
                    return 2;
                case EDIT:
                    return 3;
                case CREATE:
                    return 4;
                default:
                    return -1;
            }
        }

    }

    public enum EventSource {
        APP, WIDGET, WEAR, AUTO
    }

    /**
     * The description is not compared either, and values must match exactly as doubles.
     */
    public static boolean isDuplicated(LogEvent log1, LogEvent log2) {
        //Timestamp is ignored; events that reached a limit are never duplicates
        return log1.mValue == log2.mValue && log1.mEventType == log2.mEventType && log1.mEventSource == log2.mEventSource
                && !log1.mReachedLimit && !log2.mReachedLimit;
    }

}
