/*
 * Main screen: a swipeable pager whose pages come from the stored category list, a toolbar spinner
 * kept in step with the pager, a search list over all items, and a side drawer of navigation
 * entries. Multi-select actions run through a contextual action mode. Restart and delete store the
 * affected items in mMarkedItems and the kind of change in mMarkedOperation, so the undo
 * snackbar's onMessageClick can reverse the latest one. A restart or delete returned from the
 * details screen feeds the same path. onResume rebuilds the pager only when ItemsManager's
 * categories version differs from the adapter's, then loadData refreshes every page and any active
 * search. When Utils.isHoneycomb() holds, the action-mode menu is also mirrored into a custom icon
 * bar with a dialog overflow.
 */
package com.gardeza.countit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gardeza.commons.components.MyPagerTabStrip;
import com.gardeza.commons.components.MyViewPager;
import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.countit.IntentCreator;
import com.gardeza.countit.backup.BackupUtils;
import com.gardeza.countit.config.constants.Constants;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.adapters.CategoriesSpinnerAdapter;
import com.gardeza.countit.ui.adapters.ItemAdapter;
import com.gardeza.countit.ui.adapters.ItemsListAdapter;
import com.gardeza.countit.ui.adapters.SideMenuListAdapter;
import com.gardeza.countit.ui.fragments.ItemsListFragment;
import com.gardeza.countit.util.ActivityUtils;
import com.gardeza.countit.util.FileUtils;
import com.gardeza.countit.util.Utils;
import com.gardeza.iap.iap.InAppPurchaseActivityHelper;
import com.gardeza.iap.iap.StoreActivity;
import com.gardeza.inventory.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Besides being the screen, the activity is the click listener for the barcode header button, the
 * snackbar's undo listener, and the in-app purchase listener whose callback switches ads and
 * premium search.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, SnackBar.OnMessageClickListener, InAppPurchaseActivityHelper.InAppPurchaseListener {

    /**
     * Static, so it outlives activity recreation within the same process. The rate-me check in
     * onCreate therefore runs at most once per process, not on every rotation.
     */
    private static boolean firstTime = true;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private MyViewPager mPagerCategories;
    private MyPagerTabStrip mPagerStrip;
    /**
     * Replaced as a whole by checkForCategoriesUpdate whenever its categories version differs from
     * ItemsManager's. Every fragment lookup in this class goes through getRegisteredFragment with
     * the pager's current index.
     */
    private ItemsListAdapter mPagerAdapter;
    /**
     * Items touched by the most recent restart or delete. Each new restart or delete overwrites
     * it, so only the latest change can be undone from its snackbar.
     */
    private List<Item> mMarkedItems;
    private IntentFilter mIntentFilter;
    private MenuItem mItemAdd;
    private ActionMode mActionMode;
    private SearchView searchView;
    private SideMenuListAdapter mSideMenuAdapter;
    /**
     * Overflow entries for the custom action-mode bar. One map goes from menu item id to handler,
     * the other from the title shown in the overflow dialog to the id. A dialog pick resolves
     * title to id, then id to handler.
     */
    private Map<Integer, View.OnClickListener> mOverflowIdToAction = new HashMap<>();
    private Map<CharSequence, Integer> mOverflowTextToId = new HashMap<>();
    private InAppPurchaseActivityHelper activityHelper;
    private CategoriesSpinnerAdapter dropdownCategoryAdapter;
    private Spinner dropdownCategorySpinner;
    private MarkedOperation mMarkedOperation;
    /**
     * Log ids returned by restoreItemsValue during a restart. Undoing that restart deletes exactly
     * these logs after putting the old values back.
     */
    private long[] mUndoLogIds;
    private ListView mSearchResults;
    private ItemAdapter mSearchResultsAdapter;
    /**
     * CSV held while the storage permission answer is pending. onRequestPermissionsResult writes
     * it out if granted and clears it either way.
     */
    private String mExportedCsv;
    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * activity is visible.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("action update");
            if (TextUtils.equals(intent.getAction(), "action_updated")) {
                int id = intent.getIntExtra("extra_id", -1);
                double total = intent.getDoubleExtra("extra_current", -1);
            }
        }
    };

    /**
     * Drives the contextual bar for multi-select. While it is active, category swiping and the
     * drawer are locked. Each action reads the selection from the fragment at the pager's current
     * index.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main_activity_actionmode, menu);
            // Locking the pager and the strip keeps getCurrentItem on the same fragment for every
            // later callback of this mode, so the selection read on a click belongs to the
            // fragment that started the mode.
            mPagerCategories.disallowSwipe();
            mPagerStrip.disallowSwipe();

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ItemsListFragment frag = (ItemsListFragment) mPagerAdapter.getRegisteredFragment(mPagerCategories.getCurrentItem());
            frag.onActionModeStarted();

            // Mirrors the freshly inflated menu into the custom icon bar (see
            // setHoneycombActionMode). This happens on every mode creation.
            if (Utils.isHoneycomb()) {
                setHoneycombActionMode(menu);
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Boxed once so the same Integer is stored as the map value, whichever label is
            // current.
            final Integer id = R.id.action_select_all;
            MenuItem item = menu.findItem(R.id.action_select_all);
            ItemsListFragment frag = (ItemsListFragment) mPagerAdapter.getRegisteredFragment(mPagerCategories.getCurrentItem());
            if (Utils.isHoneycomb()) {
                // The item's title still holds the label from the previous pass. Removing it first
                // drops the old overflow key before the new one goes in. For example, once every
                // item is selected, the select_all key is replaced by unselect_all, both mapping
                // to action_select_all.
                mOverflowTextToId.remove(item.getTitle());
                if (frag.hasAllSelected()) {
                    mOverflowTextToId.put(getString(R.string.unselect_all), id);
                } else {
                    mOverflowTextToId.put(getString(R.string.select_all), id);
                }
            }

            // The label names what the next tap does. When every item is already selected it
            // offers to unselect all, otherwise to select all.
            if (frag.hasAllSelected()) {
                item.setTitle(R.string.unselect_all);
            } else {
                item.setTitle(R.string.select_all);
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ItemsListFragment frag = (ItemsListFragment) mPagerAdapter.getRegisteredFragment(mPagerCategories.getCurrentItem());

            // The selection is read before the mode finishes. onDestroyActionMode tells the
            // fragment to stop, which may clear its selection. Only restart and delete keep it as
            // mMarkedItems, so an undo still reverses the action it was offered for.
            List<Item> selection = frag.getSelection();

            // Select-all is allowed with an empty selection. Any other action with a null or empty
            // selection only closes the mode and reports the click as handled.
            if (item.getItemId() == R.id.action_select_all || (selection != null && selection.size() != 0)) {
                ItemsManager manager = ItemsManager.getInstance(getApplicationContext());


                // An id not matched below reaches the final return false, so the click is reported
                // as unhandled.
                switch (item.getItemId()) {
                    case R.id.action_restart:
                        // restoreItemsValue is called with false here and with true in
                        // onMessageClick when undoing. The log ids it returns are kept so the undo
                        // can delete them.
                        mMarkedItems = selection;
                        mUndoLogIds = manager.restoreItemsValue(mMarkedItems, false);
                        loadData();
                        ActivityUtils.updateWidget(getApplicationContext());
                        mode.finish(); // Action picked, so close the CAB
                        // The operation is recorded after the mode closes. onMessageClick reads it
                        // together with mMarkedItems to choose between re-adding and restoring.
                        mMarkedOperation = MarkedOperation.RESTART;
                        new SnackBar.Builder(MainActivity.this).withOnClickListener(MainActivity.this).
                                withMessage(getString(R.string.undo_restart, mMarkedItems.size())).withActionMessageId(R.string.undo)
                                .withDuration(SnackBar.LONG_SNACK).show();
                        return true;
                    case R.id.action_delete:
                        mMarkedItems = selection;

                        // Each item's categories are read before deletion, so the undo through
                        // addItems has them on the stored items and can put each item back into
                        // its categories.
                        for (Item markedItem : mMarkedItems) {
                            markedItem.categories = manager.getItemCategories(markedItem.id);
                        }

                        // Same order as restart: change the data, refresh the pages and search
                        // through loadData, then update the home-screen widget.
                        manager.deleteItems(mMarkedItems);
                        loadData();
                        ActivityUtils.updateWidget(getApplicationContext());
                        mode.finish(); // Action picked, so close the CAB
                        mMarkedOperation = MarkedOperation.DELETE;
                        new SnackBar.Builder(MainActivity.this).withOnClickListener(MainActivity.this).
                                withMessage(getString(R.string.undo_delete, mMarkedItems.size())).withActionMessageId(R.string.undo)
                                .withDuration(SnackBar.LONG_SNACK).show();
                        return true;
                    // Toggling changes the fragment's selection. invalidate then runs
                    // onPrepareActionMode again, which relabels this item. The mode stays open.
                    case R.id.action_select_all:
                        frag.toggleSelectAll();
                        mActionMode.invalidate();
                        return true;
                    // Sharing logs a Firebase Analytics share event, then hands the selection to
                    // the share intent, with share_item_error as the warning text for
                    // startActivityOrWarn. Unlike the other actions, it returns without finishing
                    // the mode, so the selection survives.
                    case R.id.action_share:
                        Bundle contentShare = new Bundle();
                        contentShare.putString(FirebaseAnalytics.Param.ITEM_ID, "c3");
                        contentShare.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "counters");
                        analytics.logEvent(FirebaseAnalytics.Event.SHARE, contentShare);

                        ActivityUtils.startActivityOrWarn(MainActivity.this, IntentCreator.createItemsShare(MainActivity.this, selection), R.string.share_item_error);
                        return true;
                    case R.id.action_export:

                        // Export only writes when the selection has loggable events and the CSV is
                        // not empty. In every case the mode closes afterwards, so an export with
                        // nothing to write closes without a message.
                        if (Utils.hasLoggableEvents(selection)) {
                            String csv = BackupUtils.getCSVString(selection);
                            if (!TextUtils.isEmpty(csv)) {
                                //prepend header
                                csv = getString(R.string.export_items_header) + "\n" + csv;

                                // With storage permission the file is written now. Without it, the
                                // CSV is parked in mExportedCsv and written later by
                                // onRequestPermissionsResult under REQ_CODE_STORAGE.
                                if (Utils.checkStoragePermission(MainActivity.this)) {
                                    String fileName = FileUtils.formatFileNameForItemsList();
                                    // The toast shows the name that writeToStorage returns, not
                                    // the name formatted on the line before.
                                    fileName = FileUtils.writeToStorage(csv, fileName);
                                    Utils.showShareFileToast(MainActivity.this, fileName);
                                } else {
                                    mExportedCsv = csv;
                                }
                            }
                        }

                        mode.finish();
                        return true;
                    default:
                        break;
                }
            } else {
                // Reached when the action is not select-all and nothing is selected.
                mode.finish();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so isInActionMode already returns false while the rest of the
            // teardown runs, including the fragment's stop callback.
            mActionMode = null;
            mPagerCategories.allowSwipe();
            mPagerStrip.allowSwipe();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            ItemsListFragment frag = (ItemsListFragment) mPagerAdapter.getRegisteredFragment(mPagerCategories.getCurrentItem());
            frag.onActionModeStopped();

            // Hides the custom icon bar that setHoneycombActionMode made visible.
            if (Utils.isHoneycomb()) {
                findViewById(R.id.cv_hack_actionmode).setVisibility(View.GONE);
            }
        }
    };


    /**
     * Builds an intent that can be started from outside an activity (NEW_TASK) and drops any
     * activities stacked above an existing instance (CLEAR_TOP). The item id travels as
     * extra_item_id.
     */
    public static Intent createLaunchIntent(Context context, int itemId) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("extra_item_id", itemId);
        return notificationIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the lifecycle callbacks that forward to it in onStart, onResume and
        // onStop.
        activityHelper = new InAppPurchaseActivityHelper(this);

        // Filter for mBroadcastReceiver, registered in onStart. It matches the update and promo
        // actions.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("action_updated");
        mIntentFilter.addAction("action_promo");

        // Sets mPagerCategories, mSearchResults, mSearchResultsAdapter and
        // dropdownCategoryAdapter. onCreateOptionsMenu and loadData later dereference them, so
        // this must run during creation.
        setUIComponents();

        setActionBar();

        // The rate-me dialog can appear only on the first creation in this process, and only when
        // PreferencesManager still allows it.
        if (firstTime) {
            Timber.d("was first time");
            firstTime = false;

            //check rate me notification
            if (PreferencesManager.shouldShowRateMe(getApplicationContext())) {
                showRateMeDialog();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activityHelper.onStart();

        // Paired with unregisterReceiver in onStop. Registering here rather than in onCreate keeps
        // the two calls balanced across every start and stop cycle.
        registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        activityHelper.onStop();

        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();

        // Read again on every resume, so a change made on the settings screen applies as soon as
        // the user comes back.
        if (PreferencesManager.isKeepScreenOn(getApplicationContext())) {
            Timber.d("keep screen on");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Categories may have been edited on another screen. The version check rebuilds the pager
        // only if they were. loadData then refreshes the pages, which may have changed either way,
        // and reruns any stored search.
        checkForCategoriesUpdate();
        loadData();

        // set focus on a dummy layout so the first visible views inside the content view don't get focused
        (findViewById(R.id.focus_catcher)).requestFocus();


    }

    /**
     * Wires the drawer list, the category pager, the spinner adapter and the search results list,
     * then builds the first pager adapter. loadData relies on mPagerAdapter and
     * mSearchResultsAdapter set here.
     */
    private void setUIComponents() {
        //setting side menu
        ListView menuList = (ListView) findViewById(R.id.lv_side_menu);
        mSideMenuAdapter = new SideMenuListAdapter(getApplicationContext());
        menuList.setAdapter(mSideMenuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The drawer adapter's items are string resource ids, and the same ids pick the
                // action here. A new drawer entry needs its id in the adapter and a case in this
                // switch; anything else falls to default and does nothing.
                switch (mSideMenuAdapter.getItem(position)) {
                    case R.string.opt_categories:
                        //show categories
                        startActivity(CategoryManagerActivity.create(getApplicationContext()));
                        overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);

                        break;
                    case R.string.settings:
                        startActivity(SettingsActivity.newInstance(getApplicationContext()));
                        overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
                        break;
                    case R.string.rate_us:
                        ActivityUtils.startActivityOrWarn(MainActivity.this, IntentCreator.createGooglePlayIntent(getApplicationContext()), R.string.google_play_not_available);
                        break;
                    case R.string.share_us:

                        Bundle contentShare = new Bundle();
                        contentShare.putString(FirebaseAnalytics.Param.ITEM_ID, "c3");
                        contentShare.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "items");
                        analytics.logEvent(FirebaseAnalytics.Event.SHARE, contentShare);

                        startActivity(IntentCreator.createAppShare(getApplicationContext()));
                        break;
                    case R.string.opt_create_item:
                        startActivityForResult(IntentCreator.getCreateItem(getApplicationContext(), null), Constants.REQUEST_CODE_CREATE);
                        overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_side_right_out);
                        break;
                    case R.string.premium_store:
                        startActivityForResult(StoreActivity.newInstance(MainActivity.this, null), 2);
                        overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
                        break;
                    default:
                        break;
                }
            }
        });
        //setting viewpager
        mPagerCategories = (MyViewPager) findViewById(R.id.vp_categories);
        mPagerStrip = (MyPagerTabStrip) findViewById(R.id.vp_strip);

        //strip listener
        mPagerCategories.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the toolbar spinner on the same category as the pager. The spinner's
                // listener moves the pager back, so the two stay in step. A pager restored on
                // rotation selects its page before the menu (and the spinner) exists.
                if (dropdownCategorySpinner != null) {
                    dropdownCategorySpinner.setSelection(position);
                }
            }
        });

        //setting spinner
        dropdownCategoryAdapter = new CategoriesSpinnerAdapter(this);

        //set barcode scanner from references header
        ViewGroup barcodeHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.item_scan_header, mSearchResults, false);
        (barcodeHeader.findViewById(R.id.bt_reference)).setOnClickListener(this);

        mSearchResults = (ListView) findViewById(R.id.lv_search_results);
        // The header is added before setAdapter. Because of the header, list positions are offset
        // by one, so the click handler asks parent.getItemAtPosition rather than indexing
        // mSearchResultsAdapter directly.
        mSearchResults.addHeaderView(barcodeHeader);
        mSearchResults.setAdapter(mSearchResultsAdapter = new ItemAdapter(this, true));
        mSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = (Item) parent.getItemAtPosition(position);
                goToItemDetails(item);

            }
        });

        // First version check. With no adapter yet, the adapter version counts as -1, so the pager
        // is built here unless ItemsManager also reports -1.
        checkForCategoriesUpdate();

    }

    /**
     * Sets up the home button and title, and creates the drawer toggle. The toggle also needs
     * syncState in onPostCreate and the forwarding in onOptionsItemSelected to keep the home icon
     * in step with the drawer.
     */
    private void setActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title comes from the in-app purchase module's resources, not this app's R.
        getSupportActionBar().setTitle(com.gardeza.iap.R.string.app_name);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.open_drawer,  /* "open drawer" description for accessibility */
                R.string.close_drawer  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                Timber.d("onDrawerClosed");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Timber.d("onDrawerOpened");
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Refreshes every fragment of the current pager adapter. If the search adapter holds a query,
     * the search is rerun with that query, so results reflect restores, deletes and undos. Called
     * after every data change in this class.
     */
    public void loadData() {

        mPagerAdapter.refreshFragments();

        if (mSearchResultsAdapter.hasQuery()) {
            mSearchResultsAdapter.setData(ItemsManager.getInstance(getApplicationContext()).getItems(mSearchResultsAdapter.getQuery()),
                    mSearchResultsAdapter.getQuery());
        }
    }

    /**
     * Compares the version the adapter was built with against ItemsManager's. For example, if the
     * adapter holds 3 and ItemsManager now returns 4, a new adapter is built and the strip,
     * spinner data and menu are refreshed. Equal versions leave the existing adapter untouched.
     */
    private void checkForCategoriesUpdate() {
        //check whether a category change was made
        int adapterVersion = mPagerAdapter == null ? -1 : mPagerAdapter.getCategoriesVersion();
        int currentVersion = ItemsManager.getInstance(this).getCategoriesVersion();

        Timber.d("adapterVersion version=" + adapterVersion + "; currentVersion=" + currentVersion);

        if (adapterVersion != currentVersion) {
            //recreate categories to swipe
            List<Category> categories = ItemsManager.getInstance(getApplicationContext()).getCategories();
            // Built with currentVersion, so the next check compares against this value and skips
            // the rebuild until the version moves again.
            mPagerAdapter = new ItemsListAdapter(getSupportFragmentManager(), categories, getApplicationContext(), currentVersion);
            mPagerCategories.setAdapter(mPagerAdapter);

            //setting strip
            mPagerStrip.setVisibility(mPagerAdapter.getCount() <= 1 ? View.GONE : View.VISIBLE);

            // Guards the call against a missing spinner adapter. On the setUIComponents path it
            // has already been created.
            if (dropdownCategoryAdapter != null) {
                dropdownCategoryAdapter.updateData(mPagerAdapter.getCategories());
            }

            // Makes onPrepareOptionsMenu run again, so the spinner's visibility follows the new
            // category count.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        // Kept so the search expand and collapse listeners can hide and show the create action.
        mItemAdd = menu.findItem(R.id.action_create);

        //setting search
        final MenuItem itemSearch = menu.findItem(R.id.search);
        // While search is expanded, the results list is shown and the create action hidden.
        // Collapsing hides the list, clears the results and brings the create action back.
        MenuItemCompat.setOnActionExpandListener(itemSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSearchResults.setVisibility(View.VISIBLE);
                mItemAdd.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchResults.setVisibility(View.GONE);
                mSearchResultsAdapter.setData(null);
                mItemAdd.setVisible(true);
                return true;
            }
        });
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Parentheses are stripped before querying, so "box (red)" becomes "box red". If
                // nothing is left, the results are set to null with the empty text instead of
                // querying ItemsManager.
                query = query.replaceAll("\\(", "").replaceAll("\\)", "");

                if (TextUtils.isEmpty(query)) {
                    mSearchResultsAdapter.setData(null, query);
                } else {
                    mSearchResultsAdapter.setData(ItemsManager.getInstance(getApplicationContext()).getItems(query), query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Same cleanup as on submit, so typing a text and submitting it give the same
                // results.
                newText = newText.replaceAll("\\(", "").replaceAll("\\)", "");

                if (TextUtils.isEmpty(newText)) {
                    mSearchResultsAdapter.setData(null, newText);
                } else {
                    mSearchResultsAdapter.setData(ItemsManager.getInstance(getApplicationContext()).getItems(newText), newText);
                }
                return true;
            }
        });

        //check for closing sv
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            // Returning false lets SearchView run its default close after the results and query
            // are cleared.
            @Override
            public boolean onClose() {
                mSearchResultsAdapter.setData(null, null);
                return false;
            }
        });

        // Width is the display width minus three 56dp slots. For example, a 1080px display at
        // density 3 gives 1080 - 3 * 56 * 3 = 576px. Resources.getSystem() gives the whole
        // display's metrics, not this window's.
        dropdownCategorySpinner = (Spinner) menu.findItem(R.id.action_category_spinner).getActionView();
        dropdownCategorySpinner.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels
                - (int) ((Resources.getSystem().getDisplayMetrics().density * 56) * 3);
        dropdownCategorySpinner.setAdapter(dropdownCategoryAdapter);
        // Starts on the pager's current page, so when the selection listener fires it asks for the
        // page the pager already shows.
        dropdownCategorySpinner.setSelection(mPagerCategories.getCurrentItem());
        dropdownCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mPagerCategories.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The spinner is shown only with more than one category, the same rule that hides the tab
        // strip in checkForCategoriesUpdate.
        menu.findItem(R.id.action_category_spinner).setVisible(dropdownCategoryAdapter.getCount() > 1);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.action_create) {
            startActivityForResult(IntentCreator.getCreateItem(getApplicationContext(), null), Constants.REQUEST_CODE_CREATE);
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_side_right_out);

        } else if (item.getItemId() == R.id.action_edit) {
            //check if fragment is not empty
            if (!((ItemsListFragment) mPagerAdapter.getRegisteredFragment(mPagerCategories.getCurrentItem())).isEmpty()) {
                startActionMode();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleSideMenu() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Logs a view event when the dialog is shown, then one event per button, named ok, never or
     * later. The positive and negative buttons both call neverShowRateMe. The neutral button only
     * dismisses and leaves the preference as it was.
     */
    private void showRateMeDialog() {

        //analytics item seen
        Bundle content = new Bundle();
        content.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "rate_me");
        content.putString(FirebaseAnalytics.Param.ITEM_NAME, "displayed");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, content);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(MainActivity.this);
        builder.title(R.string.notification_rate_me_title)
                .content(R.string.notification_rate_me)
                .cancelable(true)
                .positiveText(R.string.notification_rate_me_positive)
                .negativeText(R.string.notification_rate_me_negative)
                .neutralText(R.string.notification_rate_me_neutral)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        ActivityUtils.startActivityOrWarn(MainActivity.this, IntentCreator.createGooglePlayIntent(getApplicationContext()), R.string.google_play_not_available);
                        PreferencesManager.neverShowRateMe(getApplicationContext());

                        //analytics item seen
                        Bundle content = new Bundle();
                        content.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "rate_me");
                        content.putString(FirebaseAnalytics.Param.ITEM_NAME, "ok");
                        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, content);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        PreferencesManager.neverShowRateMe(getApplicationContext());

                        //analytics item seen
                        Bundle content = new Bundle();
                        content.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "rate_me");
                        content.putString(FirebaseAnalytics.Param.ITEM_NAME, "never");
                        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, content);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // The neutral button dismisses the dialog itself, then logs.
                        dialog.dismiss();

                        //analytics item seen
                        Bundle content = new Bundle();
                        content.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "rate_me");
                        content.putString(FirebaseAnalytics.Param.ITEM_NAME, "later");
                        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, content);
                    }
                });

        builder.show();
    }

    @Override
    String getActivityName() {
        return "MainActivity";
    }

    @Override
    public void onClick(View v) {
        //barcode scanner
        if (v.getId() == R.id.bt_reference) {
            // Without camera permission nothing starts here. onRequestPermissionsResult opens the
            // scanner under REQ_CODE_CAMERA once permission is granted.
            if (Utils.checkCameraPermission(this)) {
                startActivityForResult(BarCodePickerScannerActivity.createActivity(this), Constants.REQUEST_CODE_PICK_REFERENCE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);

        // Request code 4 comes from goToItemDetails. Action 1 means restart and 2 means
        // delete, and both get the same undo snackbar as the bulk actions.
        if (requestCode == Constants.REQUEST_CODE_DETAILS) {
            if (resultCode == RESULT_OK) {
                // The default of 0 matches neither action, so a result without the extra changes
                // nothing.
                int action = data.getIntExtra("extra_item_action", 0);

                if (action == 1) {
                    Item item = (Item) data.getSerializableExtra("extra_item");
                    mMarkedItems = new ArrayList<>();
                    mMarkedItems.add(item);
                    mUndoLogIds = ItemsManager.getInstance(getApplicationContext()).restoreItemsValue(mMarkedItems, false);
                    loadData();
                    ActivityUtils.updateWidget(getApplicationContext());
                    mMarkedOperation = MarkedOperation.RESTART;
                    new SnackBar.Builder(this).withOnClickListener(this).
                            withMessage(getString(R.string.undo_restart, mMarkedItems.size())).withActionMessageId(R.string.undo)
                            .withDuration(SnackBar.LONG_SNACK).show();
                } else if (action == 2) {
                    Item item = (Item) data.getSerializableExtra("extra_item");
                    mMarkedItems = new ArrayList<>();
                    mMarkedItems.add(item);
                    ItemsManager.getInstance(getApplicationContext()).deleteItems(mMarkedItems);
                    loadData();
                    ActivityUtils.updateWidget(getApplicationContext());
                    mMarkedOperation = MarkedOperation.DELETE;
                    new SnackBar.Builder(this).withOnClickListener(this).
                            withMessage(getString(R.string.undo_delete, mMarkedItems.size())).withActionMessageId(R.string.undo)
                            .withDuration(SnackBar.LONG_SNACK).show();
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_PICK_REFERENCE) {
            if (resultCode == RESULT_OK) {
                // The scanned code becomes the search text without submitting. setQuery still
                // fires onQueryTextChange, which runs the search; clearFocus then takes focus off
                // the search field.
                searchView.setQuery(data.getStringExtra("extra_code"), false);
                searchView.clearFocus();
            }
        }
    }

    /**
     * Undo for the latest restart or delete. A delete re-adds the stored items. A restart restores
     * their values with true and removes the log entries the restart produced. Nothing happens
     * until a restart or delete has set mMarkedItems, and the pages, search and widget are
     * refreshed afterwards.
     */
    @Override
    public void onMessageClick(Parcelable parcelable) {
        if (mMarkedItems != null) {
            ItemsManager manager = ItemsManager.getInstance(getApplicationContext());
            if (mMarkedOperation == MarkedOperation.DELETE) {
                manager.addItems(mMarkedItems, false);
            } else {
                manager.restoreItemsValue(mMarkedItems, true);
                manager.deleteLogs(mUndoLogIds);
            }
            loadData();
            ActivityUtils.updateWidget(getApplicationContext());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleSideMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A cancelled request yields an empty grantResults array, which counts as denied here.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case Constants.REQ_CODE_STORAGE:
                if (permissionGranted) {
                    // Writes the CSV parked by the export action. It is cleared after both
                    // outcomes, so a later grant cannot write an old export.
                    String fileName = FileUtils.writeToStorage(mExportedCsv, FileUtils.formatFileNameForItemsList());
                    Utils.showShareFileToast(MainActivity.this, fileName);
                } else {
                    Toast.makeText(this, R.string.required_storage_export, Toast.LENGTH_SHORT).show();
                }
                mExportedCsv = null;//reset
                break;
            case Constants.REQ_CODE_CAMERA:
                if (permissionGranted) {
                    startActivityForResult(BarCodePickerScannerActivity.createActivity(this), Constants.REQUEST_CODE_PICK_REFERENCE);
                } else {
                    Toast.makeText(this, R.string.required_camera, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Hands the application context to the in-app purchase helper.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Builds the custom action bar from the inflated menu. Items with icons become clickable
     * icons; items without icons go into an overflow dialog keyed by title. A cancel icon is
     * appended last. Every click goes back through mActionModeCallback.onActionItemClicked with
     * mActionMode, so both bars share one handler.
     */
    private void setHoneycombActionMode(Menu menu) {

        // Both maps and the container are cleared on each creation, so entries from an earlier
        // mode do not remain.
        mOverflowIdToAction.clear();
        mOverflowTextToId.clear();

        LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_hack_actionmode);
        llContainer.removeAllViews();
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            final ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.item_actionmode_hack,
                    llContainer, false);
            if (item.getIcon() != null) {
                view.setImageDrawable(item.getIcon());
                view.setContentDescription(item.getTitle());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionModeCallback.onActionItemClicked(mActionMode, item);
                    }
                });
                llContainer.addView(view);
            } else {
                mOverflowIdToAction.put(item.getItemId(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionModeCallback.onActionItemClicked(mActionMode, item);
                    }
                });
                mOverflowTextToId.put(item.getTitle(), item.getItemId());
            }
        }
        // The more icon is added only when at least one menu item had no icon.
        if (!mOverflowIdToAction.isEmpty()) {
            final ImageView viewOthers = (ImageView) getLayoutInflater().inflate(R.layout.item_actionmode_hack,
                    llContainer, false);
            viewOthers.setImageResource(R.drawable.ic_action_more);
            viewOthers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(MainActivity.this);
                    // The dialog lists the current title keys. HashMap iteration order is
                    // unspecified, so the entries may appear in any order.
                    builder.items(mOverflowTextToId.keySet().toArray(new CharSequence[]{})).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            Timber.d("onSelection =" + text);
                            // The lookup goes title, then id, then handler. onPrepareActionMode
                            // keeps the select-all key equal to its current label, so this still
                            // resolves after a relabel.
                            mOverflowIdToAction.get(mOverflowTextToId.get(text)).onClick(itemView);
                        }
                    }).show();
                }
            });
            llContainer.addView(viewOthers);
        }

        final ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.item_actionmode_hack,
                llContainer, false);
        view.setImageResource(R.drawable.ic_cancel);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the mode runs onDestroyActionMode, which hides this bar again.
                mActionMode.finish();
            }
        });
        llContainer.addView(view);

        // Shown only after all icons are added. onDestroyActionMode hides it.
        findViewById(R.id.cv_hack_actionmode).setVisibility(View.VISIBLE);
    }


    /**
     * Any purchase hides the ad banner. Without purchases, an ad is requested with every device in
     * the test_devices array registered as a test device. The limits SKU alone sets premium mode
     * on the search adapter.
     */
    @Override
    public void updateUiAccordingToInAppPurchases() {
        AdView adView = (AdView) findViewById(R.id.adView);
        mSearchResultsAdapter.setPremium(getInAppPurchaseManager().hasSku("limits"));
        if (getInAppPurchaseManager().hasAnySku()) {
            adView.setVisibility(View.GONE);
        } else {
            //load ads, registering the test devices
            List<String> testDevices = Arrays.asList(getResources().getStringArray(R.array.test_devices));
            AdRequest.Builder builder = new AdRequest.Builder();
            for (String device : testDevices) {
                builder.addTestDevice(device);
            }
            adView.loadAd(builder.build());
            adView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CODE_DETAILS. A restart or delete
     * chosen there is applied in this activity, which is what makes it undoable.
     */
    public void goToItemDetails(Item item) {
        startActivityForResult(ItemDetailsActivity.create(getApplicationContext(), item), Constants.REQUEST_CODE_DETAILS);
        overridePendingTransition(R.anim.slide_side_right_in, R.anim.slide_side_right_out);
    }

    /**
     * Tells onMessageClick which reversal to run on mMarkedItems.
     */
    private enum MarkedOperation {
        DELETE, RESTART
    }

    /**
     * Like the create action, but passes the category id to the create screen as well.
     */
    public void goToCreateItem(int categoryId) {
        startActivityForResult(IntentCreator.getCreateItem(getApplicationContext(), null, categoryId), Constants.REQUEST_CODE_CREATE);
        overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_side_right_out);
    }

    /**
     * mActionMode is set from the return value, but onCreateActionMode runs during this call. The
     * custom bar's listeners read mActionMode only when clicked, after it has been set.
     */
    public void startActionMode() {
        // Start the CAB using the ActionMode.Callback defined above
        mActionMode = startSupportActionMode(mActionModeCallback);

        //warning only if in first category and is not sort alphabetically
        if (mPagerCategories.getCurrentItem() == 0 && !PreferencesManager.isSortAlphabetically(getApplicationContext())) {
            Toast.makeText(MainActivity.this, R.string.sort_warning,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Precondition: the mode is active. mActionMode is null outside it, so callers should check
     * isInActionMode first.
     */
    public void invalidateActionMode() {
        mActionMode.invalidate();
    }

    /**
     * True from startActionMode until onDestroyActionMode clears mActionMode.
     */
    public boolean isInActionMode() {
        return mActionMode != null;
    }
}
