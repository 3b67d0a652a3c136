// Stand-in for the old MPAndroidChart 1.x API (utils.ValueFormatter): a plain stand-in, turns a value
// into the text the chart draws for it.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
