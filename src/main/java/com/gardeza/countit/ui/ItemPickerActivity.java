/*
 * Lets the user pick which items go into a backup export or come in from an import, then returns
 * that selection to the caller. The item list and the mode arrive as extras. The adapter starts in
 * selection mode, and each row tap goes to setSelected and invalidates the menu so the select-all
 * title keeps up. Confirm returns the picked items, plus a keep-categories flag in import mode,
 * once the storage check passes. Leaving with a selection, or leaving in import mode, first asks
 * for confirmation.
 */
package com.gardeza.countit.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.ui.adapters.ItemAdapter;
import com.gardeza.countit.util.Utils;
import com.gardeza.inventory.R;

import java.util.ArrayList;
import java.util.List;

public class ItemPickerActivity extends BaseActivity {

	private static final String ARG_ITEMS = "arg_items";
	private static final String ARG_MODE = "arg_mode";

	/**
	 * Values carried in ARG_MODE; a missing extra falls back to MODE_EXPORT.
	 */
	static final int MODE_EXPORT = 1;
	static final int MODE_IMPORT = 2;

	private ItemAdapter mAdapter;
	/**
	 * Created only in import mode, where it is inflated as a list header; it stays null in export
	 * mode.
	 */
	private CheckBox cbKeepCategories;

	private int mMode;

	static Intent newInstance(Context context, List<Item> items, int mode) {
		Intent intent = new Intent(context, ItemPickerActivity.class);
		intent.putExtra(ARG_MODE, mode);
		// The cast requires callers to pass an ArrayList; any other List type throws
		// ClassCastException.
		intent.putExtra(ARG_ITEMS, (ArrayList<Item>) items);
		return intent;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_picker);

		mMode = getIntent().getIntExtra(ARG_MODE, MODE_EXPORT);

		setUIComponents();
		setActionbar();
	}

	private void setUIComponents() {
		mAdapter = new ItemAdapter(getApplicationContext(), false);
		mAdapter.setData((ArrayList<Item>) getIntent().getSerializableExtra(ARG_ITEMS));
		mAdapter.startSelectMode();
		final ListView itemsList = (ListView) findViewById(R.id.lv_items);
		if (mMode == MODE_IMPORT) {
			View header =
					getLayoutInflater().inflate(R.layout.keep_categories_header, itemsList, false);
			cbKeepCategories = (CheckBox) header.findViewById(R.id.cb_keep_categories);
			// The header shifts list positions by one, and the click handler subtracts that shift.
			itemsList.addHeaderView(header);
		}
		itemsList.setAdapter(mAdapter);
		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts the header count: in import mode position 1 is adapter item 0, and in
				// export mode positions map directly.
				Item item = mAdapter.getItem(position - itemsList.getHeaderViewsCount());
				mAdapter.setSelected(item.id);
				supportInvalidateOptionsMenu();
			}
		});
	}

	private void setActionbar() {
		ActionBar actionBar = getSupportActionBar();
		if (mMode == MODE_EXPORT) {
			actionBar.setTitle(R.string.backup_export);
		} else {
			actionBar.setTitle(R.string.backup_import);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.item_picker, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem select = menu.findItem(R.id.action_select_all);
		if (mAdapter.hasAllSelected()) {
			select.setTitle(R.string.unselect_all);
		} else {
			select.setTitle(R.string.select_all);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_confirm: {
				// An empty selection is refused with a toast. When the storage check fails, the
				// result waits for onRequestPermissionsResult.
				if (mAdapter.getSelection().isEmpty()) {
					Toast.makeText(this, R.string.backup_error_empty, Toast.LENGTH_SHORT).show();
				} else if (Utils.checkStoragePermission(this)) {
					setResultAndFinish();
				}
				break;
			}
			case R.id.action_select_all: {
				mAdapter.toggleSelectAll();
				supportInvalidateOptionsMenu();
				break;
			}

			// Home and any other menu id take the same exit path as the back button.
			case android.R.id.home:
			default: {
				// Warns before a selection is discarded; import mode always warns.
				if (mAdapter.hasSelection() || mMode == MODE_IMPORT) {
					showWarningDialog();
				} else {
					endCancel();
				}
			}
		}
		return true;
	}

	@Override public void onBackPressed() {
		if (mAdapter.hasSelection() || mMode == MODE_IMPORT) {
			showWarningDialog();
		} else {
			endCancel();
		}
	}

	private void showWarningDialog() {
		new MaterialDialog.Builder(this).content(
				mMode == MODE_EXPORT ? R.string.backup_export_cancel : R.string
						.backup_import_cancel)
				.cancelable(true)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override public void onPositive(MaterialDialog dialog) {
						endCancel();
					}
				})
				.autoDismiss(true)
				.show();
	}

	/**
	 * Leaves without returning any items and plays the discard slide animation.
	 */
	private void endCancel() {
		finish();
		overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_discard);
		setResult(RESULT_CANCELED);
	}

	private void setResultAndFinish() {
		Intent data = new Intent();
		data.putExtra("extra_items_picked", (ArrayList<Item>) mAdapter.getSelection());
		if (mMode == MODE_IMPORT) {
			// Only import mode adds the flag, because cbKeepCategories exists only in that mode.
			data.putExtra("extra_keep_categories", cbKeepCategories.isChecked());
		}
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_side_left_out);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is not checked. A grant completes the confirm action started earlier; a
		// denial keeps the screen open and shows a toast.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setResultAndFinish();
		} else {
			Toast.makeText(this, R.string.required_storage_backup, Toast.LENGTH_SHORT).show();
		}
	}

	@Override String getActivityName() {
		return "ItemPickerActivity";
	}
}
