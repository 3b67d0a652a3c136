/*
 * Feeds the date-format spinner, one row per DateFormatType, each row showing the same Date
 * captured at construction. Drop-down rows format that date with their own position's format. The
 * collapsed view shows getItem(mSelectedIndex), and SettingsActivity keeps that index current
 * through setSelectedIndex.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.inventory.R;

import java.util.Date;

public class DateFormatSpinnerAdapter extends BaseAdapter {

    private static class ViewHolder {
        public TextView tvText;
    }

    private LayoutInflater mInflater;

    /**
     * Fixed at construction, so every row formats the same instant and only the format differs.
     */
    private Date mDate;

    private int mSelectedIndex;

    public DateFormatSpinnerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mDate = new Date();
    }

    public void setSelectedIndex(int position) {
        mSelectedIndex = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return DateFormatManager.DateFormatType.values().length;
    }

    @Override
    public String getItem(int position) {
        // The position is ignored: the one-argument formatLogEventDate applies whichever format
        // the manager currently holds.
        return DateFormatManager.getInstance().formatLogEventDate(mDate);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No ViewHolder here; the inflated root is cast straight to TextView, so that layout's
            // root must be a TextView.
            convertView = mInflater.inflate(R.layout.item_spinner_selected, parent, false);
        }

        ((TextView) convertView).setText(getItem(mSelectedIndex));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_spinner, parent, false);
            holder.tvText = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position selects which format is applied, so the drop-down shows the date in every
        // format.
        String dateString = DateFormatManager.getInstance().formatLogEventDate(mDate, position);

        holder.tvText.setText(dateString);

        return convertView;
    }

}
