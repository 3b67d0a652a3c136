package com.gardeza.countit;

import com.android.vending.billing.PlayBilling;
import com.gardeza.countit.automation.AutomationManager;
import com.gardeza.countit.iap.Configs;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.countit.managers.ItemsManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Each test gets a new Application and database, so the app's singletons are dropped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void resetSingletons() throws Exception {
        reset(ItemsManager.class, "sInstance");
        reset(DateFormatManager.class, "INSTANCE");
        reset(AutomationManager.class, "sInstance");
        for (String sku : new String[]{Configs.RECURRENCE_SKU, Configs.DONATE_SKU, Configs.LIMITS_SKU, Configs.CATEGORIES_SKU}) {
            PlayBilling.setPaid(sku, false);
        }
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
