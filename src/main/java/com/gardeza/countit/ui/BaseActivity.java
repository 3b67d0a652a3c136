package com.gardeza.countit.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gardeza.iap.iap.InAppPurchasesManager;

/**
 * Base of every screen: sets up analytics, logs the screen by getActivityName, and hands out the
 * shared in-app purchases manager.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle screen = new Bundle();
        screen.putString("screen_name", getActivityName());
        analytics.logEvent("screen_view", screen);
    }

    abstract String getActivityName();

    public InAppPurchasesManager getInAppPurchaseManager() {
        return InAppPurchasesManager.getInstance();
    }
}
