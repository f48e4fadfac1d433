// Stand-in for the consent SDK's (User Messaging Platform) debug settings: keeps the values it is
// given (debug geography, test devices, test mode); nothing is fetched from a network.
package x2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    final int debugGeography;
    final List<String> testDevices;
    final boolean testMode;

    private a_2(Builder builder) {
        debugGeography = builder.debugGeography;
        testDevices = new ArrayList<>(builder.testDevices);
        testMode = builder.testMode;
    }

    public static class Builder {
        private int debugGeography;
        private final List<String> testDevices = new ArrayList<>();
        private boolean testMode;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDevice(String hashedId) {
            testDevices.add(hashedId);
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public a_2 build() {
            return new a_2(this);
        }
    }
}
