/*
 * Lays a full-size, clickable lock row over its children, added once the XML is inflated or lazily
 * on the first updateLock when built in code. updateLock shows or hides the row from
 * InAppPurchasesManager.hasSku, so owners call setSku first and call updateLock again whenever the
 * inventory changes. A click on the lock goes to the custom listener if one is set, or else opens
 * StoreFragment for the sku.
 */
package com.gardeza.iap.iap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gardeza.iap.R;

/**
 * Wraps premium content: while its sku is not owned, a lock on top hides and blocks the content,
 * and tapping the lock offers the sku.
 */
public class PremiumLayout extends FrameLayout implements View.OnClickListener {

    private String sku;
    private View.OnClickListener unlockClickListener;
    private View lockView;

    public PremiumLayout(Context context) {
        super(context);
    }

    public PremiumLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PremiumLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the inflated children, so it is drawn above them and receives their touches.
        addLockView();
    }

    private void addLockView() {
        LinearLayout lock = new LinearLayout(getContext());
        lock.setOrientation(LinearLayout.HORIZONTAL);
        lock.setGravity(Gravity.CENTER);
        lock.setBackgroundColor(0xE6FFFFFF);
        // Clickable so touches stop at the lock instead of reaching the covered content.
        lock.setClickable(true);
        lock.setOnClickListener(this);

        // 24dp in pixels, e.g. 48 at density 2; the text padding below is a third of it, 16 pixels
        // there.
        int iconSize = (int) (24 * getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.ic_lock);
        lock.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView text = new TextView(getContext());
        text.setText(R.string.iap_unlock);
        text.setTextColor(0xFF424242);
        text.setPadding(iconSize / 3, 0, 0, 0);
        lock.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(lock, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        lockView = lock;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setUnlockClickListener(View.OnClickListener unlockClickListener) {
        this.unlockClickListener = unlockClickListener;
    }

    public void updateLock() {
        if (lockView == null) {
            addLockView();
        }
        // Before the inventory loads hasSku is false, so the lock stays visible until ownership is
        // known.
        if (InAppPurchasesManager.getInstance().hasSku(sku)) {
            lockView.setVisibility(View.GONE);
        } else {
            lockView.setVisibility(View.VISIBLE);
            // Raises the lock above any children added after it.
            lockView.bringToFront();
        }
    }

    @Override
    public void onClick(View v) {
        if (unlockClickListener != null) {
            unlockClickListener.onClick(v);
        } else if (getContext() instanceof FragmentActivity) {
            // Without a listener and outside a FragmentActivity the click does nothing.
            StoreFragment.newInstance(sku).show(((FragmentActivity) getContext()).getSupportFragmentManager(), "store");
        }
    }
}
