// Stand-in for the old MPAndroidChart 1.x API (data.BarDataSet): a plain stand-in, bar entries with a
// label and a colour.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(ArrayList<BarEntry> entries, String label) {
        super(entries, label);
    }
}
