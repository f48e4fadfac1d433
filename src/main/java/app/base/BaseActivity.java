package app.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.applib.recom.RecomUpdater;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;

import ads.banner.ActivityHelper;
import ads.banner.AdBannerController;
import ads.banner.Purchase;

import resources.AnimRes;
import resources.IdRes;
import resources.IntegerRes;
import resources.LayoutRes;
import resources.StringRes;

import adconfig.AdConfig;
import adconfig.ConfigUpdateTask;

import billing.BillingHelper;

import dialogs.ExitDialog;

import startup.LoadResult;
import startup.LoadTask;

import common.AppConfig;
import common.AppUtils;
import common.ProductIds;
import common.Tracker;

import recom.RecomTask;

import menu.HeaderConfig;
import menu.HeaderViews;
import menu.MenuAdapter;
import menu.MenuItem;

import games.GameHelper;

/**
 * featureFlags bits as tested here: 1 ads, 4 billing and the remove-ads menu entry, 16 rate-us, 32
 * exit dialog, 64 config update task, 128 recommendations, 256 splash, 512 animated splash, 1024
 * side drawer, 2048 premium tracking events, and 4096, 8192 or 16384 for the three consent modes;
 * the features mask adds bits 1, 2, 4, 8 and 64 on top of some of these.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set true by the banner's onAdLoaded and false by its onAdFailedToLoad; the fallback image's
     * click listener reads it to decide whether a tap should open the store itself.
     */
    private boolean adLoaded;
    private ImageView bannerImage;
    private Tracker tracker;
    /**
     * Checked only in initAdBanner, where it clears the banner exactly as the ad-free state does.
     */
    private boolean adsSuppressed;
    protected boolean debugLogging;
    private Handler handler;
    private AppConfig config;
    /**
     * Starts at 1 (ads only) so addFeatureFlags has a base before initialization;
     * initActivityWithFeatures overwrites the whole value, so bits added earlier do not survive
     * that call.
     */
    private int featureFlags = 1;
    /**
     * Runtime switches read from the "Feat" preference, falling back to defaultFeatures; reloaded
     * in onStart and when the "a4u_config_updated" broadcast arrives, so a config update takes
     * effect without a restart.
     */
    private int features;
    private int defaultFeatures;
    /**
     * Frame inside the base layout that every setContentView overload fills; it is only assigned
     * in initActivityWithFeatures, so calling setContentView earlier casts a null view.
     */
    protected View contentRoot;
    private AdListener adListener;
    private AdBannerController consentManager;
    /**
     * Records that the consent flow enabled the banner before the first onStart ran; onStart then
     * finishes the ready step that the callback could not do yet.
     */
    private boolean consentFinishedDelayed;
    /**
     * Flipped to true by the first onStart in consent mode 4096 only; the consent callback uses it
     * to tell whether it can call onAdsReady at once or must leave that to onStart.
     */
    private boolean createFinished;
    /**
     * True while the consent manager's own banner is shown in place of a failed AdView; the
     * consent callback re-shows that banner when the banner gets re-enabled.
     */
    private boolean exaAdsActive;
    /**
     * Set when the consent form reports its buttons disabled; the next onResume re-opens the
     * consent dialog once and clears it.
     */
    private boolean consentDeclined;
    private AdBannerController.BannerCallbacks consentListener;
    /**
     * Becomes true whenever ads are declared ready after consent; the 3000 ms safety circuit in
     * initConsent checks it to avoid calling onAdsReady twice.
     */
    public boolean consentFormShown=false;
    private DrawerLayout.DrawerListener drawerListener;
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * leaves the activity.
     */
    private long lastBackPressTime;
    private DrawerLayout drawerLayout;
    private View footerView;
    private MenuAdapter menuAdapter;
    private HeaderViews headerViews;
    private ImageView drawerBackground;
    protected boolean loaderShown = false;
    private BillingHelper billingHelper;
    private ProgressDialog progressDialog;
    private ActionReceiver actionReceiver;
    protected GameHelper gameHelper;
    private Dialog loaderDialog;
    private SharedPreferences prefs;
    private AdListener interstitialListener;
    private InterstitialAd interstitialAd;
    /**
     * Window in milliseconds for an interstitial to arrive; requestInterstitial replaces it with
     * its delay argument, and the same value is passed into the fallback AdConfig objects.
     */
    private long adTimeout = 10000;
    /**
     * Set when an interstitial request starts; load and failure callbacks compare the elapsed time
     * against adTimeout to drop answers that come too late.
     */
    private long adRequestTime = 0;
    protected boolean soundOn = true;
    protected boolean interactive = true;
    protected boolean hasFocus = true;
    protected boolean pendingUpdate = false;
    /**
     * Reset to false per request and set true on load or on an in-time failure, so the timeout
     * runnable in requestInterstitial reports a failure only when nothing arrived.
     */
    protected boolean interstitialLoaded = false;
    protected int gameClientType = 1;

    /**
     * Dialog produced by LoadTask; showPendingDialog shows it and clears it, and a null value
     * means the splash just fades into the content.
     */
    private LoadResult pendingDialog = null;

    /**
     * Registration happens at construction, before any lifecycle callback, so ActivityHelper knows
     * the activity from its first moment.
     */
    public BaseActivity() {
    	ActivityHelper.register(this);
    }
    
    /**
     * Offline or ad-free devices get no dialog, and pendingDialog is cleared so a later
     * showPendingDialog takes the plain path. With force true the result is shown as soon as it
     * arrives; with force false it waits for the timed showPendingDialog call of the splash
     * timeline.
     */
    private void loadDialogAsync(final boolean force) {
        if(!isOnline() || isAdFree()) {
            pendingDialog = null;
            return;
        }

        new LoadTask(this, force) {
            @Override
            public void onResult(final LoadResult result, boolean force) {
                pendingDialog = result;
                if(force) {
                    showPendingDialog();
                }
            }
        }.execute();
    }

    protected static void logWarning(String message) {
        Log.w("Applib BaseActivity ", "AppLib Warning: " + message);
    }

    /**
     * The timestamp is written before the service starts, so shouldGenerateRecom waits a full
     * timeout before the next run even if the service fails.
     */
    private void startRecomService() {
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        startService(new Intent(BaseActivity.this, RecomUpdater.class));
    }

    /**
     * The 100 passed here is the pause between a successful load and the call to show.
     */
    private void loadInterstitial(String adUnitId, AdListener listener) {
        loadInterstitialWithTimeout(adUnitId, listener, 100);
    }

    /**
     * The listener is built before loading, because both the load callback and the full-screen
     * callback forward every event to it.
     */
    private void loadInterstitialWithTimeout(String adUnitId, AdListener listener, long delay){
        final AdRequest adRequest = createInterstitialRequest();
        // Kept in a field so the full-screen callback, installed later, forwards to the listener
        // of the most recent request.
        interstitialListener= createInterstitialListener(listener, delay);

        InterstitialAd.load(this, adUnitId, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    // Stored so the delayed runnable in createInterstitialListener can show this
                    // ad; a later load replaces it.
                    BaseActivity.this.interstitialAd=interstitialAd;
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            interstitialListener.onAdClicked();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            interstitialListener.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            // A failure to show is turned into a LoadAdError with the same code,
                            // message, domain and cause and no response info, so listeners handle
                            // show and load failures in one method.
                            interstitialListener.onAdFailedToLoad( new LoadAdError(adError.getCode(),adError.getMessage(),adError.getDomain(),adError.getCause(),null));
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            interstitialListener.onAdImpression();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            interstitialListener.onAdOpened();
                        }
                    });
                    // The full-screen callback is attached before onAdLoaded is forwarded, so the
                    // delayed show that onAdLoaded schedules already reports its events.
                    interstitialListener.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    interstitialListener.onAdFailedToLoad(loadAdError);
                }
            });
    }

    /**
     * Default of 86400000 ms is 24 hours between recommendation runs unless the "AutoRecomTimeout"
     * preference overrides it.
     */
    private long getRecomTimeout() {
        return getPrefs().getLong("AutoRecomTimeout", 86400000L);
    }

    /**
     * Only the first child of the banner container is treated as the AdView. A missing container
     * or a wrong view type throws inside the try and is only printed, so the consent banner below
     * is still paused in the three consent modes.
     */
    private void pauseAdView() {
            try {
                RelativeLayout bannerLayout = (RelativeLayout) findViewById(IdRes.adContainer);
                if(bannerLayout.getChildCount()>0) {
                    if (bannerLayout.getChildAt(0) instanceof AdView) {
                        ((AdView) bannerLayout.getChildAt(0)).pause();
                    }

                }

            } catch (Exception e) {

                e.printStackTrace();
            }
            if(hasFlag(4096)||hasFlag(8192)||hasFlag(16384)) {
                if(consentManager!=null) {
                    consentManager.onBannerPaused(getBannerFormat());
                }


        }

    }

    /**
     * Does nothing unless initBilling ran (billing flag 4 and ad provider 0); otherwise resets the
     * helper and opens the purchase flow.
     */
    private void restoreBilling() {
        if(billingHelper != null) {
            billingHelper.reset();
            billingHelper.launchPurchaseFlow(BaseActivity.this);
        }
    }

    /**
     * Needs headerViews, which setupDrawer creates. A text size of -1 keeps the size from the
     * header layout; any other value is applied in pixels.
     */
    private void bindSideMenuHeader(HeaderConfig headerConfig) {
        headerViews.root.setBackgroundColor(headerConfig.getBackgroundColor());
        headerViews.titleView.setText(headerConfig.getText());
        headerViews.titleView.setTextColor(headerConfig.getTextColor());
        headerViews.iconView.setImageDrawable(headerConfig.getIcon());
        if(headerConfig.getTextSize() != -1) {
            headerViews.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerConfig.getTextSize());
        }
        Log.d("AppLib230", "Set side menu header contentt");
        headerViews.root.invalidate();
    }

    /**
     * Example: with no stored "LAST_RECOM_GENERATION" the default 0 makes the elapsed time the
     * whole epoch, far above 24 hours, so the first check is true when recommendations are
     * enabled.
     */
    private boolean shouldGenerateRecom() {
        return isRecomEnabled() && ((System.currentTimeMillis() - getPrefs().getLong("LAST_RECOM_GENERATION", 0)) > getRecomTimeout());
    }

    /**
     * Builds the billing helper with a listener whose callbacks all hop to the UI thread, since
     * they touch dialogs, preferences and the banner. onConnecting opens a progress dialog that
     * onSetupFinished dismisses.
     */
    private void initBilling() {
        billingHelper= new BillingHelper.BillingBuilder(BaseActivity.this, getProducts())
                .setListener(new BillingHelper.BillingListener() {
                    @Override
                    public void onSetupFinished(final boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) progressDialog.dismiss();
                                if (!success) {
                                    new AlertDialog.Builder(BaseActivity.this)
                                            .setMessage(StringRes.billingSetupFailed)
                                            .setPositiveButton("OK", null)
                                            .create().show();


                                }
                            }
                        });
                    }

                    @Override
                    public void onPurchaseFinished(final String sku, final boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The SKU is matched against the premium, promo and sale product
                                // ids in that order. Each branch stores the purchase state even
                                // when success is false, then rebuilds the banner so it appears or
                                // disappears to match.
                                if(sku.equals(getProducts().getPremiumId())) {
                                    AppUtils.setPremiumPurchased(getApplicationContext(), success);
                                    initAdBanner();
                                    if(success) onPremiumPurchaseDone();
                                } else if(sku.equals(getProducts().getPromoId())) {
                                    AppUtils.setPromoPurchased(getApplicationContext(), success);
                                    initAdBanner();
                                    // A failed promo purchase stops here, after the stored state
                                    // and banner were updated, without touching consent or
                                    // tracking.
                                    if(!success) return;
                                    showConsentAfterPurchase();
                                    if(hasFlag(2048)) {
                                        Tracker.getInstance(BaseActivity.this).trackEvent("Premium", "PAID", "purchased", 1);
                                    }
                                } else if(sku.equals(getProducts().getSaleId())) {
                                    AppUtils.setSalePurchased(getApplicationContext(), success);
                                    initAdBanner();
                                    if(!success) return;
                                    showPromoConsent();
                                    if(hasFlag(2048) ) {
                                        Tracker.getInstance(BaseActivity.this).trackEvent("Premium", "PAID_PROMO", "purchased", 1);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onPurchased(final Purchase purchase) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Routes a delivered purchase to the matching subclass hook; a SKU
                                // that matches none of the three ids is ignored.
                                if(purchase.getSku().equals(getProducts().getPremiumId())) {
                                    onPremiumPurchased(purchase);
                                } else if(purchase.getSku().equals(getProducts().getPromoId())) {
                                    onPromoPurchased(purchase);
                                } else if(purchase.getSku().equals(getProducts().getSaleId())) {
                                    onSalePurchased(purchase);
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnecting() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog cannot be cancelled by the user; it goes away through
                                // onSetupFinished, or through cancel below when the device is
                                // offline and the store page opens instead.
                                progressDialog = new ProgressDialog(BaseActivity.this);
                                progressDialog.setMessage(getString(StringRes.billingConnecting));
                                progressDialog.setIndeterminate(false);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                if(isOnline()) {
                                    billingHelper.connect();
                                } else {
                                    progressDialog.cancel();
                                    openStoreFallback();
                                }
                            }
                        });
                    }
                })
                .build();
    }

    /**
     * Each call builds a new AdView whose listener updates adLoaded and the fallback image,
     * forwards every event to the adListener field, and on failure may swap in the consent
     * manager's banner.
     */
    private void loadBannerAd(RelativeLayout bannerLayout, String adUnitId) {
        BaseAdView adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getBannerSize());

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // On failure the container is hidden first; the branches below may make it visible
                // again for the consent manager's banner.
                adLoaded = false;
                logWarning("FAILED TO LOAD ADS: " + adError.getCode());
                if (bannerImage != null && !shouldHideAds()) {
                    bannerImage.setVisibility(View.VISIBLE);
                }
                super.onAdFailedToLoad(adError);
                if (adListener != null){
                    adListener.onAdFailedToLoad(adError);
                }
                View bannerLayout = findViewById(IdRes.adContainer);
                if(bannerLayout!=null){
                    bannerLayout.setVisibility(View.GONE);
                }
                // With neither 4096 nor 8192 set, only mode 16384 shows the manager's banner after
                // any failure; with no consent mode the container simply stays hidden.
                if(!hasFlag(4096) && !hasFlag(8192)){
                    if(!hasFlag(16384)) {
                        return;
                    }
                    if(bannerLayout !=null){
                        bannerLayout.setVisibility(View.VISIBLE);
                    }
                    consentManager.showBanner(BaseActivity.this, getBannerFormat());
                    exaAdsActive = true;

                }else {

                    // In modes 4096 and 8192 the manager's banner replaces the AdView only on a
                    // no-fill error while consent is refused; any other error hides that banner
                    // type and clears exaAdsActive.
                    if(adError.getCode() != AdRequest.ERROR_CODE_NO_FILL || !consentManager.isConsentRefused()){
                        consentManager.hideBannerType(getBannerFormat());
                        exaAdsActive = false;
                        Log.d("Applib 268","disableExaAds");
                        return;
                    }
                    consentManager.showBanner(BaseActivity.this, getBannerFormat());
                    exaAdsActive = true;
                    if(bannerLayout !=null){
                        bannerLayout.setVisibility(View.VISIBLE);
                    }

                    // The container is shown, but the manager's banner stays hidden until the
                    // manager has been marked ready.
                    if(!consentManager.isReady()) {
                        consentManager.setBannerVisibility(View.GONE);
                    }

                }

                Log.d("Applib 268","setupExaAds");
            }

            @Override
            public void onAdImpression() {
                if (adListener !=null) {
                    adListener.onAdImpression();
                }
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                adLoaded = true;
                if (bannerImage != null) {
                    bannerImage.setVisibility(View.GONE);
                }
                super.onAdLoaded();
                if (adListener != null){
                    adListener.onAdLoaded();
                }
                View bannerLayout = findViewById(IdRes.adContainer);
                if(bannerLayout!=null){
                    bannerLayout.setVisibility(View.VISIBLE);
                }
                // A loaded AdView takes over the slot, so in the consent modes the manager's
                // banner type is hidden.
                if(hasFlag(4096)||hasFlag(8192)||hasFlag(16384)){
                    consentManager.hideBannerType(getBannerFormat());
                }

            }

            @Override
            public void onAdOpened() {
                if (adListener !=null){
                    adListener.onAdOpened();
                }
                super.onAdOpened();
            }
        });

        // Remove all views before to prevent adding second AdView
        for (int i = 0; i < bannerLayout.getChildCount(); i++) {
            if (bannerLayout.getChildAt(i) instanceof AdView) {
                bannerLayout.removeView((AdView) bannerLayout.getChildAt(i));
            }
        }

        // The AdView is attached before the load starts, so it keeps its slot in the container
        // even if loadAd throws.
        bannerLayout.addView(adView);

        try {
            // Exceptions from starting the load are swallowed; the AdView then stays in the
            // container without content.
            adView.loadAd(createBannerRequest());
        } catch (Exception e){
        }
    }

    /**
     * Subclasses can override this to customise interstitial requests; by default it is the same
     * plain request banners use.
     */
    protected AdRequest createInterstitialRequest() {
        return buildDefaultAdRequest();
    }

    protected MenuItem createMenuItem(int icon, int label) {
        return createMenuItem(icon,label,false);
    }

    protected void logDebug(String message) {
        if(debugLogging) Log.d("Applib BaseActivity ", message);
    }

    /**
     * showIcon controls whether the item draws its icon; the two-argument overload passes false.
     */
    protected MenuItem createMenuItem(int icon, int label, boolean showIcon) {
        return new MenuItem.Builder(this, icon, label).setShowIcon(showIcon).build();
    }

    protected AdRequest buildDefaultAdRequest() {
        return new AdRequest.Builder().build();
    }

    protected void showToast(String message, int length) {
        Toast.makeText(this, message, length).show();
    }

    protected MenuAdapter createMenuAdapter() {
        return new MenuAdapter(this, createMenuItems()) {
            @Override
            public void onItemClick(int id) {
                super.onItemClick(id);
                onMenuItemSelected(id);
            }
        };
    }

    protected void onSalePurchased(Purchase purchase) {
    }

    /**
     * Bits are ORed in, so calling with 4 on the default 1 gives 5. Bits added before
     * initActivityWithFeatures are lost, since that method overwrites the field.
     */
    protected void addFeatureFlags(int f) {
        this.featureFlags = f | this.featureFlags;
    }

    protected void onPromoPurchased(Purchase purchase) {
    }

    /**
     * Opens the footer link when online and then calls onStoreOpened; if no app handles the link,
     * a toast is shown instead. Offline, soundOn is cleared so pause, stop and destroy skip
     * stopping the sound while the store fallback is in front.
     */
    protected void openStoreLink() {
        if(isOnline()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(StringRes.footerLink))));
                onStoreOpened();
            }catch (ActivityNotFoundException anfe){

                Toast.makeText(this, StringRes.activityNotFound, Toast.LENGTH_LONG).show();
            }
        } else {
            soundOn = false;
            openStoreFallback();
        }
    }

    protected void onPremiumPurchased(Purchase purchase) {
    }

    protected AdSize getBannerSize() {
        return AdSize.SMART_BANNER;
    }

    /**
     * config is loaded in initActivityWithFeatures; this and the other config getters return
     * built-in fallbacks only when called before that.
     */
    public int getAppIcon() {
        return config == null ?  IntegerRes.appIcon : config.getAppIcon();
    }

    protected void onConsentFinished() {
        showPremiumInfo();
    }

    protected String getSupportLink() {
        return config == null ?  "nolink" : config.getSupportLink();
    }

    protected void onAdsReady() {
    }

    protected byte getAdProvider() {
        return config == null ?  0 :config.getAdProvider();
    }

    protected void onConsentShown() {
    }

    /**
     * A labelRes of 0 means the label was set as plain text, so nonLocalizedLabel is used instead
     * of a resource lookup.
     */
    public String getAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }


    protected void onConsentAnswered() {

    }

    protected void onConsentDismissed() {

    }

    /**
     * The fallback uses provider "AM", so initAdBanner still takes the AdView path before config
     * is loaded.
     */
    protected AdConfig getAdConfig() {
        return config == null ? new AdConfig("AM", "BN", "0", adTimeout) : config.getAdConfig();
    }

    protected void onResumeConsentCheck() {

    }

    protected int getLogoRes() {
        return config == null ?  IntegerRes.bannerLogo : config.getLogoRes();
    }

    /**
     * defaultFeatures is still 0 on the first call, so with no stored "Feat" preference every
     * features bit starts off.
     */
    protected void initActivity(Bundle savedInstanceState, int featureFlags, int gplusClient) {
        initActivityWithFeatures(savedInstanceState, featureFlags, gplusClient, defaultFeatures);
    }

    protected AdBannerController.BannerType getBannerFormat(){

        return AdBannerController.BannerType.BANNER_ROTATING;
    }

    /**
     * Must be called from onCreate in place of super.onCreate, because it calls super.onCreate
     * itself. The featureFlags field is replaced by the argument here, which drops the default 1
     * and any bits added earlier. features is read from prefs key "Feat" and falls back to the
     * features argument.
     */
    protected void initActivityWithFeatures(Bundle savedInstanceState, int featureFlags, int gplusClient, int features) {
        // Runs super.onCreate itself, which is why the onCreate override below calls initActivity
        // instead of super.onCreate.
        super.onCreate(savedInstanceState);
        // Back presses are ignored until one of the branches below sets interactive again, which
        // on the splash path happens only after 3700 ms.
        interactive = false;
        this.featureFlags = featureFlags;
        this.defaultFeatures = features;
        handler = new Handler();
        this.features = getPrefs().getInt("Feat", this.defaultFeatures);
        setClientId(gplusClient);
        // Loaded after setClientId and before the layout, so the later getters and setupAds use
        // real config values.
        config = AppConfig.load(getApplicationContext());
        // Goes to the framework setContentView, because this class's override would fill
        // contentRoot and run setupAds before the base layout exists.
        super.setContentView(LayoutRes.baseActivity);
        contentRoot = findViewById(IdRes.contentFrame);
        // Only launcher starts get the splash logic; other starts show the content at once and
        // leave background tasks to onPostResume through pendingUpdate.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isSplashEnabled()) {
                if (isAnimatedSplash()) {
                    // Animated splash timeline: 0 ms fade-in of 300 ms, 600 ms dialog load with
                    // force false plus initCommon and billing, 3000 ms showPendingDialog, 3700 ms
                    // content shown and interactive.
                    Animation fadein = new AlphaAnimation(0.0f, 1.0f);
                    fadein.setDuration(300);
                    fadein.setFillAfter(true);
                    findViewById(IdRes.splashImage).startAnimation(fadein);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadDialogAsync(false);
                            initCommon();
                            startBillingIfNeeded();
                        }
                    }, 600);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPendingDialog();
                        }
                    }, 3000);
                } else {
                    // Plain splash: the splash animation runs and its end schedules the background
                    // tasks, while initCommon and billing start after 300 ms.
                    Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.splash);
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            scheduleBackgroundTasks();
                        }
                    });
                    findViewById(IdRes.splashImage).startAnimation(fadeout);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initCommon();
                            startBillingIfNeeded();
                        }
                    }, 300);
                }
                // Shared by both splash paths: the content stays hidden behind the splash until
                // 3700 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentRoot.setVisibility(View.VISIBLE);
                        interactive = true;
                    }
                }, 3700);
            } else {
                if(isAnimatedSplash()) {
                    // Here isAnimatedSplash holds but isSplashEnabled does not. The dialog is loaded
                    // with force true and shown as soon as it arrives, and background tasks follow
                    // its dismissal.
                    loadDialogAsync(true);
                } else {
                    // With neither splash kind, background tasks are left to onPostResume, which
                    // runs scheduleBackgroundTasks once.
                    pendingUpdate = true;
                }
                contentRoot.setVisibility(View.VISIBLE);
                initCommon();
                interactive = true;
            }
        } else {
            contentRoot.setVisibility(View.VISIBLE);
            initCommon();
            interactive = true;
            pendingUpdate = true;
        }
        // Flag 2048 turns on premium tracking events; this one is sent on every activity creation.
        if(hasFlag(2048)) Tracker.getInstance(this).trackEvent("Premium", "Enter", "Entered", 1);
    }

    /**
     * Reads config directly with no fallback, so it may only be called after
     * initActivityWithFeatures.
     */
    public ProductIds getProducts() {
        return config.getProducts();
    }

    /**
     * Listener for the fallback banner image. Without a loaded ad, a tap opens the rate link when
     * online and the store page when offline; with a loaded ad, only the offline case reacts,
     * opening the store page with sound left running.
     */
    protected View.OnClickListener createAdClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adLoaded) {
                    if (AppUtils.isOnline(getApplicationContext())) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(getRateLink()));
                        startActivity(i);
                    } else {
                        AppUtils.openStorePage(BaseActivity.this);
                    }
                } else if (!AppUtils.isOnline(getApplicationContext())) {
                    soundOn = false;
                    AppUtils.openStorePage(BaseActivity.this);
                }
            }
        };
    }

    protected ConsentDebugSettings createConsentDebugSettings() {
        return null;
    }

    protected HeaderConfig createHeaderConfig() {
        return new HeaderConfig.Builder(this, IntegerRes.appIcon,  StringRes.menuHeaderTitle).build();
    }


    protected ConsentInformation getConsentInformation(){ return null;}

    /**
     * Ids 1000 to 1400 are the keys onMenuItemSelected switches on; the remove-ads entry 1100 is
     * present only with flag 4 and while the app is not ad-free.
     */
    protected SparseArray<MenuItem> createMenuItems() {
        SparseArray<MenuItem> menuItems = new SparseArray<MenuItem>();
        menuItems.put(1000, createMenuItem(IntegerRes.menuHomeIcon, StringRes.menuHome, true));
        if(hasFlag(4) && !AppUtils.isAdFree(this))
            menuItems.put(1100, createMenuItem(IntegerRes.menuRemoveAdsIcon,  StringRes.menuRemoveAds));
        menuItems.put(1200, createMenuItem(IntegerRes.menuRateIcon, StringRes.menuRate));
        menuItems.put(1300, createMenuItem(IntegerRes.menuShareIcon, StringRes.menuShare));
        menuItems.put(1400, createMenuItem(IntegerRes.menuMoreIcon,  StringRes.menuMore));
        return menuItems;
    }

    protected AdBannerController getConsentManager() {

        return consentManager;
    }

    protected void onStoreOpened() {
    }

    protected View getFallbackView() {
        return null;
    }

    protected String getSupportEmail() {
        return config == null ?  "help@mail.example" : config.getSupportEmail();
    }

    /**
     * Runs on every setContentView. With flag 1 the consent mode is chosen by precedence 4096,
     * then 8192, then 16384, else the plain banner; then the fallback image is set up, and an
     * offline start reports a network error to adListener since no request can succeed.
     */
    protected void setupAds() {
        if(hasFlag(1)) {
            if(hasFlag(4096)){
                initConsent();
                // The consent dialog opens unless both the consent-accepted check and the ad-free
                // check pass; only then is the manager marked ready at once.
                if (!AppUtils.isConsentAccepted(getApplicationContext()) ||
                        !AppUtils.isAdFree(getApplicationContext())) {
                    showConsentDialog();
                }else{
                    consentManager.setReady(true);
                    onAdsReady();
                }
            }
            else if(hasFlag(8192)){
                if (!AppUtils.isConsentAccepted(getApplicationContext()) ||
                        !AppUtils.isAdFree(getApplicationContext())) {
                    showConsentDialogAlt();
                }else{
                    initConsent();
                    consentManager.setReady(true);
                    onAdsReady();
                }
            } else if(hasFlag(16384)){
                // Mode 16384 only starts the consent flow here; the banner and ready state come
                // from the consent callbacks.
                initConsent();

           }
           else{
                initAdBanner();
            }
        if(isOnline()) {
            bannerImage = (ImageView) findViewById(IdRes.adImage);
            // Without a fallback image view the method returns before the click listener is
            // attached.
            if(bannerImage == null) return;
            bannerImage.setImageResource(getLogoRes());
            if(isAdFree() || shouldHideAds()) {
                bannerImage.setVisibility(View.GONE);
            }
        } else {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "App is Offline", "com.rennenia.applib", null,null));
            }
            bannerImage = (ImageView) findViewById(IdRes.adImage);
            if(bannerImage == null) return;
            bannerImage.setImageResource(getLogoRes());
            if(isAdFree() || shouldHideAds()) {
                bannerImage.setVisibility(View.GONE);
            }
        }
            // Reached from both the online and offline branches, so the image is tappable in
            // either case.
            bannerImage.setOnClickListener(createAdClickListener());
        } else if(hasFlag(4096)){
            if(consentManager!=null) {
                consentManager.setReady(true);
            }
            onAdsReady();
            consentFormShown=true;
        }
    }

    /**
     * The helper exists only for activities implementing GameHelperListener; it is created lazily
     * on the first call and reused afterwards.
     */
    public GameHelper getGameHelper() {
        if (this instanceof GameHelper.GameHelperListener) {
            if (gameHelper == null) {
                gameHelper = new GameHelper(this, gameClientType);
                gameHelper.setDebugLogging(debugLogging);
            }
            return gameHelper;
        } else {
            logWarning("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
            return null;
        }
    }

    protected void onRateClicked() {
    }

    protected String getPrivacyLink() {
        return config == null ?  "nolink" : config.getPrivacyLink();
    }

    /**
     * Mirror of pauseAdView, except that the consent manager's banner is not resumed while the app
     * is ad-free.
     */
    protected void resumeAdView() {
        try {
            RelativeLayout bannerLayout = (RelativeLayout) findViewById(IdRes.adContainer);
            if (bannerLayout.getChildCount()>0) {
                if (bannerLayout.getChildAt(0) instanceof AdView) {
                    ((AdView) bannerLayout.getChildAt(0)).resume();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!AppUtils.isAdFree(this)) {
            if(hasFlag(4096) || hasFlag(8192) || hasFlag(16384)) {
                if(consentManager!=null) {
                    consentManager.onBannerResumed(getBannerFormat());
                }
            }

        }
    }

    protected AdConfig getCountryAdConfig() {
        return config == null ? new AdConfig("AM", "IN", "0", adTimeout) : config.getCountryAdConfig();
    }

    protected void onShareSelected() {
    }

    protected String getShareLink() {
        return config == null ?  getString(StringRes.defaultStoreLink) : config.getShareLink();
    }

    /**
     * Base handling for the default menu ids; 1000 and 1400 only close the drawer here. The drawer
     * closes after every id, so subclasses overriding this can call super for that.
     */
    protected void onMenuItemSelected(int id) {
        switch(id) {
            case 1100: showPremiumInfo(); break;
            case 1200: openStoreApp(); break;
            case 1300:
                openShareDialog();
        }
        closeDrawer();
    }

    protected String getRateLink() {
        return config == null ?  getString(StringRes.defaultStoreLink) : config.getRateLink();
    }

    /**
     * On a launch error the exception message is searched for a store scheme to pick the matching
     * "store missing" text; offline the store page opens through AppUtils.
     */
    protected void openStoreApp() {

        if(AppUtils.isOnline(getApplicationContext()) ) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getRateLink()));
            try {
                startActivity(i);
            } catch (Exception e) {
                // Prefixing "" keeps the contains checks working when getMessage returns null.
                String message = "" + e.getMessage();
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setMessage(getString(message.contains("samsungapps") ? StringRes.samsungStoreMissing : (message.contains("amzn://") ? StringRes.amazonStoreMissing : StringRes.storeMissing)));
                builder.setTitle(StringRes.storeErrorTitle);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        } else {
            AppUtils.openStorePage(BaseActivity.this);
        }
    }

    /**
     * Cached after the first call; every preference read in this class goes through here except
     * the "APPLIB_PREFS" file used for game sign-in.
     */
    protected SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = AppUtils.getPreferences(getApplicationContext());
        }
        return prefs;
    }

    /**
     * Unlike showPromoConsent and onPremiumPurchaseDone, this calls onAdsReady without checking
     * whether the manager's banner is still visible.
     */
    protected void showConsentAfterPurchase(){
        if(hasFlag(1) && hasFlag(4096)) {
            if (consentManager != null) {
                consentManager.setReady(true);
                consentManager.setConsentGranted(true);
                consentManager.hideBannerType(getBannerFormat());
                onAdsReady();
            }
        }
    }

    protected String getTermsLink() {
        return config == null ?  "nolink" : config.getTermsLink();
    }

    protected void showPromoConsent(){
        if(hasFlag(1) && hasFlag(4096)) {
            if (consentManager != null) {
                consentManager.setReady(true);
                consentManager.setConsentGranted(true);
                consentManager.hideBannerType(getBannerFormat());
                if (!consentManager.isBannerVisible()) {
                    onAdsReady();
                }
            }
        }
    }

    protected DrawerLayout getDrawerLayout() {
        return (DrawerLayout) findViewById(IdRes.drawerLayout);
    }

    protected String getContactLink() {
        return config == null ?  "nolink" : config.getContactLink();
    }

    public void showRateUsDialog() {
        AppUtils.showRateUs(this, getAppName(),  getShareLink(), getPrivacyLink(), getSupportEmail());
    }

    protected boolean shouldHideAds() {
        return false;
    }

    protected void refreshMenuItem(int id) {
        if(menuAdapter != null) {
            menuAdapter.refresh(id);
        }
    }

    /**
     * Dismiss errors, such as a window already gone, are swallowed; the field is cleared either
     * way, so the next showLoader builds a new dialog.
     */
    protected void dismissLoader() {
        if(loaderDialog != null) {
            if(loaderDialog.isShowing()) {
                try {
                    loaderDialog.dismiss();
                } catch(Exception e) {
                }
            }
            loaderDialog = null;
        }
    }


    protected void setClientId(int id) {
        this.gameClientType = id;
    }

    /**
     * Rebuilds the banner from scratch; called from setup, after every purchase result and from
     * consent callbacks. Ad-free or suppressed removes every child of the container; otherwise
     * only provider "AM" loads an AdView.
     */
    protected void initAdBanner(){
        Log.d("Applib BaseActivity ", "initAdBanner: 1");
        if (!hasFlag(1)) return;
        RelativeLayout  bannerLayout= (RelativeLayout)findViewById(IdRes.adContainer);

        bannerImage = (ImageView)findViewById(IdRes.adImage);
        if(bannerImage!=null){
            bannerImage.setImageResource(getLogoRes());

        }

        if (isAdFree() || adsSuppressed) {
            // Removing all views
            if(bannerLayout!=null && bannerLayout.getChildCount()>0){
                bannerLayout.removeAllViews();
            }

            if(bannerImage!=null) {
                bannerImage.setVisibility(View.GONE);
            }
        } else {

            AdConfig adConfig = getAdConfig();
            if(bannerLayout!=null) {
                if (adConfig.provider.equals("AM")) {
                    loadBannerAd(bannerLayout, adConfig.adUnitId);
                }
            }

            if(bannerImage!=null){
                bannerImage.setOnClickListener(createAdClickListener());
            }
        }
      // Checked last, so shouldHideAds hides the fallback image even after the branches above made
      // it clickable.
      if (shouldHideAds()) {
            if(bannerImage!=null) {
                bannerImage.setVisibility(View.GONE);
            }
      }
    }

    protected void initBillingIfNeeded() {
        if(getAdProvider() == 0) {
            initBilling();
        }
    }

    protected void openShareDialog() {
        soundOn = false;
        AppUtils.shareApp(BaseActivity.this, getCompanyName(), getPrivacyLink(), getTermsLink(), getSupportLink(), getContactLink());
    }

    /**
     * The controller and its callbacks are created once per activity, but consent initialization
     * runs again on every call.
     */
    protected void initConsent() {
        if(consentManager==null)
        {
                consentListener= new AdBannerController.BannerCallbacks(){

                    @Override
                    public void onDialogShown() {
                        onConsentShown();
                    }


                    @Override
                    public void onLoadingStarted() {
                        // Loader dialogs must be touched on the UI thread, so both loading
                        // callbacks post there.
                        runOnUiThread(()->showLoaderOnUi());
                    }

                    // When a consent check starts, the banner is rebuilt and subclasses get
                    // onConsentDismissed.
                    @Override
                    public void onCheckStarted(){
                        initAdBanner();
                        onConsentDismissed();
                    }

                    @Override
                    public void onLoadingFinished() {

                        runOnUiThread(()->dismissLoaderOnUi());

                    }
                    // Disabled buttons mean the user declined, remembered for onResume; enabled
                    // buttons mark the manager ready.
                    @Override
                    public void setButtonsEnabled(boolean enabled) {
                        onConsentAnswered();
                        if(!enabled) {
                            consentDeclined = true;
                        }else {
                            if(consentManager!=null) {
                                consentManager.setReady(true);
                            }

                        }

                    }

                    @Override
                    public void onAccepted() {
                        consentDeclined = false;
                        onConsentFinished();
                    }

                    // When enabled: if onStart already ran, ads are ready now, otherwise onStart
                    // finishes it through consentFinishedDelayed; a 3000 ms safety circuit then
                    // forces readiness if nothing else did. When disabled, the manager is ready at
                    // once.
                    @Override
                    public void setBannerEnabled(boolean enabled) {
                        if (enabled){
                            consentFinishedDelayed =true;

                            if (createFinished) {
                                    onAdsReady();
                                consentFormShown=true;
                            }
                            new Handler().postDelayed(()->applySafetyCircuit(),3000);
                        }else{
                            consentFinishedDelayed =false;
                            consentManager.setReady(true);
                            onAdsReady();
                            consentFormShown=true;
                        }

                        Log.d("Applib 268","onConsentDialogFinish: isConsentDialogFinishedDelayed = "+consentFinishedDelayed);

                        // If the manager's banner had taken over after an AdView failure, it is
                        // shown and made visible again.
                        if(exaAdsActive){
                            consentManager.showBanner(BaseActivity.this, getBannerFormat());
                            consentManager.setBannerVisibility(View.VISIBLE);
                        }

                        // Once the consent state allows ad requests, the AdView banner is rebuilt
                        // so it loads with that consent.
                        if(consentManager.canRequestAds()){
                            initAdBanner();
                        }

                    }

                    // Runs 3000 ms after the banner was enabled; if no path set consentFormShown
                    // by then, the manager is forced ready so onAdsReady still fires.
                    private void applySafetyCircuit() {
                        if (!consentFormShown){
                            consentManager.setReady(true);
                            onAdsReady();
                        }
                        Log.d("Applib 268","onConsentDialogFinish: safety circuit: onConsentDialogFinishCalled = "+consentFormShown);

                    }

                    private void dismissLoaderOnUi() {

                        dismissLoader();
                    }

                    private void showLoaderOnUi() {
                        showLoader();
                    }


                };
            // tracker is only set in onStart when analytics is enabled, so the controller may
            // receive null here.
            consentManager = new AdBannerController(this,tracker,consentListener,getConsentInformation(),createConsentDebugSettings());

        }
        consentManager.initConsent(this);

    }

    protected void openStoreFallback() {
        soundOn = false;
        AppUtils.openStorePage(BaseActivity.this);

    }

    /**
     * Flag 1024 unlocks and builds the drawer; without it the drawer is locked closed. Repeated
     * calls replace the previous drawer listener instead of stacking them.
     */
    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(IdRes.drawerLayout);
        if(hasFlag(1024)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerBackground = (ImageView) findViewById(IdRes.drawerBackground);

            if(hasFlag(1)) {
                if(drawerListener != null) {
                    drawerLayout.removeDrawerListener(drawerListener);
                }
                drawerListener = new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                      //This is done only to hide Ad Banner if shown while drawer is expanded
                        if(!AppUtils.isConsentAccepted(getApplicationContext()) && !AppUtils.isAdFree(getApplicationContext())){
                            View bannerLayout = findViewById(IdRes.adContainer);
                            if(bannerLayout == null) {
                                if(getFallbackView() == null) return;
                                bannerLayout = getFallbackView();
                            }
                            bannerLayout.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        if(!AppUtils.isConsentAccepted(getApplicationContext()) && !AppUtils.isAdFree(getApplicationContext())){
                            View bannerLayout = findViewById(IdRes.adContainer);
                            if(bannerLayout == null) {
                                if(getFallbackView() == null) return;
                                bannerLayout = getFallbackView();
                            }

                            bannerLayout.setVisibility(View.VISIBLE);
                            }
                    }
                };
                drawerLayout.addDrawerListener(drawerListener);
            }
            final ListView drawerListView = (ListView) findViewById(IdRes.drawerList);
            footerView = findViewById(IdRes.drawerFooter);
        // Uses a footer from the layout if present, inflates one only when the list has no footer
        // yet, and otherwise falls back to the menu footer id.
        if (footerView == null && drawerListView.getFooterViewsCount() == 0) {
            footerView = getLayoutInflater().inflate(LayoutRes.drawerFooter, drawerListView, false);
            drawerListView.addFooterView(footerView);
        } else if(footerView == null ){
            footerView = findViewById(IdRes.menuFooter);
        }
       if (footerView != null) {
            View ok = findViewById(IdRes.footerButton);
            if(ok != null) {
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStoreLink();
                    }
                });
            }
        }
        // The header is inflated once per activity and added only when the list has none, so
        // repeated setup calls keep a single header.
        if(headerViews == null) {
            View header = getLayoutInflater().inflate(LayoutRes.drawerHeader, drawerListView, false);
            if(header != null) {
                headerViews = new HeaderViews();
                headerViews.root = header.findViewById(IdRes.headerRoot);
                headerViews.titleView = (TextView) header.findViewById(IdRes.headerTitle);
                headerViews.iconView = (ImageView) header.findViewById(IdRes.headerIcon);
            }
            if(drawerListView.getHeaderViewsCount() == 0) drawerListView.addHeaderView(header);
        }
        HeaderConfig headerConfig = createHeaderConfig();
        if(headerConfig != null) {
            bindSideMenuHeader(headerConfig);
        }
        // A new adapter is created on each call, so menu changes made with addMenuItem are lost
        // when the drawer is set up again.
        menuAdapter = createMenuAdapter();
        drawerListView.setAdapter(menuAdapter);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected boolean shouldConfirmExit() {
        return false;
    }

    protected void onPremiumPurchaseDone() {
        refreshMenuItem(1100);
        if(hasFlag(1) && hasFlag(4096)) {
            if (consentManager != null) {
                consentManager.setReady(true);
                consentManager.setConsentGranted(true);
                consentManager.hideBannerType(getBannerFormat());
                if (!consentManager.isBannerVisible()) {
                    onAdsReady();
                }
            }
        }
    }

    /**
     * Uses the shared "APPLIB_INTERSTITIAL_TRIGGER" key, so all callers of this overload share one
     * trigger count.
     */
    protected boolean showInterstitial(int infoRes, boolean loader, AdListener adListener) {
        return showInterstitialIfTriggered(infoRes, loader, "APPLIB_INTERSTITIAL_TRIGGER", adListener);
    }

    /**
     * Mode 4096 variant: starts a consent check when consent is not granted yet, otherwise marks
     * ads ready; showConsentDialogAlt does the same with requestConsent.
     */
    protected void showConsentDialog(){
        initConsent();
        if (consentManager!=null) {
            if(!getConsentManager().consentGranted) {
                consentManager.checkConsent();


            }else {
                consentManager.setReady(true);
                onAdsReady();
                consentFormShown=true;
                Log.d("Applib 268","showConsentForm: getConsentManager().dialogShowed = "+getConsentManager().consentGranted);

            }
        }
    }

    /**
     * AppUtils.isAdAllowed decides from the preference key and infoRes whether this trigger may
     * show an ad; the result tells whether a request was started.
     */
    protected boolean showInterstitialIfTriggered(int infoRes, boolean loader, String prefsKey, AdListener adListener) {
        if(AppUtils.isAdAllowed(getApplicationContext(), prefsKey, infoRes)) {
            return requestInterstitial(loader, adListener, adTimeout);
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(gameHelper != null) {
            gameHelper.onActivityResult(requestCode, resultCode, data);
    }
        // Billing results are forwarded only for ad provider 0 and a non-null intent.
        if(getAdProvider() == 0) {
            if (billingHelper != null && data != null) {
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * In mode 4096 back is ignored while consent is pending and consent information is supplied,
     * and while interactive is false. Otherwise: close an open drawer, else the exit dialog, else
     * a 2000 ms double-press toast, else the default. Example: the first press has
     * lastBackPressTime 0, so it shows the toast; a second press 1500 ms later leaves.
     */
    @Override
    public void onBackPressed() {
        if(hasFlag(4096)) {
            if(consentManager !=null){
                if(!consentManager.isReady() && getConsentInformation()!=null) {
                 return;
                }
            }
        }
        if(interactive) {
            if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                closeDrawer();
            } else if(shouldShowExitDialog()) {
                new ExitDialog(this) {
                    @Override
                    public void onExit() {
                        BaseActivity.this.finish();
                    }
                }.show();
            } else if(shouldConfirmExit() && System.currentTimeMillis() - lastBackPressTime >= 2000) {
                lastBackPressTime = System.currentTimeMillis();
                showToast(getString(StringRes.pressBackToExit), Toast.LENGTH_SHORT);
            } else {
                super.onBackPressed();
            }
        }	
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	ActivityHelper.onConfigChanged(getApplication(), newConfig);
    }

    /**
     * Default setup with flags 1 (ads only) and game client 1; super.onCreate runs inside
     * initActivityWithFeatures.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {	
        this.initActivity(savedInstanceState, 1, 1);
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after initCommon, hence the null check.
        if(actionReceiver != null) unregisterReceiver(actionReceiver);
    	// soundOn is false when the activity left for the store or share screen, so the sound
    	// keeps playing then.
    	if(soundOn) {
    		AppUtils.stopSound();
    	}
        // The consent manager's rotation timer is cancelled only in the three consent modes.
        if(hasFlag(4096)||hasFlag(8192)||hasFlag(16384)){
            if(consentManager != null) {
                consentManager.cancelRotationTimer();
            }
        }
    	super.onDestroy();    	
    }

    @Override
    protected void onPause() {
    	if(hasFlag(1)) {
    		pauseAdView();
    	}
    	if(soundOn) {
            AppUtils.stopSound();
            logDebug("onStop - Sound");
    	}
    	super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Cleared before scheduling, so background tasks run once per pending request rather than
        // on every resume.
        if(pendingUpdate){
            pendingUpdate = false;
            scheduleBackgroundTasks();
        }
    }


    @Override
    protected void onRestart() {
        // A restart after leaving for the store or share screen re-enables stopping sound on the
        // next pause.
        soundOn = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        if(hasFlag(1)) {
            resumeAdView();
            if(hasFlag(4096)){
                // The consent dialog is re-opened only after a decline recorded by the consent
                // callback and while consent is still not granted; consentDeclined is cleared so
                // this happens once.
                if((!AppUtils.isConsentAccepted(getApplicationContext()) ||
                        !AppUtils.isAdFree(getApplicationContext()))
                        && consentDeclined && !getConsentManager().consentGranted) {
                    showConsentDialog();
                    onResumeConsentCheck();
                    consentDeclined = false;
                }
            }
        }
        // Tracking starts only while the window has focus and only for activities that are a
        // ConfigHolder.
        if (hasFocus && !AppUtils.isTrackingAllowed(this) && this instanceof ConfigHolder) {
            AppUtils.startTracking(this, ((ConfigHolder) this).getConfig());
        }

        soundOn = true;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        if(hasFlag(4)) {
            startBillingIfNeeded();
        }
        if(gameHelper != null) {
            gameHelper.onStart(this);
        }
        soundOn = true;
        if(AppUtils.isAnalyticsEnabled(this, true)) tracker = Tracker.getInstance(this);
        super.onStart();
        // features is re-read on each start so preference changes made elsewhere apply.
        features = getPrefs().getInt("Feat", defaultFeatures);
        // A RecomTask starts on every start while recommendations are enabled and the device is
        // online.
        if (isRecomEnabled()) {
            if(isOnline()) {
                new RecomTask(this).start();
            }
        }

        // The first onStart in mode 4096 completes a consent that arrived before it, then sets
        // createFinished so later consent callbacks act at once.
        if(hasFlag(4096)) {
            if (!createFinished) {
                if (consentFinishedDelayed) {
                        consentManager.setReady(true);
                        onAdsReady();
                    consentFormShown=true;
                    Log.d("Applib 268","onStart: isConsentDialogFinishedDelayed= "+consentFinishedDelayed);

                }
                Log.d("Applib 268","onStart: isOnCreateFinished = "+createFinished);

                createFinished = true;
            }
        }
    }

    @Override
    protected void onStop() {
    	if(hasFlag(4)) {
    		stopBillingIfNeeded();
    	}
        if(soundOn) {
            AppUtils.stopSound();
            logDebug("onStop - Sound");
        }
        if (gameHelper != null) {
        	// The sign-in state saved here is read back by initCommon on the next creation.
        	SharedPreferences.Editor e = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).edit();
        	e.putBoolean("GooglePlusLoggedIN", gameHelper.isSignedIn());
        	e.apply();
            gameHelper.onStop();
        }
        // An event is sent when analytics was on at start (tracker set) but is now off.
        if(tracker != null && !AppUtils.isAnalyticsEnabled(this, true)) {
            tracker.trackEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0);
        }
    	super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
        if(hasFocus && !AppUtils.isTrackingAllowed(this) && this instanceof ConfigHolder) {
            AppUtils.startTracking(getApplicationContext(), ((ConfigHolder) this).getConfig());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    protected void addMenuItem(int id, MenuItem item) {
        if(menuAdapter != null) menuAdapter.add(id, item);
    }

    /**
     * Returns false for ad-free or offline. Example with delay 10000: a runnable at 10000 ms
     * dismisses the loader and reports failure code 7864 unless interstitialLoaded was set; the
     * load itself is posted to the next loop turn. True is returned even when the provider is not
     * "AM", in which case only that timeout answers.
     */
    protected boolean requestInterstitial(boolean loader, final AdListener adListener, long delay) {
      if (AppUtils.isAdFree(getApplicationContext()) || !isOnline()) {
          return false;
      }
        // The delay becomes adTimeout, which the interstitial listener uses to reject loads
        // arriving after the window.
        this.adTimeout = delay;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoader();
                    if (adListener != null && !interstitialLoaded) {
                        adListener.onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.rennenia.applib", null, null));
                    }
                }
            }, delay);
            if (loader)showLoader();
            adRequestTime = System.currentTimeMillis();
            interstitialLoaded = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AdConfig adConfig = getCountryAdConfig();
                    if (adConfig.provider.equals("AM")) {
                        loadInterstitial(adConfig.adUnitId, adListener);
                    }
                }
            });
            return true;

    }

    protected void showConsentDialogAlt() {
        initConsent();
        if (consentManager!=null) {
            if(!getConsentManager().consentGranted) {
                consentManager.requestConsent();
            }else {
                consentManager.setReady(true);
                onAdsReady();
                consentFormShown=true;
                Log.d("Applib 274","showConsentForm: getConsentManager().dialogShowed = "+getConsentManager().consentGranted);

            }
        }

    }

    protected void showExitInterstitial(final AdListener adListener) {
        new ExitDialog(this) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }

            @Override
            public void onExit() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        }.show();
    }

    /**
     * Needs features bit 2 and no ad-free state; shouldShowExitDialog adds flag 32 on top.
     */
    protected final boolean isExitDialogEnabled() {
        return (features & 2) == 2 && !isAdFree();
    }

    /**
     * A dialog already showing is reused, so repeated calls do not stack loaders. It is
     * full-screen, transparent and not cancelable, so it stays until dismissLoader runs.
     */
    protected void showLoader() {
        Log.d("Applib 268","showLoader");
        if(loaderDialog != null && loaderDialog.isShowing()) return;
        Log.d("Applib 268","showLoader pdialog");
        loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loaderDialog.setCancelable(false);
        loaderDialog.setContentView(LayoutRes.loaderDialog);
        loaderDialog.show();
    }

    protected void stopBillingIfNeeded() {
        if(getAdProvider() == 0) {
            stopBilling();
        }
    }

    protected String getCompanyName() {
        return config == null ?  "Sample Studio" : config.getCompanyName();
    }

    protected boolean isAdFree() {
        return AppUtils.isAdFree(getApplicationContext());
    }

    /**
     * All three overloads replace the content of contentRoot and then re-run setupAds, so each
     * content change also re-runs ad and consent setup.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup v = (ViewGroup) contentRoot;
        v.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResID, v, true);
        setupAds();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup v = (ViewGroup) contentRoot;
        v.removeAllViews();
        v.addView(view);
        setupAds();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup v = (ViewGroup) contentRoot;
        v.removeAllViews();
        v.addView(view, params);
        setupAds();
    }

    protected void startBillingIfNeeded() {
        if(isOnline() && getAdProvider() == 0) startBilling();
    }

    /**
     * Needs featureFlags bit 128 and features bit 1.
     */
    protected final boolean isRecomEnabled() {
        return (hasFlag(128) && (features & 1) == 1);
    }

    /**
     * At most one ConfigUpdateTask runs at a time; false means offline or already running.
     */
    protected boolean runUpdateTask() {
        if(AppUtils.isOnline(this) && !ConfigUpdateTask.isRunning()) {
            new ConfigUpdateTask(getAdProvider()).execute(this);
            return true;
        }
        return false;
    }

    /**
     * Offline goes to the store fallback; an ad-free user gets an info dialog; otherwise, for
     * provider 0, the purchase flow starts.
     */
    protected void showPremiumInfo() {
        if(!isOnline()) {
                openStoreFallback();
        } else if(AppUtils.isAdFree(getApplicationContext())) {
            AlertDialog premiumDialog = new AlertDialog.Builder(this).create();
            premiumDialog.setTitle(StringRes.premiumDialogTitle);
            premiumDialog.setMessage(getResources().getString(StringRes.premiumDialogMessage));
            premiumDialog.show();
        } else if(getAdProvider() == 0) {
                restoreBilling();
        }
    }

    /**
     * Every bit of the argument must be set in featureFlags. features is a separate mask, tested
     * directly in isExitDialogEnabled, isAnimatedSplashEnabled, isSplashEnabled, isRateUsEnabled
     * and isRecomEnabled.
     */
    protected boolean hasFlag(int flag) {
        return (featureFlags & flag) == flag;
    }

    protected void closeDrawer() {
        if(drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    protected boolean isOnline() {
        return AppUtils.isOnline(getApplicationContext());
    }

    /**
     * Wraps the caller's listener with the timeout rules. A load within adTimeout of the request
     * is shown after delay; a later load is turned into a timeout failure, which the failure
     * handler then drops because it is also late.
     */
    protected AdListener createInterstitialListener(final AdListener adListener, final long delay) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                // Set first so the timeout runnable in requestInterstitial stays silent once
                // anything arrived.
                interstitialLoaded = true;

                    if (System.currentTimeMillis() - adRequestTime < adTimeout) {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(interstitialAd!=null){
                                    interstitialAd.show(BaseActivity.this);
                                }
                            }
                        }, delay);
                        if (adListener != null) {
                            adListener.onAdLoaded();
                        }
                    } else {
                        Log.w("Ads Failed", "timeout: " + adTimeout);
                        // Example with adTimeout 10000: a load after 12000 ms lands here, and in
                        // onAdFailedToLoad 12000 is not below 10000, so nothing is forwarded; the
                        // timeout runnable had already reported at 10000 ms.
                        onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.rennenia.applib", null,null));

                    }

            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (adListener != null) adListener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                logWarning("Interstitial Closed");
                if (adListener != null) adListener.onAdClosed();
                // The loader shown by requestInterstitial is removed once the ad closes.
                dismissLoader();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
               // Only failures inside the window count; they mark the request answered so the
               // timeout runnable does not report a second failure.
               if(System.currentTimeMillis()-adRequestTime < adTimeout) {
                   interstitialLoaded = true;
                   logWarning("Interstitial Failed To Load ErrocCode:" + loadAdError.getCode());
                   dismissLoader();
                   // In a consent mode with consent refused, the exit dialog replaces the ad and
                   // the listener gets code 7865 with the original message, domain, cause and
                   // response info instead of the original code.
                   if (hasFlag(4096) || hasFlag(8192) || hasFlag(16384)) {
                       if (consentManager != null && consentManager.isConsentRefused()) {
                           showExitInterstitial(adListener);
                           if (adListener != null)
                               adListener.onAdFailedToLoad(new LoadAdError(7865, loadAdError.getMessage(), loadAdError.getDomain(), loadAdError.getCause(), loadAdError.getResponseInfo()));

                           return;
                       }
                   }


                   if (adListener != null) adListener.onAdFailedToLoad(loadAdError);
               }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if(adListener!=null){
                    adListener.onAdImpression();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if(adListener !=null)   adListener.onAdOpened();
            }
        };
    }

    /**
     * Needs featureFlags bit 16 and features bit 64.
     */
    protected final boolean isRateUsEnabled() {
        return hasFlag(16) && (features & 64) == 64;
    }

    /**
     * Subclasses can override this to customise banner requests; by default it is the plain
     * request.
     */
    protected AdRequest createBannerRequest(){
       return buildDefaultAdRequest();
    }

    /**
     * Receives the actions registered in initCommon; each one maps to finishing, the premium
     * offer, a subclass hook, or reloading features.
     */
    public class ActionReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             switch (action) {
                 case "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST":
                 case "com.rennenia.applib.activity.AlertActivity.A4UCLOSING":
                     finish();
                     break;
                 case "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK":
                     showPremiumInfo();
                     break;
                 case "SHARE_SELECTED":
                     onShareSelected();
                     break;
                 case "RATE_US_CLICKED":
                     onRateClicked();
                     break;
                 case "a4u_config_updated":
                     features = getPrefs().getInt("Feat", defaultFeatures);
                     break;
             }
         }
     }

    /**
     * Needs featureFlags bit 256 and features bit 8.
     */
    protected final boolean isSplashEnabled() {
        return hasFlag(256) && (features & 8) == 8;
    }
    /**
     * Shared setup for every creation path: analytics for ConfigHolder activities, game helper,
     * billing with flag 4, the action receiver, then the drawer. Each call registers a new
     * receiver, and onDestroy unregisters only the last one stored.
     */
    private void initCommon() {
        if (this instanceof ConfigHolder) {
            AppUtils.initAnalytics(((ConfigHolder) this).getConfig());
        }
        soundOn = true;
        if (this instanceof GameHelper.GameHelperListener) {
            // getGameHelper creates the helper here because this activity implements the listener,
            // so the calls below have a helper.
            if (gameHelper == null) getGameHelper();
            gameHelper.setLoggedIn(getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).getBoolean("GooglePlusLoggedIN", false));
            gameHelper.setListener((GameHelper.GameHelperListener) this);
        }
        if(hasFlag(4)) {
            initBillingIfNeeded();
        }
        IntentFilter actionFilters = new IntentFilter();
        actionFilters.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        actionFilters.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        actionFilters.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        actionFilters.addAction("SHARE_SELECTED");
        actionFilters.addAction("RATE_US_CLICKED");
        actionFilters.addAction("a4u_config_updated");
        actionReceiver = new ActionReceiver();
        registerAppReceiver(actionReceiver, actionFilters);
        setupDrawer();

    }

    /**
     * Only this app may send to the receiver: not exported from API 33, a signature permission
     * (declared in the manifest) before.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
    }

    /**
     * Needs flag 32 together with features bit 2 and no ad-free state.
     */
    private boolean shouldShowExitDialog() {
        return hasFlag(32) && isExitDialogEnabled();
    }

    private void stopBilling() {
        if(billingHelper != null) {
            billingHelper.disconnect();
        }
    }

    private void startBilling() {
        if(billingHelper != null) {
            billingHelper.connect();
        }
    }

    /**
     * Also false when the app is ad-free, because isAnimatedSplashEnabled excludes that case.
     */
    private boolean isAnimatedSplash() {
        return hasFlag(512) && isAnimatedSplashEnabled();
    }

    /**
     * Runs 500 ms after being scheduled. The config update needs flag 64, provider below 2,
     * online, and more than "UpdateDelay" (default 8640000 ms, 2.4 hours) since "a4uUptime"; with
     * no stored time the default 0 makes the first check pass. The timestamp is written even when
     * runUpdateTask returns false.
     */
    private void scheduleBackgroundTasks() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasFlag(64) && getAdProvider() < 2) {
                    long a4uUptime = AppUtils.getPreferences(BaseActivity.this).getLong("a4uUptime", 0L);
                    if ((System.currentTimeMillis() - a4uUptime) > getPrefs().getLong("UpdateDelay", 8640000L) && isOnline()) {
                        runUpdateTask();
                        SharedPreferences.Editor editor = AppUtils.getPreferences(BaseActivity.this).edit();
                        editor.putLong("a4uUptime", System.currentTimeMillis());
                        editor.apply();
                    }
                }
                // Recommendations regenerate only when enabled, online and past the recommendation
                // timeout.
                if(isRecomEnabled() && isOnline()) {
                    if(shouldGenerateRecom()) startRecomService();
                }
            }
        }, 500);
    }

    private final boolean isAnimatedSplashEnabled() {
        // Needs features bit 4; also false for ad-free users, so they never get the animated
        // splash.
        return (features & 4) == 4 && !isAdFree();
    }

    /**
     * Without a dialog, or when ad-free, the content is revealed, the splash hidden and background
     * tasks scheduled. Otherwise the dialog is shown, and background tasks start only when it is
     * dismissed and the splash view exists. While the activity is finishing the dialog is neither
     * shown nor cleared.
     */
    private void showPendingDialog() {
        if (pendingDialog == null || isAdFree()) {
            contentRoot.setVisibility(View.VISIBLE);
            View animated = findViewById(IdRes.splashImage);
            if (animated != null) {
                animated.clearAnimation();
                animated.setVisibility(View.GONE);
            }
            scheduleBackgroundTasks();
        } else {
            pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    View animated = findViewById(IdRes.splashImage);
                    if (animated != null) {
                        animated.clearAnimation();
                        animated.setVisibility(View.GONE);
                        scheduleBackgroundTasks();
                    }
                }
            });
            if (!isFinishing()) {
                pendingDialog.show();
                pendingDialog = null;
            }
            // The splash drawable is dropped while the dialog is up; the view itself is hidden by
            // the dismiss listener.
            View animated = findViewById(IdRes.splashImage);
            if (animated != null) {
                animated.clearAnimation();
                ((ImageView) animated).setImageDrawable(null);
            }
        }
    }



    }
