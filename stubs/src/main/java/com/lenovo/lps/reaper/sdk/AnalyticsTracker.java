/*
 * Stand-in for the analytics SDK's tracker (outside code that can't be had). It records nothing
 * remote: events are kept in memory until dispatch(), which logs them and lets them go.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private static final AnalyticsTracker sInstance = new AnalyticsTracker();

    private final List<String> mPending = new ArrayList<String>();

    public static AnalyticsTracker getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        Log.d(TAG, "initialize");
    }

    public synchronized void trackEvent(String category, String action, String label, int value, ParamMap params) {
        mPending.add(category + "/" + action + "/" + label + "/" + value + " " + params);
    }

    public synchronized void dispatch() {
        for (String event : mPending) {
            Log.d(TAG, "event " + event);
        }
        mPending.clear();
    }
}
