// Stand-in for the old MPAndroidChart 1.x API (utils.YLabels): a plain stand-in that keeps the y label
// settings; without decimal labels the stand-in chart uses whole-number steps.
package com.github.mikephil.charting.utils;

public class YLabels {

    public enum YLabelPosition {
        LEFT
    }

    private boolean mUseDecimalLabels = true;

    /** The stand-in always draws the labels on the left. */
    public void setPosition(YLabelPosition position) {
    }

    public boolean isUseDecimalLabels() {
        return mUseDecimalLabels;
    }

    public void setUseDecimalLabels(boolean useDecimalLabels) {
        mUseDecimalLabels = useDecimalLabels;
    }
}
