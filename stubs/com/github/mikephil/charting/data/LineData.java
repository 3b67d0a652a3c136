// Stand-in for the old MPAndroidChart 1.x API (data.LineData): a plain stand-in, x labels with one line
// data set.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;

public class LineData extends ChartData<LineDataSet> {

    public LineData(ArrayList<String> xVals, LineDataSet dataSet) {
        super(xVals, new ArrayList<>(Collections.singletonList(dataSet)));
    }
}
