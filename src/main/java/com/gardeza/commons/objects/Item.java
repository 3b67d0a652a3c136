package com.gardeza.commons.objects;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * One counted item. Backups serialise it with Gson, so the field names are the JSON keys of the
 * backup format and must not be renamed.
 */
public class Item implements Serializable, ICSVConvertible {

    public int id;
    public int color;
    public int order;
    /**
     * Length in days of the last custom period picked on the details screen; 0 when none.
     */
    public int lastInterval;
    /**
     * Ordinal of the automation Action run on each recurrence.
     */
    public int recurrenceAction;

    public double initial;
    public double current;
    public double increment;
    public double unitaryValue;
    public double limit;
    public double limitMin;

    /**
     * Last update, in epoch milliseconds.
     */
    public long timestamp;
    public long recurrenceNextTrigger;

    public boolean requestDescription;
    public boolean hasLimit;
    public boolean hasLimitMin;

    public String title;
    public String reference;
    public String notes;
    /**
     * Recurrence rule (RRULE text), or null when the item has none.
     */
    public String recurrence;
    public String imagePath;

    /**
     * Only filled where the code loads it (edit, delete, backup); null otherwise.
     */
    public List<Category> categories;

    public Item() {
    }

    /**
     * Columns: name, reference, count, unit value, total value (count times unit value); the
     * header line is the string export_items_header.
     */
    @Override
    public String toCSVString() {
        BigDecimal total = BigDecimal.valueOf(unitaryValue).multiply(BigDecimal.valueOf(current));
        StringBuilder builder = new StringBuilder();
        builder.append(escape(title));
        builder.append(",");
        builder.append(escape(reference));
        builder.append(",");
        builder.append(com.gardeza.commons.utils.Utils.formatNumber(current));
        builder.append(",");
        builder.append(com.gardeza.commons.utils.Utils.formatNumber(unitaryValue));
        builder.append(",");
        builder.append(total.stripTrailingZeros().toPlainString());
        return builder.toString();
    }

    /**
     * Every item has a count to export.
     */
    @Override
    public boolean shouldLogToCSV() {
        return true;
    }

    /**
     * Quotes a text field when it holds a comma, a quote or a line break, doubling inner quotes.
     */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    @Override
    public String toString() {
        return "id=" + id +
                ";title=" + title +
                ";reference=" + reference +
                ";current=" + current +
                ";recurrence=" + recurrence;
    }
}
