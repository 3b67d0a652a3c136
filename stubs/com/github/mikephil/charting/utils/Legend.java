// Stand-in for the old MPAndroidChart 1.x API (utils.Legend): a plain stand-in that keeps the legend
// settings; the stand-in chart draws the legend below the chart, on the left.
package com.github.mikephil.charting.utils;

public class Legend {

    public enum LegendPosition {
        BELOW_CHART_LEFT
    }

    private float mFormSize = 8f;
    private float mXEntrySpace = 6f;

    /** The stand-in always draws the legend below the chart, on the left. */
    public void setPosition(LegendPosition position) {
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }
}
