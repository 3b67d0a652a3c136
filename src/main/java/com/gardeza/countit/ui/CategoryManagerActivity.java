/*
 * Lets the user list, create, rename, delete and drag-reorder categories. Each change goes through
 * the ItemsManager singleton, after which the adapter is refilled from its category list. The
 * action-bar create item only opens its dialog when the categories product is owned. A
 * PremiumLayout offers the store to unlock that product and is refreshed when purchases update.
 * Lifecycle and activity-result calls are forwarded to the in-app purchase helper. Any edit sets
 * RESULT_OK so the caller knows to reload, and turning on alphabetical sorting disables drag
 * reordering.
 */
package com.gardeza.countit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.commons.objects.Category;
import com.gardeza.countit.iap.Configs;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.adapters.CategoriesAdapter;
import com.gardeza.iap.iap.InAppPurchaseActivityHelper;
import com.gardeza.iap.iap.PremiumLayout;
import com.gardeza.iap.iap.StoreFragment;
import com.gardeza.inventory.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import timber.log.Timber;

public class CategoryManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, InAppPurchaseActivityHelper.InAppPurchaseListener {

    private DragSortListView categoriesList;
    private CategoriesAdapter adapter;
    private PremiumLayout premiumLayout;
    /**
     * Receives onStart, onResume, onStop and onActivityResult from this activity.
     */
    private InAppPurchaseActivityHelper inAppPurchaseActivityHelper;

    public static Intent create(Context context) {
        return new Intent(context, CategoryManagerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_manager);
        Timber.d("onCreate");
        setupActionBar();
        setupUiContent();
        // The helper is built after setupUiContent, so premiumLayout already exists by the time
        // purchase updates can reach it.
        inAppPurchaseActivityHelper = new InAppPurchaseActivityHelper(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.categories_manager, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sortAlphabet = menu.findItem(R.id.action_sort_alphabetically);
        // The checked state is re-read from the preference each time the menu is prepared. The
        // sort branch in onOptionsItemSelected calls supportInvalidateOptionsMenu to trigger this
        // again.
        sortAlphabet.setChecked(PreferencesManager.isSortCategoriesAlphabetically(getContext()));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_create) {
            // Without the categories product, tapping create does nothing.
            if (getInAppPurchaseManager().hasSku(Configs.CATEGORIES_SKU)) {
                createCategory();
            }
        } else if (item.getItemId() == R.id.action_sort_alphabetically) {
            // The item's checked state mirrors the stored preference, so its negation is the new
            // value that gets saved.
            PreferencesManager.setSortCategoriesAlphabetically(!item.isChecked(), getContext());
            ItemsManager.getInstance(getContext()).updateCategoriesVersion();
            // Drag reordering is allowed only while alphabetical sorting is off.
            categoriesList.setDragEnabled(!PreferencesManager.isSortCategoriesAlphabetically(this));
            adapter.updateData(ItemsManager.getInstance(getApplicationContext()).getCategories());
            supportInvalidateOptionsMenu();
        } else {
            // Any other item, including home/up, closes the screen.
            finish();
        }
        // Every branch returns false.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        inAppPurchaseActivityHelper.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        inAppPurchaseActivityHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        inAppPurchaseActivityHelper.onStop();
    }

    private void setupActionBar() {
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.opt_categories);
    }

    private void setupUiContent() {
        premiumLayout = (PremiumLayout) findViewById(R.id.premium_layout);
        // Ties the lock overlay to the categories product, and its unlock button opens the store
        // for that same product.
        premiumLayout.setSku(Configs.CATEGORIES_SKU);
        premiumLayout.setUnlockClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreFragment.newInstance(Configs.CATEGORIES_SKU)
                        .show(getSupportFragmentManager(), "store_fragment");
            }
        });
        categoriesList = (DragSortListView) findViewById(R.id.lv_categories);
        // DragAndDrop
        DragSortController controller = new DragSortController(categoriesList);
        // The drag starts on a long press on the item.
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        // Long-pressing an item starts a drag, and dropping it reorders the list.
        controller.setSortEnabled(true);
        // This activity is also passed to the adapter as a listener, which is why onItemClick
        // tells the delete icon apart from the rest of the row.
        adapter = new CategoriesAdapter(this, ItemsManager.getInstance(getApplicationContext()).getCategories(), this);
        categoriesList.setAdapter(adapter);
        categoriesList.setOnItemClickListener(this);
        categoriesList.setFloatViewManager(controller);
        categoriesList.setOnTouchListener(controller);
        categoriesList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping an item back where it started changes nothing.
                if (from != to) {
                    Category item = adapter.getItem(from);
                    Timber.d("dragged pickedItem " + item + " to position= " + to);
                    // Unlike the other edits, the adapter is not refilled from getCategories here.
                    // It is only told to redraw its current data, and that same data list is what
                    // updateCategoryPosition receives.
                    ItemsManager.getInstance(getApplicationContext()).updateCategoryPosition(item, to, adapter.getData());
                    adapter.notifyDataSetChanged();
                    notifyChanged();
                }
            }
        });
        categoriesList.setDragEnabled(!PreferencesManager.isSortCategoriesAlphabetically(this));

        // Tapping the empty-list message opens the create dialog directly.
        View emptyView = findViewById(R.id.tv_empty);
        emptyView.setOnClickListener(this);
        categoriesList.setEmptyView(emptyView);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation applies to every way of closing, including the up arrow and the
        // menu.
        overridePendingTransition(R.anim.slide_side_left_in, R.anim.slide_discard);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase flows return here, so the result must reach the helper.
        inAppPurchaseActivityHelper.onActivityResult(requestCode, resultCode, data);
    }

    private void createCategory() {
        // autoDismiss is off so that an empty name keeps the dialog open with a toast; only a
        // successful save or cancel closes it.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(CategoryManagerActivity.this)
                .title(R.string.new_category_entry)
                .customView(R.layout.dialog_category_name, false)
                .cancelable(true).positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The name is trimmed, so a name of only spaces counts as empty.
                        String categoryName = ((EditText) dialog.findViewById(R.id.et_name)).getText().toString().trim();
                        if (TextUtils.isEmpty(categoryName)) {
                            Toast.makeText(CategoryManagerActivity.this, R.string.category_empty_error, Toast.LENGTH_SHORT).show();
                        } else {
                            // The category is added first, then the adapter is refilled from the
                            // updated list.
                            ItemsManager.getInstance(getApplicationContext()).addCategory(categoryName);
                            adapter.updateData(ItemsManager.getInstance(getApplicationContext()).getCategories());
                            notifyChanged();
                            dialog.dismiss();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void editCategory(final Category category) {
        // Uses the same dialog layout and empty-name rule as createCategory, but renames the given
        // category instead.
        MaterialDialog materialDialog = new MaterialDialog.Builder(CategoryManagerActivity.this)
                .title(R.string.edit_category_entry)
                .customView(R.layout.dialog_category_name, false)
                .cancelable(true).positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String categoryName = ((EditText) dialog.findViewById(R.id.et_name)).getText().toString().trim();
                        if (TextUtils.isEmpty(categoryName)) {
                            Toast.makeText(CategoryManagerActivity.this, R.string.category_empty_error, Toast.LENGTH_SHORT).show();
                        } else {
                            ItemsManager.getInstance(getApplicationContext()).updateCategory(category, categoryName);
                            adapter.updateData(ItemsManager.getInstance(getApplicationContext()).getCategories());
                            notifyChanged();
                            dialog.dismiss();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
        ((EditText) materialDialog.findViewById(R.id.et_name)).setText(category.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Delete uses position as given, while rename subtracts the header count to turn a list
        // position into an adapter index.
        if (view.getId() == R.id.iv_delete) {
            Category category = adapter.getItem(position);
            ItemsManager.getInstance(getApplicationContext()).deleteCategory(category);
            adapter.updateData(ItemsManager.getInstance(getApplicationContext()).getCategories());
            notifyChanged();
        } else {
            Category category = adapter.getItem(position - categoriesList.getHeaderViewsCount());
            editCategory(category);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_empty) {
            createCategory();
        }
    }

    @Override
    public void updateUiAccordingToInAppPurchases() {
        if (premiumLayout != null) {
            premiumLayout.updateLock();
        }
    }

    @Override
    public Context getContext() {
        // The application context, rather than the activity, is what the purchase listener and the
        // preference and ItemsManager calls here receive.
        return getApplicationContext();
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return super.getSupportFragmentManager();
    }

    private void notifyChanged() {
        // Sets only a result code with no data; calling it more than once is harmless.
        setResult(RESULT_OK);
    }

    @Override
    String getActivityName() {
        return "CategoryManagerActivity";
    }
}
