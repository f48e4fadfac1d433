/*
 * Drives MainActivity under Robolectric to check ad and consent behaviour end to end. It covers
 * house banners that rotate after a banner no-fill, interstitial requests with their loader dialog
 * and timeout watchdog, the two-step consent banner, and how the IABTCF keys in the default
 * preferences decide whether consent counts as refused. Tests start through launch, which resets
 * those preferences and can seed IABTCF_gdprApplies before AppHost starts the activity. tearDown
 * then takes the same controller to destroy. Time moves on the main looper, with real sleeps where
 * a Timer thread or the wall clock is involved.
 */
package app.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.exatools.metaldetector.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.rennenia.metaldetector.AppHost;
import com.rennenia.metaldetector.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ads.banner.AdBannerController;
import common.AppUtils;
import dialogs.ExitDialog;
import resources.IdRes;

/** Banner, interstitial and consent through MainActivity and the ad/consent stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * Set by launch or by the alt-consent test. tearDown relies on it, so every test must start an
   * activity.
   */
  private ActivityController<? extends MainActivity> controller;
  /**
   * Collects each load failure the activity passes to listener, in arrival order. The tests count
   * it and read its codes to see which failures reached the caller.
   */
  private final List<LoadAdError> errors = new ArrayList<>();
  private final AdListener listener = new AdListener() {
    @Override public void onAdFailedToLoad(LoadAdError e) { errors.add(e); }
  };

  @After
  public void tearDown() {
    controller.pause().stop().destroy(); // ends the house-banner Timer
  }

  /**
   * null leaves gdprApplies unset, 0 means GDPR does not apply and 1 means it does. Clearing first
   * drops any consent strings and GDPR_checked_first_time left by earlier steps. commit writes
   * synchronously, so the activity sees the values as it starts. The idle then runs whatever it
   * posted during startup.
   */
  private MainActivity launch(Integer gdprApplies) {
    SharedPreferences.Editor e = prefs().edit().clear();
    if (gdprApplies != null) e.putInt("IABTCF_gdprApplies", gdprApplies);
    e.commit();
    controller = AppHost.launch(true);
    ShadowLooper.idleMainLooper();
    return controller.get();
  }

  private static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /**
   * Counts dialogs that are showing, are of the given type and, when viewId is non-zero, contain
   * that view; 0 matches any content. getShownDialogs also keeps dismissed dialogs, hence the
   * isShowing check.
   */
  private static int showing(Class<?> type, int viewId) {
    int n = 0;
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && type.isInstance(d) && (viewId == 0 || d.findViewById(viewId) != null)) n++;
    }
    return n;
  }

  /**
   * Matches any showing dialog that contains progress_dialog_lay, whatever Dialog class wraps it.
   */
  private static int loaders() { return showing(Dialog.class, R.id.progress_dialog_lay); }

  /**
   * Tells the house banner apart from other ad-layout children by being an ImageView with no id.
   * Returns null until one has been added.
   */
  private static ImageView houseBanner(MainActivity a) {
    ViewGroup adLayout = a.findViewById(IdRes.adLayout);
    for (int i = 0; i < adLayout.getChildCount(); i++) {
      View c = adLayout.getChildAt(i);
      if (c instanceof ImageView && c.getId() == View.NO_ID) return (ImageView) c;
    }
    return null;
  }

  private static int image(ImageView v) {
    // Returns the resource id the drawable was created from, or 0 while no image is set. This lets
    // 0 stand for nothing shown yet in nextImage.
    return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
  }

  /** Idles the main looper (real time, for the Timer thread) until the banner shows another image. */
  private static int nextImage(MainActivity a, int previous) throws InterruptedException {
    // Up to 100 rounds with a 20 ms sleep each, about 2 s of wall time, before failing. The sleep
    // lets the Timer thread post its change, and the next idle runs it.
    for (int i = 0; i < 100; i++) {
      ShadowLooper.idleMainLooper();
      ImageView v = houseBanner(a);
      if (v != null && image(v) != previous) return image(v);
      Thread.sleep(20);
    }
    fail("no new house banner");
    return 0;
  }

  @Test
  public void bannerNoFillRotatesHouseBannersThatOpenTheStore() throws Exception {
    // The rotation index is static and outlives a test, so it is reset to make the bike banner
    // come first.
    AdBannerController.rotationIndex = 0;
    MainActivity a = launch(null);
    int first = nextImage(a, 0);
    assertEquals(R.drawable.applib_banner_bike, first);
    ImageView banner = houseBanner(a);
    assertEquals(View.VISIBLE, banner.getVisibility());

    // The next image waits for the 30 s period, also across a pause (only the time left).
    Thread.sleep(300);
    // About a second of wall time passes here in all, far less than the 30 s period. The first
    // image must therefore still be shown after the pause and resume.
    controller.pause().resume();
    for (int i = 0; i < 10; i++) { Thread.sleep(70); ShadowLooper.idleMainLooper(); }
    assertEquals(first, image(houseBanner(a)));

    banner.performClick();
    // With a store activity available, the click is recorded as a started intent aimed at the
    // store app. Its data names the app that the bike banner advertises.
    Intent store = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("com.android.vending", store.getPackage());
    assertTrue(store.getDataString().contains("biketracker"));
    shadowOf(a.getApplication()).checkActivities(true); // no store app: a toast, no crash
    banner.performClick();
    assertEquals(a.getString(R.string.applib_activity_not_found), ShadowToast.getTextOfLatestToast());
    // Restores Robolectric's default so that later started intents are recorded again.
    shadowOf(a.getApplication()).checkActivities(false);

    // Order: bike first, ski (December-March only) next, more apps, premium last, then bike again.
    List<Integer> order = new ArrayList<>();
    order.add(first);
    int shown = first;
    // Each pass asks again for a rotating banner and records the next image. It stops when the
    // first image comes back, or at six entries, which bounds the loop if the rotation never
    // wraps.
    while (order.size() < 6 && (order.size() < 2 || shown != first)) {
      a.getConsentManager().showBanner(a, AdBannerController.BannerType.BANNER_ROTATING);
      order.add(shown = nextImage(a, shown));
    }
    int n = order.size() - 1;
    // n counts the steps back to the first image. It is 3 without the seasonal ski banner (bike,
    // more apps, premium) or 4 with it, and ski must then come second. Which case holds depends on
    // the month the test runs in.
    assertTrue(order.toString(), n == 3 || n == 4 && order.get(1) == R.drawable.applib_banner_ski);
    assertEquals(first, (int) order.get(n));
    assertEquals(R.drawable.applib_banner_more_apps, (int) order.get(n - 2));
    assertEquals(R.drawable.applib_banner_premium, (int) order.get(n - 1));
  }

  @Test
  public void interstitialNoFillClosesLoaderAndWatchdogReportsOnlyUnsettledRequests() throws Exception {
    MainActivity a = launch(0); // GDPR does not apply: consent not refused
    // The last argument is the watchdog timeout in ms. The loader shows at once, and the idle
    // delivers the no-fill, which closes the loader and passes the error on.
    assertTrue(a.requestInterstitial(true, listener, 10000));
    assertEquals(1, loaders());
    ShadowLooper.idleMainLooper();
    assertEquals(0, loaders());
    assertEquals(1, errors.size());
    assertEquals(3, errors.get(0).getCode()); // the stand-in's no fill, passed on
    // Advancing 11 s passes the 10 s timeout without a second report, because the request already
    // settled. No exit dialog appears, since consent isn't refused.
    ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    assertEquals(1, errors.size()); // settled in time: the watchdog stays silent
    assertEquals(0, showing(ExitDialog.class, 0));

    // The no fill arrives (wall clock) after the 200 ms timeout: dropped, the watchdog reports 7864.
    errors.clear();
    // Timeline: request with a 200 ms limit, then 300 ms of real sleep before the looper runs. The
    // no-fill is dropped as late, so the loader stays up and nothing is reported. 200 ms more of
    // looper time fires the watchdog, which closes the loader and reports 7864.
    assertTrue(a.requestInterstitial(true, listener, 200));
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    assertEquals(1, loaders());
    assertTrue(errors.isEmpty());
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    assertEquals(0, loaders());
    assertEquals(1, errors.size());
    assertEquals(7864, errors.get(0).getCode());
  }

  @Test
  public void interstitialFailureWithConsentRefusedShowsExitDialog() {
    // With GDPR applying and no consent strings stored, the 11 s advance ends with no loader and
    // one exit dialog. The single error reported is 7865, carrying the no-fill message.
    MainActivity a = launch(1); // GDPR applies, no purpose consents
    assertTrue(a.requestInterstitial(true, listener, 10000));
    ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    assertEquals(0, loaders());
    assertEquals(1, showing(ExitDialog.class, 0));
    assertEquals(1, errors.size());
    assertEquals(7865, errors.get(0).getCode());
    assertEquals("No fill", errors.get(0).getMessage());
  }

  /** MainActivity in consent mode 8192, which comes before the app's own 16384. */
  public static class AltConsentActivity extends MainActivity {
    /**
     * Adds 8192 to whatever flags the activity passes, so this subclass differs from MainActivity
     * only in that mode.
     */
    @Override protected void addFeatureFlags(int f) { super.addFeatureFlags(f | 8192); }
  }

  @Test
  public void altConsentModeWithConsentAcceptedAndAdFreeMarksAdsReady() {
    // gdprApplies 0 plus ad-free. The test asserts isReady right after setup, with no further
    // idling.
    prefs().edit().clear().putInt("IABTCF_gdprApplies", 0).commit(); // consent accepted
    AppUtils.setPremiumPurchased(RuntimeEnvironment.getApplication(), true);
    // Built directly rather than through AppHost.launch, so that this subclass is the activity
    // under test. controller is still set for tearDown.
    controller = Robolectric.buildActivity(AltConsentActivity.class).setup();
    assertTrue(controller.get().getConsentManager().isReady());
  }

  private static String text(MainActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * The title and both button labels tell which of the banner's two steps is on screen. The
   * container must also be visible.
   */
  private static void assertBanner(MainActivity a, String title, String accept, String decline) {
    assertEquals(View.VISIBLE, a.findViewById(IdRes.bannerContainer).getVisibility());
    assertEquals(title, text(a, IdRes.titleText));
    assertEquals(accept, text(a, IdRes.acceptButton));
    assertEquals(decline, text(a, IdRes.declineButton));
  }

  @Test
  public void consentBannerStepsFromPrivacyTextToConsentTextAndForm() {
    MainActivity a = launch(1); // consent required and refused
    View container = a.findViewById(IdRes.bannerContainer);
    // The idle delivers the consent-info update. That closes the loader and reveals the banner on
    // its privacy step.
    a.showConsentDialog();
    assertEquals(View.GONE, container.getVisibility()); // waits for the info update
    assertEquals(1, loaders());
    ShadowLooper.idleMainLooper();
    assertEquals(0, loaders());
    assertBanner(a, "Your privacy", "Continue", "Consent options");
    assertEquals(a.getString(R.string.applib_privacy_text1) + "\n\nYou can change your choice at any time.",
        text(a, IdRes.messageText));

    // Continue leads to the consent step with Consent options and Dismiss. Dismiss hides the whole
    // banner.
    a.findViewById(IdRes.acceptButton).performClick(); // Continue
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the texts change after a fade-out
    assertBanner(a, "Ads and consent", "Consent options", "Dismiss");
    assertTrue(text(a, IdRes.messageText).contains("Open the consent options to review"));
    a.findViewById(IdRes.declineButton).performClick(); // Dismiss
    assertEquals(View.GONE, container.getVisibility());

    a.showConsentDialog(); // not yet checked: starts over on the privacy text
    ShadowLooper.idleMainLooper();
    assertBanner(a, "Your privacy", "Continue", "Consent options");
    AdBannerController cm = a.getConsentManager();
    // Consent options on the privacy step hides the banner and sets GDPR_checked_first_time.
    // isBannerVisible stays true while the form is pending. After the form closes with consent
    // still refused, the banner returns on the consent step.
    a.findViewById(IdRes.declineButton).performClick(); // Consent options: the form
    assertEquals(View.GONE, container.getVisibility());
    assertTrue(cm.isBannerVisible()); // while the form loads / is open
    assertTrue(prefs().getBoolean("GDPR_checked_first_time", false));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // The form reported its dismissal, consent is still refused: back on the consent text.
    assertBanner(a, "Ads and consent", "Consent options", "Dismiss");

    // Removing the flag shows that Consent options on the consent step also sets it. This time the
    // banner stays hidden after the form closes, and no loader is left.
    prefs().edit().remove("GDPR_checked_first_time").commit();
    a.findViewById(IdRes.acceptButton).performClick(); // Consent options again
    assertTrue(prefs().getBoolean("GDPR_checked_first_time", false));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertFalse(cm.isBannerVisible()); // not opened from the privacy text: stays hidden
    assertEquals(0, loaders());

    a.showConsentDialog(); // checked once: opens straight on the consent text
    ShadowLooper.idleMainLooper();
    assertBanner(a, "Ads and consent", "Consent options", "Dismiss");
  }

  @Test
  public void privacyLinkSpansTheMarkedWordsAndOpensTheForm() {
    MainActivity a = launch(1);
    a.showConsentDialog();
    ShadowLooper.idleMainLooper();
    TextView message = a.findViewById(IdRes.messageText);
    Spanned text = (Spanned) message.getText();
    // The ^ marks around the linked words are stripped, and exactly one ClickableSpan covers those
    // words.
    assertEquals(-1, text.toString().indexOf('^'));
    ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
    assertEquals(1, links.length);
    assertEquals("change your choice",
        text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

    // Clicking the span acts like Consent options: the banner hides while the form runs, then
    // comes back on the consent step.
    links[0].onClick(message);
    assertEquals(View.GONE, a.findViewById(IdRes.bannerContainer).getVisibility());
    assertTrue(a.getConsentManager().isBannerVisible());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // The form was shown and dismissed; consent still refused: the banner comes back.
    assertBanner(a, "Ads and consent", "Consent options", "Dismiss");
  }

  @Test
  public void consentRefusedFollowsTheIabtcfBits() {
    AdBannerController cm = launch(1).getConsentManager();
    String li = "0100001011"; // legitimate interests at 1, 6, 8, 9
    String vendors = new String(new char[754]).replace('\0', '0') + "1"; // index 754
    // Refused at first, since GDPR applies and no consent strings exist. Purposes "1", the four
    // legitimate-interest bits and vendor index 754 in both vendor strings together make it not
    // refused.
    assertTrue(cm.isConsentRefused());
    consent("1", li, vendors, vendors);
    assertFalse(cm.isConsentRefused());
    // Removing gdprApplies while consent is granted keeps it not refused. With purposes set to "0"
    // and the key still missing, it is refused.
    prefs().edit().remove("IABTCF_gdprApplies").commit();
    assertFalse(cm.isConsentRefused());
    consent("0", li, vendors, vendors); // a missing gdprApplies counts as applying
    assertTrue(cm.isConsentRefused());
    // Clearing any one of the four legitimate-interest bits, with everything else granted, is
    // enough to make consent refused.
    for (int bit : new int[] { 1, 6, 8, 9 }) {
      consent("1", li.substring(0, bit) + "0" + li.substring(bit + 1), vendors, vendors);
      assertTrue("LI " + bit, cm.isConsentRefused());
    }
    // Index 754 must be set in both vendor strings. Shifting it to 753 in either string, or
    // cutting the string to 754 characters so that the index is missing, makes consent refused.
    String shifted = vendors.substring(1) + "0"; // index 753 set, 754 not
    consent("1", li, shifted, vendors);
    assertTrue(cm.isConsentRefused());
    consent("1", li, vendors, shifted);
    assertTrue(cm.isConsentRefused());
    consent("1", li, vendors, vendors.substring(0, 754)); // too short
    assertTrue(cm.isConsentRefused());
    // With everything cleared and gdprApplies 0, consent is not refused even though no consent
    // strings exist.
    prefs().edit().clear().putInt("IABTCF_gdprApplies", 0).commit();
    assertFalse(cm.isConsentRefused());
  }

  private static void consent(String purposes, String li, String vendors, String vendorLi) {
    // commit writes synchronously, so the next isConsentRefused call reads these four strings.
    prefs().edit().putString("IABTCF_PurposeConsents", purposes)
        .putString("IABTCF_PurposeLegitimateInterests", li)
        .putString("IABTCF_VendorConsents", vendors)
        .putString("IABTCF_VendorLegitimateInterests", vendorLi).commit();
  }
}
