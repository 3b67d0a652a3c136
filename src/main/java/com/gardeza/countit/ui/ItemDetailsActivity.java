/*
 * Shows the logged events of one counted item for a chosen date range and lets the user edit,
 * share, export, delete or restart it. The item arrives as a serializable extra. A period spinner
 * or a two-date picker dialog sets the start and end calendars, and each change runs
 * LoadDataAsyncTask, which fetches the logs for that range off the main thread and hands them to
 * updateUi. updateUi rebuilds the chart pager and the menu, whose export entry shows only when the
 * loaded logs contain loggable events. Delete and restart do no work here: they hand an action
 * code and the item back to the calling activity.
 */
package com.gardeza.countit.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.commons.components.MySpinner;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.IntentCreator;
import com.gardeza.countit.backup.BackupUtils;
import com.gardeza.countit.config.constants.Constants;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.ui.adapters.ItemDetailsAdapter;
import com.gardeza.countit.ui.adapters.PeriodSpinnerAdapter;
import com.gardeza.countit.util.ActivityUtils;
import com.gardeza.countit.util.DateUtils;
import com.gardeza.countit.util.FileUtils;
import com.gardeza.countit.util.Utils;
import com.gardeza.inventory.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ItemDetailsActivity extends BaseActivity
		implements AdapterView.OnItemSelectedListener {

	private ViewPager mVpCharts;
	private ItemDetailsAdapter mAdapter;
	private Item mItem;

	/**
	 * CSV built by the export action while the storage check returned false;
	 * onRequestPermissionsResult writes it out and then clears it.
	 */
	private String mExportedCsv;
	private ArrayList<LogEvent> mData;
	/**
	 * Inclusive filter range: start is set to 00:00:00 of its day and end to 23:59:59 of its day.
	 * The range getters read these, and each load takes their times when it is made.
	 */
	private Calendar mFilterPeriodStart, mFilterPeriodEnd;

	private MySpinner mSpinner;
	private PeriodSpinnerAdapter mSpinnerAdapter;
	/**
	 * Spinner position last applied to the range, so a repeat selection can be ignored and a
	 * rejected or cancelled custom pick can be rolled back to it.
	 */
	private int mSpinnerLastSelect = 0;

	/**
	 * onCreate reads the item back from the same "extra_item" key, so the two must stay in step.
	 */
	public static Intent create(Context context, Item item) {
		Intent intent = new Intent(context, ItemDetailsActivity.class);
		intent.putExtra("extra_item", item);
		return intent;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_details);

		mItem = (Item) getIntent().getSerializableExtra("extra_item");

		setupUiComponents();
		setupActionBar();

		// A fresh start queries ItemsManager; after recreation the saved list is reused and the
		// views are rebuilt without a new query.
		if (savedInstanceState == null) {
			reloadData();
		} else {
			mData = (ArrayList<LogEvent>) savedInstanceState.getSerializable("extra_events");
			updateUi();
		}
	}

	private void setupUiComponents() {
		mFilterPeriodStart = Calendar.getInstance();
		mFilterPeriodEnd = Calendar.getInstance();
		// The screen starts on today only, which matches spinner position 0.
		clearFilters();

		mSpinner = (MySpinner) findViewById(R.id.sp_period);
		mVpCharts = (ViewPager) findViewById(R.id.vp_details);

		PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.vp_strip);
		strip.setTabIndicatorColorResource(com.gardeza.commons.R.color.item_blue);
		strip.setTextColor(getResources().getColor(com.gardeza.commons.R.color.item_blue));

		mSpinnerAdapter = new PeriodSpinnerAdapter(getApplicationContext());
		mSpinner.setAdapter(mSpinnerAdapter);
		mSpinner.setOnItemSelectedListener(this);

		mSpinnerAdapter.setValue(DateFormatManager.getInstance()
				.formatShortDate(mFilterPeriodStart.getTime()));

		// A positive lastInterval is a day count saved by an earlier custom pick, and case 3 of
		// onItemSelected reuses it.
		if (mItem.lastInterval > 0) {
			mSpinnerAdapter.setCustomInterval(mItem.lastInterval);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details_item, menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Export is offered only when the current logs have something to export, and updateUi
		// re-runs this after every load.
		if (Utils.hasLoggableEvents(mData)) {
			menu.findItem(R.id.action_export).setVisible(true);
		} else {
			menu.findItem(R.id.action_export).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_side_left_out);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_edit: {
				// Request code 3; onActivityResult ignores the code and refreshes on any
				// RESULT_OK.
				startActivityForResult(IntentCreator.getCreateItem(getApplicationContext(), mItem),
						Constants.REQUEST_CODE_CREATE);
				break;
			}

			case R.id.action_share: {
				List<Item> items = new ArrayList<Item>();
				items.add(mItem);

				Bundle bundle = new Bundle();
				bundle.putString("item_id", "c2");
				bundle.putString("content_type", "items");
				analytics.logEvent("share", bundle);

				ActivityUtils.startActivityOrWarn(this, IntentCreator.createItemsShare(this, items),
						R.string.share_item_error);
				break;
			}

			case R.id.action_export: {
				// An empty CSV skips the export silently. Otherwise the header line is prepended,
				// and the file name is built from the item title and the current filter range.
				String csv = BackupUtils.getCSVString(mData);
				if (!TextUtils.isEmpty(csv)) {
					csv = getString(R.string.export_item_details_header) + "\n" + csv;

					if (Utils.checkStoragePermission(this)) {
						Utils.showShareFileToast(this,
								FileUtils.writeToStorage(csv, FileUtils.formatFileName(mItem.title,
										mFilterPeriodStart, mFilterPeriodEnd)));
					} else {
						// kept until the storage permission result arrives
						mExportedCsv = csv;
					}
				}
				break;
			}

			// Delete (code 2) and restart (code 1) only report the action and the item back to the
			// caller, then close this screen.
			case R.id.action_delete: {
				Intent data = new Intent();
				data.putExtra("extra_item_action", 2);
				data.putExtra("extra_item", mItem);
				setResult(RESULT_OK, data);
				finish();
				break;
			}

			case R.id.action_restart: {
				Intent data = new Intent();
				data.putExtra("extra_item_action", 1);
				data.putExtra("extra_item", mItem);
				setResult(RESULT_OK, data);
				finish();
				break;
			}

			default:
				finish();
		}
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Re-reads the item by id so changes from the edit screen reach the title and
			// subtitle, then reloads the logs.
			mItem = ItemsManager.getInstance(getApplicationContext()).getItem(mItem.id);
			setupActionBar();
			new LoadDataAsyncTask().execute();
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the loaded logs are saved; onCreate rebuilds the filter calendars from today.
		outState.putSerializable("extra_events", mData);
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Falls back to the reference when the title is empty.
		actionBar.setTitle(TextUtils.isEmpty(mItem.title) ? mItem.reference : mItem.title);
		actionBar.setSubtitle(getString(R.string.last_update,
				Utils.formatLastUpdate(mItem.timestamp)));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Resets the range to the whole current day. The spinner cases then widen it by moving the
	 * start back.
	 */
	private void clearFilters() {
		Calendar now = Calendar.getInstance();
		mFilterPeriodStart.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		mFilterPeriodEnd.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
	}

	public List<LogEvent> getData() {
		return mData;
	}

	public void reloadData() {
		// The item is read back as saved, so the actions below work on the counted values.
		mItem = ItemsManager.getInstance(getApplicationContext()).getItem(mItem.id);
		new LoadDataAsyncTask().execute();
	}

	/**
	 * Counts calendar days, inclusive. From 00:00:00 on the 1st to 23:59:59 on the 7th the gap is
	 * 6 days 23:59:59; toDays truncates that to 6, and the +1 gives 7. abs keeps the count
	 * positive if the ends are swapped.
	 */
	public long getDaysRange() {
		long start = mFilterPeriodStart.getTimeInMillis();
		long end = mFilterPeriodEnd.getTimeInMillis();
		return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start)) + 1;
	}

	/**
	 * Same rule in hours: one day from 00:00:00 to 23:59:59 truncates to 23, and the +1 gives 24.
	 */
	public long getHoursRange() {
		long start = mFilterPeriodStart.getTimeInMillis();
		long end = mFilterPeriodEnd.getTimeInMillis();
		return TimeUnit.MILLISECONDS.toHours(Math.abs(end - start)) + 1;
	}

	/**
	 * Dialog with start and end pickers preset to the current range. On OK the picked days become
	 * the new range when start precedes end; otherwise the spinner returns to its last applied
	 * position.
	 */
	private void showDatePickerDialog() {
		View datePickerView = getLayoutInflater().inflate(R.layout.dialog_datepicker, null, false);
		final DatePicker start = (DatePicker) datePickerView.findViewById(R.id.dp_start);
		final DatePicker end = (DatePicker) datePickerView.findViewById(R.id.dp_end);
		start.init(mFilterPeriodStart.get(Calendar.YEAR), mFilterPeriodStart.get(Calendar.MONTH),
				mFilterPeriodStart.get(Calendar.DAY_OF_MONTH), null);
		end.init(mFilterPeriodEnd.get(Calendar.YEAR), mFilterPeriodEnd.get(Calendar.MONTH),
				mFilterPeriodEnd.get(Calendar.DAY_OF_MONTH), null);

		new MaterialDialog.Builder(this).positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.customView(datePickerView, true)
				.cancelable(true)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override public void onPositive(MaterialDialog dialog) {
						Calendar newStart = Calendar.getInstance();
						Calendar newEnd = Calendar.getInstance();

						int dayStart = start.getDayOfMonth();
						int monthStart = start.getMonth();
						int yearStart = start.getYear();

						int dayEnd = end.getDayOfMonth();
						int monthEnd = end.getMonth();
						int yearEnd = end.getYear();

						newStart.set(yearStart, monthStart, dayStart, 0, 0, 0);
						newEnd.set(yearEnd, monthEnd, dayEnd, 23, 59, 59);

						// Start is at midnight and end at 23:59:59, so choosing the same day for
						// both passes. A start day later than the end day is rejected.
						if (newStart.before(newEnd)) {
							mFilterPeriodStart = newStart;
							mFilterPeriodEnd = newEnd;

							if (DateUtils.isSameDay(mFilterPeriodStart, mFilterPeriodEnd)) {
								mSpinnerAdapter.setValue(DateFormatManager.getInstance()
										.formatShortDate(mFilterPeriodEnd.getTime()));
							} else {
								mSpinnerAdapter.setValue(DateFormatManager.getInstance()
										.formatShortDate(mFilterPeriodEnd.getTime())
										+ " - "
										+ DateFormatManager.getInstance()
										.formatShortDate(mFilterPeriodStart.getTime()));
							}

							// Records the custom entry as the applied choice, so the guard in
							// onItemSelected lets a later pick of it reopen this dialog.
							mSpinnerLastSelect = mSpinnerAdapter.getPickCustomIndex();
							// Stores the length in days on the item and through ItemsManager, for
							// example 1st to 7th gives 7, so the previous-period option can repeat
							// it.
							mItem.lastInterval = (int) getDaysRange();
							mSpinnerAdapter.setCustomInterval(mItem.lastInterval);
							ItemsManager.getInstance(getApplicationContext())
									.updateItemLastPeriod(mItem.id, mItem.lastInterval);
							reloadData();
						} else {
							Toast.makeText(getApplicationContext(), R.string.start_date_error,
									Toast.LENGTH_SHORT).show();
							// Returns the spinner to the position that matches the last applied
							// range.
							mSpinner.setSelection(mSpinnerLastSelect);
						}
					}

					@Override public void onNegative(MaterialDialog dialog) {
						// Moves the spinner back only when the custom entry was not already the
						// applied choice. The range itself is left untouched.
						if (mSpinnerLastSelect != mSpinnerAdapter.getPickCustomIndex()) {
							mSpinner.setSelection(mSpinnerLastSelect);
						}
						dialog.dismiss();
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (mSpinnerLastSelect != mSpinnerAdapter.getPickCustomIndex()) {
							mSpinner.setSelection(mSpinnerLastSelect);
						}
					}
				})
				.show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
		Timber.d("onItemSelected last=" + mSpinnerLastSelect + ";i=" + i);
		// Ignores a repeat of the applied position, except the custom entry, which must reopen the
		// date picker each time it is chosen.
		if (mSpinnerLastSelect == i && i != mSpinnerAdapter.getPickCustomIndex()) {
			return; // do nothing
		}

		switch (i) {
			case 0: // 1 day
				clearFilters();
				mSpinnerAdapter.setValue(DateFormatManager.getInstance()
						.formatShortDate(mFilterPeriodEnd.getTime()));
				mSpinnerLastSelect = i;
				reloadData();
				break;

			case 1: // 2 days
				clearFilters();
				// Range runs from 00:00:00 yesterday to 23:59:59 today; the label puts the end
				// date first.
				mFilterPeriodStart.add(Calendar.DAY_OF_MONTH, -1);
				mSpinnerAdapter.setValue(DateFormatManager.getInstance()
						.formatShortDate(mFilterPeriodEnd.getTime())
						+ " - "
						+ DateFormatManager.getInstance().formatShortDate(mFilterPeriodStart.getTime()));
				mSpinnerLastSelect = i;
				reloadData();
				break;

			case 2: // 1 week
				clearFilters();
				// Start moves back seven days, so with today included getDaysRange reports 8.
				mFilterPeriodStart.add(Calendar.DAY_OF_MONTH, -7);
				mSpinnerAdapter.setValue(DateFormatManager.getInstance()
						.formatShortDate(mFilterPeriodEnd.getTime())
						+ " - "
						+ DateFormatManager.getInstance().formatShortDate(mFilterPeriodStart.getTime()));
				mSpinnerLastSelect = i;
				reloadData();
				break;

			case 3: // previous period custom time
				if (mSpinnerAdapter.hasCustomInterval()) {
					clearFilters();
					// Reuses the saved day count: with lastInterval 7 the start moves back 6 days,
					// so the range covers 7 days including today.
					mFilterPeriodStart.add(Calendar.DAY_OF_MONTH, -mItem.lastInterval + 1);
					mSpinnerAdapter.setValue(DateFormatManager.getInstance()
							.formatShortDate(mFilterPeriodEnd.getTime()) + " - " + DateFormatManager
							.getInstance()
							.formatShortDate(mFilterPeriodStart.getTime()));
					mSpinnerLastSelect = i;
					reloadData();
				} else {
					// Without a saved interval this entry behaves like the custom one.
					showDatePickerDialog();
				}
				break;

			case 4: // custom
				// mSpinnerLastSelect is not touched here; the dialog callbacks set or restore it.
				showDatePickerDialog();
				break;

			default:
				break;
		}
	}

	@Override public void onNothingSelected(AdapterView<?> parent) {

	}

	private void updateUi() {
		// Re-evaluates the export entry against the new mData. The pager adapter is created once,
		// and later loads only refresh its fragments.
		invalidateOptionsMenu();
		if (mAdapter == null) {
			mVpCharts.setAdapter(mAdapter =
					new ItemDetailsAdapter(getSupportFragmentManager(), getApplicationContext()));
		} else {
			mAdapter.refreshFragments();
			mVpCharts.requestLayout();
		}
	}

	/**
	 * Queries ItemsManager for this item and the current range in the background, then on the main
	 * thread stores the list as mData and refreshes the screen.
	 */
	private class LoadDataAsyncTask extends AsyncTask<Void, Void, ArrayList<LogEvent>> {

		// The range is read when the task is made, as the calendars change on the main thread.
		private final Date mStart = mFilterPeriodStart.getTime(), mEnd = mFilterPeriodEnd.getTime();

		@Override protected ArrayList<LogEvent> doInBackground(Void... params) {
			return ItemsManager.getInstance(ItemDetailsActivity.this).getLogs(mItem.id, mStart, mEnd);
		}

		@Override protected void onPostExecute(ArrayList<LogEvent> result) {
			mData = result;
			updateUi();
		}
	}

	/**
	 * The request code is not checked. A grant writes the CSV kept by the export action, a denial
	 * shows a toast, and the kept CSV is dropped either way.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Utils.showShareFileToast(this,
					FileUtils.writeToStorage(mExportedCsv, FileUtils.formatFileName(mItem.title,
							mFilterPeriodStart, mFilterPeriodEnd)));
		} else {
			Toast.makeText(this, R.string.required_storage_export, Toast.LENGTH_SHORT).show();
		}
		mExportedCsv = null;
	}

	@Override String getActivityName() {
		return "ItemDetailsActivity";
	}
}
