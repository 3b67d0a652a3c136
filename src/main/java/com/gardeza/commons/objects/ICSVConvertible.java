package com.gardeza.commons.objects;

/**
 * Something that can be written as one line of a CSV export.
 */
public interface ICSVConvertible {

    String toCSVString();

    /**
     * False leaves the object out of the export.
     */
    boolean shouldLogToCSV();
}
