// Stand-in for the consent SDK's (User Messaging Platform) entry point: gives the consent
// information and loads a consent form (always, later, on the main looper); nothing is fetched
// from a network.
package x2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class f_2 {
    private f_2() {
    }

    /** The consent information for the activity's application context. */
    public static c_2 a(Activity activity) {
        return new c_2(activity.getApplicationContext());
    }

    /** Loads a consent form and reports it to onLoaded. */
    public static void b(Context context, OnLoaded onLoaded, OnFailed onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> onLoaded.onLoaded(new b_2()));
    }

    public interface OnLoaded {
        void onLoaded(b_2 form);
    }

    public interface OnFailed {
        void onFailed(e_2 error);
    }
}
