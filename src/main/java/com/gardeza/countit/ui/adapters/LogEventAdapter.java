/*
 * Feeds a list view from a list of LogEvent records that setData can replace. Each row's text
 * views are found once and cached in a ViewHolder stored as the row's tag, so a recycled row is
 * only refilled. The event type supplies one colour resource that tints both the type and the
 * value text.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.commons.utils.Utils;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.inventory.R;

import java.util.List;

/**
 * One row per logged event: its type and the value after it in the type's colour, the date in the
 * chosen format and the description when there is one.
 */
public class LogEventAdapter extends BaseAdapter {

    /**
     * Caches one row's four text views, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView tvType;
        TextView tvValue;
        TextView tvDate;
        TextView tvDescription;
    }

    /**
     * Kept to resolve each event type's colour resource.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private List<LogEvent> mData;

    public LogEventAdapter(Context context, List<LogEvent> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    public void setData(List<LogEvent> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows, so the list asks for no items until setData supplies
        // some.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public LogEvent getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids change when setData reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The parent is passed for layout params, but the row is not attached, because the
            // list view attaches it itself.
            convertView = mInflater.inflate(R.layout.item_log_event, parent, false);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LogEvent event = getItem(position);
        // Resolved once per row and used for both type and value text.
        int color = mContext.getResources().getColor(event.getEventType().getColor());

        holder.tvType.setText(event.getEventType().getString());
        holder.tvType.setTextColor(color);
        holder.tvValue.setText(Utils.formatNumber(event.getValue()));
        holder.tvValue.setTextColor(color);
        holder.tvDate.setText(DateFormatManager.getInstance().formatLogEventDate(event.getTimestamp()));

        // Visibility is set on both branches because a recycled row keeps the state of the event
        // it last showed; a null or empty description hides the line.
        if (TextUtils.isEmpty(event.getDescription())) {
            holder.tvDescription.setVisibility(View.GONE);
        } else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(event.getDescription());
        }

        return convertView;
    }
}
