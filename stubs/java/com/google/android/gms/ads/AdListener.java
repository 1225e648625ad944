/*
 * Stand-in for com.google.android.gms.ads.AdListener (ads SDK not served here; see AdView).
 * Written from the app's listener (application/AdvertisementManager.MyAdListener): the ad events
 * it overrides, each doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
