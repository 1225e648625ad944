/*
 * Sends each page view, action and user interaction to whichever back ends have been set up: a
 * delegate, Firebase Analytics, a Google Analytics tracker, the Adobe Mobile library and a plain
 * HTTP counter request built from the initNielsen settings. All state is static and shared, so
 * context must be assigned before initGoogleProfile or initAdobeMobile run. The init methods set
 * flags that the report methods check before sending anything. reportPageView derives several name
 * forms from one "|||"-separated base name, and addStateData assembles the context map passed to
 * trackState and trackAction. The init methods other than initFirebase swallow exceptions, which
 * leaves their flag false so that back end is skipped.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Analytics {

    /**
     * Filled in by AdvertIdTask from the device advertising-ID info and sent inside
     * user.syncDeviceId; it stays empty until that lookup succeeds.
     */
    public static String iiad = "";
    public static boolean isLimitAdTrackingEnabled = false;

    // Enables analytics debug logging.
    public static boolean sDebug;

    public static boolean nbc = false;

    /**
     * Created by initGoogleProfile and used only by reportPageView while googleSetUp is true.
     */
    static Tracker sTracker;

    /**
     * Must be set before initGoogleProfile, initAdobeMobile and any Firebase page view, since
     * those read it; Google hits are skipped while it is null.
     */
    public static Context context;

    /**
     * Receives the final colon-joined page name, including the tour prefix and the "Android"
     * segment, before any other back end is called.
     */
    public interface Delegate {

        public void analyticsDelegateReportPageView(String pageViewName);
    }

    public static Delegate delegate;

    private static String analyticsProfile;

    /**
     * Set once by initNielsen, which accepts them only when all three are non-empty;
     * reportPageView reads them to build the counter URL.
     */
    private static String nielsenServer;
    private static String nielsenAccount;
    private static String nielsenBase;
    /**
     * sbsStreamID is replaced on every initSBS call and becomes the video ID for live-video page
     * views; sbsUniqueID is generated once per process.
     */
    private static String sbsStreamID;
    private static String sbsUniqueID;

    /**
     * Each flag starts false, is set by its init method and is never cleared afterwards.
     */
    private static boolean googleSetUp;
    private static boolean nielsenSetUp;
    private static boolean sbsSetUp;
    private static boolean adobeMobileSetup;


    static {
        analyticsProfile = null;
        nielsenServer = null;
        nielsenAccount = null;
        nielsenBase = null;

        sbsStreamID = null;
        sbsUniqueID = null;

        googleSetUp = false;
        nielsenSetUp = false;
        sbsSetUp = false;

    }

    public static final String LOGIN_STATUS_ANONYMOUS = "anonymous";
    public static final String LOGIN_STATUS_LOGIN = "login";
    public static final String LOGIN_STATUS_LOGOUT = "logout";

    /**
     * firebaseToken is sent as user.pushID; sUserID and sLoginStatus go into user.userID and
     * user.loginStatus, with null falling back to empty and anonymous.
     */
    public static String firebaseToken = "";
    public static String sUserID = "";
    public static String sLoginStatus = LOGIN_STATUS_ANONYMOUS;

    /**
     * Base name of the last reported page; addStateData uses it as the previous screen for page
     * views and as the current screen for actions.
     */
    public static String lastPageViewName = null;
    /**
     * When positive, it is prepended to the page names sent to the delegate, Firebase and Google.
     */
    public static long tour_id;

    private static boolean firebaseSetUp = false;

    /**
     * Loads the cached token at once so a value exists before the asynchronous fetch finishes; on
     * success the listener replaces it and caches the new one. Firebase logging follows the
     * enabled flag whether or not the fetch succeeds.
     */
    public static void initFirebase(boolean enabled) {
        firebaseToken = UserDefaults.getInstance().getString("firebaseToken", "");
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                firebaseToken = token;
                UserDefaults.getInstance().setString("firebaseToken", firebaseToken);
            }
        });
        firebaseSetUp = enabled;
    }

    public static void initGoogleProfile(String profile) {
        try {
            // Only the first call with a non-empty profile creates the tracker; later calls are
            // ignored, even with a different profile.
            if (!googleSetUp && profile != null && profile.length() > 0) {

                analyticsProfile = profile;

                sTracker = GoogleAnalytics.getInstance(context).newTracker(analyticsProfile);
                sTracker.enableAdvertisingIdCollection(true);

                googleSetUp = true;
            }
        } catch (Exception exception) {
        }
    }

    public static void initSBS(String streamID) {
        try {
            sbsStreamID = streamID;

            // The unique ID is created only on the first call, so it stays stable while the stream
            // ID can change.
            if (!sbsSetUp) {
                sbsUniqueID = UUID.randomUUID().toString();
                sbsSetUp = true;
            }
        } catch (Exception exception) {
        }
    }

    public static void initNielsen(String server, String account, String base) {

        try {

            // All three values must be non-empty, and the first accepted set wins.
            if (!nielsenSetUp &&
                    server != null &&
                    server.length() > 0 &&
                    account != null &&
                    account.length() > 0 &&
                    base != null &&
                    base.length() > 0) {

                nielsenServer = server;
                nielsenAccount = account;
                nielsenBase = base;

                nielsenSetUp = true;
            }
        } catch (Exception exception) {
        }
    }

    public static void initAdobeMobile() {
        try {
            if (!adobeMobileSetup) {

                boolean exists = false;

                {
                    // A missing asset makes open throw, which the outer catch swallows, so
                    // adobeMobileSetup stays false.
                    InputStream input = context.getAssets().open("ADBMobileConfig.json");

                    if (input != null) {
                        exists = true;

                        input.close();
                    }
                }

                if (exists) {
                    // The advertising-ID lookup runs in the background; Adobe tracking starts at
                    // once and sends an empty iiad until it completes.
                    TaskUtils.runTaskInBackground(new AdvertIdTask());

                    adobeMobileSetup = true;
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Any exception from the lookup queues a fresh task, so retries continue until one succeeds.
     */
    private static class AdvertIdTask implements TaskUtils.ITask {

        @Override
        public void run() {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(Analytics.context);

                iiad = idInfo.getId();
                isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();

            } catch (Exception exception) {
                TaskUtils.runTaskInBackground(new AdvertIdTask());
            }
        }
    }

    /**
     * Remembers the last base name so a repeated report of the same page is dropped.
     */
    private static String lastBaseName = "";

    /**
     * baseName_param must be non-null. Example: "Home|||News" with tour_id 7 sends
     * "7:Android:Home:News" to the delegate, Firebase and Google,
     * "s:welnetra:app:android:home:news" to Adobe, and nielsenBase followed by "Home:News" to the
     * counter URL.
     */
    public static void reportPageView(String baseName_param) {
        // Only consecutive duplicates are dropped; reporting A, B, A still sends three views.
        if (lastBaseName.equals(baseName_param))
            return;

        lastBaseName = baseName_param;

        if ( sDebug ) {
            LogUtils.log("Analytics.reportPageView: " + baseName_param);
        }

        // colonName has no platform or tour prefix; the counter clip name is built from it.
        String colonName = baseName_param.replaceAll("\\|\\|\\|", ":");

        String baseName = "Android|||" + baseName_param;

        if ( tour_id > 0 ) {
            baseName = tour_id + "|||" + baseName;
        }

        baseName = baseName.replaceAll("\\|\\|\\|", ":");

        if (delegate != null) {
            delegate.analyticsDelegateReportPageView(baseName);
        }

        if (firebaseSetUp) {
            Bundle firebaseBundle = new Bundle();
            firebaseBundle.putString("name", baseName);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent("pageview", firebaseBundle);
        }

        // Each page view produces two hits: a screen view under baseName and a ui_action/show_page
        // event labelled with it.
        if (googleSetUp &&
                context != null) {

            sTracker.setScreenName(baseName);
            sTracker.send(new HitBuilders.ScreenViewBuilder().build());

            sTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("show_page")
                    .setLabel(baseName)
                    .build());
        }

        if (adobeMobileSetup) {
            // The lowercased name is the reported state; the case-preserving form is needed
            // because addStateData searches it case-sensitively for video markers.
            String s = getSbsPageViewName(baseName_param);

            String rawPageViewName = getSbsPageViewName(baseName_param, false);

            Map<String, Object> data = new HashMap<String, Object>();

            addStateData(data, s, rawPageViewName);

            com.adobe.mobile.Analytics.trackState(s, data);
        }

        if (nielsenSetUp) {
            try {
                String clipName = baseName_param.replaceAll("\\|\\|\\|", "/");
                if ( nielsenBase.length() > 0 ) {
                    clipName = nielsenBase + colonName;
                }

                // URL-encoding keeps spaces, colons and slashes intact inside the si query value.
                clipName = URLEncoder.encode(clipName, "UTF-8");

                // rnd is a random integer in [0, 100000000), so successive request URLs differ.
                long rand = (long) (Math.random() * 100000000);

                String cgstr = "android";

                String url = "http://" + nielsenServer + "/cgi-bin/m?" + "ci=" + nielsenAccount + "&cg=" + cgstr + "&si=" + clipName
                        + "&rnd=" + Long.toString(rand);

                NetUtils.slurpURLInBackground(url, 10L, null);
            } catch (Exception e) {
            }
        }

        // Updated last so that addStateData above still saw the previous page as prevScreenInfo.
        lastPageViewName = baseName_param;
    }

    public static void reportUserInteraction(String interactionName) {
        if (sDebug) {
            LogUtils.log("Analytics.reportUserInteraction: " + interactionName);
        }

        if (adobeMobileSetup) {

            Map<String, Object> data = new HashMap<String, Object>();

            // With no page name, addStateData fills both screen fields from lastPageViewName and
            // adds no video fields.
            addStateData(data, null, null);

            data.put("interactionName", interactionName);

            com.adobe.mobile.Analytics.trackAction("userInteraction", data);
        }
    }

    public static void reportAction(String baseName_param, String action) {
        if (sDebug) {
            LogUtils.log("Analytics.reportAction: " + action + ", " + baseName_param);
        }

        if (adobeMobileSetup) {
            // Unlike reportPageView, this updates neither lastPageViewName nor lastBaseName.
            String s = getSbsPageViewName(baseName_param);

            String rawPageViewName = getSbsPageViewName(baseName_param, false);

            Map<String, Object> data = new HashMap<String, Object>();

            addStateData(data, s, rawPageViewName);

            com.adobe.mobile.Analytics.trackAction(action, data);
        }
    }

    private static String getSbsPageViewName(String baseName) {
        return getSbsPageViewName(baseName, true);
    }

    /**
     * The order matters. Colons and spaces are replaced before "|||" becomes a colon, so only
     * separators end up as colons. Example: "Video|||Play Clip: A" gives
     * "s:welnetra:app:android:video:play-clip--a".
     */
    private static String getSbsPageViewName(String baseName, boolean lower) {
        // Colons and spaces become dashes, then the "|||" separator becomes a colon.
        String s = baseName.replaceAll(":", "-");

        s = s.replaceAll(" ", "-");

        s = s.replaceAll("\\|\\|\\|", ":");

        return "s:welnetra:app:android:" + (lower ? s.toLowerCase() : s);
    }

    /**
     * Fills the context map shared by trackState and trackAction. For a page view
     * screen.screenName is the new page and screen.prevScreenInfo the last one; for actions both
     * hold the last page, or empty strings before any page view.
     */
    private static void addStateData(Map<String, Object> data, String pageViewName, String rawPageViewName) {
        if (pageViewName != null) {
            // if we're tracking a page view.
            data.put("screen.screenName", pageViewName);

            if ( lastPageViewName != null ) {
                data.put("screen.prevScreenInfo", getSbsPageViewName(lastPageViewName));
            } else {
                data.put("screen.prevScreenInfo", "");
            }
        } else {
            // if we're tracking an action or user interaction.
            data.put("screen.screenName", (lastPageViewName != null) ? getSbsPageViewName(lastPageViewName) : "");
            data.put("screen.prevScreenInfo", (lastPageViewName != null) ? getSbsPageViewName(lastPageViewName) : "");
        }

        data.put("screen.language", "en");

        data.put("environment.appName", "welnetra:mobile");
        data.put("environment.ostype", "Android");

        data.put("user.userID", (sUserID != null) ? sUserID : "");
        // iiad is empty until AdvertIdTask succeeds, so early hits carry only the fixed prefix.
        data.put("user.syncDeviceId", "idfa||aaid|" + iiad);
        data.put("user.loginStatus", (sLoginStatus != null) ? sLoginStatus : LOGIN_STATUS_ANONYMOUS);
        data.put("user.pushID", firebaseToken);

        if (pageViewName != null) {
            // if we're tracking a page view.
            // Both markers are 13 characters long and are followed by a separator.

            int index = rawPageViewName.indexOf("PlayVideoClip");

            if (index != -1) {
                // Example: "PlayVideoClip|||My Clip|||123" gives the raw name
                // "s:welnetra:app:android:PlayVideoClip:My-Clip:123"; the marker is at 23, so the
                // text from 37 yields videoName "My-Clip" and videoId "123". The length check
                // requires at least one character after the separator.
                if ((rawPageViewName.length() > index + 13 + 1)) {
                    index += 13 + 1;

                    String s = rawPageViewName.substring(index);

                    String videoName = "";
                    String videoId = "";

                    {
                        // Anything after the second colon is ignored; a remainder with no colon
                        // leaves videoId empty.
                        String[] p = s.split("\\:");

                        if (p.length > 0) {
                            videoName = p[0];
                        }

                        if (p.length > 1) {
                            videoId = p[1];
                        }
                    }

                    if (sDebug) {
                        LogUtils.log("video.videoName: " + videoName);
                        LogUtils.log("video.videoId: " + videoId);
                    }

                    data.put("video.videoName", videoName);
                    data.put("video.videoId", videoId);

                    data.put("video.videoPlayername", "welnetra:mobileApp:android:main:v2");

                    data.put("video.programName", "");
                    data.put("video.pilatId", "");
                }
            }

            // Checked independently, so a name containing both markers ends up with the live-video
            // values, which overwrite the clip values.
            index = rawPageViewName.indexOf("PlayLiveVideo");

            if (index != -1) {
                if ((rawPageViewName.length() > index + 13 + 1)) {
                    index += 13 + 1;

                    // The whole remainder is the video name; the ID comes from initSBS and is
                    // empty when no stream ID is set.
                    String videoName = rawPageViewName.substring(index);
                    String videoId = sbsStreamID;

                    if (videoId == null) {
                        videoId = "";
                    }

                    if (sDebug) {
                        LogUtils.log("video.videoName: " + videoName);
                        LogUtils.log("video.videoId: " + videoId);
                    }

                    data.put("video.videoName", videoName);
                    data.put("video.videoId", videoId);

                    data.put("video.videoPlayername", "welnetra:mobileApp:android:main:v2");

                    data.put("video.programName", "");
                    data.put("video.pilatId", "");
                }
            }
        }
    }
}
