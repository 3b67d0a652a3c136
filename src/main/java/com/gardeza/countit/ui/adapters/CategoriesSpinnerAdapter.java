package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.commons.objects.Category;
import com.gardeza.inventory.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar spinner of the main pager's pages: position n is page n, so the list given to
 * updateData is the pager's own, "all" first.
 */
public class CategoriesSpinnerAdapter extends BaseAdapter {

    private List<Category> mData;

    public CategoriesSpinnerAdapter(Context context) {
        mData = new ArrayList<>();
    }

    public void updateData(List<Category> categories) {
        mData = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Category getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getTextView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getTextView(position, convertView, parent);
    }

    /**
     * Inflated with the parent's context, so the toolbar and the dropdown popup each apply their
     * own theme's text colour.
     */
    private View getTextView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_spinner, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getName());
        return convertView;
    }
}
