// Stand-in for the old MPAndroidChart 1.x API (charts.BarChart): a plain stand-in that draws the bar
// data sets side by side in each x slot, in their colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Each bar data set gets an equal share of 80% of every x slot, side by side: with a 100 px slot
 * and two sets, each bar is 40 px wide and the centres fall at 30 and 70 px from the slot's left
 * edge.
 */
public class BarChart extends Chart<BarData> {

    private final Paint mBarPaint = new Paint();
    private final Paint mShadowPaint = new Paint();
    private boolean mDrawBarShadow = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadowPaint.setColor(0xFFE6E6E6);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** The stand-in draws flat bars. */
    public void set3DEnabled(boolean enabled) {
    }

    /** The stand-in draws no highlight arrow. */
    public void setDrawHighlightArrow(boolean enabled) {
    }

    private float barWidth() {
        return slotWidth() * 0.8f / Math.max(1, mData.getDataSets().size());
    }

    @Override
    protected float xPosition(int dataSetIndex, int xIndex) {
        return slotLeft(xIndex) + slotWidth() * 0.1f + barWidth() * (dataSetIndex + 0.5f);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = barWidth() / 2f;
        float base = baseline();
        List<BarDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            mBarPaint.setColor(sets.get(i).getColor());
            for (BarEntry e : sets.get(i).getEntries()) {
                float x = xPosition(i, e.getXIndex());
                if (mDrawBarShadow) {
                    canvas.drawRect(x - half, mContent.top, x + half, mContent.bottom, mShadowPaint);
                }
                float top = yPosition(e.getVal());
                canvas.drawRect(x - half, Math.min(top, base), x + half, Math.max(top, base), mBarPaint);
            }
        }
    }
}
