/*
 * Shows categories as checkboxes and keeps the checked state in a set held apart from the row
 * views. Each row's ViewHolder forwards checkbox changes through Callback to this adapter, which
 * adds or removes the category, and getView sets each box from that set. When the list is
 * replaced, the set is rebuilt so that it holds the new list's instances of the categories still
 * present, matched by equals through indexOf. getCheckedCategories hands out a new list in hash-set
 * order.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardeza.commons.objects.Category;
import com.gardeza.inventory.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class CategoriesPickerAdapter extends BaseAdapter implements Callback {

    private static class ViewHolder {
        public CheckBox cbEntry;

        public Category category;

        public void init(final Callback callback) {
            cbEntry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    callback.onCheckedChanged(category, isChecked);
                }
            });
        }
    }

    private List<Category> mCategories;

    /**
     * HashSet membership depends on Category's equals and hashCode; duplicates in
     * selectedCategories collapse into one entry.
     */
    private Set<Category> mCheckedCategories;

    private LayoutInflater mInflater;

    public CategoriesPickerAdapter(Context context, List<Category> categories, List<Category> selectedCategories) {
        super();
        mInflater = LayoutInflater.from(context);
        mCategories = categories;
        mCheckedCategories = new HashSet<>();
        if (selectedCategories != null) {
            mCheckedCategories.addAll(selectedCategories);
        }
    }

    public ArrayList<Category> getCheckedCategories() {
        return new ArrayList<Category>(mCheckedCategories);
    }

    /**
     * Example: checked {A, B} and a new list [A2, C] where A2 equals A gives {A2}; B is dropped
     * because indexOf returns -1.
     */
    public void updateData(List<Category> categories) {
        mCategories = categories;
        // updates all the ids to be valid
        Set<Category> updatedCategories = new HashSet<>();
        for (Category category : mCheckedCategories) {
            int index = mCategories.indexOf(category);
            Timber.d("category " + category + " index " + index);
            if (index != -1) {
                updatedCategories.add(mCategories.get(index));
            }
        }
        mCheckedCategories = updatedCategories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCategories != null ? mCategories.size() : 0;
    }

    @Override
    public Category getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_category, parent, false);
            holder.cbEntry = (CheckBox) convertView.findViewById(R.id.cb_category);
            holder.init(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // update
        Category category = getItem(position);

        holder.category = category;
        // holder.category is assigned before setChecked because setChecked can fire the listener,
        // which reports holder.category; since the state comes from the set, that callback only
        // repeats what the set already holds.
        holder.cbEntry.setChecked(mCheckedCategories.contains(category));
        holder.cbEntry.setText(category.getName());

        return convertView;
    }

    @Override
    public void onCheckedChanged(Category category, boolean checked) {
        if (checked) {
            mCheckedCategories.add(category);
        } else {
            mCheckedCategories.remove(category);
        }
    }

}
