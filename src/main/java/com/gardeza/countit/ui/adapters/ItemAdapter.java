/*
 * Binds a list of counted items to rows, showing each item's count, minimum and maximum limits,
 * total value and picture, and lets the user step the count up or down from the row. Selection is
 * kept as a list of item ids separate from the data, so it survives setData calls but only counts
 * for items in the current list. Button taps and long presses go to the row's ViewHolder. The
 * holder may ask for an amount and a description through dialogs, then changes the item in place
 * and gives feedback. It then hands the item to ItemsManager and refreshes the app widget and,
 * inside MainActivity, the loaded data.
 */
package com.gardeza.countit.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.MainActivity;
import com.gardeza.countit.util.ActivityUtils;
import com.gardeza.countit.util.Utils;
import com.gardeza.inventory.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ItemAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Item> mData;
    private ItemsManager mItemManager;
    /**
     * Holds item ids, not positions. An id stays here after its item leaves the data, until the
     * selection is cleared.
     */
    private List<Integer> mSelectedIds;
    private boolean mSelecting;
    private boolean mHasQuery;
    private String mQuery;
    private String maxOfText;
    /**
     * Without premium, long-press amounts with a fractional part are not applied; the decimal
     * dialog is shown instead.
     */
    private boolean premium = false;
    /**
     * Only read when a row view is first inflated, so recycled rows keep whatever long-press
     * listeners they got then.
     */
    private boolean mAllowLongPress;

    public ItemAdapter(Context context, boolean allowLongPress) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItemManager = ItemsManager.getInstance(context);

        mSelectedIds = new ArrayList<>();
        mSelecting = false;
        maxOfText = context.getString(R.string.max_of);

        mAllowLongPress = allowLongPress;
    }

    /**
     * Clears any earlier selection and redraws, so every row's step buttons become disabled.
     */
    public void startSelectMode() {
        mSelecting = true;
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    public void stopSelectMode() {
        mSelecting = false;
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggles one id: a second call with the same id removes it again.
     */
    public void setSelected(int id) {
        if (mSelectedIds.contains(id)) {
            // The Integer cast makes this List.remove(Object), which removes the value;
            // remove(int) would remove by index instead.
            mSelectedIds.remove((Integer) id);
        } else {
            mSelectedIds.add(id);
        }
        notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        // When every current item is selected this clears all ids, including ones left from
        // earlier data. Otherwise it adds only the missing ids, so no id is listed twice.
        if (hasAllSelected()) {
            mSelectedIds.clear();
        } else {
            for (Item i : mData) {
                if (!mSelectedIds.contains(i.id)) {
                    mSelectedIds.add(i.id);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * True when every item of the current data is selected; ids selected under an earlier data
     * set do not count.
     */
    public boolean hasAllSelected() {
        // With empty data both sizes are 0, so this returns true. The null check on mData also
        // keeps getSelection from iterating a null list before setData.
        if (mSelectedIds != null && mData != null) {
            if (getSelection().size() == mData.size())
                return true;
        }
        return false;
    }

    public List<Item> getSelection() {
        // Walks mData rather than the id list, so the result follows display order and skips ids
        // whose items are no longer shown. It needs setData to have run first.
        List<Item> dataSelected = new ArrayList<>();
        for (Item i : mData) {
            if (mSelectedIds.contains(i.id)) {
                dataSelected.add(i);
            }
        }
        return dataSelected;
    }

    public boolean isSelectionMode() {
        return mSelecting;
    }

    public void setData(List<Item> data) {
        setData(data, null);
    }

    public void setData(List<Item> data, String query) {
        mData = data;
        mQuery = query;
        // A null or empty query turns match highlighting off in getView.
        mHasQuery = !TextUtils.isEmpty(query);
        notifyDataSetChanged();
    }

    public List<Item> getData() {
        return mData;
    }

    public boolean hasSelection() {
        return mSelectedIds != null && !mSelectedIds.isEmpty();
    }

    public void updateItemValue(int id, double value) {
        // Changes only the first item with that id, in place, and redraws only if one was found.
        // Nothing is persisted here.
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).id == id) {
                mData.get(i).current = value;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public String getQuery() {
        return mQuery;
    }

    public boolean hasQuery() {
        return !TextUtils.isEmpty(mQuery);
    }

    @Override
    public int getCount() {
        // Before setData runs, the list shows no rows instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Item getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the data changes; selection relies on
        // Item.id instead.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        boolean reached;
        // Row views are inflated once and their child lookups cached in the holder through the
        // view tag. The holder itself is the click listener, so listeners are attached only at
        // inflation.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_item, parent, false);
            holder.picture = convertView.findViewById(R.id.iv_picture);
            holder.content = convertView.findViewById(com.gardeza.iap.R.id.content);
            holder.infoContent = convertView.findViewById(R.id.ll_content);
            holder.tvTitle = convertView.findViewById(R.id.tv_title);
            holder.tvReference = convertView.findViewById(R.id.tv_reference);
            holder.tvCount = convertView.findViewById(R.id.tv_count);
            holder.tvCountTitle = convertView.findViewById(R.id.tv_count_title);
            holder.tvMin = convertView.findViewById(R.id.tv_min);
            holder.tvMinTitle = convertView.findViewById(R.id.tv_min_title);
            holder.llMin = convertView.findViewById(R.id.ll_min);
            holder.tvMax = convertView.findViewById(R.id.tv_max);
            holder.llMax = convertView.findViewById(R.id.ll_max);
            holder.tvMaxTitle = convertView.findViewById(R.id.tv_max_title);
            holder.tvUnitary = convertView.findViewById(R.id.tv_unitary);
            holder.tvDecrement = convertView.findViewById(R.id.tv_decrement);
            holder.tvDecrement.setOnClickListener(holder);
            holder.tvIncrement = convertView.findViewById(R.id.tv_increment);
            holder.tvIncrement.setOnClickListener(holder);

            if(mAllowLongPress){
                holder.tvDecrement.setOnLongClickListener(holder);
                holder.tvIncrement.setOnLongClickListener(holder);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rebinding the holder's item on every call makes a recycled row's buttons act on the item
        // now shown, not the one it was built for.
        holder.item = getItem(position);

        // Uses exact equality. With limit 10 a count of 10 is highlighted, while 9.5 is not.
        reached = (holder.item.hasLimit && holder.item.limit == holder.item.current) ||
                (holder.item.hasLimitMin && holder.item.limitMin == holder.item.current);

        // Selection colour takes precedence over the limit colour, which takes precedence over the
        // item's own background.
        if (mSelectedIds.contains(holder.item.id)) {
            holder.content.setBackgroundColor(mContext.getResources().getColor(com.gardeza.commons.R.color.item_selected));
        } else if(reached){
            holder.content.setBackgroundColor(mContext.getResources().getColor(R.color.limit_reached_color));
        } else {
            holder.content.setBackgroundDrawable(Utils.buildBackgroundSolid(holder.item, mContext));
        }

        if (mHasQuery) {
            // Wraps each case-insensitive match in bold while keeping the title's own casing;
            // Pattern.quote makes regex characters in the query match literally. For example,
            // title "Apples" with query "ap" becomes "<b>Ap</b>ples".
            holder.tvTitle.setText(Html.fromHtml(holder.item.title.replaceAll("(?i)(" + Pattern.quote(mQuery) + ")", "<b>$1</b>")));
            holder.tvReference.setText(Html.fromHtml(holder.item.reference.replaceAll("(?i)(" + Pattern.quote(mQuery) + ")", "<b>$1</b>")));
        } else {
            holder.tvTitle.setText(holder.item.title);
            holder.tvReference.setText(holder.item.reference);
        }
        holder.tvTitle.setVisibility(TextUtils.isEmpty(holder.item.title)? View.GONE : View.VISIBLE);
        holder.tvReference.setVisibility(TextUtils.isEmpty(holder.item.reference)? View.GONE : View.VISIBLE);
        holder.tvCount.setText(com.gardeza.commons.utils.Utils.formatNumber(holder.item.current));
        // The count caption only appears when there is a min or max figure beside it to tell
        // apart.
        holder.tvCountTitle.setVisibility(!holder.item.hasLimit && !holder.item.hasLimitMin ? View.GONE : View.VISIBLE);
        if(holder.item.unitaryValue == 0){
            holder.tvUnitary.setVisibility(View.GONE);
        } else {
            // Shows the total value: a unitaryValue of 2.5 with a count of 4 displays the
            // formatted 10 in parentheses.
            holder.tvUnitary.setText("("+com.gardeza.commons.utils.Utils.formatNumber(holder.item.unitaryValue * holder.item.current)+")");
            holder.tvUnitary.setVisibility(View.VISIBLE);
        }
        if (holder.item.hasLimitMin) {
            holder.llMin.setVisibility(View.VISIBLE);
            holder.tvMin.setText(com.gardeza.commons.utils.Utils.formatNumber(holder.item.limitMin));
        } else {
            holder.llMin.setVisibility(View.GONE);
        }
        if (holder.item.hasLimit) {
            holder.llMax.setVisibility(View.VISIBLE);
            holder.tvMax.setText(com.gardeza.commons.utils.Utils.formatNumber(holder.item.limit));
        } else {
            holder.llMax.setVisibility(View.GONE);
        }

        // One colour from the item is applied to every label, so text stays readable on that
        // item's background.
        int color = com.gardeza.commons.utils.Utils.buildTextColor(holder.item, mContext);
        holder.tvTitle.setTextColor(color);
        holder.tvReference.setTextColor(color);
        holder.tvCount.setTextColor(color);
        holder.tvCountTitle.setTextColor(color);
        holder.tvMin.setTextColor(color);
        holder.tvMinTitle.setTextColor(color);
        holder.tvMax.setTextColor(color);
        holder.tvMaxTitle.setTextColor(color);

        // Step buttons are disabled while selecting, so taps on a row cannot change counts during
        // a selection.
        holder.tvDecrement.setEnabled(!mSelecting);
        holder.tvIncrement.setEnabled(!mSelecting);

        // Cancels any pending load for this recycled ImageView, so a slow image from the row it
        // showed before cannot land on this row.
        Picasso.get().cancelRequest(holder.picture);
        if (holder.item.imagePath != null) {
            Picasso.get().load(new File(holder.item.imagePath)).into(holder.picture);
            holder.picture.setVisibility(View.VISIBLE);
            // A translucent white backing behind the text keeps it readable over the picture; rows
            // without a picture get a fully transparent one.
            holder.infoContent.setBackgroundColor(0x66FFFFFF);
        } else {
            holder.picture.setVisibility(View.GONE);
            holder.infoContent.setBackgroundColor(0x00000000);
        }

        return convertView;
    }

    /**
     * Acts as click and long-click listener for its row's buttons; item always points to the item
     * most recently bound by getView.
     */
    private class ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View content;
        public Item item;
        ImageView picture;
        View infoContent;
        TextView tvDecrement;
        TextView tvIncrement;
        TextView tvTitle;
        TextView tvReference;
        TextView tvCountTitle;
        TextView tvCount;
        TextView tvMaxTitle;
        TextView tvMax;
        TextView tvMinTitle;
        TextView tvMin;
        TextView tvUnitary;
        View llMax;
        View llMin;

        @Override
        public void onClick(View v) {
            // A plain tap steps by the item's own increment; the view id tells increment from
            // decrement.
            requestDescription(v.getId() == R.id.tv_increment, item.increment);
        }

        /**
         * Asks for a custom amount; an empty or non-numeric field does nothing, and decimal
         * amounts without premium show the decimal dialog instead of applying.
         */
        @Override
        public boolean onLongClick(final View v) {
            // Returning true below consumes the long press, so the plain click does not also fire.
            final boolean isPositive = v.getId() == R.id.tv_increment;
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
            builder
                    .title(isPositive ? R.string.increment_by : R.string.decrement_by)
                    .customView(R.layout.dialog_value_picker, false)
                    .cancelable(true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .autoDismiss(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            EditText view = (EditText) dialog.findViewById(R.id.et_value);
                            // An empty field closes the dialog without changing anything.
                            if (TextUtils.isEmpty(view.getText())) {
                                return;
                            }
                            double val;
                            try {
                                val = Double.parseDouble(view.getText().toString());
                            } catch (NumberFormatException ignored) {
                                // a lone "." or "-" is no amount
                                return;
                            }
                            // A fractional amount such as 1.5 is refused without premium, while 2
                            // passes and goes on like a tap.
                            if(!premium && Utils.isDecimal(val)){
                                Utils.showDecimalDialog((Activity)mContext);
                            } else {
                                requestDescription(isPositive, val);
                            }
                        }
                    })
                    .show();
            return true;
        }

        /**
         * When the item asks for descriptions, Done passes the typed text (possibly an empty
         * string) and Skip passes null. Cancel or dismissing the dialog leaves the count
         * unchanged. Otherwise the step applies at once with no description.
         */
        private void requestDescription(final boolean isPositive, final double value) {
            if (item.requestDescription) {
                new MaterialDialog.Builder(mContext)
                        .title(R.string.description_dialog_title)
                        .customView(R.layout.dialog_description, false)
                        .cancelable(true)
                        .positiveText(R.string.done)
                        .neutralText(R.string.skip)
                        .negativeText(R.string.cancel)
                        .autoDismiss(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                EditText view = (EditText) dialog.findViewById(R.id.et_description);
                                doAction(isPositive, value, view.getText().toString());
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                doAction(isPositive, value, null);
                            }
                        })
                        .show();
            } else {
                doAction(isPositive, value, null);
            }
        }

        /**
         * Applies one step to the shared item, clamping it to its limit, then gives feedback,
         * redraws, persists through ItemsManager and refreshes the widget and MainActivity's data,
         * in that order.
         */
        private void doAction(boolean isPositive, double val, String description) {
            boolean reached;
            LogEvent.EventType eventType;
            boolean vibrate = PreferencesManager.isVibrate(mContext);
            if (isPositive) {
                // Using BigDecimal avoids floating point imprecisions
                BigDecimal current = BigDecimal.valueOf(item.current);
                BigDecimal increment = BigDecimal.valueOf(val);
                // For example, 0.1 + 0.2 yields 0.3 here, where plain double addition gives
                // 0.30000000000000004.
                double value = current.add(increment).doubleValue();

                Timber.d("increment current="+item.current+";increment="+val+";value="+value+";description="+description);

                // Clamps past the maximum: with limit 10, current 9 and step 3, the sum 12 exceeds
                // 10, so current becomes 10 and reached is true. Landing exactly on 10 is not
                // counted as reached here, though getView highlights it.
                reached = item.hasLimit && value > item.limit;
                if(reached){
                    item.current = item.limit;
                } else {
                    item.current = value;
                }
                eventType = LogEvent.EventType.INCREMENT;
            } else {
                // Using BigDecimal avoids floating point imprecisions
                BigDecimal current = BigDecimal.valueOf(item.current);
                BigDecimal increment = BigDecimal.valueOf(val);
                double value = current.subtract(increment).doubleValue();

                Timber.d("decrement current="+item.current+";increment="+val+";value="+value+";description="+description);

                // Mirrors the increment path against the minimum: with limitMin 0, current 1 and
                // step 2, current becomes 0 and reached is true.
                reached = item.hasLimitMin && value < item.limitMin;
                if(reached){
                    item.current = item.limitMin;
                } else {
                    item.current = value;
                }
                eventType = LogEvent.EventType.DECREMENT;
            }

            item.timestamp = System.currentTimeMillis();
            // When vibration is enabled, hitting a limit gives the limit-reached vibration (flag
            // true) and a normal step a plain one (flag false). When it is disabled, a toast
            // appears only for a limit hit.
            if (reached) {
                if(vibrate){
                    com.gardeza.commons.utils.Utils.vibrate(mContext, true);
                } else {
                    Toast.makeText(mContext, R.string.item_max_limit_reached, Toast.LENGTH_SHORT).show();
                }
            } else if(vibrate){
                com.gardeza.commons.utils.Utils.vibrate(mContext, false);
            }
            // Redraws before persisting, so the row shows the new count and any limit colour
            // straight away.
            notifyDataSetChanged();
            mItemManager.updateItem(item, reached, eventType, description, false, false);
            ActivityUtils.updateWidget(mContext);
            // When the host is MainActivity its data is reloaded, so other views reflect the new
            // count.
            if(mContext instanceof MainActivity){
                ((MainActivity) mContext).loadData();
            }
        }
    }
}
