/*
 * Drives a magnetometer-based detector screen: each magnetic-field event is low-pass filtered,
 * reduced to its vector length and shown as a rounded number, three progress bars and a chart
 * point, while FeedbackManager gets a shorter interval as the field grows. onCreate wires the
 * drawer, rate-us bookkeeping, views and any saved chart points; onResume registers the sensor
 * listener and a volume observer and onPause removes both, so readings arrive only while the
 * screen is in front. User choices live in the default SharedPreferences under sounds, vibration,
 * keep_screen_on, black_bg and calibration, and are reread where used, so settings changes apply
 * at once. The muted flag is shared by initViews, toggleSounds, the volume observer and onResume
 * to keep the sound button icon in step with the music stream volume. The calibration guide is
 * held back while a rate-us prompt is due or the loader is up, and ad space is sized here for
 * users who are neither premium nor ad-free.
 */
package com.rennenia.metaldetector.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.rennenia.metaldetector.helpers.FeedbackManager;
import com.rennenia.metaldetector.views.ChartView;
import com.rennenia.metaldetector.views.CustomFontTextView;
import com.rennenia.metaldetector.views.GridBackgroundView;
import com.exatools.metaldetector.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import app.base.BaseActivity;
import menu.HeaderConfig;
import menu.MenuItem;
import models.DataPoint;
import receivers.RateUsReceiver;
import common.AppUtils;

/**
 * Takes magnetic sensor events as a SensorEventListener and taps on the sound button as a
 * View.OnClickListener; the inherited methods used below supply the drawer layout, ad banner,
 * consent manager, loader, rate-us dialog and side menu items, and several of them are overridden
 * here.
 */
public class MainActivity
  extends BaseActivity
  implements SensorEventListener, View.OnClickListener
{
  private boolean soundsPaused;
  private TextView label200;
  private TextView label150;
  private TextView label100;
  private TextView label50;
  private TextView label0;
  /**
   * Sentinel returned when no last-ad time is stored; setupAppTracking compares the stored value
   * against it to decide whether to seed the key.
   */
  public static long unsetTime = -1L;
  private ChartView chartView;
  private GridBackgroundView gridView;
  private AudioManager audioManager;
  private VolumeObserver volumeObserver;
  private FeedbackManager soundPlayer;
  private Button soundsButton;
  /**
   * Set when the music stream volume is found at 0; toggleSounds raises the volume from this
   * state, and onResume and the volume observer pick the button icon from it.
   */
  private boolean muted;
  private Dialog loaderDialog;
  /**
   * True between showLoader and dismissLoader; onResume skips the calibration guide while it is
   * set, and dismissLoader restores feedback only if it was set.
   */
  private boolean loading;
  Dialog aboutDialog;
  private SensorManager sensorManager;
  private CustomFontTextView valueText;
  private TextView unitsText;
  private ProgressBar valueProgress;
  private ProgressBar valueProgress1000;
  private ProgressBar valueProgress2000;
  private Toolbar toolbar;
  private SharedPreferences defaultPrefs;
  private RelativeLayout mainBgLayout;
  private int volumeLevel;
  private boolean calibrating = false;
  private RateUsReceiver rateUsReceiver;
  /**
   * Preference key holding the time in milliseconds of the last interstitial, seeded by
   * setupAppTracking on first run.
   */
  public static String lastAdShownKey = "LAST_TIME_AD_SHOWN";
  
  /**
   * Gives the pixel height that setupAds assigns to the advert container; it follows the current
   * orientation, so it is recomputed on every call.
   */
  private int getAdHeight()
  {
    if ((!AppUtils.isPremium(this)) && (!AppUtils.isAdFree(this)))
    {
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // Portrait gets 90 dp and landscape 60 dp, so at density 2.0 a portrait banner
      // is 180 px. The height is 0 for premium users or when ads are disabled.
      return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 60, metrics));
    }
    return 0;
  }
  
  /**
   * Must run after setContentView; onCreate calls it before restoring saved chart points, because
   * that restore writes into chartView.
   */
  private void findChartViews()
  {
    this.chartView = ((ChartView)findViewById(R.id.chart_view));
    this.gridView = ((GridBackgroundView)findViewById(R.id.grid_view));
  }
  
  /**
   * Makes the toolbar the action bar and attaches a hamburger toggle to the inherited drawer
   * layout, so opening the drawer can also add the rate-us menu item late.
   */
  private void setupDrawerToggle()
  {
    this.toolbar = ((Toolbar)findViewById(R.id.toolbar));
    setSupportActionBar(this.toolbar);
    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, getDrawerLayout(), this.toolbar, R.string.open_drawer, R.string.close_drawer)
    {
      @Override
      public void onDrawerOpened(View drawerView)
      {
        // The two defaults differ: a missing RATE_US_SHOWN counts as not shown, while a missing
        // RATE_US_CANCELED counts as canceled, so the item appears once the prompt has been shown
        // unless the cancel flag was stored as false.
        boolean isRateActive = AppUtils.getPreferences(MainActivity.this.getApplicationContext()).getBoolean("RATE_US_SHOWN", false);
        boolean rated = AppUtils.getPreferences(MainActivity.this.getApplicationContext()).getBoolean("RATE_US_CANCELED", true);
        // rateUsHandled stops the item from being added again on each later drawer opening, and
        // also when setupAppTracking already added it during onCreate.
        if ((isRateActive) && (rated) && (!MainActivity.this.rateUsHandled))
        {
          MainActivity.this.addRateUsMenuItem();
          MainActivity.this.rateUsHandled = true;
        }
        super.onDrawerOpened(drawerView);
      }
      

      @Override
      public void onDrawerClosed(View drawerView)
      {
        super.onDrawerClosed(drawerView);
      }
    };
    getDrawerLayout().addDrawerListener(drawerToggle);
    // Brings the hamburger icon in line with whether the drawer is currently open or closed.
    drawerToggle.syncState();
  }
  
  /**
   * Keeps the launch counters that the rate-us logic reads, then listens for the rate-us dialog's
   * button broadcasts; called once from onCreate.
   */
  private void setupAppTracking()
  {
    // On first run the last-ad time is seeded 180000 ms, three minutes, before now, so later ad
    // timing starts from a stored value rather than the sentinel.
    if (getPrefs().getLong(lastAdShownKey, unsetTime) == unsetTime) {
      getPrefs().edit().putLong(lastAdShownKey, System.currentTimeMillis() - 180000L).apply();
    }
    // Counts every onCreate, including recreations after rotation; shouldShowRateUs requires this
    // count to be above zero.
    AppUtils.getPreferences(this).edit().putInt("APP_OPEN_TIME", AppUtils.getPreferences(this).getInt("APP_OPEN_TIME", 0) + 1).apply();
    // Written only while it is still 0, so it keeps the time of the very first launch.
    if (AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L) == 0L) {
      AppUtils.getPreferences(this).edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis()).apply();
    }
    // Runs after the first-enter time is stored; on a first launch the elapsed time is near zero,
    // so no prompt is scheduled then.
    scheduleRateUsPrompt();
    // Same condition as in onDrawerOpened, applied at startup so a prompt shown in an earlier
    // session already has its menu item.
    if ((AppUtils.getPreferences(this).getBoolean("RATE_US_SHOWN", false)) && (AppUtils.getPreferences(this).getBoolean("RATE_US_CANCELED", true)))
    {
      addRateUsMenuItem();
      this.rateUsHandled = true;
    }
    IntentFilter rateUsFilter = new IntentFilter();
    rateUsFilter.addAction("broadcast_rate_us_rated_clicked");
    rateUsFilter.addAction("broadcast_rate_us_cancel_clicked");
    rateUsFilter.addAction("broadcast_rate_us_low_rate_clicked");
    this.rateUsReceiver = new RateUsReceiver(this);
    // The receiver is unregistered in onDestroy, which pairs with this registration made in
    // onCreate.
    registerAppReceiver(this.rateUsReceiver, rateUsFilter);
  }
  
  /**
   * Guards addRateUsMenuItem so the rate-us item is added at most once per activity instance by
   * the two places that check it.
   */
  private boolean rateUsHandled = false;
  /**
   * Set when the calibration guide is shown, when state is restored in onCreate, on menu item 1100
   * and when consent finishes; once set, the guide stays hidden for this instance.
   */
  private boolean calibrationShown;
  
  private void initSensorManager()
  {
    // Stored for onResume and onPause; both check it for null before registering or unregistering
    // the listener.
    this.sensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));
  }
  
  /**
   * Binds views, sets up the shared FeedbackManager and reads the music stream volume; must run
   * before onResume, which uses defaultPrefs, soundPlayer and soundsButton.
   */
  private void initViews()
  {
    this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    this.mainBgLayout = ((RelativeLayout)findViewById(R.id.main_bg_layout));
    this.soundPlayer = FeedbackManager.getInstance();
    // The player comes from getInstance and is initialized with this activity on every onCreate.
    this.soundPlayer.initialize(this);
    this.valueText = ((CustomFontTextView)findViewById(R.id.main_value_tv));
    this.unitsText = ((TextView)findViewById(R.id.main_units_tv));
    this.valueProgress = ((ProgressBar)findViewById(R.id.main_value_progress));
    this.valueProgress1000 = ((ProgressBar)findViewById(R.id.main_value_1000_progress));
    this.valueProgress2000 = ((ProgressBar)findViewById(R.id.main_value_2000_progress));
    this.label200 = ((TextView)findViewById(R.id.value_200_tv));
    this.label150 = ((TextView)findViewById(R.id.value_150_tv));
    this.label100 = ((TextView)findViewById(R.id.value_100_tv));
    this.label50 = ((TextView)findViewById(R.id.value_50_tv));
    this.label0 = ((TextView)findViewById(R.id.value_0_tv));
    this.soundsButton = ((Button)findViewById(R.id.sounds_btn));
    this.audioManager = ((AudioManager)getSystemService(AUDIO_SERVICE));
    // Here muted is only ever set, never cleared.
    this.volumeLevel = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    if (this.volumeLevel == 0) {
      this.muted = true;
    }
    // The icon shows sound on only when the sounds preference is true and the stream is not muted;
    // with a volume of 0 it shows off even if sounds are enabled.
    this.soundsButton.setBackgroundResource((PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sounds", false)) && (!this.muted) ? R.drawable.music_on : R.drawable.music_off);
    this.soundsButton.setOnClickListener(this);
  }
  
  /**
   * Used as the close-button handler of the about dialog; it does nothing if the dialog is absent
   * or already hidden.
   */
  private void dismissAboutDialog(View v)
  {
    if ((this.aboutDialog != null) && (this.aboutDialog.isShowing()))
    {
      this.aboutDialog.dismiss();
    }
  }
  
  /**
   * Opens the privacy policy page through an ACTION_VIEW intent, which Android routes to a browser
   * or another app that handles web links.
   */
  private void openPrivacyPolicy(View v)
  {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sample-studio.example/privacypolicy/?app=Metal%20Detector&dev=Sample%20Studio"));
    startActivity(browserIntent);
  }
  
  /**
   * Builds a support email prefilled with app name and version, Android release and device model,
   * and lets the user pick the mail app.
   */
  private void sendSupportEmail(View v)
  {
    String appLine = "App: " + getString(R.string.app_name);
    String versionLine = "Version: " + Build.VERSION.RELEASE;
    String modelLine = "Model: " + Build.MODEL;
    // If the package lookup fails, the exception is swallowed and the app line is sent without the
    // " v." version suffix.
    try
    {
      PackageManager manager = getPackageManager();
      PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
      String version = info.versionName;
      appLine = appLine + " v." + version;
    }
    catch (Exception localException) {}
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    
    emailIntent.setType("text/html");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_addr) });
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
    // The body opens with two blank lines and a dashed separator, so the user writes above the
    // device details, for example "App: name v.x", "Version: <Android release>", "Model: <device
    // model>".
    emailIntent.putExtra(Intent.EXTRA_TEXT, "\n" + "\n" + "--------------------------------------------------" + "\n" + appLine + "\n" + versionLine + "\n" + modelLine);
    // A chooser is shown instead of sending directly, so every app that accepts ACTION_SEND with
    // this type is offered.
    startActivity(Intent.createChooser(emailIntent, "Send to Sample Studio"));
  }
  
  /**
   * Low-pass filter state: null until the first magnetic reading, then the smoothed x, y and z
   * field components in microtesla.
   */
  private float[] smoothedValues;
  /**
   * Length of the smoothed field vector from the latest event, rounded by handleSensorEvent for
   * display and feedback.
   */
  private float magnitude;
  /**
   * Static helper bound as a lambda for the GDPR error dialog's OK button.
   */
  private static void dismissDialog(DialogInterface dialogInterface, int which)
  {
    dialogInterface.dismiss();
  }
  
  /**
   * Euclidean length of the three axis values; for components 30, 40 and 0 it returns sqrt(900 +
   * 1600 + 0) = 50.
   */
  private float computeMagnitude(float[] values)
  {
    return (float)Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
  }
  

  private final float smoothingFactor = 0.4F;
  private final int maxDelay = 20000;
  private boolean soundWasOn;
  
  /**
   * Called from onResume; the Handler is created on the calling main thread, so
   * VolumeObserver.onChange runs there and may touch views.
   */
  private void registerVolumeObserver()
  {
    Log.d("Metal", "registerVolumeChanges");
    Handler handler = new Handler();
    this.volumeObserver = new VolumeObserver(handler);
    // Passing true also delivers changes for URIs below the system settings URI, which is where
    // volume changes arrive; onPause unregisters this observer.
    getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.volumeObserver);
  }
  
  /**
   * Shows the calibration guide at most once per activity instance, and not while a rate-us prompt
   * is pending.
   */
  private void showCalibrationDialog()
  {
    if ((shouldShowRateUs()) || (this.calibrationShown)) {
      return;
    }
    // The guide appears until the user ticks the checkbox and presses OK; a missing key counts as
    // true.
    boolean shouldShowGuide = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("calibration", true);
    if (shouldShowGuide)
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      LayoutInflater inflater = getLayoutInflater();
      
      View view = inflater.inflate(R.layout.dialog_calibrate, null);
      
      final CheckBox calibrationCheck = (CheckBox)view.findViewById(R.id.calibration_cbx);
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          MainActivity.this.lockOrientation(false);
        }
      });
      builder.setView(view).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
      {

        public void onClick(DialogInterface dialog, int id)
        {
          // Only the OK path can turn the guide off for good; cancelling leaves the preference as
          // it was, so the guide returns in a later session.
          if (calibrationCheck.isChecked())
          {
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            prefsEditor.putBoolean("calibration", false);
            prefsEditor.commit();
          }
          // Both OK and cancel unlock orientation, undoing the lock set just before show.
          MainActivity.this.lockOrientation(false);
          dialog.dismiss();
        }
      });
      final AlertDialog dialog = builder.create();
      // The positive button exists only after the dialog is shown, so its text color is set in the
      // show listener rather than before show.
      dialog.setOnShowListener(new DialogInterface.OnShowListener()
      {
        public void onShow(DialogInterface dialogInterface)
        {
          Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
          okButton.setTextColor(MainActivity.this.getResources().getColor(R.color.gradient_bottom));
        }
      });
      // Orientation stays fixed while the guide is open and is released by either button path or
      // by onResume.
      lockOrientation(true);
      dialog.show();
      this.calibrationShown = true;
    }
  }
  
  /**
   * Non-cancelable message shown after the consent form callback from the about dialog; only OK
   * closes it.
   */
  private void showGdprErrorDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setMessage(getResources().getString(R.string.cannot_load_gdpr_dialog));
    builder.setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> MainActivity.dismissDialog(dialogInterface, which));
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  
  /**
   * Shown from onResume when no magnetic field sensor exists and no rate-us prompt is due; it
   * reuses the same OK button coloring as the calibration guide.
   */
  private void showNoSensorDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();
    
    View view = inflater.inflate(R.layout.dialog_no_sensor, null);
    
    builder.setView(view).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      public void onShow(DialogInterface dialogInterface)
      {
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(MainActivity.this.getResources().getColor(R.color.gradient_bottom));
      }
    });
    dialog.show();
  }
  
  // Shows the prompt once, 20 hours after the first launch.
  private void scheduleRateUsPrompt()
  {
    
    // Without a stored first-enter time there is no launch history yet, so nothing is scheduled.
    if ((AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L)) == 0L) {
      return;
    }
    // Example: first launch at time T, this launch at T plus 21 hours with an open count of 3
    // passes both checks; at T plus 19 hours it does not.
    if ((System.currentTimeMillis() - AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L) > TimeUnit.HOURS.toMillis(20L)) && (AppUtils.getPreferences(this).getInt("APP_OPEN_TIME", 0) > 0))
    {
      if (isRateUsEnabled()) {
        if (!AppUtils.getPreferences(this).getBoolean("RATE_US_SHOWN", false)) {
          // The prompt is posted 200 ms later, and RATE_US_SHOWN is set even when the activity is
          // finishing and no dialog appears, so the prompt is not scheduled again.
          new Handler().postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              if (!MainActivity.this.isFinishing()) {
                MainActivity.this.showRateUsDialog();
              }
              AppUtils.getPreferences(MainActivity.this).edit().putBoolean("RATE_US_SHOWN", true).apply();
            }
          }, 200L);
        }
      }
    }
  }
  
  /**
   * Builds the settings dialog whose checkboxes write their preference as soon as they change; OK
   * then applies the sounds choice to the button and player and asks for an interstitial.
   */
  private void showSettingsDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();
    
    View view = inflater.inflate(R.layout.dialog_settings, null);
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // One editor is shared by every handler in this dialog, and each handler commits at once, so a
    // change persists even before OK is pressed.
    final SharedPreferences.Editor prefsEditor = prefs.edit();
    CheckBox soundsCheck = (CheckBox)view.findViewById(R.id.sound_cbx);
    soundsCheck.setChecked(prefs.getBoolean("sounds", false));
    CheckBox keepScreenOnCheck = (CheckBox)view.findViewById(R.id.keep_screen_on_cbx);
    keepScreenOnCheck.setChecked(prefs.getBoolean("keep_screen_on", false));
    CheckBox vibrationCheck = (CheckBox)view.findViewById(R.id.vibration_cbx);
    vibrationCheck.setChecked(prefs.getBoolean("vibration", false));
    
    soundsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
      {
        prefsEditor.putBoolean("sounds", isChecked);
        prefsEditor.commit();
      }
      
    });
    vibrationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
      {
        prefsEditor.putBoolean("vibration", isChecked);
        prefsEditor.commit();
      }
      
    });
    keepScreenOnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
      {
        Window win = MainActivity.this.getWindow();
        // Besides storing keep_screen_on, the window flag is changed here so the choice takes
        // effect without waiting for onResume.
        if (isChecked) {
          // It takes effect at once, in addition to being restored in onResume.
          win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
          win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        prefsEditor.putBoolean("keep_screen_on", isChecked);
        prefsEditor.commit();
      }
      
    });
    CheckBox analyticsCheck = (CheckBox)view.findViewById(R.id.dialog_settings_analytics_cbx);
    // Analytics is shown as enabled unless it was turned off, because true is passed as the
    // default.
    analyticsCheck.setChecked(AppUtils.isAnalyticsEnabled(this, true));
    analyticsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
      {
        AppUtils.setAnalyticsEnabled(MainActivity.this, isChecked);
      }
    });
    final Button bgColorButton = (Button)view.findViewById(R.id.background_color_btn);
    // The black_bg preference defaults to true, so a fresh install shows the black swatch.
    bgColorButton.setBackgroundResource(prefs.getBoolean("black_bg", true) ? R.drawable.cbx_black : R.drawable.cbx_white);
    


    // The label, its row and the swatch button carry the same toggle, so a tap on any of them
    // flips the background.
    view.findViewById(R.id.background_color_text).setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View view)
      {
        // The current value is reread on each tap; after commit the preferences hold the new
        // value, so consecutive taps alternate between black and white.
        if (prefs.getBoolean("black_bg", true))
        {
          bgColorButton.setBackgroundResource(R.drawable.cbx_white);
          prefsEditor.putBoolean("black_bg", false);
        }
        else
        {
          bgColorButton.setBackgroundResource(R.drawable.cbx_black);
          prefsEditor.putBoolean("black_bg", true);
        }
        prefsEditor.commit();
        // Repaints the main screen right away from the value just committed.
        MainActivity.this.applyBackgroundColors();
      }
    });
    view.findViewById(R.id.background_color_lay).setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View view)
      {
        if (prefs.getBoolean("black_bg", true))
        {
          bgColorButton.setBackgroundResource(R.drawable.cbx_white);
          prefsEditor.putBoolean("black_bg", false);
        }
        else
        {
          bgColorButton.setBackgroundResource(R.drawable.cbx_black);
          prefsEditor.putBoolean("black_bg", true);
        }
        prefsEditor.commit();
        MainActivity.this.applyBackgroundColors();
      }
    });
    bgColorButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (prefs.getBoolean("black_bg", true))
        {
          bgColorButton.setBackgroundResource(R.drawable.cbx_white);
          prefsEditor.putBoolean("black_bg", false);
        }
        else
        {
          bgColorButton.setBackgroundResource(R.drawable.cbx_black);
          prefsEditor.putBoolean("black_bg", true);
        }
        prefsEditor.commit();
        MainActivity.this.applyBackgroundColors();
      }
      
    });
    builder.setView(view).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialog, int id)
      {
        // The sounds value is read at OK time, so any number of checkbox changes resolve to the
        // last state.
        if (prefs.getBoolean("sounds", false))
        {
          MainActivity.this.soundsButton.setBackgroundResource(R.drawable.music_on);
          MainActivity.this.soundPlayer.start();
        }
        else
        {
          MainActivity.this.soundsButton.setBackgroundResource(R.drawable.music_off);
          MainActivity.this.soundPlayer.stop();
        }
        // Requests an interstitial each time the settings are closed with OK; a load failure is
        // only passed on to the base listener.
        MainActivity.this.showInterstitial(1, true, new AdListener()
        {
          @Override
          public void onAdFailedToLoad(LoadAdError error)
          {
            super.onAdFailedToLoad(error);
          }
        });
        dialog.dismiss();
      }
    });
    final AlertDialog settingsDialog = builder.create();
    settingsDialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      public void onShow(DialogInterface dialogInterface)
      {
        Button okButton = settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(MainActivity.this.getResources().getColor(R.color.gradient_bottom));
      }
    });
    // Neither back nor an outside tap closes the dialog, so OK is the only way out and the sounds
    // choice is always applied to the button and player.
    settingsDialog.setCancelable(false);
    settingsDialog.setCanceledOnTouchOutside(false);
    settingsDialog.show();
  }
  
  /**
   * Handles a tap on the sound button and stores the new sounds preference; a muted stream is
   * treated as sound off even when the preference is on.
   */
  private void toggleSounds()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor prefsEditor = prefs.edit();
    
    boolean sounds = prefs.getBoolean("sounds", false);
    if (sounds)
    {
      // Sounds on but stream muted: the tap unmutes by setting the music volume to 1 and leaves
      // the preference on.
      if (this.muted)
      {
        this.soundsButton.setBackgroundResource(R.drawable.music_on);
        this.muted = false;
        // The system volume UI shows, so the user sees the change.
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_SHOW_UI);
      }
      else
      {
        // Sounds on and audible: the tap turns sound off and stops the player.
        prefsEditor.putBoolean("sounds", false);
        this.soundsButton.setBackgroundResource(R.drawable.music_off);
        this.soundPlayer.stop();
      }
    }
    else
    {
      // Sounds off: the tap turns them on and, if the stream was muted, also raises the music
      // volume to 1 so the beeps can be heard.
      prefsEditor.putBoolean("sounds", true);
      this.soundsButton.setBackgroundResource(R.drawable.music_on);
      this.soundPlayer.start();
      if (this.muted)
      {
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_SHOW_UI);
        this.muted = false;
      }
    }
    prefsEditor.commit();
  }
  
  /**
   * Pairs with registerVolumeObserver in onResume; this runs from onPause.
   */
  private void unregisterVolumeObserver()
  {
    getApplicationContext().getContentResolver().unregisterContentObserver(this.volumeObserver);
  }
  
  /**
   * Turns one sensor event into the display and the feedback settings; null events are ignored.
   */
  private void handleSensorEvent(SensorEvent event)
  {
    if (event != null) {
      // The clone matters on the first event, when lowPassFilter returns this very array and it
      // becomes the filter state kept between events.
      float[] values = event.values.clone();
      // Each axis moves 40% of the way toward the new reading, for example from 40 to 40 + 0.4 ×
      // (50 − 40) = 44.
      this.smoothedValues = lowPassFilter(values, this.smoothedValues, 0.4F);
      this.magnitude = computeMagnitude(this.smoothedValues);
      int mag = Math.round(this.magnitude);
      CharSequence text = String.valueOf(mag);
      this.valueText.setText(text);
      // The main bar tracks 0 to 199 directly and stops at 200; the other two bars are set to 1 at
      // 1000 and at 2000 and above, for example 1500 gives 200, 1 and 0.
      if (mag < 200)
      {
        this.valueProgress.setProgress(mag);
        this.valueProgress1000.setProgress(0);
        this.valueProgress2000.setProgress(0);
      }
      else
      {
        this.valueProgress.setProgress(200);
        if (mag >= 2000)
        {
          this.valueProgress1000.setProgress(1);
          this.valueProgress2000.setProgress(1);
        }
        else if (mag >= 1000)
        {
          this.valueProgress1000.setProgress(1);
          this.valueProgress2000.setProgress(0);
        }
        else
        {
          this.valueProgress1000.setProgress(0);
          this.valueProgress2000.setProgress(0);
        }
      }
      // The rounded value is appended to the chart; onSaveInstanceState stores the chart's points
      // for restore in onCreate.
      this.chartView.addValue(mag);
      if (this.calibrating)
      {
        Log.d("Metal", "updateData: " );
        this.soundPlayer.stop();
        this.soundPlayer.cancelVibration();
        this.soundPlayer.setPeriodic(false);
        this.soundPlayer.setEnabled(true);
        return;
      }
      // Below 100 the player gets an interval that shrinks as the field grows, and any vibration
      // is stopped.
      if (mag < 100)
      {
        // From 60 to 99 the player is set to periodic; below 60 it is not.
        if (mag >= 60) {
          this.soundPlayer.setPeriodic(true);
        } else {
          this.soundPlayer.setPeriodic(false);
        }
        // Weaker field gives a longer interval between beeps.
        if (mag == 0) {
          this.soundPlayer.setInterval(20000);
        } else {
          // Example: a magnitude of 50 gives 20000 / 50 = 400, and 80 gives 250; the zero case is
          // handled above to avoid dividing by zero.
          this.soundPlayer.setInterval(20000 / mag);
        }
        this.soundPlayer.cancelVibration();
      }
      else
      {
        // At 100 and above, continuous sound starts only with the sounds preference on, and
        // vibration only with the vibration preference on.
        if (this.defaultPrefs.getBoolean("sounds", false))
        {
          this.soundPlayer.setPeriodic(true);
          this.soundPlayer.startContinuous();
        }
        if (this.defaultPrefs.getBoolean("vibration", false)) {
          this.soundPlayer.startVibration();
        }
      }
    }
  }
  
  /**
   * Watches system settings changes and mirrors the music stream volume into muted and the sound
   * button icon.
   */
  private class VolumeObserver
    extends ContentObserver
  {
    public VolumeObserver(Handler handler)
    {
      super(handler);
    }
    
    public boolean deliverSelfNotifications()
    {
      return super.deliverSelfNotifications();
    }
    
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      
      // Any system setting change triggers this, so the volume is reread rather than taken from
      // the notification.
      MainActivity.this.volumeLevel = MainActivity.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      if (MainActivity.this.volumeLevel == 0)
      {
        MainActivity.this.muted = true;
        MainActivity.this.soundsButton.setBackgroundResource(R.drawable.music_off);
      }
      else if (MainActivity.this.muted)
      {
        MainActivity.this.muted = false;
        // Leaving a muted state turns the icon back on only when sounds are enabled; with sounds
        // off the icon is left as it was.
        if (MainActivity.this.defaultPrefs.getBoolean("sounds", false)) {
          MainActivity.this.soundsButton.setBackgroundResource(R.drawable.music_on);
        }
      }
      Log.d("Metal", "Volume: " + MainActivity.this.volumeLevel);
    }
  }
  
  /**
   * Paints the main screen from black_bg: with the default true it uses the bg drawable and
   * GraphBounds color, otherwise a white background and GraphBoundsDark.
   */
  private void applyBackgroundColors()
  {
    if (this.defaultPrefs.getBoolean("black_bg", true))
    {
      this.mainBgLayout.setBackgroundResource(R.drawable.bg);
      this.valueText.setTextColor(getResources().getColor(R.color.GraphBounds));
      this.unitsText.setTextColor(getResources().getColor(R.color.GraphBounds));
      this.gridView.setGridColor(getResources().getColor(R.color.GraphBounds));
      this.label200.setTextColor(getResources().getColor(R.color.GraphBounds));
      this.label150.setTextColor(getResources().getColor(R.color.GraphBounds));
      this.label100.setTextColor(getResources().getColor(R.color.GraphBounds));
      this.label50.setTextColor(getResources().getColor(R.color.GraphBounds));
      this.label0.setTextColor(getResources().getColor(R.color.GraphBounds));
    }
    else
    {
      this.mainBgLayout.setBackgroundColor(Color.WHITE);
      this.valueText.setTextColor(getResources().getColor(R.color.GraphBoundsDark));
      this.unitsText.setTextColor(getResources().getColor(R.color.GraphBoundsDark));
      this.gridView.setGridColor(getResources().getColor(R.color.GraphBoundsDark));
      this.label200.setTextColor(getResources().getColor(R.color.GraphBoundsDark));
      this.label150.setTextColor(getResources().getColor(R.color.GraphBoundsDark));
      this.label100.setTextColor(getResources().getColor(R.color.GraphBoundsDark));
      this.label50.setTextColor(getResources().getColor(R.color.GraphBoundsDark));
      this.label0.setTextColor(getResources().getColor(R.color.GraphBoundsDark));
    }
  }
  
  @Override
  protected AdRequest createInterstitialRequest()
  {
    return super.createInterstitialRequest();
  }
  
  /**
   * Requests an inline adaptive banner as wide as the screen in dp, capped at 90 dp high in
   * portrait or 60 in landscape; for example 1080 px at density 2.625 gives 411 dp wide.
   */
  @Override
  protected AdSize getBannerSize()
  {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    return AdSize.getInlineAdaptiveBannerAdSize((int)(metrics.widthPixels / metrics.density), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 60);
  }
  



  /**
   * Only the sound button is handled; taps from other views are ignored.
   */
  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.sounds_btn) {
      toggleSounds();
    }
  }
  
  /**
   * Builds the screen, sets up tracking and views, restores chart points after recreation, and
   * starts the ad banner for users who are neither premium nor ad-free.
   */
  @Override
  @SuppressLint("MissingSuperCall")
  protected void onCreate(Bundle savedInstanceState)
  {
    // super.onCreate is not called directly, hence the suppressed lint check; setup goes through
    // initActivityWithFeatures with these arguments instead.
    super.initActivityWithFeatures(savedInstanceState, 1909, 0, 0);
    addFeatureFlags(16384);
    setContentView(R.layout.activity_main);
    

    FirebaseAnalytics.getInstance(this);
    

    // Hardware volume keys adjust the music stream while this screen is in front, the same stream
    // the mute logic reads.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Order matters: the drawer needs the content view, initViews must precede the saved-state
    // block, and findChartViews must run before chart points are set.
    setupDrawerToggle();
    setupAppTracking();
    initSensorManager();
    initViews();
    findChartViews();
    // A saved state means recreation, for example after rotation, so the calibration guide is not
    // shown again.
    if (savedInstanceState != null)
    {
      this.calibrationShown = true;
      Serializable dataPoints = savedInstanceState.getSerializable("data_points");
      LinkedList list;
      // Saved points may come back as an ArrayList or a LinkedList; an ArrayList is copied into a
      // new LinkedList, and any other type leaves the chart empty.
      if ((dataPoints instanceof ArrayList))
      {
        list = new LinkedList();
        ArrayList<DataPoint> oldDataPoints = (ArrayList)savedInstanceState.getSerializable("data_points");
        for (DataPoint p : oldDataPoints) {
          list.add(p);
        }
        this.chartView.setDataPoints(list);
      }
      else if ((dataPoints instanceof LinkedList))
      {
        list = (LinkedList)dataPoints;
        this.chartView.setDataPoints(list);
      }
    }
    if ((!AppUtils.isPremium(this)) && (!AppUtils.isAdFree(this))) {
      initAdBanner();
    }
  }
  
  /**
   * Unregisters the rate-us receiver registered in setupAppTracking during onCreate.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(this.rateUsReceiver);
  }
  
  /**
   * Stops sound and vibration and detaches the sensor listener and volume observer so nothing runs
   * while the screen is hidden.
   */
  protected void onPause()
  {
    super.onPause();
    
    if (!this.soundsPaused) {
      try
      {
        // Failures while stopping feedback are swallowed so the unregister steps below still run.
        this.soundPlayer.stop();
        this.soundPlayer.cancelVibration();
      }
      catch (Exception localException) {}
    }
    if (this.sensorManager != null) {
      this.sensorManager.unregisterListener(this);
    }
    unregisterVolumeObserver();
  }
  
  /**
   * Restores the window flag, orientation, colors, feedback and sensor registration each time the
   * screen returns to the front.
   */
  protected void onResume()
  {
    super.onResume();
    
    boolean keepScreenOn = this.defaultPrefs.getBoolean("keep_screen_on", false);
    if (keepScreenOn) {
      // The flag is only added here; when the option is off it is cleared by the settings dialog,
      // not by this method.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // Releases any orientation lock left by a dialog or the loader before deciding whether to show
    // the guide.
    lockOrientation(false);
    if ((!shouldShowRateUs()) && 
      (!this.loading)) {
      showCalibrationDialog();
    }
    applyBackgroundColors();
    // The player is started every time, then its feedback is stopped when sounds are off, so
    // vibration handling can still use it.
    this.soundPlayer.start();
    boolean sounds = this.defaultPrefs.getBoolean("sounds", false);
    if (!sounds) {
      this.soundPlayer.stopFeedback();
    }
    if (this.sensorManager != null)
    {
      // Uses the default magnetic field sensor; without one the no-sensor dialog appears unless a
      // rate-us prompt is due.
      Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
      if (sensor != null)
      {
        // The game-speed delay gives frequent updates for the chart.
        this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
      }
      else if (!shouldShowRateUs())
      {
        showNoSensorDialog();
      }
    }
    registerVolumeObserver();
    // With sounds on, the icon follows the muted flag, which may have changed while the screen was
    // hidden.
    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sounds", false)) {
      this.soundsButton.setBackgroundResource(this.muted ? R.drawable.music_off : R.drawable.music_on);
    }
  }
  
  /**
   * Stores the chart points under data_points, the key onCreate reads back.
   */
  protected void onSaveInstanceState(Bundle save)
  {
    super.onSaveInstanceState(save);
    Log.d("Metal", "onSaveInstanceState");
    save.putSerializable("data_points", this.chartView.getDataPoints());
  }
  


  
  public void onSensorChanged(SensorEvent event)
  {
    // Only magnetic field events reach the handler.
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      handleSensorEvent(event);
    }
  }
  
  /**
   * Accuracy changes are ignored; the readings are used as they arrive.
   */
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  // Moves each stored value a fraction alpha toward the new reading.
  protected float[] lowPassFilter(float[] input, float[] output, float alpha)
  {
    // With no state yet, the first reading is returned as is and becomes the state array.
    if (output == null) {
      return input;
    }
    for (int i = 0; i < input.length; i++) {
      // Updates the state in place, so the same array is returned on every later call.
      output[i] += alpha * (input[i] - output[i]);
    }
    return output;
  }
  
  /**
   * Store link used by the inherited rate-us handling.
   */
  protected String getRateLink()
  {
    return getString(R.string.applib_app_market_uri);
  }
  
  /**
   * Premium users get only item 995 refreshed; everyone else has items 1400 and 1500 refreshed and
   * the about item re-added with false as its last argument.
   */
  public void refreshSideMenu()
  {
    if (AppUtils.isPremium(this))
    {
      refreshMenuItem(995);
      return;
    }
    refreshMenuItem(1400);
    refreshMenuItem(1500);
    addMenuItem(1400, createMenuItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button, false));
  }
  
  /**
   * LOCKED keeps the current orientation; FULL_SENSOR lets rotation follow the device in all
   * directions.
   */
  protected void lockOrientation(boolean lock)
  {
    if (lock) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
  }
  
  /**
   * Shows a full-screen, non-cancelable progress dialog colored to match black_bg, while feedback
   * is stopped and orientation locked until dismissLoader.
   */
  @Override
  protected void showLoader()
  {
    Log.d("Metal", "showLoader: true");
    this.loading = true;
    this.soundPlayer.stopFeedback();
    lockOrientation(true);
    // Records whether the player was periodic before the loader appeared.
    this.soundWasOn = this.soundPlayer.isPeriodic();
    this.loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // The no-title feature is requested before setContentView, since Android rejects window
    // feature requests after content is added.
    this.loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.loaderDialog.setCancelable(false);
    this.loaderDialog.setContentView(R.layout.dialog_progress);
    View progressLayout = this.loaderDialog.findViewById(R.id.progress_dialog_lay);
    progressLayout.setBackgroundColor(this.defaultPrefs.getBoolean("black_bg", true) ? Color.BLACK : Color.WHITE);
    TextView textView = (TextView)this.loaderDialog.findViewById(R.id.progress_dialog_text);
    textView.setTextColor(this.defaultPrefs.getBoolean("black_bg", true) ? Color.WHITE : Color.BLACK);
    this.loaderDialog.show();
  }
  
  /**
   * Builds the full-screen about dialog with the version line, privacy links and support email
   * handler.
   */
  public void showAboutDialog()
  {
    this.aboutDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.aboutDialog.setContentView(R.layout.dialog_about_us);
    try
    {
      PackageManager manager = getPackageManager();
      PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
      VersionInfo vi = MobileAds.getVersion();
      String version = info.versionName;
      // Format is the version label, a space, versionName, a dot, the applib_version integer, then
      // the Mobile Ads major and minor version in braces.
      String versionString = getString(R.string.applib_version_nr) + " " + version + "." + getResources().getInteger(R.integer.applib_version) + "{" + vi.getMajorVersion() + "." + vi.getMinorVersion() + "}";
      

      TextView tv = (TextView)this.aboutDialog.findViewById(R.id.version_about);
      tv.setText(versionString);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // If the package cannot be found the version text stays as the layout defines it and the
      // dialog still opens.
      e.printStackTrace();
    }
    this.aboutDialog.findViewById(R.id.about_us_close).setOnClickListener(view -> dismissAboutDialog(view));
    TextView privacySettingsText = (TextView)this.aboutDialog.findViewById(R.id.about_www_privacy_settings);
    privacySettingsText.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The about dialog is closed first so the consent form or privacy settings appear on the
        // main screen.
        MainActivity.this.aboutDialog.dismiss();
        if (AppUtils.isConsentFormAvailable(MainActivity.this)) {
          if (MainActivity.this.getConsentManager() != null) {
            MainActivity.this.getConsentManager().forceShowConsentDialog(formError -> onConsentResult(formError));
          }
        } else {
          AppUtils.openPrivacySettings(MainActivity.this);
        }
      }
      

      private void onConsentResult(FormError formError)
      {
        MainActivity.this.showGdprErrorDialog();
      }
    });
    // Underlined so it reads as a link.
    privacySettingsText.setPaintFlags(privacySettingsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    // The privacy settings entry is hidden when the consent manager reports no privacy options
    // required.
    if (!getConsentManager().isPrivacyOptionsRequired()) {
      privacySettingsText.setVisibility(View.GONE);
    }
    TextView privacyText = (TextView)this.aboutDialog.findViewById(R.id.about_www_privacy);
    privacyText.setOnClickListener(view -> openPrivacyPolicy(view));
    privacyText.setPaintFlags(privacyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    this.aboutDialog.findViewById(R.id.about_us_main_mail).setOnClickListener(view -> sendSupportEmail(view));
    this.aboutDialog.setCancelable(true);
    this.aboutDialog.show();
  }
  
  protected boolean shouldHideAds()
  {
    return true;
  }
  
  /**
   * Public wrapper so other classes can close the loader.
   */
  public void closeLoader()
  {
    dismissLoader();
  }
  
  /**
   * Restores feedback only if a loader was actually shown, then dismisses the dialog; calling it
   * twice is harmless because both the flag and the dialog are cleared.
   */
  @Override
  protected void dismissLoader()
  {
    Log.d("Metal", "hideLoader: true");
    if (this.loading)
    {
      // Sound takes priority: with sounds on, feedback resumes; only with sounds off and vibration
      // on is continuous vibration started.
      boolean sounds = this.defaultPrefs.getBoolean("sounds", false);
      if (sounds) {
        this.soundPlayer.resumeFeedback();
      } else if (this.defaultPrefs.getBoolean("vibration", false)) {
        this.soundPlayer.vibrateContinuous();
      }
      this.loading = false;
      lockOrientation(false);
    }
    // Dismissal errors are ignored, and the reference is dropped either way so a later call skips
    // this block.
    if (this.loaderDialog != null) {
      if (this.loaderDialog.isShowing()) {
        try {
          this.loaderDialog.dismiss();
        } catch (Exception e) {
        }
      }
      this.loaderDialog = null;
    }
  }
  
  /**
   * Public wrapper so other classes can show the loader.
   */
  public void showLoaderDialog()
  {
    showLoader();
  }
  
  protected boolean shouldConfirmExit()
  {
    return true;
  }
  
  /**
   * Uses the same conditions as scheduleRateUsPrompt, returning true while the prompt is due and
   * not yet shown; the two must be kept in step.
   */
  public boolean shouldShowRateUs()
  {
    if ((AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L)) == 0L) {
      return false;
    }
    if ((System.currentTimeMillis() - AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0L) > TimeUnit.HOURS.toMillis(20L)) && (AppUtils.getPreferences(this).getInt("APP_OPEN_TIME", 0) > 0))
    {
      if (isRateUsEnabled()) {
        return !AppUtils.getPreferences(this).getBoolean("RATE_US_SHOWN", false);
      }
    }
    return false;
  }
  
  /**
   * After purchase the advert container is collapsed to zero height.
   */
  protected void onPremiumPurchaseDone()
  {
    super.onPremiumPurchaseDone();
    initAdBanner();
    View advertLayout = findViewById(R.id.main_advert_layout);
    if (advertLayout != null) {
      advertLayout.getLayoutParams().height = 0;
    }
  }
  
  protected ConsentDebugSettings createConsentDebugSettings()
  {
    new ConsentDebugSettings.Builder(getApplicationContext()).setDebugGeography(2).addTestDeviceHashedId("12A70BB0470AF1E0CA8EEF9E7BBDB953").addTestDeviceHashedId("A3D6D26F1A73EB46D0E762B1E746497C").addTestDeviceHashedId("E3237F0355DF724011CF7944BD3AB421").addTestDeviceHashedId("2F7FB1E3909FECA7EE9FAF9F60825F2A").setForceTesting(true).build();
    
    return null;
  }
  
  protected HeaderConfig createHeaderConfig()
  {
    // Drawer header with the app logo, app name, a fixed background color and white text.
    return new HeaderConfig.Builder(this, R.drawable.logo, R.string.app_name).setBackgroundColor(-14540254).setTextColor(Color.WHITE).build();
  }
  
  protected AdRequest createBannerRequest()
  {
    return super.createBannerRequest();
  }
  
  /**
   * Non-premium users get the container height from getAdHeight before the base setup runs;
   * premium users keep the layout height.
   */
  protected void setupAds()
  {
    View advertLayout = findViewById(R.id.main_advert_layout);
    if (advertLayout != null)
    {
      boolean prem = AppUtils.isPremium(this);
      if (!prem) {
        advertLayout.getLayoutParams().height = getAdHeight();
      }
    }
    super.setupAds();
  }
  
  /**
   * The base handler runs first, then ids 1000, 1100, 995, 1500 and 1400 are handled here; other
   * ids do nothing more.
   */
  protected void onMenuItemSelected(int itemId)
  {
    super.onMenuItemSelected(itemId);
    switch (itemId)
    {
    case 1000: 
      showSettingsDialog();
      return;
    case 1100: 
      // Marks the calibration guide as shown so it is not offered again in this instance.
      this.calibrationShown = true;
      return;
    case 995: 
    case 1500: 
      showRateUsDialog();
      return;
    case 1400: 
      showAboutDialog();
      return;
    }
  }
  
  protected ConsentInformation getConsentInformation()
  {
    // Consent state from the User Messaging Platform for this activity.
    return UserMessagingPlatform.getConsentInformation(this);
  }
  
  /**
   * Marks the calibration guide as shown before the premium info appears, so the two dialogs do
   * not stack.
   */
  protected void onConsentFinished()
  {
    this.calibrationShown = true;
    showPremiumInfo();
  }
  
  /**
   * For non-premium users, re-adds the about item with true as its last argument and adds the
   * rate-us item under id 1500, the id onMenuItemSelected maps to the rate-us dialog.
   */
  public void addRateUsMenuItem()
  {
    if (!AppUtils.isPremium(this))
    {
      refreshMenuItem(1400);
      addMenuItem(1400, createMenuItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button, true));
      MenuItem.MenuItemBuilder rateUsMenuBuilder = MenuItem.MenuItemBuilder.from(this);
      rateUsMenuBuilder.setHighlighted(false);
      addMenuItem(1500, rateUsMenuBuilder.build());
    }
  }
}
