package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardeza.inventory.R;

import java.util.List;

/**
 * Colour choices (ARGB ints) for GridSpinner; the closed spinner and each grid cell show a swatch
 * of the colour with a thin grey border, so white stays visible.
 */
public class ColorsAdapter extends BaseAdapter {

    private List<Integer> mColors;
    private LayoutInflater mInflater;
    private int mBorderWidth;

    public ColorsAdapter(List<Integer> colors, Context context) {
        mColors = colors;
        mInflater = LayoutInflater.from(context);
        mBorderWidth = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    /**
     * Returns the position of the colour, or -1 when it is not in the list.
     */
    public int indexOf(int color) {
        return mColors.indexOf(color);
    }

    /**
     * Appends the colour and returns its position.
     */
    public int add(int color) {
        mColors.add(color);
        notifyDataSetChanged();
        return mColors.size() - 1;
    }

    @Override
    public int getCount() {
        return mColors.size();
    }

    @Override
    public Integer getItem(int position) {
        return mColors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_color, parent, false);
        }

        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(getItem(position));
        swatch.setStroke(mBorderWidth, 0xff9e9e9e);
        convertView.setBackground(swatch);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
