/*
 * Binds each side-menu position to one row. getItem gives the entry's string resource id from
 * SIDE_MENU_TEXTS, and getView pairs it with the icon at the same index of SIDE_MENU_ICONS, so
 * both lists must line up and the icon list must be at least as long. Rows are recycled through a
 * holder kept as the view's tag.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardeza.countit.config.constants.Constants;
import com.gardeza.inventory.R;

/**
 * Side drawer entries from Constants.SIDE_MENU_TEXTS and SIDE_MENU_ICONS. Each item is the entry's
 * string resource id, which the click handler switches on.
 */
public class SideMenuListAdapter extends BaseAdapter {

    /**
     * Cached child views of a recycled row, stored as the row's tag so rebinding skips
     * findViewById.
     */
    private static class ViewHolder {
        ImageView ivIcon;
        TextView tvText;
    }

    private LayoutInflater mInflater;

    public SideMenuListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return Constants.SIDE_MENU_TEXTS.size();
    }

    @Override
    public Integer getItem(int position) {
        return Constants.SIDE_MENU_TEXTS.get(position);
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
            convertView = mInflater.inflate(R.layout.item_side_menu, parent, false);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
            // Only fresh rows get a holder; the else branch relies on every recycled row having
            // come through here.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ivIcon.setImageResource(Constants.SIDE_MENU_ICONS.get(position));
        // getItem's Integer unboxes to setText(int), which looks the id up as a string resource
        // rather than printing the number.
        holder.tvText.setText(getItem(position));

        return convertView;
    }
}
