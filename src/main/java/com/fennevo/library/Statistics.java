package com.fennevo.library;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Statistics {
    static String API_URL_STATISTICS = "http://adserver.example/adapi/statistics";
    /**
     * Fire-and-forget: the empty listener ignores results and errors, including a refused
     * duplicate while an earlier report to this URL is still pending.
     */
    public static void doStatistics(final String appId, final String adType, final String actionType) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appId", appId));
        params.add(new BasicNameValuePair("actionType", actionType));
        params.add(new BasicNameValuePair("adType", adType));
        params.add(new BasicNameValuePair("os", "Android"));
        // All reports share one URL, so reports sent close together are refused as duplicates and
        // lost.
        HttpNetworkManager.postExecute(API_URL_STATISTICS, params, new HttpNetworkManager.HttpNetworkListener() {
            public void onComplete(String result) {
            }
            public void onError(int errorCode) {
            }
        });
    }
}
