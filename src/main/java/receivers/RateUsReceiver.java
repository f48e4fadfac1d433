package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennenia.metaldetector.activities.MainActivity;

import common.AppUtils;

/**
 * Takes the rate-us prompt's answers. Rating (high or low) ends the prompt and drops its menu
 * entry; "not now" keeps RATE_US_CANCELED set, so the entry stays in the side menu.
 */
public class RateUsReceiver extends BroadcastReceiver
{
  private final MainActivity activity;

  public RateUsReceiver(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    boolean canceled = "broadcast_rate_us_cancel_clicked".equals(intent.getAction());
    AppUtils.getPreferences(context).edit().putBoolean("RATE_US_CANCELED", canceled).apply();
    if (canceled) {
      this.activity.addRateUsMenuItem();
    } else {
      this.activity.refreshSideMenu();
    }
  }
}
