/*
 * Reads the stored JSON list of recommended apps from the library's preferences and counts the
 * entries with at least one match. It keeps the apps the package manager does not know, sorts them
 * by relevance and numbers them from 1 as AppRank entries. It then passes the elapsed time and the
 * highest, mean and lowest relevance to RecomReportTask. All of this runs inside onStartCommand,
 * and the service then stops itself for that start.
 */
package com.rennenia.applib.recom;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import common.AppUtils;

/**
 * Ranks the recommended apps that RecomTask fetched ("RECOM_APPS": appId, relevance, matches),
 * leaving out those already installed, sends the report and stops.
 */
public class RecomUpdater extends Service {

    /**
     * The one ranking method: by relevance, highest first.
     */
    private static final int METHOD_RELEVANCE = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means nothing can bind to this service, so it only runs when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken before parsing, so the reported time covers the JSON work, the install checks and
        // the sort.
        long start = System.currentTimeMillis();
        try {
            // A missing key reads as an empty array, so n is 0 and every reported figure is 0.
            JSONArray apps = new JSONArray(AppUtils.getPreferences(this).getString("RECOM_APPS", "[]"));
            int matching = 0;
            List<JSONObject> candidates = new ArrayList<>();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // This counts every entry, installed ones included, so it can be larger than the
                // number of ranked apps.
                if (app.getJSONArray("matches").length() > 0) matching++;
                if (!isInstalled(app.getString("appId"))) candidates.add(app);
            }
            // Missing relevance counts as 0, and b is compared before a, so the highest comes
            // first.
            Collections.sort(candidates, (a, b) -> Double.compare(b.optDouble("relevance", 0), a.optDouble("relevance", 0)));
            LinkedList<AppRank> ranks = new LinkedList<>();
            float sum = 0;
            for (JSONObject app : candidates) {
                sum += (float) app.optDouble("relevance", 0);
                JSONArray found = app.getJSONArray("matches");
                List<String> matches = new ArrayList<>();
                for (int j = 0; j < found.length(); j++) matches.add(found.getString(j));
                // The list grows by one per app, so ranks run 1, 2, 3 in sorted order.
                ranks.add(new AppRank(app.getString("appId"), ranks.size() + 1, matches));
            }
            int n = candidates.size();
            // The list is sorted highest first, so index 0 holds the maximum and the last index
            // the minimum. For relevances 0.9, 0.5 and 0.1 this gives max 0.9, mean 0.5 and min
            // 0.1.
            float max = n == 0 ? 0 : (float) candidates.get(0).optDouble("relevance", 0);
            float min = n == 0 ? 0 : (float) candidates.get(n - 1).optDouble("relevance", 0);
            new RecomReportTask(METHOD_RELEVANCE, matching, n, System.currentTimeMillis() - start,
                    max, n == 0 ? 0 : sum / n, min, ranks).send();
        } catch (JSONException e) {
            // A missing appId or matches key ends the run with no report, but the service still
            // stops.
            e.printStackTrace();
        }
        // stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps a
        // killed service from being restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private boolean isInstalled(String appId) {
        try {
            getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
