// Stand-in for the old MPAndroidChart 1.x API (utils.XLabels): a plain stand-in; the stand-in chart
// always draws the x labels at the bottom, centred under their slots.
package com.github.mikephil.charting.utils;

public class XLabels {

    public enum XLabelPosition {
        BOTTOM
    }

    /** The stand-in always draws the labels at the bottom. */
    public void setPosition(XLabelPosition position) {
    }

    /** The stand-in always centres a label under its slot. */
    public void setCenterXLabelText(boolean center) {
    }
}
