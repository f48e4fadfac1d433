// Stand-in for the User Messaging Platform's consent information: an info update always succeeds;
// the privacy-options status and canRequestAds follow the IABTCF_* values in the default
// preferences. Nothing is fetched from a network.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation {
    private final Context context;

    ConsentInformation(Context context) {
        this.context = context;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    /** True when IABTCF_gdprApplies is not 1, or when purpose 1 has consent. */
    public boolean canRequestAds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("IABTCF_gdprApplies", -1) != 1
                || prefs.getString("IABTCF_PurposeConsents", "").startsWith("1");
    }

    /** REQUIRED when IABTCF_gdprApplies is 1, NOT_REQUIRED when it is 0, UNKNOWN when it is missing. */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("IABTCF_gdprApplies")) {
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        }
        return prefs.getInt("IABTCF_gdprApplies", -1) == 1
                ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
