/*
 * Holds one process-wide manager created by init. It keeps the sku list, loads an Inventory of
 * store details and owned purchases for those skus on the main thread, and announces each result
 * through sendUpdate's broadcast, which InAppPurchaseActivityHelper turns into UI refreshes.
 * Queries such as hasSku read the cached inventory and answer false until a load has finished. A
 * purchase runs through launchPurchaseFlow, which records the sku and listener, then
 * handleActivityResult, which clears them, updates the inventory and reports success or failure.
 */
package com.gardeza.iap.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayBilling;
import com.gardeza.iap.R;
import com.gardeza.iap.iap.utils.Inventory;
import com.gardeza.iap.iap.utils.SkuDetails;
import com.gardeza.iap.utils.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the inventory of the app's skus (store details and owned purchases) and runs purchases.
 * Every change of the inventory, or failure, is broadcast with Constants.ACTION_INVENTORY_UPDATE.
 */
public class InAppPurchasesManager {

    private static final String TAG = "InAppPurchasesManager";

    /**
     * Null until init runs, so getInstance and everything calling it need init first.
     */
    private static InAppPurchasesManager instance;

    public interface InAppPurchasesListener {

        void onPurchaseSuccess(String sku);
    }

    private Context context;
    private String publicKey;
    private List<String> skus;
    /**
     * Bound to the main looper, so the posted load runs later on the UI thread, after the caller
     * has returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Inventory inventory;
    /**
     * Set while a load is queued, so repeated getAvailableInventory(true) calls, e.g. from each
     * onResume, post only one load.
     */
    private boolean loading;

    /**
     * Non-null exactly while a purchase awaits its result; it blocks a second purchase from
     * starting.
     */
    private String purchasingSku;
    private InAppPurchasesListener purchaseListener;

    /**
     * Called once at app start; starts loading the inventory.
     */
    public static void init(Context context, String publicKey, String... skus) {
        // A second init replaces the instance, dropping any inventory or running purchase the old
        // one held.
        instance = new InAppPurchasesManager(context.getApplicationContext(), publicKey, skus);
        instance.loadInventory();
    }

    public static InAppPurchasesManager getInstance() {
        return instance;
    }

    private InAppPurchasesManager(Context context, String publicKey, String... skus) {
        this.context = context;
        this.publicKey = publicKey;
        // Unmodifiable, so the list getAvailableSku hands out cannot be altered by callers.
        this.skus = Collections.unmodifiableList(Arrays.asList(skus));
    }

    private void loadInventory() {
        if (loading) {
            return;
        }
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Built in a fresh object and assigned only when complete, so readers never see a
                // half-filled inventory.
                Inventory loaded = new Inventory();
                for (String sku : skus) {
                    PlayBilling.Product product = PlayBilling.getProduct(sku);
                    // Skus the store returns nothing for are left out of the details instead of
                    // failing the load.
                    if (product != null) {
                        loaded.addSkuDetails(new SkuDetails(product.sku, product.title, product.price));
                    }
                }
                for (String sku : PlayBilling.getPurchases()) {
                    // Purchases of skus not passed to init are ignored.
                    if (skus.contains(sku)) {
                        loaded.addPurchase(sku);
                    }
                }
                inventory = loaded;
                loading = false;
                Log.d(TAG, "inventory loaded");
                sendUpdate(true, R.string.iap_inventory_loaded);
            }
        });
    }

    private void sendUpdate(boolean success, int message) {
        Intent intent = new Intent(Constants.ACTION_INVENTORY_UPDATE);
        intent.putExtra(Constants.EXTRA_SUCCESS, success);
        intent.putExtra(Constants.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Null until the inventory is loaded; with loadIfMissing a missing inventory starts loading.
     */
    public Inventory getAvailableInventory(boolean loadIfMissing) {
        if (inventory == null && loadIfMissing) {
            loadInventory();
        }
        return inventory;
    }

    public List<String> getAvailableSku() {
        return skus;
    }

    public boolean hasSku(String sku) {
        return inventory != null && inventory.hasPurchase(sku);
    }

    public boolean hasAnySku() {
        for (String sku : skus) {
            if (hasSku(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws IllegalStateException while another purchase is running.
     */
    public void launchPurchaseFlow(Activity activity, String sku, InAppPurchasesListener listener) {
        if (purchasingSku != null) {
            throw new IllegalStateException("Purchase of " + purchasingSku + " already running");
        }
        Log.d(TAG, "launchPurchaseFlow " + sku);
        purchasingSku = sku;
        purchaseListener = listener;
        // The purchase result is handled at once, as if it had come back through onActivityResult
        // with the unlock request code.
        handleActivityResult(Constants.PLAY_UNLOCK_CODE, Activity.RESULT_OK, PlayBilling.purchase(sku));
    }

    /**
     * True when the result belongs to a running purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constants.PLAY_UNLOCK_CODE || purchasingSku == null) {
            return false;
        }
        String sku = purchasingSku;
        InAppPurchasesListener listener = purchaseListener;
        // Cleared before the listener is called, so the listener may start another purchase
        // without hitting the running-purchase check.
        purchasingSku = null;
        purchaseListener = null;

        // A missing result counts as unpaid.
        int response = data == null ? PlayBilling.RESPONSE_UNPAID
                : data.getIntExtra(PlayBilling.EXTRA_RESPONSE_CODE, PlayBilling.RESPONSE_UNPAID);
        // Succeeds only when the result code, the response code and the returned sku all match;
        // anything else falls to the unpaid branch.
        if (resultCode == Activity.RESULT_OK && response == PlayBilling.RESPONSE_OK
                && sku.equals(data.getStringExtra(PlayBilling.EXTRA_SKU))) {
            Log.d(TAG, "purchased " + sku);
            if (inventory != null) {
                inventory.addPurchase(sku);
                sendUpdate(true, R.string.iap_purchase_done);
            } else {
                // With no inventory yet, a fresh load is started instead; its own broadcast
                // follows when it finishes.
                loadInventory();
            }
            if (listener != null) {
                listener.onPurchaseSuccess(sku);
            }
        } else {
            Log.d(TAG, "purchase of " + sku + " not paid, response " + response);
            sendUpdate(false, R.string.iap_purchase_unpaid);
        }
        return true;
    }
}
