/*
 * Stand-in for the Google Analytics part of Play services (com.google.android.gms.analytics).
 * The library needs play-services-analytics-impl, which no registry here serves, so the app is
 * built against this plain stand-in instead. Written from the app's calls (util/Analytics): it
 * hands out trackers that accept hits and drop them; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * One tracker per tracking id; asking again for the same id gives the same tracker.
     */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
