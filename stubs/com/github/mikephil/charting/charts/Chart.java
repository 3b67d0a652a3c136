// Stand-in for the old MPAndroidChart 1.x API: a plain stand-in, the shared base of BarChart and
// LineChart. It keeps the settings and the data and draws them simply (y labels with grid lines, x
// labels, the data, a legend, the no-data text); a tap shows the marker view above the nearest value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.List;
import java.util.Locale;

/**
 * Every onDraw first runs calcRange and then calcContent, because slotWidth, xPosition and
 * yPosition read mXCount, mYMin, mYMax and mContent, which only those two steps set; the
 * subclasses add only bar or line drawing on top of this.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private static final int Y_STEPS = 4;

    protected T mData;
    protected final RectF mContent = new RectF();

    private final XLabels mXLabels = new XLabels();
    private final YLabels mYLabels = new YLabels();
    private final Legend mLegend = new Legend();
    private ValueFormatter mValueFormatter;
    private MarkerView mMarkerView;
    private String mDescription = "";
    private String mNoDataTextDescription;
    private int mMaxVisibleValueCount = 100;
    private boolean mDrawYValues = true;
    private boolean mDrawLegend = true;
    private boolean mDrawHorizontalGrid = true;
    private boolean mDrawVerticalGrid = true;
    private boolean mDrawGridBackground = true;
    private boolean mStartAtZero = true;

    private float mYMin;
    private float mYMax;
    private float mYStep;
    private int mXCount;
    private Entry mHighlight;
    private int mHighlightSet;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mAxisPaint = new Paint();
    private final Paint mBackgroundPaint = new Paint();
    private final Paint mFormPaint = new Paint();

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
        mGridPaint.setColor(0xFFDDDDDD);
        mGridPaint.setStrokeWidth(1f);
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(dp(1));
        mBackgroundPaint.setColor(0xFFF2F2F2);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        mHighlight = null;
        invalidate();
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleValueCount = count;
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    public void setDrawLegend(boolean enabled) {
        mDrawLegend = enabled;
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        mDrawHorizontalGrid = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        mDrawVerticalGrid = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    /** The stand-in has no zoom. */
    public void setPinchZoom(boolean enabled) {
    }

    /** The stand-in draws at once, without animation. */
    public void animateY(int durationMillis) {
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** Draws the data sets inside mContent. */
    protected abstract void drawData(Canvas canvas);

    /** Horizontal centre of the value of a data set at an x index. */
    protected abstract float xPosition(int dataSetIndex, int xIndex);

    /**
     * Before the first onDraw, mXCount is still 0, so this divides by zero; onTouchEvent avoids
     * that by refusing to act while mContent is empty.
     */
    protected float slotWidth() {
        return mContent.width() / mXCount;
    }

    protected float slotLeft(int xIndex) {
        return mContent.left + xIndex * slotWidth();
    }

    /**
     * After calcRange, mYMax is always above mYMin, so the division is safe: with decimal labels
     * an equal min and max gets 1 added to the max, and otherwise the range is four steps of at
     * least 1.
     */
    protected float yPosition(float value) {
        return mContent.bottom - (value - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    /** The y position of zero, kept inside the drawn range. */
    protected float baseline() {
        return yPosition(Math.max(mYMin, Math.min(mYMax, 0f)));
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            if (mNoDataTextDescription != null) {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataTextDescription, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        calcRange();
        calcContent();
        if (mDrawGridBackground) {
            canvas.drawRect(mContent, mBackgroundPaint);
        }
        drawYLabels(canvas);
        drawXLabels(canvas);
        canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mAxisPaint);
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mAxisPaint);
        drawData(canvas);
        if (mDrawYValues && mData.getEntryCount() <= mMaxVisibleValueCount) {
            drawValues(canvas);
        }
        drawLegend(canvas);
        drawMarker(canvas);
    }

    /**
     * This stub always uses four equal steps, which gives five y labels. With whole-number labels
     * and start at zero, values from 3 to 13 give a range of 0 to 13, a step of ceil(13 / 4) = 4
     * and labels 0, 4, 8, 12 and 16. With decimal labels, the step is 13 / 4 = 3.25.
     */
    private void calcRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int maxXIndex = mData.getXVals().size() - 1;
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            for (Entry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                maxXIndex = Math.max(maxXIndex, e.getXIndex());
            }
        }
        mXCount = Math.max(1, maxXIndex + 1);
        if (mStartAtZero) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (mYLabels.isUseDecimalLabels()) {
            if (max == min) {
                max = min + 1f;
            }
            mYStep = (max - min) / Y_STEPS;
        } else {
            min = (float) Math.floor(min);
            mYStep = Math.max(1f, (float) Math.ceil((max - min) / Y_STEPS));
            max = min + mYStep * Y_STEPS;
        }
        mYMin = min;
        mYMax = max;
    }

    /**
     * The bottom edge leaves room for one row of x labels, plus a legend row whenever the legend
     * or a description is drawn.
     */
    private void calcContent() {
        float padding = dp(8);
        float textHeight = mTextPaint.getFontSpacing();
        float yLabelWidth = Math.max(mTextPaint.measureText(formatYLabel(mYMin)),
                mTextPaint.measureText(formatYLabel(mYMax))) + dp(4);
        float bottom = getHeight() - padding - textHeight;
        if (mDrawLegend || !isEmpty(mDescription)) {
            bottom -= legendHeight() + dp(4);
        }
        mContent.set(padding + yLabelWidth, padding + textHeight / 2f, getWidth() - padding, bottom);
    }

    private float legendHeight() {
        return Math.max(dp(mLegend.getFormSize()), mTextPaint.getFontSpacing());
    }

    private String formatYLabel(float value) {
        if (mYLabels.isUseDecimalLabels()) {
            return String.format(Locale.getDefault(), "%.2f", value);
        }
        return String.valueOf(Math.round(value));
    }

    private String formatValue(float value) {
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private void drawYLabels(Canvas canvas) {
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        float textOffset = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        for (int i = 0; i <= Y_STEPS; i++) {
            float value = mYMin + i * mYStep;
            float y = yPosition(value);
            if (mDrawHorizontalGrid) {
                canvas.drawLine(mContent.left, y, mContent.right, y, mGridPaint);
            }
            canvas.drawText(formatYLabel(value), mContent.left - dp(4), y + textOffset, mTextPaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        List<String> xVals = mData.getXVals();
        if (mDrawVerticalGrid) {
            for (int i = 1; i < mXCount; i++) {
                float x = slotLeft(i);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mGridPaint);
            }
        }
        float widest = 0;
        for (String label : xVals) {
            widest = Math.max(widest, mTextPaint.measureText(label));
        }
        // Labels are thinned so they do not overlap. At density 1, a widest label of 60 px plus 4
        // px of gap over 25 px slots gives ceil(2.56) = 3, so only every third label is drawn.
        int skip = Math.max(1, (int) Math.ceil((widest + dp(4)) / slotWidth()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float y = mContent.bottom + dp(2) - mTextPaint.ascent();
        for (int i = 0; i < xVals.size(); i += skip) {
            canvas.drawText(xVals.get(i), slotLeft(i) + slotWidth() / 2f, y, mTextPaint);
        }
    }

    private void drawValues(Canvas canvas) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getEntries()) {
                canvas.drawText(formatValue(e.getVal()), xPosition(i, e.getXIndex()),
                        yPosition(e.getVal()) - dp(4), mTextPaint);
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        float padding = dp(8);
        float centerY = getHeight() - padding - legendHeight() / 2f;
        float textY = centerY - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        if (mDrawLegend) {
            float form = dp(mLegend.getFormSize());
            float x = padding;
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (DataSet<? extends Entry> set : mData.getDataSets()) {
                mFormPaint.setColor(set.getColor());
                canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, mFormPaint);
                x += form + dp(4);
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, textY, mTextPaint);
                x += mTextPaint.measureText(label) + dp(mLegend.getXEntrySpace());
            }
        }
        if (!isEmpty(mDescription)) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - padding, textY, mTextPaint);
        }
    }

    private void drawMarker(Canvas canvas) {
        if (mHighlight == null || mMarkerView == null) {
            return;
        }
        int width = mMarkerView.getMeasuredWidth();
        int height = mMarkerView.getMeasuredHeight();
        float x = xPosition(mHighlightSet, mHighlight.getXIndex()) - width / 2f;
        // The marker is kept inside the view, both sideways and at the top.
        x = Math.max(0f, Math.min(x, getWidth() - width));
        float y = Math.max(0f, yPosition(mHighlight.getVal()) - height - dp(4));
        canvas.save();
        canvas.translate(x, y);
        mMarkerView.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasData() || mMarkerView == null || mContent.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // Only the finger lift picks a value, so a drag that ends over the chart also toggles the
        // marker; returning true keeps the rest of the gesture coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            highlight(event.getX());
            performClick();
        }
        return true;
    }

    /** Shows the marker for the value nearest to x (within half a slot); a second tap hides it. */
    private void highlight(float x) {
        Entry nearest = null;
        int nearestSet = 0;
        float best = slotWidth() / 2f;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getEntries()) {
                float distance = Math.abs(xPosition(i, e.getXIndex()) - x);
                if (distance <= best) {
                    best = distance;
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        if (nearest == null || nearest == mHighlight) {
            mHighlight = null;
        } else {
            mHighlight = nearest;
            mHighlightSet = nearestSet;
            mMarkerView.refreshContent(nearest, nearestSet);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMarkerView.measure(unspecified, unspecified);
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
        }
        invalidate();
    }
}
