/*
 * Stand-in for the Dailymotion player SDK view (com.dailymotion.android.player.sdk.PlayerWebView),
 * which no registry here serves. Written from the app's calls (activities/FullScreenVideoActivity,
 * which inflates it from a layout and calls load, onPause, onResume and destroy): a WebView that
 * loads the embed player page for a video id.
 */
package com.dailymotion.android.player.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PlayerWebView extends WebView {

    private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/";

    public PlayerWebView(Context context) {
        super(context);
        setUp();
    }

    public PlayerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setBackgroundColor(0xFF000000);
    }

    /**
     * Loads the player page for one video; the id is the last part of the video's URL.
     */
    public void load(String videoId) {
        loadUrl(EMBED_URL + Uri.encode(videoId) + "?autoplay=1");
    }
}
