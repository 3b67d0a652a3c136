package com.gardeza.countit;

import com.android.vending.billing.TestPurchases;
import com.gardeza.countit.automation.AutomationManager;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.countit.managers.ItemsManager;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Each test gets a new Application and database, so the app's singletons are dropped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Android creates the manifest's content providers (Picasso's, the FileProvider) when the app
     * starts; Robolectric does not, so this does it. The FileProvider's path cache, which would
     * keep the previous test's folders, starts empty as in a new process.
     */
    @Before
    public void installProviders() throws Exception {
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((java.util.Map<?, ?>) pathCache.get(null)).clear();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ProviderInfo[] providers = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    @After
    public void resetSingletons() throws Exception {
        reset(ItemsManager.class, "sInstance");
        reset(DateFormatManager.class, "INSTANCE");
        reset(AutomationManager.class, "sInstance");
        TestPurchases.clearPaid();
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
