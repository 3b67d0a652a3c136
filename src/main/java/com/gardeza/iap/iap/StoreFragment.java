/*
 * Store screen that lists products and starts purchases, either inside a dialog or embedded in an
 * activity layout. As a dialog, onCreateDialog builds a MaterialDialog holding the store layout,
 * and onCreateView fills that layout instead of inflating a new one. While resumed it listens for
 * inventory-update broadcasts and rebuilds the product list from the InAppPurchasesManager
 * singleton, spinning a progress wheel until an inventory is available. A row tap starts the
 * manager's purchase flow with this fragment as listener, and a successful purchase is passed on
 * to the hosting activity when it implements StoreListenerActivity.
 */
package com.gardeza.iap.iap;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.iap.R;
import com.gardeza.iap.iap.utils.Inventory;
import com.gardeza.iap.utils.Log;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends DialogFragment implements ProductsAdapter.OperationListener, InAppPurchasesManager.InAppPurchasesListener {

    private static final String TAG = "StoreFragment";
    /**
     * Argument key for the SKU whose row is shown in bold.
     */
    private static final String EXTRA_HIGHLIGHT = "extra_highlight";

    private ProductsAdapter adapter;
    private ProgressWheel progressWheel;

    interface StoreListenerActivity {

        void onPurchaseSuccess(String sku);
    }
    /**
     * highlight may be null, in which case no row is bold.
     */
    public static DialogFragment newInstance(String highlight) {
        DialogFragment dialog = new StoreFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_HIGHLIGHT, highlight);

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // In dialog mode the list lives in the dialog's custom view; returning null below keeps
        // DialogFragment from replacing the MaterialDialog's content with a second layout.
        if (isDialog()) {
            view = ((MaterialDialog)getDialog()).getCustomView();
        } else {
            view = inflater.inflate(R.layout.fragment_store, container, false);
        }

        String highlight = getArguments().getString(EXTRA_HIGHLIGHT);

        ListView list = view.findViewById(R.id.lv_products);
        // Separators are shown only in the embedded layout.
        list.setAdapter(adapter = new ProductsAdapter(this, getActivity(), !isDialog(), highlight));
        this.progressWheel = view.findViewById(R.id.progress_wheel);

        return isDialog() ? null : view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .titleColorAttr(R.attr.textPrimary)
                .contentColorAttr(R.attr.textPrimary)
                .backgroundColorAttr(R.attr.windowBackground);

        // The second argument turns off the outer scroll view, since the ListView scrolls by
        // itself.
        builder.customView(R.layout.fragment_store, false);

        builder.title(R.string.store);

        return builder.build();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so broadcasts are handled only while resumed; the
        // list is refreshed at once in case the inventory changed while paused.
        getContext().registerReceiver(receiver, mIntentFilter);
        updateInventory();
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Acts only on inventory-update broadcasts: success rebuilds the list, failure shows the
     * message as a toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Constants.ACTION_INVENTORY_UPDATE)) {
                // A missing success extra counts as success; message is a string resource ID,
                // shown only on failure.
                boolean success = intent.getBooleanExtra(Constants.EXTRA_SUCCESS, true);
                int message = intent.getIntExtra(Constants.EXTRA_MESSAGE, -1);

                if (success) {
                    updateInventory();
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    if (InAppPurchasesManager.getInstance().getAvailableInventory(false) == null) {
                        dismiss(); // No inventory available, so there is nothing to show
                    }
                }
            }
        }
    };
    private IntentFilter mIntentFilter = new IntentFilter(Constants.ACTION_INVENTORY_UPDATE);

    private void updateInventory() {
        InAppPurchasesManager manager = InAppPurchasesManager.getInstance();
        Inventory inventory = manager.getAvailableInventory(true);
        if (inventory == null) {
            // With no inventory yet the wheel keeps spinning; a later success broadcast runs this
            // method again.
            progressWheel.spin();
        } else {
            progressWheel.stopSpinning();

            List<ProductsAdapter.Product> products = new ArrayList<>();
            for (String sku : manager.getAvailableSku()) {
                // SKUs without details are left out, because their rows need the title and price.
                if (inventory.hasDetails(sku)) {

                    // A purchase in the inventory means OWNED; failing that, the manager's hasSku
                    // means INCLUDED; otherwise the product is for sale.
                    ProductsAdapter.Product.OwnedState ownedState = inventory.hasPurchase(sku) ?
                            ProductsAdapter.Product.OwnedState.OWNED :
                            (manager.hasSku(sku) ? ProductsAdapter.Product.OwnedState.INCLUDED : ProductsAdapter.Product.OwnedState.NOT_OWNED);

                    products.add(new ProductsAdapter.Product(sku, inventory.getSkuDetails(sku), ownedState));
                }
            }

            adapter.updateProducts(products);
        }
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult");
        // Returns true when the manager took the result; otherwise the default handler runs and
        // false tells the caller to deal with it.
        if (!InAppPurchasesManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(ProductsAdapter.Product product) {
        // If the launch fails, the store stays open and unchanged.
        try {
            InAppPurchasesManager.getInstance().launchPurchaseFlow(getActivity(), product.getSku(), this);
        } catch (Exception e) {
            // Ignored apart from logging
            Log.w(TAG, "Problem launching purchase flow, probably there is an operation already running", e);
        }
    }

    @Override
    public void onPurchaseSuccess(String sku) {
        Log.d(TAG, "onPurchaseSuccess " + (getActivity() instanceof StoreListenerActivity));
        if (getActivity() instanceof StoreListenerActivity) {
            ((StoreListenerActivity)getActivity()).onPurchaseSuccess(sku);
        }
        // An embedded store stays on screen after a purchase, while a dialog closes.
        if (isDialog()) {
            dismiss();
        }
    }

    /**
     * getDialog() returns a dialog only when the fragment is shown as one, which is what tells the
     * two modes apart.
     */
    private boolean isDialog() {
        return getDialog() != null;
    }
}
