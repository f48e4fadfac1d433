/*
 * Launches MainActivity through AppHost under Robolectric and checks the drawer menu with its
 * actions, back-press handling, the about dialog, and remove-ads when billing reports unpaid. It
 * also covers the rate-us prompt with its answers, and the remote config fetch followed by the
 * startup dialog. Menu rows are reached by adapter item id through rows and click, not by
 * position. Library preferences such as Feat, APP_FIRST_ENTER_TIME and a4uUptime are seeded before
 * launch to choose which features run. Results are read from shadows of dialogs, toasts, started
 * intents and broadcasts.
 */
package app.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.exatools.metaldetector.R;
import com.google.android.gms.ads.AdView;
import com.rennenia.metaldetector.AppHost;
import com.rennenia.metaldetector.activities.MainActivity;

import adconfig.ConfigUpdateTask;
import common.AppUtils;
import dialogs.ExitDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import menu.MenuAdapter;
import resources.IdRes;
import startup.LoadResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The drawer menu, back press, about, the unpaid premium entry, rate-us and the remote config. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest
{
  /**
   * lib is the AppUtils preference store that holds Feat, the config uptime, the first-entry time
   * and the rate-us and premium keys.
   */
  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences lib = AppUtils.getPreferences(app);

  @Test
  public void menuHeaderRowsAndBackPress()
  {
    lib.edit().putLong("a4uUptime", System.currentTimeMillis()).commit(); // config is fresh: no update
    MainActivity a = AppHost.launch(true).get();
    shadowOf(a).setIsTaskRoot(false); // a root activity would only be moved back by the platform
    ListView list = a.findViewById(IdRes.drawerList);
    View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
    assertEquals("Metal Detector", ((TextView) header.findViewById(IdRes.headerTitle)).getText().toString());
    ImageView logo = header.findViewById(IdRes.headerIcon);
    assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    // Default rows are 1000 to 1400 in steps of 100. Later tests use 1100 as remove-ads, 1200 as
    // rate, 1300 as share and 1400 as about. The rate-us row 1500 is absent until the prompt has
    // been shown.
    assertEquals(Arrays.asList(1000L, 1100L, 1200L, 1300L, 1400L), rows(a));
    // Opened without animation so it is fully open before the first back press, which must close
    // it and not count toward exit.
    a.getDrawerLayout().openDrawer(Gravity.START, false);
    a.onBackPressed();
    // Drawing the decor onto a 320x470 bitmap after each 100 ms step advances the slide, for at
    // most ten steps (1 s).
    Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
    for (int i = 0; i < 10 && a.getDrawerLayout().isDrawerOpen(Gravity.START); i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      a.getWindow().getDecorView().draw(frame); // the drawer slides shut frame by frame
    }
    assertFalse(a.getDrawerLayout().isDrawerOpen(Gravity.START));
    // The first back press was spent on the drawer, so no exit toast yet. The next one shows the
    // toast and keeps the activity, and the third finishes it.
    assertNull(ShadowToast.getLatestToast());
    a.onBackPressed();
    assertEquals(a.getString(R.string.applib_press_back_to_exit), ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void exitDialogFromConfigUnlessAdFree()
  {
    // Feat 2 makes a back press open the exit dialog in place of the toast.
    lib.edit().putInt("Feat", 2).commit();
    MainActivity a = AppHost.launch(true).get();
    a.onBackPressed();
    Dialog exit = ShadowDialog.getLatestDialog();
    assertTrue(exit instanceof ExitDialog);
    assertNull(ShadowToast.getLatestToast());
    // The button is found by its label anywhere in the dialog's view tree.
    withText(exit.getWindow().getDecorView(), a.getString(R.string.applib_lib_exit)).performClick();
    assertFalse(exit.isShowing());
    assertTrue(a.isFinishing());
    // ad-free: no remove-ads row and back asks with the toast, not the exit dialog
    AppUtils.setPremiumPurchased(app, true);
    MainActivity b = AppHost.launch(true).get();
    assertFalse(rows(b).contains(1100L));
    b.onBackPressed();
    // The count stays at one, the dialog from activity a, so b showed the toast and no dialog of
    // its own.
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ExitDialog).count());
    assertEquals(a.getString(R.string.applib_press_back_to_exit), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aboutDialog()
  {
    MainActivity a = AppHost.launch(true).get();
    // 1400 is the about row.
    click(a, 1400);
    Dialog about = ShadowDialog.getLatestDialog();
    assertTrue(about.isShowing());
    assertEquals("Version 1.0.0.1{22.6}", ((TextView) about.findViewById(R.id.version_about)).getText().toString());
    about.findViewById(R.id.about_www_privacy).performClick();
    // next pops the oldest unread started intent, so each pop matches the click just before it.
    Intent privacy = next();
    assertEquals(Intent.ACTION_VIEW, privacy.getAction());
    assertTrue(privacy.getDataString().startsWith("https://sample-studio.example/privacypolicy/"));
    about.findViewById(R.id.about_us_main_mail).performClick();
    // The started intent wraps the send intent in EXTRA_INTENT, and the address comes from its
    // EXTRA_EMAIL.
    Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    about.findViewById(R.id.about_us_close).performClick();
    assertFalse(about.isShowing());
    // no consent form here: the entry is hidden, the fallback is the app's settings page
    click(a, 1400);
    View settings = ShadowDialog.getLatestDialog().findViewById(R.id.about_www_privacy_settings);
    assertEquals(View.GONE, settings.getVisibility());
    // Clicking the hidden view still runs its handler, which opens the application-details
    // settings page for this package.
    settings.performClick();
    Intent fallback = next();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.getAction());
    assertEquals("package:" + a.getPackageName(), fallback.getDataString());
    // GDPR applies: the entry opens the consent form through the controller (loader while it runs)
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 1).commit();
    click(a, 1400);
    settings = ShadowDialog.getLatestDialog().findViewById(R.id.about_www_privacy_settings);
    assertEquals(View.VISIBLE, settings.getVisibility());
    // A loader shows while the consent form runs and is gone after one idle. No activity is
    // started on this path.
    settings.performClick();
    Dialog loader = ShadowDialog.getLatestDialog();
    assertNotNull(loader.findViewById(R.id.progress_dialog_lay));
    assertTrue(loader.isShowing());
    ShadowLooper.idleMainLooper();
    assertFalse(loader.isShowing());
    assertNull(next());
  }

  @Test
  public void rateUsPromptAfter20HoursAndItsAnswers()
  {
    // Feat 64 enables the prompt, with first entry 21 hours ago. The prompt does not appear during
    // launch, only after 200 ms of looper time.
    lib.edit().putInt("Feat", 64).putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).commit();
    MainActivity a = AppHost.launch(true).get();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    assertEquals("Rate Metal Detector", shadowOf(prompt).getTitle().toString());
    assertTrue(lib.getBoolean("RATE_US_SHOWN", false));
    // shown, not answered: opening the drawer adds the rate-us row
    a.getDrawerLayout().openDrawer(Gravity.START, false);
    ShadowLooper.idleMainLooper();
    assertTrue(rows(a).contains(1500L));
    // Each answer is broadcast and handled by RateUsReceiver. Cancel sets RATE_US_CANCELED and
    // keeps row 1500. Rated drops the row and opens the market page. Low rate also drops the row,
    // clears the flag and opens a mail address.
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(lib.getBoolean("RATE_US_CANCELED", false));
    assertTrue(rows(a).contains(1500L));
    // showRateUsDialog reopens the prompt on demand, so each answer can be tried in turn on one
    // activity.
    a.showRateUsDialog();
    answer(AlertDialog.BUTTON_POSITIVE);
    assertFalse(rows(a).contains(1500L));
    assertEquals("market://details?id=com.exatools.metaldetector", next().getDataString());
    a.showRateUsDialog();
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(rows(a).contains(1500L));
    a.showRateUsDialog();
    answer(AlertDialog.BUTTON_NEUTRAL);
    assertFalse(rows(a).contains(1500L));
    assertFalse(lib.getBoolean("RATE_US_CANCELED", true));
    assertEquals("mailto:help@mail.example", next().getDataString());
    List<String> sent = new ArrayList<>();
    // The four answers went out in the order clicked. Their actions are what RateUsReceiver
    // compares against to tell cancel from the rest.
    for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) sent.add(i.getAction());
    assertEquals(Arrays.asList("broadcast_rate_us_cancel_clicked", "broadcast_rate_us_rated_clicked",
        "broadcast_rate_us_cancel_clicked", "broadcast_rate_us_low_rate_clicked"), sent);
  }

  @Test
  public void noRateUsPromptAt19HoursOrWithoutFeature()
  {
    long now = System.currentTimeMillis();
    // One launch has the feature but only 19 hours since first entry. The other has 21 hours but
    // Feat 0. Neither prompts, so both bit 64 and an elapsed time between 19 and 21 hours are
    // required.
    lib.edit().putInt("Feat", 64).putLong("APP_FIRST_ENTER_TIME", now - TimeUnit.HOURS.toMillis(19)).commit();
    AppHost.launch(true);
    lib.edit().putInt("Feat", 0).putLong("APP_FIRST_ENTER_TIME", now - TimeUnit.HOURS.toMillis(21)).commit();
    AppHost.launch(true);
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // past 200 ms, before the config update
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(lib.getBoolean("RATE_US_SHOWN", false));
  }

  @Test
  public void removeAdsAnswersUnpaid()
  {
    MainActivity a = AppHost.launch(true).get();
    // The progress dialog is shut after the idle, and PREMIUM_PURCHASED is written, yet the app
    // stays with ads. The row stays, an AdView fills the container and the advert layout keeps a
    // positive height.
    click(a, 1100);
    ShadowLooper.idleMainLooper();
    Dialog connecting = ShadowDialog.getLatestDialog();
    assertTrue(connecting instanceof ProgressDialog);
    assertFalse(connecting.isShowing());
    assertTrue(lib.contains("PREMIUM_PURCHASED"));
    assertFalse(AppUtils.isAdFree(a));
    assertTrue(rows(a).contains(1100L));
    assertTrue(((RelativeLayout) a.findViewById(IdRes.adContainer)).getChildAt(0) instanceof AdView);
    assertTrue(a.findViewById(R.id.main_advert_layout).getLayoutParams().height > 0);
  }

  @Test
  public void shareRateAndFooterStoreLink()
  {
    MainActivity a = AppHost.launch(true).get();
    String store = a.getString(R.string.applib_default_store_link);
    // 1300 opens a share chooser whose text contains the store link, and 1200 opens the market
    // page. Started intents are popped in click order.
    click(a, 1300);
    Intent chooser = next();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(store));
    click(a, 1200);
    Intent rate = next();
    assertEquals(Intent.ACTION_VIEW, rate.getAction());
    assertEquals("market://details?id=com.exatools.metaldetector", rate.getDataString());
    a.findViewById(IdRes.footerButton).performClick();
    Intent footer = next();
    assertEquals(Intent.ACTION_VIEW, footer.getAction());
    assertEquals(a.getString(R.string.applib_footer_link), footer.getDataString());
  }

  @Test
  public void remoteConfigAfterFirstResumeThenStartupDialog() throws Exception
  {
    MainActivity a = AppHost.launch(true).get();
    // Right after launch the update isn't running and no uptime is stored. It starts once 500 ms
    // of looper time pass.
    assertFalse(ConfigUpdateTask.isRunning());
    assertEquals(0, lib.getLong("a4uUptime", 0));
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertTrue(ConfigUpdateTask.isRunning());
    // waitFor polls in real time while the fetch runs in the background. It ends when the served
    // Feat (78) is stored and the task has stopped. The uptime is then set, and the first
    // broadcast is a4u_config_updated.
    waitFor(() -> lib.getInt("Feat", 0) == 78 && !ConfigUpdateTask.isRunning());
    assertTrue(lib.getLong("a4uUptime", 0) > 0);
    assertEquals("a4u_config_updated", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    ShadowLooper.idleMainLooper();
    // the running activity re-reads Feat: bit 2 now routes back through the exit dialog
    a.onBackPressed();
    assertTrue(ShadowDialog.getLatestDialog() instanceof ExitDialog);
    // a later start with the served Feat runs the animated splash: the startup message is fetched
    // at 600 ms and shown at 3000 ms, the content appears at 3700 ms
    MainActivity b = AppHost.launch(true).get();
    // The served Feat turns on the animated splash, so content starts invisible.
    assertEquals(View.INVISIBLE, b.findViewById(IdRes.contentFrame).getVisibility());
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    Thread.sleep(2000); // the stand-in server on 127.0.0.1 answers the fetch
    // 600 ms plus 2400 ms of looper time reaches the 3000 ms mark, where the startup dialog must
    // be showing. 700 ms more reaches 3700 ms, where the content frame turns visible.
    ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
    AlertDialog startup = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(startup instanceof LoadResult && startup.isShowing());
    assertEquals("Tip", shadowOf(startup).getTitle().toString());
    assertTrue(shadowOf(startup).getMessage().toString().startsWith("Move the phone slowly"));
    ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    assertEquals(View.VISIBLE, b.findViewById(IdRes.contentFrame).getVisibility());
    // After the startup dialog is dismissed and the looper idles, the splash image is gone.
    startup.dismiss();
    ShadowLooper.idleMainLooper();
    assertEquals(View.GONE, b.findViewById(IdRes.splashImage).getVisibility());
  }

  private static void answer(int button)
  {
    // Idling afterwards delivers the answer's broadcast and its menu change before the test checks
    // rows.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  private static Intent next()
  {
    // Returns the oldest started intent not yet read, or null if there is none.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * A HeaderViewListAdapter wraps MenuAdapter because of the header view. The wrapped adapter
   * holds only the menu rows, so ids and positions exclude the header.
   */
  private static MenuAdapter menu(MainActivity a)
  {
    ListView list = a.findViewById(IdRes.drawerList);
    return (MenuAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
  }

  private static List<Long> rows(MainActivity a)
  {
    List<Long> ids = new ArrayList<>();
    for (int i = 0; i < menu(a).getCount(); i++) ids.add(menu(a).getItemId(i));
    return ids;
  }

  private static void click(MainActivity a, int id)
  {
    MenuAdapter menu = menu(a);
    // Looks up the row's position by its id, builds its view and clicks it, so the id must
    // currently be in the menu.
    menu.getView(rows(a).indexOf((long) id), null, a.findViewById(IdRes.drawerList)).performClick();
  }

  private static View withText(View v, String text)
  {
    // Depth-first search for the first TextView whose text equals the label. contentEquals
    // compares against any CharSequence, Spanned included. Returns null if nothing matches.
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = withText(((ViewGroup) v).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  private static void waitFor(BooleanSupplier done)
  {
    // At most 100 rounds of 50 ms (about 5 s), idling after each so that posted results arrive. An
    // interrupt fails the test, and so does the final assert if the condition never held.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.getAsBoolean());
  }
}
