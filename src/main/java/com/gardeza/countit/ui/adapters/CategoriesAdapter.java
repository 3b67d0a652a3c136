/*
 * Lists categories as cards, each with a delete control, and reuses row views through ViewHolder.
 * A tap on delete is forwarded to the OnItemClickListener passed in, carrying the row's position,
 * so the owner decides what the tap does. updateData replaces the whole list and redraws.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.commons.objects.Category;
import com.gardeza.inventory.R;

import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    /**
     * The click listener is bound once at inflation, but position is rewritten on every getView,
     * so a recycled row always reports the row it currently shows.
     */
    public static class ViewHolder {
        TextView tvCategory;

        View ivDelete;

        public int position;

        void init(final AdapterView.OnItemClickListener itemClickListener) {
            ivDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The parent is passed as null and the id as 0, so listeners can rely only on
                    // the view and the position.
                    itemClickListener.onItemClick(null, ivDelete, position, 0L);
                }
            });
        }
    }

    private LayoutInflater mInflater;

    private List<Category> mData;

    private AdapterView.OnItemClickListener mItemClickListener;

    public CategoriesAdapter(Context context, List<Category> data, AdapterView.OnItemClickListener itemClickListener) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mItemClickListener = itemClickListener;
    }

    public List<Category> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem has no such guard and is only reached for positions
        // below getCount.
        return mData != null ? mData.size() : 0;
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_category_card, parent, false);
            holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_category);
            holder.ivDelete = convertView.findViewById(R.id.iv_delete);
            holder.init(mItemClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = getItem(position);

        holder.position = position;
        holder.tvCategory.setText(category.getName());

        return convertView;
    }

    /**
     * The list is kept as given, not copied here.
     */
    public void updateData(List<Category> categories) {
        mData = categories;
        notifyDataSetChanged();
    }
}
