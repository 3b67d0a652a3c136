// Stand-in for the old MPAndroidChart 1.x API (data.LineDataSet): a plain stand-in, entries drawn as a
// (optionally dashed) line with circles, without fill.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

public class LineDataSet extends DataSet<Entry> {

    private float[] mDashIntervals;
    private float mDashPhase;
    private int mCircleColor = Color.DKGRAY;
    private float mLineWidth = 1f;
    private float mCircleSize = 4f;

    public LineDataSet(ArrayList<Entry> entries, String label) {
        super(entries, label);
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashIntervals = new float[] {lineLength, spaceLength};
        mDashPhase = phase;
    }

    public float[] getDashIntervals() {
        return mDashIntervals;
    }

    public float getDashPhase() {
        return mDashPhase;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getCircleSize() {
        return mCircleSize;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    /** The stand-in draws no fill under the line. */
    public void setFillAlpha(int alpha) {
    }

    /** The stand-in draws no fill under the line. */
    public void setFillColor(int color) {
    }
}
