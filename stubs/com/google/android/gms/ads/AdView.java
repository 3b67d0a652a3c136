// Stand-in for the AdMob (play-services-ads) AdView: a plain stand-in that, once an ad is
// "loaded", shows a light grey 50dp box with the text "Ad"; no ads, no Google servers here.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import timber.log.Timber;

/**
 * Extends View, unlike the AdMob AdView, which is a ViewGroup; loadAd here needs no ad size or ad
 * unit id, while the real class requires both to be set before loading.
 */
public class AdView extends View {

    private static final int HEIGHT_DP = 50;

    private final Paint mBoxPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mLoaded;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoxPaint.setColor(0xFFDDDDDD);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    public void loadAd(AdRequest request) {
        Timber.d("Ad stand-in: placeholder shown (%d test devices)", request.getTestDevices().size());
        mLoaded = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = mLoaded ? Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                HEIGHT_DP, getResources().getDisplayMetrics())) : 0;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mLoaded) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBoxPaint);
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, mTextPaint);
    }
}
