package com.gardeza.countit.components;

import android.content.Context;
import android.widget.TextView;

import com.gardeza.commons.R;
import com.gardeza.commons.utils.Utils;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MarkerView;

/**
 * Marker shown by the charts above a selected value, with the value formatted as a number.
 */
public class MyMarkerView extends MarkerView {

    private final TextView mTvContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mTvContent = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    public void refreshContent(Entry e, int dataSetIndex) {
        mTvContent.setText(Utils.formatNumber(e.getVal()));
    }
}
