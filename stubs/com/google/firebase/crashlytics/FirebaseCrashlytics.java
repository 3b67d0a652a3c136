// Stand-in for Firebase Crashlytics: a plain stand-in that logs with Timber; no Google servers here.
package com.google.firebase.crashlytics;

import timber.log.Timber;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics sInstance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        Timber.e(throwable, "Recorded exception");
    }

    public void log(String message) {
        Timber.i("%s", message);
    }
}
