package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker: it keeps the property id it was made for.
 */
public class Tracker {
    final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
