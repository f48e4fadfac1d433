package recom;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import common.AppUtils;
import network.HttpHelper;
import resources.StringRes;

/**
 * Fetches the list of recommended apps from the library's server on its own thread and keeps it
 * ("apps", a JSON array) in the library's preferences under "RECOM_APPS" for RecomUpdater.
 */
public class RecomTask extends Thread {

    private final Context context;

    public RecomTask(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    @Override
    public void run() {
        String reply = HttpHelper.get(context.getString(StringRes.serverUrl) + "recom.json");
        if (reply == null) {
            return;
        }
        try {
            String apps = new JSONObject(reply).getJSONArray("apps").toString();
            AppUtils.getPreferences(context).edit().putString("RECOM_APPS", apps).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
