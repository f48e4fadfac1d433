// Stand-in for the consent SDK's (User Messaging Platform) consent information: an info update
// always succeeds; the privacy-options status and canRequestAds follow the IABTCF_* values in the
// default preferences. Nothing is fetched from a network.
package x2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class c_2 {
    private final Context context;

    c_2(Context context) {
        this.context = context;
    }

    public void requestConsentInfoUpdate(Activity activity, d_2 params, SuccessListener onSuccess,
                                         FailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::onSuccess);
    }

    /** True when IABTCF_gdprApplies is not 1, or when purpose 1 has consent. */
    public boolean canRequestAds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("IABTCF_gdprApplies", -1) != 1
                || prefs.getString("IABTCF_PurposeConsents", "").startsWith("1");
    }

    /** REQUIRED when IABTCF_gdprApplies is 1, NOT_REQUIRED when it is 0, UNKNOWN when it is missing. */
    public c_3 getPrivacyOptionsRequirementStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("IABTCF_gdprApplies")) {
            return c_3.UNKNOWN;
        }
        return prefs.getInt("IABTCF_gdprApplies", -1) == 1 ? c_3.REQUIRED : c_3.NOT_REQUIRED;
    }

    public enum c_3 {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface SuccessListener {
        void onSuccess();
    }

    public interface FailureListener {
        void onFailure(e_2 error);
    }
}
