package startup;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import network.HttpHelper;
import resources.StringRes;

/**
 * Fetches the startup message ({"title": ..., "message": ...}) from the library's server in the
 * background and hands it to onResult on the main thread, as a dialog not yet shown. A failed
 * fetch reports nothing.
 */
public abstract class LoadTask extends AsyncTask<Void, Void, JSONObject> {

    private final Activity activity;
    private final boolean force;
    private final String url;

    public LoadTask(Activity activity, boolean force) {
        this.activity = activity;
        this.force = force;
        this.url = activity.getString(StringRes.serverUrl) + "startup.json";
    }

    /**
     * force is the value given to the constructor.
     */
    public abstract void onResult(LoadResult result, boolean force);

    @Override
    protected JSONObject doInBackground(Void... voids) {
        String reply = HttpHelper.get(url);
        try {
            return reply == null ? null : new JSONObject(reply);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject message) {
        if (message != null && !activity.isFinishing()) {
            onResult(new LoadResult(activity, message.optString("title"), message.optString("message")), force);
        }
    }
}
