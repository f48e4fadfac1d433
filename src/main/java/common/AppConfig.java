/*
 * Wraps the application context and reads each string resource anew on every call. The ad getters
 * build a new AdConfig each time, with provider "AM", extra "0" and a 10000 ms timeout.
 */
package common;

import android.content.Context;

import adconfig.AdConfig;
import resources.IntegerRes;
import resources.StringRes;

/**
 * The app library's settings for this app, read from the resources it ships with
 * (res/values/applib_lib.xml).
 */
public final class AppConfig {

    /**
     * Package-private so that AppUtils.initAnalytics can pass this context to the analytics SDK.
     */
    final Context context;

    private AppConfig(Context context) {
        this.context = context;
    }

    public static AppConfig load(Context context) {
        // Storing the application context means a config never holds on to the activity that
        // loaded it.
        return new AppConfig(context.getApplicationContext());
    }

    /**
     * Returns the resource id itself, not a loaded drawable; getLogoRes works the same way.
     */
    public int getAppIcon() {
        return IntegerRes.appIcon;
    }

    public int getLogoRes() {
        return IntegerRes.bannerLogo;
    }

    public String getSupportLink() {
        return context.getString(StringRes.supportLink);
    }

    public String getPrivacyLink() {
        return context.getString(StringRes.privacyLink);
    }

    public String getTermsLink() {
        return context.getString(StringRes.termsLink);
    }

    public String getContactLink() {
        return context.getString(StringRes.contactLink);
    }

    /**
     * The share link and the rate link below both resolve to the same default store link.
     */
    public String getShareLink() {
        return context.getString(StringRes.defaultStoreLink);
    }

    public String getRateLink() {
        return context.getString(StringRes.defaultStoreLink);
    }

    public String getSupportEmail() {
        return context.getString(StringRes.supportEmail);
    }

    public String getCompanyName() {
        return context.getString(StringRes.companyName);
    }

    /**
     * 0: this app's ads come from AdMob.
     */
    public byte getAdProvider() {
        return 0;
    }

    /**
     * The banner's ad unit.
     */
    public AdConfig getAdConfig() {
        // A timeout of 10000 ms is 10 seconds.
        return new AdConfig("AM", context.getString(StringRes.bannerId), "0", 10000);
    }

    /**
     * The interstitial's ad unit.
     */
    public AdConfig getCountryAdConfig() {
        return new AdConfig("AM", context.getString(StringRes.interstitialId), "0", 10000);
    }

    public ProductIds getProducts() {
        // The arguments go premium, promo, sale, which is the order the ProductIds constructor
        // expects.
        return new ProductIds(context.getString(StringRes.premiumId), context.getString(StringRes.promoId),
                context.getString(StringRes.saleId));
    }
}
