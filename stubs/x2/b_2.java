// Stand-in for the consent SDK's (User Messaging Platform) consent form: shows nothing and reports
// its dismissal (no error), later, on the main looper; nothing is fetched from a network.
package x2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class b_2 {
    b_2() {
    }

    public void show(Activity activity, OnDismissed listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public interface OnDismissed {
        void onConsentFormDismissed(e_2 error);
    }
}
