/*
 * Supplies the rows of the widget list. Each row shows one item's title, reference and count, with
 * an optional total value and optional limits, drawn in the item's colours, plus tap targets for
 * opening the item and stepping its count. onDataSetChanged reloads the full item list from
 * ItemsManager, and getCount, getViewAt and getItemId read that list by position. The increment
 * and decrement fill-in intents carry the item's current value, step and limits, so
 * AppWidgetProvider can work out the new value without loading the item.
 */
package com.gardeza.countit.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gardeza.commons.objects.Item;
import com.gardeza.commons.utils.Utils;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.inventory.R;

import java.util.List;

import timber.log.Timber;

/**
 * RemoteViewsService controlling the data being shown in the scrollable item list widget.
 *
 */
public class ListWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Timber.d("OnGetViewFactory");
		// The factory receives the application context, which it uses for loading items.
		return new ListRemoteViewsFactory(this.getApplicationContext(), intent);
	}

	class ListRemoteViewsFactory implements RemoteViewsFactory {

		/**
		 * This stays null until the first onDataSetChanged; getCount reports 0 until then, so
		 * getViewAt is not called on it.
		 */
		private List<Item> mData;
		private Context mContext;

		public ListRemoteViewsFactory(Context context, Intent intent) {
			mContext = context;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDestroy() {
			if (null != mData) {
				mData.clear();
			}
		}

		@Override
		public int getCount() {
			return null == mData ? 0 : mData.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			// position is within the list that was last loaded by onDataSetChanged, because
			// getCount reports its size.
			Item item = mData.get(position);

			RemoteViews rv = new RemoteViews(
					"com.gardeza.inventory", R.layout.item_counter_widget);

			rv.setTextViewText(R.id.tv_title, item.title);
			rv.setViewVisibility(R.id.tv_title, TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);

			rv.setTextViewText(R.id.tv_reference, item.reference);
			rv.setViewVisibility(R.id.tv_reference, TextUtils.isEmpty(item.reference) ? View.GONE : View.VISIBLE);

			rv.setTextViewText(R.id.tv_count, Utils.formatNumber(item.current));
			// The count caption appears only when the item has a minimum or maximum limit.
			rv.setViewVisibility(R.id.tv_count_title, (item.hasLimit || item.hasLimitMin) ?
					View.VISIBLE : View.GONE);

			// A zero unitary value hides the total. Otherwise the total is unitaryValue × current
			// in parentheses, so 2.5 × 4 shows 10 formatted.
			if (0 == item.unitaryValue) {
				rv.setViewVisibility(R.id.tv_unitary, View.GONE);
			} else {
				rv.setTextViewText(R.id.tv_unitary, "(" + Utils.formatNumber(item.unitaryValue * item.current) + ")");
				rv.setViewVisibility(R.id.tv_unitary, View.VISIBLE);
			}

			if (item.hasLimitMin) {
				rv.setViewVisibility(R.id.ll_min, View.VISIBLE);
				rv.setTextViewText(R.id.tv_min, Utils.formatNumber(item.limitMin));
			} else {
				rv.setViewVisibility(R.id.ll_min, View.GONE);
			}

			if (item.hasLimit) {
				rv.setViewVisibility(R.id.ll_max, View.VISIBLE);
				rv.setTextViewText(R.id.tv_max, Utils.formatNumber(item.limit));
			} else {
				rv.setViewVisibility(R.id.ll_max, View.GONE);
			}

			Bitmap bgBitmap = com.gardeza.countit.util.Utils.getWidgetBackground(item, getApplicationContext());
			// setImageBitmap is called by name on the background image view.
			rv.setBitmap(R.id.iv_bg, "setImageBitmap", bgBitmap);

			int textColor = Utils.buildTextColor(item, getApplicationContext());
			rv.setInt(R.id.tv_reference, "setTextColor", textColor);
			rv.setInt(R.id.tv_title, "setTextColor", textColor);
			rv.setInt(R.id.tv_count, "setTextColor", textColor);
			rv.setInt(R.id.tv_count_title, "setTextColor", textColor);
			rv.setInt(R.id.tv_max, "setTextColor", textColor);
			rv.setInt(R.id.tv_max_title, "setTextColor", textColor);
			rv.setInt(R.id.tv_min, "setTextColor", textColor);
			rv.setInt(R.id.tv_min_title, "setTextColor", textColor);

			// This fill-in is merged into the provider's row template, so the broadcast reaches
			// onReceive with action "open" and the item's id.
			Intent openIntent = new Intent();
			openIntent.setAction("open");
			openIntent.putExtra("extra_item_id", item.id);
			rv.setOnClickFillInIntent(R.id.rl_content, openIntent);

			Intent updatePlusIntent = new Intent();
			updatePlusIntent.setAction("update");
			updatePlusIntent.putExtra("extra_item_id", item.id);
			// Both step intents carry the same extras except extra_action_positive, which selects
			// adding or subtracting the increment.
			updatePlusIntent.putExtra("extra_item_value", item.current);
			updatePlusIntent.putExtra("extra_action_positive", true);
			updatePlusIntent.putExtra("extra_increment_value", item.increment);
			updatePlusIntent.putExtra("extra_has_max_value", item.hasLimit);
			updatePlusIntent.putExtra("extra_max_value", item.limit);
			updatePlusIntent.putExtra("extra_has_min_value", item.hasLimitMin);
			updatePlusIntent.putExtra("extra_min_value", item.limitMin);
			rv.setOnClickFillInIntent(R.id.tv_increment, updatePlusIntent);

			Intent updateMinusIntent = new Intent();
			updateMinusIntent.setAction("update");
			updateMinusIntent.putExtra("extra_item_id", item.id);
			updateMinusIntent.putExtra("extra_item_value", item.current);
			updateMinusIntent.putExtra("extra_action_positive", false);
			updateMinusIntent.putExtra("extra_increment_value", item.increment);
			updateMinusIntent.putExtra("extra_has_max_value", item.hasLimit);
			updateMinusIntent.putExtra("extra_max_value", item.limit);
			updateMinusIntent.putExtra("extra_has_min_value", item.hasLimitMin);
			updateMinusIntent.putExtra("extra_min_value", item.limitMin);
			rv.setOnClickFillInIntent(R.id.tv_decrement, updateMinusIntent);

			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the framework show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// hasStableIds returns true, which relies on the item id staying the same for the same
			// item across reloads.
			return mData.get(position).id;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onDataSetChanged() {
			Timber.d("onDataSetChanged");
			// The framework calls this on the first bind and after notifyAppWidgetViewDataChanged;
			// the new list replaces the one the other methods read.
			mData = ItemsManager.getInstance(mContext).getItems();
		}
	}
}
