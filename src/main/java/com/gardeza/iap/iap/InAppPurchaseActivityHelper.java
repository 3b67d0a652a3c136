package com.gardeza.iap.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

/**
 * Ties an activity to the purchase manager: the listener's UI is refreshed when the inventory is
 * known and whenever it changes while the activity is started.
 */
public class InAppPurchaseActivityHelper {

    public interface InAppPurchaseListener {

        void updateUiAccordingToInAppPurchases();

        Context getContext();

        FragmentManager getSupportFragmentManager();
    }

    private InAppPurchaseListener listener;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Constants.ACTION_INVENTORY_UPDATE)) {
                listener.updateUiAccordingToInAppPurchases();
            }
        }
    };

    public InAppPurchaseActivityHelper(InAppPurchaseListener listener) {
        this.listener = listener;
    }

    public void onStart() {
        listener.getContext().registerReceiver(receiver, new IntentFilter(Constants.ACTION_INVENTORY_UPDATE));
    }

    public void onStop() {
        listener.getContext().unregisterReceiver(receiver);
    }

    /**
     * Refreshes the UI at once when the inventory is loaded; otherwise the load's broadcast will.
     */
    public void onResume() {
        if (InAppPurchasesManager.getInstance().getAvailableInventory(true) != null) {
            listener.updateUiAccordingToInAppPurchases();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return InAppPurchasesManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
