/*
 * Application entry point. It plants Timber's debug tree so logging works from the first call,
 * then creates the app-wide managers with the application context before any activity, receiver or
 * widget runs.
 */
package com.gardeza.countit;

import android.app.Application;

import com.gardeza.countit.iap.Configs;
import com.gardeza.countit.managers.AudioManager;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.iap.iap.InAppPurchasesManager;

import timber.log.Timber;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());

        // Singletons that keep the first Context they get start here with the application one.
        DateFormatManager.getInstance(this);
        AudioManager.init(this);
        // Passes the public key and the four product ids the purchases manager handles.
        InAppPurchasesManager.init(this, Configs.PUBLIC_KEY, Configs.RECURRENCE_SKU, Configs.DONATE_SKU, Configs.LIMITS_SKU, Configs.CATEGORIES_SKU);
        ItemsManager.getInstance(this);
    }
}
