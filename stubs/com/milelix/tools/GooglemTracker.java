package com.milelix.tools;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Stand-in for the Milelix SDK's analytics holder: the static field that the app fills.
 */
public class GooglemTracker {
    public static GoogleAnalytics analytics;
}
