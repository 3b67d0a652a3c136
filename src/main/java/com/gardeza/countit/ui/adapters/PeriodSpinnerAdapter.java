/*
 * Feeds a period spinner whose options come from a string array, with an optional custom-interval
 * entry. When a custom interval is set it is inserted as formatted text just before the last
 * option, and that last option shifts one place down. The closed spinner always shows the
 * separately set value, while the drop-down lists the options by position.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.inventory.R;

public class PeriodSpinnerAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mOptions;
    private String mValue;
    /**
     * Null until setCustomInterval runs; that null decides whether the extra entry exists.
     */
    private Integer mCustomInterval;
    private String mCustomIntervalStringFormat;

    public PeriodSpinnerAdapter(Context context) {
        Resources resources = context.getResources();
        mOptions = resources.getStringArray(R.array.items_period);
        mInflater = LayoutInflater.from(context);
        mCustomIntervalStringFormat = context.getString(R.string.period_custom);
    }

    public void setValue(String value) {
        mValue = value;
        notifyDataSetChanged();
    }

    public void setCustomInterval(int customInterval) {
        mCustomInterval = customInterval;
        notifyDataSetChanged();
    }

    public boolean hasCustomInterval() {
        return mCustomInterval != null;
    }

    public int getPickCustomIndex() {
        // Points at the last entry: with 4 options it is 3 without a custom interval and 4 with
        // one.
        return mCustomInterval == null ? mOptions.length - 1 : mOptions.length;
    }

    @Override
    public int getCount() {
        return mOptions.length + (mCustomInterval == null ? 0 : 1);
    }

    @Override
    public String getItem(int position) {
        // With 4 options and custom interval 10, positions 0 to 2 map to options 0 to 2. Position
        // 3 is the period_custom format filled with 10, and position 4 maps back to option 3.
        if (mCustomInterval == null) {
            return mOptions[position];
        } else if (position < mOptions.length - 1) {
            return mOptions[position];
        } else if (position == mOptions.length - 1) {
            return String.format(mCustomIntervalStringFormat, mCustomInterval);
        }
        return mOptions[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_spinner_selected, parent, false);
        }
        ((TextView) convertView).setText(mValue);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The inflated layout's root is itself the TextView, so the holder just caches that cast
        // view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_spinner, parent, false);
            holder.tvText = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String text = getItem(position);
        holder.tvText.setText(text);
        return convertView;
    }

    private static class ViewHolder {
        public TextView tvText;
    }
}
