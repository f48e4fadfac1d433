package ads.banner;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.ref.WeakReference;

/**
 * Keeps the newest library activity (weakly, so a finished one can go) and keeps the
 * application's resources, which library code reads its strings from, on that activity's
 * configuration.
 */
public final class ActivityHelper {

    private static WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityHelper() {
    }

    /**
     * Called from the activity's constructor, before it has a context: only the reference is kept.
     */
    public static void register(Activity activity) {
        current = new WeakReference<>(activity);
    }

    /**
     * Passes a configuration change (locale, orientation) of the registered activity on to the
     * application's resources.
     */
    @SuppressWarnings("deprecation")
    public static void onConfigChanged(Application application, Configuration config) {
        if (current.get() != null) {
            Resources resources = application.getResources();
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
