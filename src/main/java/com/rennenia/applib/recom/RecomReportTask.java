/*
 * Builds a JSON report of one recommendation run and posts it to a fixed endpoint through
 * HttpHelper.post, off the UI thread. The report holds the method, the matching and not-installed
 * counts, the min, average and max relevance, the duration and one entry per ranked app. The
 * constructor only stores the values, and send() starts the AsyncTask, whose doInBackground does
 * the JSON building, the post and the response read in one pass. An AsyncTask instance can be
 * executed only once, so each report needs a new task.
 */
package com.rennenia.applib.recom;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.HttpHelper;

public class RecomReportTask extends AsyncTask<Void,Void,Void> {

    final private String reportUrl = "https://recom.example/mobile/recom_report.php";
    private int method;
    private int matching;
    private int notInstalled;
    private long duration;
    private float maxRelevance;
    private float avgRelevance;
    private float minRelevance;
    /**
     * The constructor overwrites this empty list with the caller's list, which may be null;
     * doInBackground checks for that.
     */
    private LinkedList<AppRank> appRanks = new LinkedList<AppRank>();

    private static String sourceName = "APPLIB/APPS 4 YOU";

    /**
     * mchCnt, notInstCnt and the three relev arguments map to matching, notInstalled and the max,
     * average and min relevance fields.
     */
    public RecomReportTask(int method, int mchCnt, int notInstCnt, long duration, float maxRelev, float avgRelev, float minRelev, LinkedList<AppRank> reportAppRanks) {
        this.method = method;
        this.matching = mchCnt;
        this.notInstalled = notInstCnt;
        this.duration = duration;
        this.maxRelevance = maxRelev;
        this.avgRelevance = avgRelev;
        this.minRelevance = minRelev;
        this.appRanks = reportAppRanks;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {

            JSONObject report = new JSONObject();
            JSONObject postData = new JSONObject();

            JSONArray appsRanks = new JSONArray();


            postData.put("Method", this.method);
            postData.put("Matching", this.matching);
            postData.put("NotInstalled", this.notInstalled);
            postData.put("MinRelev", this.minRelevance);
            postData.put("AvgRelev", this.avgRelevance);
            postData.put("MaxRelev", this.maxRelevance);
            postData.put("Duration", this.duration);
            // A null or empty list leaves the "AppsRanks" key out of the report entirely instead
            // of sending an empty array.
            if(appRanks != null && appRanks.size() > 0) {
                for (AppRank appRank : appRanks) {
                    JSONObject rankData = new JSONObject();
                    rankData.put("AppId", appRank.appId);
                    rankData.put("Rank", appRank.rank);
                    // Only the count of matches is sent, so a rank with three matches is sent as
                    // MatchCnt 3.
                    rankData.put("MatchCnt", appRank.matches.size());

                    appsRanks.put(rankData);
                }
                postData.put("AppsRanks", appsRanks);
            }
            // The body nests as {"report":{...}}, and that whole string is sent again as the form
            // field named "report".
            report.put("report", postData);



            HashMap<String,String> dataPost = new HashMap<String, String>();
            dataPost.put("report",report.toString());



            InputStream responseStream = HttpHelper.post(reportUrl, sourceName, dataPost);

            StringBuffer sb = new StringBuffer();
            if (responseStream != null) {
                try {
                    // The response is decoded as ISO-8859-1 through an 8-character buffer, and
                    // each line is appended with "\n", including the last one.
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                    for (String line = reader.readLine(); line != null; line = reader.readLine())
                        sb.append(line).append("\n");
                } finally {
                    // Closing in finally still runs when readLine throws, and that IOException
                    // then reaches the outer catch.
                    responseStream.close();
                }
            }


        } catch (JSONException e) {
            // Each failure is only printed, and doInBackground returns null in every case.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void send() {
        this.execute();
    }
}
