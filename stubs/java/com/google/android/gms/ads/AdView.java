/*
 * Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView). The ads
 * SDK that has LoadAdError is not served by any registry here (the served 19.0.1 lacks it), so
 * the app is built against this plain stand-in ad service, written from the app's calls
 * (application/AdvertisementManager). It has no ads to give: the view shows nothing, and each
 * loadAd tells the listener, on the main thread, that no ad loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    // The error code for "the request worked, but there was no ad to show".
    private static final int NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Stops the view: a load that is still to answer no longer reaches the listener. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    /**
     * There is no ad service behind this view: the listener hears onAdFailedToLoad, posted to the
     * main thread as a real load would be.
     */
    public void loadAd(AdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(new LoadAdError(NO_FILL, "No ad to show."));
                }
            }
        });
    }
}
