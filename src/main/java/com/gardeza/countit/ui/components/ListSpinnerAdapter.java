/*
 * Feeds a Spinner from a fixed array. The closed spinner and its drop-down inflate different row
 * layouts, but both fill them through getLabel, so an Action shows its localised label and any
 * other option its String.valueOf. The owner stores the chosen position with setSelectedIndex and
 * reads it back later; the adapter itself never changes it.
 */
package com.gardeza.countit.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.countit.automation.Action;
import com.gardeza.inventory.R;

/**
 * Spinner adapter over a fixed array. Actions show their label string, anything else its
 * toString. The selected index is kept for the owner, which sets it from onItemSelected.
 */
public class ListSpinnerAdapter<T> extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private T[] mOptions;
    /**
     * Starts at 0, the first option, until the owner sets it; it is not checked against the array
     * length.
     */
    private int mSelectedIndex;

    public ListSpinnerAdapter(Context context, T[] options) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOptions = options;
    }

    public void setSelectedIndex(int position) {
        mSelectedIndex = position;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public int getCount() {
        return mOptions.length;
    }

    @Override
    public T getItem(int position) {
        return mOptions[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout's root must itself be a TextView, as the cast below assumes; the same
            // holds for the drop-down layout.
            convertView = mInflater.inflate(R.layout.item_spinner_selected, parent, false);
        }
        ((TextView) convertView).setText(getLabel(position));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_spinner, parent, false);
        }
        ((TextView) convertView).setText(getLabel(position));
        return convertView;
    }

    private String getLabel(int position) {
        T option = getItem(position);
        if (option instanceof Action) {
            // The Action's getString gives a string resource id, resolved here with the stored
            // context.
            return mContext.getString(((Action) option).getString());
        }
        // A null option shows as the text "null".
        return String.valueOf(option);
    }
}
