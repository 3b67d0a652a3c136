/*
 * Shows the app settings as checkboxes and a date-format spinner, each writing its new value to
 * PreferencesManager or DateFormatManager as soon as it changes, and drives backup export and
 * import. Export opens ItemPickerActivity with every item; on its result each picked item gets its
 * categories, the list is serialized by BackupUtils and written to storage. Import starts from a
 * file chooser or from a VIEW intent, reads and parses the file on an ImportAsyncTask, then passes
 * the parsed items through ItemPickerActivity again before adding them. When storage permission is
 * missing, the chosen Uri is parked in mPickedFile and imported from onRequestPermissionsResult if
 * permission is later granted.
 */
package com.gardeza.countit.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardeza.commons.components.MySpinner;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.IntentCreator;
import com.gardeza.countit.backup.BackupUtils;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.adapters.DateFormatSpinnerAdapter;
import com.gardeza.countit.util.ActivityUtils;
import com.gardeza.countit.util.FileUtils;
import com.gardeza.countit.util.Utils;
import com.gardeza.inventory.R;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Request codes; REQ_EXPORT and REQ_IMPORT tell onActivityResult which picker flow returned.
     */
    private static final int REQ_EXPORT = 1;

    private static final int REQ_IMPORT = 2;

    private static final int REQ_PICK_FILE = 3;

    private CheckBox cbVibrate, cbStartAtZero, cbSort, cbSortCategories, cbKeepScreenOn;

    private MySpinner mSpinner;

    private DateFormatSpinnerAdapter mSpinnerAdapter;

    /**
     * Uri waiting on storage permission; set in onCreate or onActivityResult when permission is
     * missing, then read and reset to null in onRequestPermissionsResult.
     */
    private Uri mPickedFile;

    /**
     * The last import started; onDestroy cancels it and closes its progress dialog.
     */
    private ImportAsyncTask mImportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Binding must come first, because setUIComponents dereferences every view that
        // bindUIComponents looks up.
        bindUIComponents();
        setUIComponents();

        setActionbar();

        // import action
        if (TextUtils.equals(getIntent().getAction(), Intent.ACTION_VIEW)) {
            // Opened on a file: its data Uri is imported at once if storage permission is held,
            // otherwise it is kept until the permission result arrives. A recreated screen has
            // started its import already.
            if (Utils.checkStoragePermission(this)) {
                if (savedInstanceState == null) {
                    processImportFile(getIntent().getData());
                }
            } else {
                mPickedFile = getIntent().getData();
            }
        }
    }

    private void bindUIComponents() {
        cbVibrate = (CheckBox) findViewById(R.id.cb_vibrate);
        cbKeepScreenOn = (CheckBox) findViewById(R.id.cb_keep_screen_on);
        cbStartAtZero = (CheckBox) findViewById(R.id.cb_start_at_zero);
        cbSort = (CheckBox) findViewById(R.id.cb_sort_alphabetically);
        cbSortCategories = (CheckBox) findViewById(R.id.cb_sort_categories_alphabetically);
        mSpinner = (MySpinner) findViewById(R.id.sp_date_format);
    }

    /**
     * Each checkbox is set from its stored value before its listener is attached, so the initial
     * setChecked never writes the preference back.
     */
    private void setUIComponents() {
        // cb vibrate
        cbVibrate.setChecked(PreferencesManager.isVibrate(getApplicationContext()));
        cbVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                PreferencesManager.setVibrate(isChecked, getApplicationContext());
            }
        });

        // cb keep screen on
        cbKeepScreenOn.setChecked(PreferencesManager.isKeepScreenOn(getApplicationContext()));
        cbKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                PreferencesManager.setKeepScreenOn(isChecked, getApplicationContext());
            }
        });

        // cb start at zero
        cbStartAtZero.setChecked(PreferencesManager.isStartAtZero(getApplicationContext()));
        cbStartAtZero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                PreferencesManager.setStartAtZero(isChecked, getApplicationContext());
            }
        });

        // cb sort alphabetically
        cbSort.setChecked(PreferencesManager.isSortAlphabetically(getApplicationContext()));
        cbSort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.setSortAlphabetically(isChecked, getApplicationContext());
            }
        });

        // cb sort categories alphabetically
        cbSortCategories.setChecked(PreferencesManager.isSortCategoriesAlphabetically(getApplicationContext()));
        cbSortCategories.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 PreferencesManager.setSortCategoriesAlphabetically(isChecked, getApplicationContext());
                 // update version
                 ItemsManager.getInstance(SettingsActivity.this).updateCategoriesVersion();
            }
        });

        // export
        findViewById(R.id.bt_export).setOnClickListener(this);

        // import
        findViewById(R.id.bt_import).setOnClickListener(this);

        // feedback
        findViewById(R.id.bt_feedback).setOnClickListener(this);

        // date format
        mSpinner.setAdapter(mSpinnerAdapter = new DateFormatSpinnerAdapter(getApplicationContext()));
        mSpinner.setOnItemSelectedListener(this);
        // getDateFormat's int is used directly as a spinner position, so it must follow the order
        // of DateFormatType values that onItemSelected indexes into.
        mSpinner.setSelection(DateFormatManager.getInstance().getDateFormat());
    }

    private void setActionbar() {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.settings);

        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, home-up included, finishes the screen with the same slide-left
        // transition used by onBackPressed.
        finish();
        overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_side_left_out);
        return true;
    }

    public static Intent newInstance(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_side_left_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_export) {
            // The picker receives the full item list from ItemsManager and is tagged REQ_EXPORT,
            // so its result is handled by the export branch.
            startActivityForResult(ItemPickerActivity.newInstance(getApplicationContext(),
                    ItemsManager.getInstance(getApplicationContext()).getItems(), ItemPickerActivity.MODE_EXPORT), REQ_EXPORT);
            overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
        } else if (v.getId() == R.id.bt_import) {
            pickFile();
        } else if (v.getId() == R.id.bt_feedback) {
            ActivityUtils.startActivityOrWarn(this, IntentCreator.createEmailIntent(), R.string.email_not_available);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. For the two picker codes, the picked items come back under
        // "extra_items_picked"; for REQ_PICK_FILE that extra is absent, so items is null there but
        // never used.
        if (resultCode == RESULT_OK) {
            @SuppressWarnings("unchecked")
            List<Item> items = (List<Item>) data.getSerializableExtra("extra_items_picked");
            if (requestCode == REQ_IMPORT) {
                // remove categories
                if (!data.getBooleanExtra("extra_keep_categories", false)) {
                    for (Item item : items) {
                        item.categories = null;
                    }
                }

                // reverse the order before adding
                Collections.reverse(items);

                // Once the items are added, a success toast is shown and the settings screen
                // closes.
                ItemsManager.getInstance(getApplicationContext()).addItems(items, true);
                Toast.makeText(this, R.string.backup_success_import, Toast.LENGTH_LONG).show();
                finish();
            } else if (requestCode == REQ_EXPORT) {
                // loads the categories of each item
                for (Item item : items) {
                    // One getItemCategories lookup per picked item, by id, so the backup holds
                    // each item's current categories.
                    item.categories = ItemsManager.getInstance(getApplicationContext()).getItemCategories(item.id);
                }

                // The V2 backup text is written under a generated backup file name, and the
                // returned path is shown in a toast offering to share it.
                String content = BackupUtils.getBackupStringV2(items, getApplicationContext());
                String path = FileUtils.writeToStorage(content, FileUtils.formatFileNameBackup());
                Utils.showShareFileToast(this, path);
            } else if (requestCode == REQ_PICK_FILE) {
                // check permissions
                if (Utils.checkStoragePermission(this)) {
                    processImportFile(data.getData());
                } else {
                    mPickedFile = data.getData();
                }
            }
        }
    }

    private void pickFile() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra("CONTENT_TYPE", "*/*");
        try {
            startActivityForResult(intent, REQ_PICK_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.filemanager_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Timber.d("onItemSelected position=" + position);
        mSpinnerAdapter.setSelectedIndex(position);
        // The position indexes DateFormatType.values(); the adapter's getCount uses the same enum
        // length, so positions stay in range as long as both follow the enum order.
        DateFormatManager.getInstance().setDateFormat(DateFormatManager.DateFormatType.values()[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. On a grant the parked Uri is imported, otherwise
        // a toast says storage access is required; mPickedFile is cleared either way.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            processImportFile(mPickedFile);
        } else {
            Toast.makeText(this, R.string.required_storage_import, Toast.LENGTH_SHORT).show();
        }

        mPickedFile = null;
    }

    private void processImportFile(Uri path) {
        // A fresh task is created on every call, because an AsyncTask instance can be executed
        // only once.
        (mImportTask = new ImportAsyncTask()).execute(path);
    }

    @Override
    protected void onDestroy() {
        if (mImportTask != null) {
            mImportTask.cancel(true);
            mImportTask.mLoading.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Result pair: first holds the parsed items, second an error message set when reading or
     * parsing fails; onPostExecute treats a null list as failure.
     */
    private class ImportAsyncTask extends AsyncTask<Uri, Void, Pair<List<Item>, String>> {

        private MaterialDialog mLoading;

        @Override
        protected void onPreExecute() {
            // Indeterminate progress dialog shown on the UI thread before the background work
            // starts; it is dismissed in onPostExecute, or in onDestroy if the screen goes first.
            mLoading = new MaterialDialog.Builder(SettingsActivity.this).title(R.string.import_loading)
                    .content(R.string.please_wait).progress(true, 0).show();
        }

        @Override
        protected Pair<List<Item>, String> doInBackground(Uri... paths) {
            // reads file content
            String content = FileUtils.readFile(paths[0], getApplicationContext());
            // parses content
            List<Item> importedItems = null;
            String importError = null;
            // isEmpty covers both null and "" content, either of which yields the not-found
            // message naming the Uri; any exception from loadBackupV2 is logged to Crashlytics and
            // becomes the content error.
            if (TextUtils.isEmpty(content)) {
                Timber.w("Invalid file content");
                FirebaseCrashlytics.getInstance().log("Empty file content for " + paths[0]);
                importError = getString(R.string.backup_error_notfound_import, paths[0]);
            } else {
                try {
                    importedItems = BackupUtils.loadBackupV2(content, getApplicationContext());
                    if (importedItems == null) {
                        // blank content parses to no backup at all
                        importError = getString(R.string.backup_error_content_import, paths[0]);
                    }
                } catch (Exception e) {
                    Timber.w(e, "Problem reading content");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    importError = getString(R.string.backup_error_content_import, paths[0]);
                }
            }

            return new Pair<List<Item>, String>(importedItems, importError);
        }

        @Override
        protected void onPostExecute(Pair<List<Item>, String> result) {
            mLoading.dismiss();
            // import error
            if (result.first == null) {
                // On failure the error text from the pair is toasted. On success nothing is stored
                // yet: the picker opens under REQ_IMPORT, and the add happens in onActivityResult.
                Toast.makeText(SettingsActivity.this, result.second, Toast.LENGTH_SHORT).show();
            } else { // import success
                startActivityForResult(ItemPickerActivity.newInstance(getApplicationContext(), result.first,
                        ItemPickerActivity.MODE_IMPORT), REQ_IMPORT);
                overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
            }
        }

    }

    @Override
    String getActivityName() {
        return "SettingsActivity";
    }

}
