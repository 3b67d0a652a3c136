/*
 * Shows the items of one category in a list that can be reordered by dragging and used for
 * multi-selection. A tap opens the item's details, or toggles its selection while the host's
 * action mode is on. A long press starts action mode if needed and selects the item. The host must
 * be a MainActivity, since the fragment casts to it. onActionModeStarted and onActionModeStopped
 * switch the adapter's selection mode and dragging, and the selection helpers pass straight
 * through to the adapter.
 */
package com.gardeza.countit.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardeza.commons.objects.Category;
import com.gardeza.commons.objects.Item;
import com.gardeza.commons.ui.fragments.RefreshableFragment;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.BaseActivity;
import com.gardeza.countit.ui.MainActivity;
import com.gardeza.countit.ui.adapters.ItemAdapter;
import com.gardeza.inventory.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import timber.log.Timber;

public class ItemsListFragment extends RefreshableFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    private static final String EXTRA_CATEGORY = "extra_category";
    private DragSortListView mItemsList;
    private ItemAdapter mItemAdapter;

    private Category mCategory;

    /**
     * The category travels in the fragment arguments, so onCreateView can read it back, including
     * after the fragment is recreated.
     */
    public static Fragment create(Category category) {
        Fragment instance = new ItemsListFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CATEGORY, category);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        mCategory = (Category) getArguments().getSerializable(EXTRA_CATEGORY);
        setupUiComponents(view);

        // Items are loaded after setupUiComponents because loadData fills the adapter created
        // there.
        loadData();

        return view;
    }

    private void setupUiComponents(View view) {
        mItemsList = (DragSortListView) view.findViewById(R.id.lv_items);
        DragSortController controller = new DragSortController(mItemsList);
        // Dragging starts on long press, the same gesture that selects an item. Here dragging is
        // switched on only in onActionModeStarted.
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        controller.setSortEnabled(true);

        mItemsList.setAdapter(mItemAdapter = new ItemAdapter(getActivity(), true));
        mItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Timber.d("selecting="+mItemAdapter.isSelectionMode());
                Item item = mItemAdapter.getItem(position);
                if (mItemAdapter.isSelectionMode()) {
                    //we are in selection mode so select Items
                    mItemAdapter.setSelected(item.id);
                    ((MainActivity) getActivity()).invalidateActionMode();
                } else {// go to details page
                    ((MainActivity) getActivity()).goToItemDetails(item);
                }
            }
        });
        mItemsList.setOnItemLongClickListener(this);
        mItemsList.setFloatViewManager(controller);
        mItemsList.setOnTouchListener(controller);
        mItemsList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping an item on its own position does nothing. Otherwise the order values of
                // the dragged item and the target are passed to ItemsManager, and the host reloads
                // so the list shows the saved order.
                if (from != to) {
                    Item itemFrom = mItemAdapter.getItem(from);
                    Item itemTo = mItemAdapter.getItem(to);

                    // update the order values
                    ItemsManager.getInstance(getActivity().getApplicationContext())
                            .updateItemsOrder(itemFrom.order, itemTo.order, itemFrom.id);

                    ((MainActivity) getActivity()).loadData();
                }
            }
        });

        TextView emptyView = (TextView) view.findViewById(R.id.tv_empty);
        emptyView.setOnClickListener(this);

        // Category id -1 keeps the layout's default empty text; any other category puts its name
        // into that text.
        if (mCategory.getId() != -1) {
            emptyView.setText(getString(R.string.empty_item_list_with_category, mCategory.getName()));
        }

        mItemsList.setEmptyView(emptyView);
    }

    private void loadData() {
        mItemAdapter.setData(ItemsManager.getInstance(getActivity().getApplicationContext())
                .getItems(mCategory.getId()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The "limits" purchase is checked again on each resume and passed to the adapter.
        mItemAdapter.setPremium(((BaseActivity) getActivity()).getInAppPurchaseManager()
                .hasSku("limits"));
    }

    @Override
    public void onClick(View view) {
        // Only the empty view is registered for clicks; it opens item creation with this
        // category's id.
        switch (view.getId()) {
            case R.id.tv_empty: {
                ((MainActivity) getActivity()).goToCreateItem(mCategory.getId());
                break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = mItemAdapter.getItem(position);
        // Action mode is started only once; later long presses only call setSelected for the
        // pressed item.
        if (!((MainActivity) getActivity()).isInActionMode()) {
            ((MainActivity) getActivity()).startActionMode();
        }
        mItemAdapter.setSelected(item.id);

        return true;
    }

    public void onActionModeStarted() {
        // Dragging is allowed only when the list is not sorted alphabetically and the category id
        // is -1.
        mItemsList.setDragEnabled(!PreferencesManager.isSortAlphabetically(getActivity().getApplicationContext())
                && mCategory.getId() == -1);
        mItemAdapter.startSelectMode();
    }

    public void onActionModeStopped() {
        // Dragging is turned off together with selection mode, so rows can be moved only during
        // action mode.
        mItemsList.setDragEnabled(false);
        mItemAdapter.stopSelectMode();
    }

    public boolean hasAllSelected() {
        return mItemAdapter.hasAllSelected();
    }

    public List<Item> getSelection() {
        return mItemAdapter.getSelection();
    }

    public void toggleSelectAll() {
        mItemAdapter.toggleSelectAll();
    }

    @Override
    public void refresh() {
        // Reloads from ItemsManager, so the list shows what is currently saved.
        loadData();
    }

    public boolean isEmpty() {
        return mItemAdapter.isEmpty();
    }
}
