/*
 * Checks the app-open ad flow from the process lifecycle through to the screen. The first start
 * after an update only clears its flag. A later return to the foreground shows MainActivity's
 * loader; with no fill, the loader stays about three seconds and then gives way to the exit
 * dialog.
 */
package com.rennenia.metaldetector.helpers;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.exatools.metaldetector.R;
import com.rennenia.metaldetector.AppHost;
import com.rennenia.metaldetector.activities.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dialogs.ExitDialog;

/** The app-open ad: process ON_START -> AppOpenManager (via its lifecycle adapter) -> ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

  /**
   * With true, counts showing ExitDialog instances; with false, counts showing dialogs that
   * contain the loader layout.
   */
  private static int showing(boolean exitDialog) {
    int n = 0;
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && (exitDialog ? d instanceof ExitDialog : d.findViewById(R.id.progress_dialog_lay) != null)) n++;
    }
    return n;
  }

  @Test
  public void laterForegroundLoadsShowsLoaderAndNoFillEndsInExitDialog() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    AppHost.attachProcessLifecycle();
    ActivityController<MainActivity> controller = AppHost.launch(true);
    // First start: only the flag is cleared.
    assertFalse(prefs.getBoolean("first_run_after_update", true));
    assertEquals(0, showing(false));
    // Four seconds with no exit dialog shows that the first start makes no ad attempt.
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertEquals(0, showing(true));

    controller.pause().stop();
    // One second covers the 700 ms delay, so the process is in the background before the restart.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the process ON_STOP comes 700 ms later
    controller.restart().resume();
    assertEquals(1, showing(false)); // MainActivity's loader while the app-open ad loads
    Robolectric.buildActivity(Activity.class).create().destroy(); // another activity ends: MainActivity stays the host
    ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS); // no fill arrives meanwhile
    // At 2900 ms after the resume, the loader is still up and no exit dialog is shown; 100 ms
    // later the exit dialog replaces it.
    assertEquals(1, showing(false));
    assertEquals(0, showing(true));
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    assertEquals(0, showing(false));
    assertEquals(1, showing(true));
  }
}
