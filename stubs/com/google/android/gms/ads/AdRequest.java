// Stand-in for the AdMob (play-services-ads) AdRequest: a plain stand-in that only holds the test
// devices; no Google servers here.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

    private final List<String> mTestDevices;

    private AdRequest(Builder builder) {
        mTestDevices = Collections.unmodifiableList(new ArrayList<>(builder.mTestDevices));
    }

    List<String> getTestDevices() {
        return mTestDevices;
    }

    public static final class Builder {

        private final List<String> mTestDevices = new ArrayList<>();

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
