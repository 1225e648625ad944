/*
 * Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker), whose
 * library (play-services-analytics-impl) no registry here serves. Written from the app's calls
 * (util/Analytics): it keeps the screen name and the advertising-id flag it is given, and drops
 * every hit it is sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Accepts a hit made by HitBuilders and drops it.
     */
    public void send(Map<String, String> hit) {
    }
}
