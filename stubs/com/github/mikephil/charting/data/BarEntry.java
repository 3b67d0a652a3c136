// Stand-in for the old MPAndroidChart 1.x API (data.BarEntry): a plain stand-in, an Entry drawn as a bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex, Object data) {
        super(val, xIndex, data);
    }
}
