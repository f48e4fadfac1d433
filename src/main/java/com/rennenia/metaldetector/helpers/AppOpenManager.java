/*
 * Shows a full-screen app-open ad when the app process comes to the foreground, hosted on the most
 * recently started or resumed MainActivity. The constructor registers for per-activity callbacks,
 * which set and clear currentActivity, and for process lifecycle events, whose ON_START reaches
 * onStart. onStart starts a load, shows MainActivity's loader dialog, and either shows an ad that
 * is already loaded or calls tryShowAd after three seconds. The ad callbacks close the loader,
 * reload after a dismissal, and show ExitDialog when showing fails. tryShowAd shows ExitDialog
 * when a load fails.
 */
package com.rennenia.metaldetector.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.rennenia.metaldetector.MetalApplication;
import com.rennenia.metaldetector.activities.MainActivity;
import com.exatools.metaldetector.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import dialogs.ExitDialog;
import common.AppUtils;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks
{
    /**
     * A non-null value means an ad has loaded and has not yet been dismissed; it is cleared only
     * when the ad is dismissed.
     */
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final MetalApplication application;
    /**
     * Static, so it is shared by every instance; it is set when an ad appears and cleared when the
     * ad is dismissed.
     */
    private static boolean adShowing;
    /**
     * Set by the load callback and consumed by tryShowAd, which resets it.
     */
    private boolean failedToLoad = false;
    private SharedPreferences preferences;

    public AppOpenManager(MetalApplication application) {
        this.application = application;
        // Activities already started before this registration are only seen at their next start or
        // resume.
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
    }

    private AdRequest createAdRequest()
    {
        return new AdRequest.Builder().build();
    }

    public void loadAd()
    {
        // The flag is reset before the early return, so a stale failure is cleared even when an ad
        // is already held.
        failedToLoad = false;
        // Only a finished load counts here; a request still in flight does not stop another one
        // from being sent.
        if(isAdLoaded())
            return;

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback()
        {
            @Override
            public void onAdLoaded(AppOpenAd ad)
            {
                appOpenAd = ad;
                Log.d("AppOpenManager", "onAppOpenAdLoaded: ");
                super.onAdLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                Log.d("AppOpenManager", "onAppOpenAdFailedToLoad: ");
                super.onAdFailedToLoad(loadAdError);

                failedToLoad = true;
            }
        };
        AdRequest request = createAdRequest();
        // Without a MainActivity host no request is made and neither callback fires, so
        // failedToLoad stays false.
        if(currentActivity != null) {
            AppOpenAd.load(
                application, currentActivity.getApplicationContext().getString(R.string.applib_app_open_id), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        }
    }

    public boolean isAdLoaded()
    {
        return appOpenAd != null;
    }

    /**
     * Callers check isAdLoaded() and !adShowing first, because appOpenAd and currentActivity are
     * used here without null checks.
     */
    public void showAd()
    {
        Log.d("AppOpenManager", "Will show ad.");

        FullScreenContentCallback callback = new FullScreenContentCallback()
        {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                // Clearing the ad before loadAd() is required, because loadAd returns early while
                // isAdLoaded() is true and no replacement would load.
                appOpenAd = null;
                adShowing = false;
                loadAd();
                if(currentActivity != null && currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).closeLoader();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // The ad stays in appOpenAd and adShowing is left unchanged, so a later start can
                // try to show the same ad again.
                if(currentActivity != null && currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).closeLoader();
                    new ExitDialog(currentActivity).show();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                adShowing = true;
                // The no-argument Handler runs on the calling thread's looper, and the loader is
                // closed 2000 ms after the ad appears.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(currentActivity != null && currentActivity instanceof MainActivity) {
                            ((MainActivity) currentActivity).closeLoader();
                        }
                    }
                }, 2000);
            }
        };
        appOpenAd.setFullScreenContentCallback(callback);
        appOpenAd.show(currentActivity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activities that are not a MainActivity leave the previous host in place.
        if(activity instanceof MainActivity) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity instanceof MainActivity) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the host's own destruction clears it, until the next MainActivity start or resume.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart()
    {
        if(!AppUtils.isAdFree(application.getApplicationContext())) {
            // The default is true, so the first start with no stored flag skips both loading and
            // the loader dialog.
            if(!preferences.getBoolean("first_run_after_update", true)) {
                loadAd();
                if (currentActivity != null && currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).showLoaderDialog();
                }
            }
            // The flag is written on every start, so every later start takes the loading path
            // above.
            preferences.edit().putBoolean("first_run_after_update", false).apply();
            // An ad from an earlier load is shown at once. Otherwise the load just started gets
            // 3000 ms; an ad ready at 1.2 s is shown by tryShowAd at 3 s, and one still pending at
            // that point is requested again.
            if (!adShowing && isAdLoaded()) {
                showAd();
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryShowAd();
                    }
                }, 3000);
            }
        }
        Log.d("AppOpenManager", "onStart");
    }

    public void tryShowAd() {
        // The failure is consumed here, so one failed load produces at most one ExitDialog.
        if(failedToLoad) {
            failedToLoad = false;
            if(currentActivity != null && currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).closeLoader();
                new ExitDialog(currentActivity).show();
            }
        } else if (!adShowing && isAdLoaded()) {
            showAd();
        } else {
            Log.d("AppOpenManager","Can not show ad.");
            if(currentActivity != null && currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).closeLoader();
            }
            loadAd();
        }
    }

}
