// Stand-in for the User Messaging Platform's entry point: gives the consent information and loads
// a consent form (always, later, on the main looper); nothing is fetched from a network.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    /** The consent information for the application context. */
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** Loads a consent form and reports it to onLoaded. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onLoaded,
                                       OnConsentFormLoadFailureListener onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> onLoaded.onConsentFormLoadSuccess(new ConsentForm()));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
