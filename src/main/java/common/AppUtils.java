package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import resources.StringRes;

/**
 * The app library's shared helpers: its preferences, purchases, consent and analytics state, and
 * the store, share and rate-us actions.
 */
public final class AppUtils {

    private static boolean tracking;

    private AppUtils() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("APPLIB_PREFS", 0);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPremium(Context context) {
        return getPreferences(context).getBoolean("PREMIUM_PURCHASED", false);
    }

    /**
     * Any of the three products removes ads.
     */
    public static boolean isAdFree(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return isPremium(context) || prefs.getBoolean("PROMO_PURCHASED", false)
                || prefs.getBoolean("SALE_PURCHASED", false);
    }

    public static void setPremiumPurchased(Context context, boolean purchased) {
        getPreferences(context).edit().putBoolean("PREMIUM_PURCHASED", purchased).apply();
    }

    public static void setPromoPurchased(Context context, boolean purchased) {
        getPreferences(context).edit().putBoolean("PROMO_PURCHASED", purchased).apply();
    }

    public static void setSalePurchased(Context context, boolean purchased) {
        getPreferences(context).edit().putBoolean("SALE_PURCHASED", purchased).apply();
    }

    /**
     * Read from the IABTCF values the consent form stores in the default preferences: consent
     * counts as given where GDPR does not apply, or when the first purpose (storing and reading
     * data on the device) is granted. Missing values count as not given.
     */
    public static boolean isConsentAccepted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("IABTCF_gdprApplies", -1) == 0
                || prefs.getString("IABTCF_PurposeConsents", "").startsWith("1");
    }

    /**
     * With the check off, AdBannerController treats consent as granted without asking.
     */
    public static boolean isConsentCheckEnabled(Context context) {
        return getPreferences(context).getBoolean("CONSENT_CHECK_ENABLED", true);
    }

    /**
     * A consent form exists only where GDPR applies.
     */
    public static boolean isConsentFormAvailable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", -1) == 1;
    }

    /**
     * The fallback without a consent form: the app's page in the system settings.
     */
    public static void openPrivacySettings(Activity activity) {
        open(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static boolean isAnalyticsEnabled(Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean("ANALYTICS_ENABLED", defaultValue);
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("ANALYTICS_ENABLED", enabled).apply();
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * True once startTracking has run in this process, or while the user has analytics off (then
     * there is nothing to start).
     */
    public static boolean isTrackingAllowed(Context context) {
        return tracking || !isAnalyticsEnabled(context, true);
    }

    /**
     * Applies the analytics choice and logs one start event for this process.
     */
    public static void startTracking(Context context, AppConfig config) {
        initAnalytics(config);
        Tracker.getInstance(context).trackEvent("ui_action", "AppStart", context.getPackageName(), 0);
        tracking = true;
    }

    /**
     * Switches the analytics SDK's collection to the stored choice (on by default).
     */
    public static void initAnalytics(AppConfig config) {
        FirebaseAnalytics.getInstance(config.context)
                .setAnalyticsCollectionEnabled(isAnalyticsEnabled(config.context, true));
    }

    /**
     * The library plays no sound of its own in this app, so there is nothing to stop; the app's
     * beeps are stopped by its own FeedbackManager.
     */
    public static void stopSound() {
    }

    /**
     * The store app's page for this app, or the web page when no store app is installed.
     */
    public static void openStorePage(Activity activity) {
        openStore(activity, activity.getString(StringRes.defaultStoreLink));
    }

    public static void shareApp(Activity activity, String company, String privacy, String terms,
            String support, String contact) {
        String text = activity.getString(StringRes.shareText, appName(activity), company,
                activity.getString(StringRes.defaultStoreLink), privacy, terms, support, contact);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, appName(activity))
                .putExtra(Intent.EXTRA_TEXT, text);
        open(activity, Intent.createChooser(send, null));
    }

    /**
     * The rate-us prompt. Each choice sends its broadcast_rate_us_* broadcast; rating opens the
     * store page (shareLink when no store app is installed), a low rating opens an e-mail to
     * support. privacyLink is not shown in the prompt.
     */
    public static void showRateUs(final Activity activity, String appName, final String shareLink,
            String privacyLink, final String supportEmail) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(StringRes.rateTitle, appName))
                .setMessage(activity.getString(StringRes.rateMessage, appName))
                .setPositiveButton(StringRes.rateNow, (dialog, which) -> {
                    activity.sendBroadcast(new Intent("broadcast_rate_us_rated_clicked"));
                    openStore(activity, shareLink);
                })
                .setNegativeButton(StringRes.rateLater, (dialog, which) ->
                        activity.sendBroadcast(new Intent("broadcast_rate_us_cancel_clicked")))
                .setNeutralButton(StringRes.rateLow, (dialog, which) -> {
                    activity.sendBroadcast(new Intent("broadcast_rate_us_low_rate_clicked"));
                    open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail))
                            .putExtra(Intent.EXTRA_SUBJECT, appName));
                })
                .show();
    }

    /**
     * Decides whether an interstitial trigger fires: every infoRes-th trigger counted under
     * prefsKey, and at least 3 minutes after the last ad ("LAST_TIME_AD_SHOWN"). Firing restarts
     * the count and stores the time.
     */
    public static boolean isAdAllowed(Context context, String prefsKey, int infoRes) {
        SharedPreferences prefs = getPreferences(context);
        int count = prefs.getInt(prefsKey, 0) + 1;
        long now = System.currentTimeMillis();
        if (count >= infoRes && now - prefs.getLong("LAST_TIME_AD_SHOWN", 0L) >= 180000L) {
            prefs.edit().putInt(prefsKey, 0).putLong("LAST_TIME_AD_SHOWN", now).apply();
            return true;
        }
        prefs.edit().putInt(prefsKey, count).apply();
        return false;
    }

    private static void openStore(Activity activity, String webLink) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringRes.appMarketUri))));
        } catch (ActivityNotFoundException e) {
            open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
        }
    }

    private static void open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, StringRes.activityNotFound, Toast.LENGTH_LONG).show();
        }
    }

    private static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
