// Stand-in for the ads SDK's MobileAds: reports a fixed SDK version (22.6.0); nothing is fetched from a network.
package com.google.android.gms.ads;

public class MobileAds {
    private MobileAds() {
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(22, 6, 0);
    }
}
