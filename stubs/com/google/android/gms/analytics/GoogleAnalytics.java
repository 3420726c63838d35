package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (no registry here serves it): one instance a process, which makes
 * trackers for a property id. Nothing is sent.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
