package common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app library's event tracker: one instance per process, events go to the analytics SDK while
 * the user has analytics on.
 */
public final class Tracker {

    private static Tracker instance;

    private final Context context;

    private Tracker(Context context) {
        this.context = context;
    }

    public static synchronized Tracker getInstance(Context context) {
        if (instance == null) {
            instance = new Tracker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The category is the event name (analytics names allow only letters, digits and '_');
     * action, label and value go along as parameters.
     */
    public void trackEvent(String category, String action, String label, long value) {
        if (!AppUtils.isAnalyticsEnabled(context, true)) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        FirebaseAnalytics.getInstance(context).logEvent(category.replaceAll("\\W", "_"), params);
    }
}
