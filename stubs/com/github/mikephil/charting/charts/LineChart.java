// Stand-in for the old MPAndroidChart 1.x API (charts.LineChart): a plain stand-in that draws each
// line data set as a polyline with circles, in its colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Each line data set becomes one path through the centres of its x slots, with a circle drawn at
 * each entry. Positions ignore the data set index, so several sets put their values for the same
 * index at the same x. Line width, circle size, dash lengths and dash phase are given in dp and
 * converted to pixels here.
 */
public class LineChart extends Chart<LineData> {

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    /** The stand-in draws no units. */
    public void setDrawUnitsInChart(boolean enabled) {
    }

    /** The stand-in has no dragging. */
    public void setDragEnabled(boolean enabled) {
    }

    /** The stand-in has no scaling. */
    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    protected float xPosition(int dataSetIndex, int xIndex) {
        return slotLeft(xIndex) + slotWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            float[] dash = set.getDashIntervals();
            mLinePaint.setPathEffect(dash == null ? null
                    : new DashPathEffect(new float[] {dp(dash[0]), dp(dash[1])}, dp(set.getDashPhase())));
            mPath.reset();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = xPosition(0, e.getXIndex());
                float y = yPosition(e.getVal());
                if (first) {
                    mPath.moveTo(x, y);
                    first = false;
                } else {
                    mPath.lineTo(x, y);
                }
            }
            canvas.drawPath(mPath, mLinePaint);

            mCirclePaint.setColor(set.getCircleColor());
            float radius = dp(set.getCircleSize());
            for (Entry e : set.getEntries()) {
                canvas.drawCircle(xPosition(0, e.getXIndex()), yPosition(e.getVal()), radius, mCirclePaint);
            }
        }
    }
}
