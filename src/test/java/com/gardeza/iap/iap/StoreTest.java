package com.gardeza.iap.iap;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.TestPurchases;
import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.iap.Configs;
import com.gardeza.countit.ui.CategoryManagerActivity;
import com.gardeza.countit.ui.MainActivity;
import com.gardeza.iap.iap.utils.Inventory;
import com.gardeza.inventory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.tv_title)).getText() + " " + ((TextView) row.findViewById(R.id.tv_price)).getText();
    }

    @Test
    public void storeListsProductsAndPurchaseIsUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.lv_side_menu);
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = store.findViewById(R.id.lv_products);
        assertEquals(4, list.getChildCount());
        assertEquals("Automatic recurrence $1.49", row(list, 0));
        assertEquals("Limits and decimals $1.99", row(list, 2));

        list.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.iap_purchase_unpaid), ShadowToast.getTextOfLatestToast());
        assertFalse(InAppPurchasesManager.getInstance().hasSku(Configs.LIMITS_SKU));
        assertEquals("Limits and decimals $1.99", row(list, 2));
        assertFalse(store.isFinishing());
    }

    @Test
    public void ownershipFollowsTheInventory() {
        InAppPurchasesManager manager = InAppPurchasesManager.getInstance();
        // loads on the main looper: nothing is owned before
        assertNull(manager.getAvailableInventory(false));
        assertFalse(manager.hasAnySku());
        TestPurchases.setPaid(Configs.LIMITS_SKU);
        ShadowLooper.idleMainLooper();

        Inventory inventory = manager.getAvailableInventory(false);
        for (String sku : manager.getAvailableSku()) {
            assertTrue(inventory.hasDetails(sku));
        }
        assertTrue(manager.hasSku(Configs.LIMITS_SKU));
        assertFalse(manager.hasSku(Configs.CATEGORIES_SKU));
        assertTrue(manager.hasAnySku());
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Constants.ACTION_INVENTORY_UPDATE, update.getAction());
        assertTrue(update.getBooleanExtra(Constants.EXTRA_SUCCESS, false));

        // an owned product is marked and not for sale; the highlighted one is bold
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class,
                StoreActivity.newInstance(app, Configs.CATEGORIES_SKU)).setup().get();
        ListView list = store.findViewById(R.id.lv_products);
        assertEquals("Limits and decimals Owned", row(list, 2));
        assertFalse(list.getChildAt(2).isClickable());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) list.getChildAt(3).findViewById(R.id.tv_title)).getTypeface());
        assertEquals(Typeface.DEFAULT, ((TextView) list.getChildAt(2).findViewById(R.id.tv_title)).getTypeface());
    }

    @Test
    public void locksAndAdsFollowAPaidPurchase() {
        ShadowLooper.idleMainLooper();
        CategoryManagerActivity activity = Robolectric.buildActivity(CategoryManagerActivity.class).setup().get();
        ViewGroup premium = activity.findViewById(R.id.premium_layout);
        View lock = premium.getChildAt(premium.getChildCount() - 1);
        assertEquals(View.VISIBLE, lock.getVisibility());

        // the lock offers the store as a dialog; the stand-in set paid by this test answers paid
        lock.performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_products);
        assertEquals("Categories and images $1.99", row(list, 3));
        TestPurchases.setPaid(Configs.CATEGORIES_SKU);
        list.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.adView).getVisibility());
    }
}
