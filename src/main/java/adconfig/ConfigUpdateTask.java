package adconfig;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import common.AppUtils;
import network.HttpHelper;
import resources.StringRes;

/**
 * Fetches the app library's remote config in the background, stores "Feat", "UpdateDelay" and
 * "AutoRecomTimeout" in the library's preferences, then broadcasts "a4u_config_updated" on the
 * main thread. A failed fetch or a reply without those keys changes nothing.
 */
public class ConfigUpdateTask extends AsyncTask<Context, Void, Context> {

    private static boolean running;

    private final byte adProvider;

    public ConfigUpdateTask(byte adProvider) {
        this.adProvider = adProvider;
    }

    /**
     * True from execute until the result is handled on the main thread.
     */
    public static boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    /**
     * Returns the application context once the config is stored, null otherwise.
     */
    @Override
    protected Context doInBackground(Context... contexts) {
        Context context = contexts[0].getApplicationContext();
        String reply = HttpHelper.get(context.getString(StringRes.serverUrl) + "config.json?provider=" + adProvider);
        if (reply == null) {
            return null;
        }
        try {
            JSONObject config = new JSONObject(reply);
            AppUtils.getPreferences(context).edit()
                    .putInt("Feat", config.getInt("Feat"))
                    .putLong("UpdateDelay", config.getLong("UpdateDelay"))
                    .putLong("AutoRecomTimeout", config.getLong("AutoRecomTimeout"))
                    .commit();
            return context;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Context context) {
        running = false;
        if (context != null) {
            context.sendBroadcast(new Intent("a4u_config_updated"));
        }
    }
}
