// Stand-in for the User Messaging Platform's debug settings: keeps the values it is given (debug
// geography, test devices, forced testing); nothing is fetched from a network.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    final int debugGeography;
    final List<String> testDeviceHashedIds;
    final boolean forceTesting;

    private ConsentDebugSettings(Builder builder) {
        debugGeography = builder.debugGeography;
        testDeviceHashedIds = new ArrayList<>(builder.testDeviceHashedIds);
        forceTesting = builder.forceTesting;
    }

    public static class Builder {
        private int debugGeography;
        private final List<String> testDeviceHashedIds = new ArrayList<>();
        private boolean forceTesting;

        /**
         * The context is ignored in this stub, unlike the SDK's builder, which uses it to check
         * whether this device is a listed test device.
         */
        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            testDeviceHashedIds.add(hashedId);
            return this;
        }

        public Builder setForceTesting(boolean forceTesting) {
            this.forceTesting = forceTesting;
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(this);
        }
    }
}
