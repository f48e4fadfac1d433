/*
 * Drives MainActivity through AppHost with a launcher intent and checks its reactions. These cover
 * readings smoothed into the number, the bars and the chart; beep and vibration feedback; dialogs
 * for calibration, settings and a missing sensor; the sound button; and state kept across
 * recreation. Several tests write preferences before launch, so the activity starts from a chosen
 * setup. PoolShadow keeps the feedback SoundPool in a static field, so the beep helpers can read
 * its playbacks without a reference to the activity.
 */
package com.rennenia.metaldetector.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.exatools.metaldetector.R;
import com.rennenia.metaldetector.AppHost;
import com.rennenia.metaldetector.MetalApplication;
import com.rennenia.metaldetector.views.ChartView;
import com.rennenia.metaldetector.views.GridBackgroundView;

import common.AppUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * MainActivity, started as Android starts it (AppHost). FeedbackManager is a process-wide
 * singleton that keeps the first test's SoundPool, so the beep test runs first: methods run in name
 * order, "beeps..." first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PoolShadow.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
  /** Remembers the SoundPool FeedbackManager creates, so its playbacks can be read. */
  @Implements(SoundPool.class)
  public static class PoolShadow extends ShadowSoundPool
  {
    /**
     * Holds whichever pool most recently set a load listener; the beep test reads
     * FeedbackManager's pool from here.
     */
    static SoundPool last;
    /**
     * Robolectric injects the real SoundPool that this shadow belongs to.
     */
    @RealObject SoundPool pool;

    /**
     * Registering a load listener is the point where the pool becomes known; the call goes through
     * to the superclass, so load notifications still reach the app's listener.
     */
    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener)
    {
      super.setOnLoadCompleteListener(listener);
      last = pool;
    }
  }

  /**
   * This is the same default store where the app keeps "sounds", "vibration", "calibration" and
   * "black_bg".
   */
  private static SharedPreferences prefs()
  {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /**
   * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs only
   * tasks that are already due.
   */
  private static void idle(long ms)
  {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }

  /**
   * Returns the resource id that the background drawable was inflated from, so the sound icon can
   * be compared with drawable ids.
   */
  private static int bg(View v)
  {
    return shadowOf(v.getBackground()).getCreatedFromResId();
  }

  private static <T extends View> T view(MainActivity a, int id)
  {
    return a.findViewById(id);
  }

  /**
   * Each reading closes 40% of the gap to the input, so forty equal readings leave 0.6^40, about
   * 1.3e-9, of the starting gap, and the shown integer equals the value.
   */
  private static void settle(float value)
  {
    for (int i = 0; i < 40; i++) AppHost.reading(value, 0, 0);
  }

  /**
   * Lists the playbacks of the beep resource on the captured pool; loop 0 is a single shot and -1
   * loops until stopped.
   */
  private static List<ShadowSoundPool.Playback> beeps()
  {
    return shadowOf(PoolShadow.last).getResourcePlaybacks(R.raw.beep);
  }

  @Test
  public void beepsFromSixtyContinuousFromHundredAndLoaderPausesFeedback()
  {
    // Turns sounds and vibration on and calibration off, so no guide dialog covers the screen and
    // feedback is enabled from the start.
    prefs().edit().putBoolean("sounds", true).putBoolean("vibration", true)
        .putBoolean("calibration", false).commit();
    ActivityController<MainActivity> c = AppHost.launch(true);
    MainActivity a = c.get();
    // Marks the beep as loaded; the shadow records play calls as playbacks from here on.
    shadowOf(PoolShadow.last).notifyResourceLoaded(R.raw.beep, true);
    Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);

    AppHost.reading(60, 0, 0); // interval 20000 / 60 = 333 ms; the loop's first pulse is at 1000 ms
    // Steps one millisecond at a time, up to 1100, so the first pulse is caught wherever its start
    // offset falls.
    for (int i = 0; i < 1100 && beeps().isEmpty(); i++) idle(1);
    assertEquals(1, beeps().size());
    assertEquals(0, beeps().get(0).loop);
    // 332 ms after the first beep there is still only one; at 333 ms, which is the integer 20000 /
    // 60, the second beep comes.
    idle(332);
    assertEquals(1, beeps().size());
    idle(1);
    assertEquals(2, beeps().size());
    // After the resume, a third beep comes 334 ms later, so the loop restarts its timing rather
    // than keeping the old phase.
    c.pause().resume(); // the pause stops the beep loop, the resume starts it again
    idle(334);
    assertEquals(3, beeps().size());

    AppHost.reading(57.5f, 0, 0); // 60 + 0.4 * (57.5 - 60) = 59: below 60, no beeps
    // Clears the earlier playbacks so the counts below include only what follows the drop below
    // 60.
    shadowOf(PoolShadow.last).clearPlayed();
    idle(3000);
    assertEquals(0, beeps().size());

    AppHost.reading(161.5f, 0, 0); // 59 + 0.4 * 102.5 = 100: continuous beep and vibration
    // At 100 the pulses give way to one looping playback, and the vibrator is asked for 9999999
    // ms, so it runs for as long as the level stays.
    assertEquals(1, beeps().size());
    assertEquals(-1, beeps().get(0).loop);
    assertTrue(shadowOf(vibrator).isVibrating());
    assertEquals(9999999L, shadowOf(vibrator).getMilliseconds());

    // Showing the loader pauses the feedback, which stops the vibrator; closing the loader brings
    // it back.
    a.showLoaderDialog();
    Dialog loader = ShadowDialog.getLatestDialog();
    assertTrue(loader.isShowing());
    assertNotNull(loader.findViewById(R.id.progress_dialog_lay));
    assertFalse(shadowOf(vibrator).isVibrating());
    a.closeLoader();
    assertFalse(loader.isShowing());
    assertTrue(shadowOf(vibrator).isVibrating());
    assertEquals(1, beeps().size()); // the looping stream is resumed, not played again
  }

  @Test
  public void calibrationGuideDontShowAgainAndNoSensorDialog()
  {
    // There is no magnetometer and no calibration preference, so two dialogs show: the calibration
    // guide first, then the no-sensor notice.
    ActivityController<MainActivity> c = AppHost.launch(false);
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    assertEquals(2, shown.size());
    AlertDialog guide = (AlertDialog) shown.get(0);
    // 14 is Android's SCREEN_ORIENTATION_LOCKED while the guide is up; after OK, 10 is
    // SCREEN_ORIENTATION_FULL_SENSOR.
    assertEquals(14, c.get().getRequestedOrientation());
    ((android.widget.CheckBox) guide.findViewById(R.id.calibration_cbx)).setChecked(true);
    // Ticking "don't show again" before OK is what writes calibration as false.
    guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the dismissal that the button click posted to the looper.
    idle(0);
    assertFalse(guide.isShowing());
    assertFalse(prefs().getBoolean("calibration", true));
    assertEquals(10, c.get().getRequestedOrientation());
    assertNoSensorDialog(shown.get(1));

    // The second launch shares the stored preferences, so the guide is skipped; the count reaches
    // 3 because the shown-dialog list also keeps the first launch's two dialogs.
    c.pause().stop().destroy();
    AppHost.launch(false);
    assertEquals(3, ShadowDialog.getShownDialogs().size()); // only the no-sensor dialog
    assertNoSensorDialog(ShadowDialog.getLatestDialog());
  }

  /**
   * Passes only for a dialog that is showing and has exactly one view whose text matches the
   * no-sensor message.
   */
  private static void assertNoSensorDialog(Dialog d)
  {
    assertTrue(d.isShowing());
    ArrayList<View> found = new ArrayList<>();
    d.getWindow().getDecorView().findViewsWithText(found, "no magnetic field sensor", View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, found.size());
  }

  @Test
  public void chartPointsSurviveRecreation()
  {
    ActivityController<MainActivity> c = AppHost.launch(true);
    // Records the dialog count, so any dialog shown by recreation would make the last check fail.
    int dialogs = ShadowDialog.getShownDialogs().size();
    // The magnitudes are 50, then the smoothed 90, as in the measurement test.
    AppHost.reading(30, 40, 0);
    AppHost.reading(90, 120, 0);
    // Recreation destroys the activity and builds a new one; the new ChartView must still hold
    // both points.
    c.recreate();
    ChartView chart = view(c.get(), R.id.chart_view);
    assertEquals(2, chart.getDataPoints().size());
    assertEquals(50, chart.getDataPoints().get(0).value);
    assertEquals(90, chart.getDataPoints().get(1).value);
    assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no calibration guide again
  }

  @Test
  public void measureFiltersReadingsIntoNumberBarsAndChart()
  {
    MainActivity a = AppHost.launch(true).get();
    TextView value = view(a, R.id.main_value_tv);
    ProgressBar bar = view(a, R.id.main_value_progress);
    ProgressBar bar1000 = view(a, R.id.main_value_1000_progress);
    ProgressBar bar2000 = view(a, R.id.main_value_2000_progress);
    ChartView chart = view(a, R.id.chart_view);

    // The first reading sets the filter state directly, so the number and the main bar both show
    // 50 at once.
    AppHost.reading(30, 40, 0); // first reading as is: |(30, 40, 0)| = 50
    assertEquals("50", value.getText().toString());
    assertEquals(50, bar.getProgress());
    AppHost.reading(90, 120, 0); // 40% of the way: (54, 72, 0) -> 90, not 150
    assertEquals("90", value.getText().toString());
    assertEquals(90, bar.getProgress());
    // Each reading adds one chart point, so two readings give two points.
    assertEquals(2, chart.getDataPoints().size());
    assertEquals(90, chart.getDataPoints().getLast().value);

    // The main bar stops at 200, the 1000 marker turns on at 1000, and the 2000 marker turns on at
    // 2000. Rows run in order because each settle starts from the previous value: 200 to 199
    // checks the cap edge, and 150 last checks that the bar leaves the cap.
    int[][] cases = { // value, main bar, 1000 marker, 2000 marker
        { 2000, 200, 1, 1 }, { 199, 199, 0, 0 }, { 200, 200, 0, 0 }, { 999, 200, 0, 0 },
        { 1000, 200, 1, 0 }, { 1999, 200, 1, 0 }, { 2000, 200, 1, 1 }, { 150, 150, 0, 0 } };
    for (int[] k : cases) {
      settle(k[0]);
      // The message prefix names the failing case.
      String at = "at " + k[0];
      assertEquals(at, String.valueOf(k[0]), value.getText().toString());
      assertEquals(at, k[1], bar.getProgress());
      assertEquals(at, k[2], bar1000.getProgress());
      assertEquals(at, k[3], bar2000.getProgress());
      assertEquals(at, k[0], chart.getDataPoints().getLast().value);
    }
  }

  @Test
  public void settingsDialogFromSideMenu()
  {
    // With calibration off, the latest dialog after the click is the settings dialog.
    prefs().edit().putBoolean("calibration", false).commit();
    MainActivity a = AppHost.launch(true).get();
    ListView list = view(a, R.id.applib_drawer_list);
    ListAdapter adapter = list.getAdapter();
    // Finds the row with item id 1000 and clicks the view the adapter builds for it.
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItemId(i) == 1000) adapter.getView(i, null, list).performClick();
    }
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());

    // Each checkbox writes its preference at once, before OK is pressed.
    d.findViewById(R.id.sound_cbx).performClick();
    assertTrue(prefs().getBoolean("sounds", false));
    d.findViewById(R.id.vibration_cbx).performClick();
    assertTrue(prefs().getBoolean("vibration", false));
    d.findViewById(R.id.keep_screen_on_cbx).performClick();
    // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; the first click sets it on the window
    // and the second click clears it.
    assertEquals(128, a.getWindow().getAttributes().flags & 128);
    d.findViewById(R.id.keep_screen_on_cbx).performClick();
    assertEquals(0, a.getWindow().getAttributes().flags & 128);
    assertFalse(prefs().getBoolean("keep_screen_on", true));
    d.findViewById(R.id.dialog_settings_analytics_cbx).performClick();
    assertFalse(AppUtils.isAnalyticsEnabled(a, true));

    // On the default dark theme, the main background is a gradient and the grid is drawn only in
    // the light bound colour.
    View main = view(a, R.id.main_bg_layout);
    TextView value = view(a, R.id.main_value_tv);
    int light = a.getColor(R.color.GraphBounds);
    int dark = a.getColor(R.color.GraphBoundsDark);
    assertTrue(main.getBackground() instanceof GradientDrawable);
    assertTrue(gridPixels(a, light) > 0);
    assertEquals(0, gridPixels(a, dark));
    // Pressing this switches to the light theme: a plain white background (-1 is opaque white)
    // with dark text and a dark grid.
    d.findViewById(R.id.background_color_btn).performClick();
    assertFalse(prefs().getBoolean("black_bg", true));
    assertEquals(-1, ((ColorDrawable) main.getBackground()).getColor());
    assertEquals(dark, value.getCurrentTextColor());
    assertTrue(gridPixels(a, dark) > 0);
    assertEquals(0, gridPixels(a, light));
    // The text next to the button toggles the same preference back, which restores the gradient
    // and the light text.
    d.findViewById(R.id.background_color_text).performClick();
    assertTrue(prefs().getBoolean("black_bg", false));
    assertTrue(main.getBackground() instanceof GradientDrawable);
    assertEquals(light, value.getCurrentTextColor());

    View soundsButton = view(a, R.id.sounds_btn);
    assertEquals(R.drawable.music_off, bg(soundsButton)); // the checkbox alone changes no image
    // Records the count, so the dialog shown after OK can be found by its index.
    int dialogs = ShadowDialog.getShownDialogs().size();
    // OK applies the sounds choice to the button image.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
    assertFalse(d.isShowing());
    assertEquals(R.drawable.music_on, bg(soundsButton));
    // the interstitial's loader (MainActivity's own); the stand-in's no-fill then takes it down
    assertNotNull(ShadowDialog.getShownDialogs().get(dialogs).findViewById(R.id.progress_dialog_lay));
  }

  /** How many pixels of the grid, drawn into a bitmap, have exactly this colour. */
  private static int gridPixels(MainActivity a, int color)
  {
    // Draws the grid at its laid-out size into its own bitmap.
    GridBackgroundView grid = view(a, R.id.grid_view);
    Bitmap b = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
    grid.draw(new Canvas(b));
    int n = 0;
    for (int x = 0; x < b.getWidth(); x++) {
      // Only exact ARGB matches count, so blended edge pixels are left out of both counts.
      for (int y = 0; y < b.getHeight(); y++) n += b.getPixel(x, y) == color ? 1 : 0;
    }
    return n;
  }

  @Test
  public void soundButtonTogglesUnmutesAndFollowsVolume()
  {
    prefs().edit().putBoolean("calibration", false).commit();
    AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    // Stream 3 is AudioManager.STREAM_MUSIC; it is muted before launch, so the button starts in
    // the off state.
    audio.setStreamVolume(3, 0, 0);
    MainActivity a = AppHost.launch(true).get();
    View button = view(a, R.id.sounds_btn);
    assertEquals(R.drawable.music_off, bg(button));
    button.performClick(); // off -> on, and the muted stream gets volume 1
    assertTrue(prefs().getBoolean("sounds", false));
    assertEquals(R.drawable.music_on, bg(button));
    assertEquals(1, audio.getStreamVolume(3));
    button.performClick(); // on -> off
    assertFalse(prefs().getBoolean("sounds", true));
    assertEquals(R.drawable.music_off, bg(button));
    button.performClick();
    assertEquals(R.drawable.music_on, bg(button));

    audio.setStreamVolume(3, 0, 0);
    // Notifies the system settings URI so the activity's observer runs; idle(0) delivers that
    // notification.
    a.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
    idle(0);
    assertEquals(R.drawable.music_off, bg(button)); // the observer follows the stream
    // Pressing with sounds on but the stream muted raises the volume to 1 and leaves sounds on,
    // without toggling it off.
    button.performClick(); // sounds on but muted: unmute, sounds stay on
    assertEquals(1, audio.getStreamVolume(3));
    assertTrue(prefs().getBoolean("sounds", false));
    assertEquals(R.drawable.music_on, bg(button));
  }

  @Test
  public void startShowsMainScreenToolbarAndDrawer()
  {
    // The application built from the manifest is MetalApplication.
    assertTrue(RuntimeEnvironment.getApplication() instanceof MetalApplication);
    MainActivity a = AppHost.launch(true).get();
    assertEquals(View.VISIBLE, view(a, R.id.main_bg_layout).getVisibility());
    assertTrue(view(a, R.id.main_value_tv).isShown());
    // Before any reading, the number shows 0.
    assertEquals("0", ((TextView) view(a, R.id.main_value_tv)).getText().toString());
    assertEquals("µT", ((TextView) view(a, R.id.main_units_tv)).getText().toString());
    for (int id : new int[] { R.id.main_value_progress, R.id.main_value_1000_progress,
        R.id.main_value_2000_progress, R.id.chart_view, R.id.grid_view, R.id.sounds_btn }) {
      assertTrue(view(a, id).isShown());
    }
    Toolbar toolbar = view(a, R.id.toolbar);
    assertNotNull(a.getSupportActionBar());
    assertEquals(a.getTitle(), toolbar.getTitle());
    assertNotNull(toolbar.getNavigationIcon()); // the drawer toggle
    DrawerLayout drawer = view(a, R.id.applib_drawer_layout);
    ListView list = view(a, R.id.applib_drawer_list);
    // The drawer list sits two levels below the DrawerLayout.
    assertSame(drawer, list.getParent().getParent());
    assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    assertNotNull(list.getAdapter());
  }
}
