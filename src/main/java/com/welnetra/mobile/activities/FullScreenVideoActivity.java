/*
 * Plays one video full screen, optionally preceded by a preroll ad, through one of four routes:
 * the native VideoPlayer, a WebView or Dailymotion player for YouTube and Dailymotion links, or
 * GoogleVideoHelper for VAST ads and DAI streams. Static launch methods pack options into string
 * extras and hand a done listener over through a static slot, and onCreate reads both back through
 * processIntentValues. onCreate then starts an SbsVideoHelper lookup that answers in
 * sbsVideoConfigDone, starts VAST ads, or calls startVideoPlayer, and each route ends in
 * playThisVideo. Completion, player errors, the back key, tracker parameters and stage stop times
 * can each end the Activity through finish. Static flags, LiveVideoFragment.instance and
 * picture-in-picture state tie it to callers and change how pause and resume behave.
 */
package com.welnetra.mobile.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dailymotion.android.player.sdk.PlayerWebView;
import com.welnetra.mobile.fragments.LiveVideoFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Advertisement;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.GoogleVideoHelper;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.YouTubeParser;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.VideoPlayer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * onCompletion is also called directly, with a null MediaPlayer, from the VideoPlayer completion
 * callback, so it must not rely on its argument.
 */
public class FullScreenVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        SbsVideoHelper.Callback {

    /**
     * Intent extra keys shared by the launch methods and processIntentValues; boolean options
     * travel as the strings "true" and "false", not as boolean extras.
     */
    public static String PrerollInfo = "FullScreenActivity_PrerollInfo";
    public static String GoogleVastURL = "FullScreenActivity_GoogleVastURL";
    public static String VideoURL = "FullScreenActivity_VideoURL";
    public static String LiveStageName = "FullScreenActivity_LiveStageName";
    public static String LiveStageIndex = "FullScreenActivity_LiveStageIndex";
    public static String IsLive = "FullScreenActivity_IsLive";
    public static String IsReplay = "FullScreenActivity_IsReplay";
    public static String HideControls = "FullScreenActivity_HideControls";
    public static String LiveAssetKey = "FullScreenActivity_LiveAssetKey";
    public static String DaiCmsID = "FullScreenActivity_DaiCmsID";
    public static String DaiVideoID = "FullScreenActivity_DaiVideoID";
    public static String DaiIuValue = "FullScreenActivity_DaiIuValue";
    public static String MpxID = "FullScreenActivity_MpxID";
    public static String Title = "FullScreenActivity_Title";

    /**
     * Set true by the launch methods before the intent is sent and cleared in onDestroy, so it
     * also covers the time while the Activity is still starting.
     */
    private static boolean _isActive = false;
    /**
     * Time of the last onDestroy, used to give isOrJustWasActive a one second grace window.
     */
    private static long _lastActiveTime = 0;

    /**
     * Reports true while an instance is active or being launched, and for less than 1000 ms after
     * one was destroyed. Example: destroyed at 5000 ms, a call at 5800 gives 800 < 1000, so true;
     * a call at 6100 gives 1100, so false.
     */
    public static boolean isOrJustWasActive() {
        if (_isActive) return true;

        long now = System.currentTimeMillis();
        return ((now - _lastActiveTime) < 1000);
    }

    /**
     * Public and not final, so whatever Activity class is assigned here is the one every launch
     * method below starts.
     */
    public static Class<?> fullScreenVideoActivityClass = FullScreenVideoActivity.class;

    /**
     * Launches live or preroll playback; the DAI iu value comes from a different tracker key
     * depending on whether a non-empty live asset key is passed, and a null result is stored as an
     * empty string.
     */
    @SuppressWarnings("unused")
    public static void playVideo(Activity fromActivity, Advertisement preroll, String googleVastURL, String videoURL, boolean isLive,
                                 String liveStageName, int liveStageIndex, String liveAssetKey) {

        _isActive = true;
        // The intent is built from the application context, unlike the clip launcher, which uses
        // the calling Activity.
        Intent intent = new Intent(fromActivity.getApplicationContext(), fullScreenVideoActivityClass);
        if (preroll != null) intent.putExtra(PrerollInfo, preroll.toInfoString());
        if (googleVastURL != null) intent.putExtra(GoogleVastURL, googleVastURL);
        if (liveStageName != null) intent.putExtra(LiveStageName, liveStageName);
        intent.putExtra(LiveStageIndex, liveStageIndex);
        intent.putExtra(VideoURL, videoURL);
        intent.putExtra(IsLive, isLive ? "true" : "false");
        if (liveAssetKey != null && liveAssetKey.length() > 0) {
            intent.putExtra(LiveAssetKey, liveAssetKey);
            String daiIuValue = Tracker.getInstance().getParamStringForKey("google_dai_live_iu_value", "");
            if (daiIuValue == null) daiIuValue = "";
            intent.putExtra(DaiIuValue, daiIuValue);
        } else {
            String daiIuValue = Tracker.getInstance().getParamStringForKey("google_dai_iu_value", "");
            if (daiIuValue == null) daiIuValue = "";
            intent.putExtra(DaiIuValue, daiIuValue);
        }
        fromActivity.startActivity(intent);
    }

    /**
     * Passes the clip's mpx_id both as the mpx ID and as the DAI video ID, so onCreate takes the
     * mpx branch and looks the stream up by that ID.
     */
    public static void playVideoClip(Activity fromActivity, Video video, String googleVastURL, boolean isReplay) {
        String daiCmsID = Tracker.getInstance().getParamStringForKey("google_dai_cms_id", "");
        String daiIuValue = Tracker.getInstance().getParamStringForKey("google_dai_iu_value", "");
        playVideoClip(fromActivity, video.source, video.caption, video.mpx_id, googleVastURL, daiCmsID, video.mpx_id, daiIuValue,
                isReplay, false, null);
    }

    /**
     * Plain URL playback: with no titles, IDs or VAST URL, onCreate goes straight to
     * startVideoPlayer.
     */
    public static void playVideoClip(Activity fromActivity, String url) {
        playVideoClip(fromActivity, url, null, null, null, null, null, null, false, false, null);
    }

    public static void playVideoClip(Activity fromActivity, String url, Boolean hideControls, IEventListener doneListener) {
        playVideoClip(fromActivity, url, null, null, null, null, null, null, false, hideControls, doneListener);
    }

    /**
     * Every string extra is written, with null replaced by an empty string, so the emptiness
     * checks in onCreate see "" rather than a missing extra. The Boolean parameters are unboxed,
     * so callers must pass non-null values.
     */
    private static void playVideoClip(Activity fromActivity, String url, String title, String videoMpxId, String googleVastURL, String daiCmsID,
                                      String daiVideoID, String daiIuValue, Boolean isReplay, Boolean hideControls,
                                      IEventListener doneListener) {

        _isActive = true;

        // The listener cannot travel in the intent, so it is parked in a static slot that onCreate
        // picks up and clears.
        sActivityDoneListener = doneListener;

        Intent intent = new Intent(fromActivity, fullScreenVideoActivityClass);
        intent.putExtra(VideoURL, url);
        intent.putExtra(GoogleVastURL, googleVastURL != null ? googleVastURL : "");
        intent.putExtra(DaiCmsID, daiCmsID != null ? daiCmsID : "");
        intent.putExtra(DaiVideoID, daiVideoID != null ? daiVideoID : "");
        intent.putExtra(DaiIuValue, daiIuValue != null ? daiIuValue : "");
        intent.putExtra(IsLive, "false");
        intent.putExtra(IsReplay, isReplay ? "true" : "false");
        intent.putExtra(HideControls, hideControls ? "true" : "false");
        intent.putExtra(Title, title != null ? title : "");
        intent.putExtra(MpxID, videoMpxId != null ? videoMpxId : "");

        fromActivity.startActivity(intent);
    }

    private VideoPlayer videoView;
    protected Advertisement preroll;
    private WebView webView;
    private PlayerWebView dailyMotionPlayer;
    protected Boolean hideControls = false;
    private Timer updateTimer;
    private boolean hasPlayed;
    private View backgroundView;
    private YouTubeParser parser;
    protected String videoTitle;
    protected String videoMpxID;
    protected String videoURL;
    protected String googleVastURL;
    protected int liveStageIndex;
    protected String liveStageName;
    protected String liveAssetKey;
    protected String daiCmsID;
    protected String daiVideoID;
    protected String daiIuValue;
    protected boolean isLive;
    protected boolean isReplay;
    private GoogleVideoHelper googleVideoHelper;
    private boolean isVastVideo;
    private boolean isDaiVideo;
    private Timer daiVideoStartTimer;
    private boolean vastHasStartedMainVideo;
    private long timeToJustHideIt;
    /**
     * When true, live playback always hides the playback controls, whatever the HideControls extra
     * says.
     */
    public static boolean hideVideoControlsWhenLive = false;
    protected boolean pipIsAvailable;
    private boolean isInPictureInPictureMode;
    private boolean hasSwitchedToPictureInPicture;
    /**
     * Not read or written elsewhere in this class besides this initialization.
     */
    private int seekPositionOnPause = 0;
    private boolean ignoreErrors = false;
    private boolean supportPlayPause = false;
    private boolean haveReportedVideoLoaded = false;
    private boolean haveReportedVideoStarted = false;
    protected IEventListener doneListener;
    /**
     * Counts ChapterComplete events from the IMA helper so the first one can be skipped.
     */
    private int videoChapterCompleteCount = 0;
    private SbsVideoHelper sbsVideoHelper = new SbsVideoHelper();
    /**
     * Stream name returned by the SbsVideoHelper lookup; it takes priority over liveStageName in
     * analytics names.
     */
    private String sbsStreamName = "";

    /**
     * Observes the whole process, not this Activity: when the app as a whole goes to the
     * background, a DAI video is closed rather than left paused.
     */
    private LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onStopped() {
            try {
                if (isDaiVideo) {
                    finish();
                }
            } catch (Throwable t) {
            }
        }
    };

    public FullScreenVideoActivity() {
    }

    @Override
    public void finish() {
        // Set before super.finish so that player errors raised while the Activity is going down do
        // not call finish again.
        ignoreErrors = true; // errors reported after finishing are ignored
        super.finish();
    }

    /**
     * Reuses the running instance for a new video: the extras are re-read, controls re-applied and
     * hasPlayed reset so startVideoPlayer will run again. This path goes straight to
     * startVideoPlayer and never runs the SbsVideoHelper or VAST branches that onCreate uses.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        processIntentValues(intent);
        if (videoURL == null || videoURL.length() == 0) return;

        if (videoView != null) {
            if (hideControls)
                videoView.disablePlaybackControls();
            else
                videoView.enablePlaybackControls();
        }

        hasPlayed = false;
        startVideoPlayer();
    }

    /**
     * Overwrites every field from the intent except preroll, which changes only when the intent
     * carries a non-empty preroll string, so a new intent without one keeps the previous preroll.
     * A missing LiveStageIndex gives -1, which makes checkVideoLive skip the stage lookup. Returns
     * true on every path.
     */
    private boolean processIntentValues(Intent intent) {
        videoURL = intent.getStringExtra(VideoURL);
        if (videoURL != null) {
            // URL decoding runs before trimming, so whitespace produced by decoding is trimmed
            // too.
            videoURL = NetUtils.urlAfterSmartDecoding(videoURL, false);
        }
        if (videoURL != null) videoURL = videoURL.trim();

        String prerollInfo = intent.getStringExtra(PrerollInfo);
        if (prerollInfo != null && prerollInfo.length() > 0) {
            preroll = Advertisement.fromInfoString(prerollInfo);
        }

        googleVastURL = intent.getStringExtra(GoogleVastURL);
        if (googleVastURL != null) googleVastURL = googleVastURL.trim();

        daiCmsID = intent.getStringExtra(DaiCmsID);
        daiVideoID = intent.getStringExtra(DaiVideoID);
        daiIuValue = intent.getStringExtra(DaiIuValue);

        videoTitle = intent.getStringExtra(Title);
        videoMpxID = intent.getStringExtra(MpxID);

        liveAssetKey = intent.getStringExtra(LiveAssetKey);

        String isLiveValue = intent.getStringExtra(IsLive);
        isLive = (isLiveValue != null && isLiveValue.equals("true"));

        liveStageName = intent.getStringExtra(LiveStageName);
        liveStageIndex = intent.getIntExtra(LiveStageIndex, -1);

        String isReplayValue = intent.getStringExtra(IsReplay);
        isReplay = (isReplayValue != null && isReplayValue.equals("true"));

        String hideControlsValue = intent.getStringExtra(HideControls);
        // Controls are hidden if the global live switch applies or the caller asked for it; either
        // condition alone is enough.
        hideControls = (hideVideoControlsWhenLive && isLive) || (hideControlsValue != null && hideControlsValue.equals("true"));

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be paired with the removeObserver in onDestroy, since the process lifecycle
        // outlives this Activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.full_screen_video_layout);

        backgroundView = findViewById(R.id.full_screen_background);
        // ACTION_DOWN is consumed and toggles the controls; other actions return false and pass
        // through.
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    videoView.toggleMediaControlsVisibility();
                    return true;
                }
                return false;
            }
        });

        View clickToLearnMore = findViewById(R.id.learn_more);
        if (clickToLearnMore != null) {
            clickToLearnMore.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens the preroll click URL in an external viewer on each touch event this
                    // view receives, and returns false so the event is not consumed.
                    if (preroll != null) {
                        if (preroll.clickURL != null && preroll.clickURL.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(preroll.clickURL));
                            startActivity(intent);
                        }
                    }
                    return false;
                }
            });
        }

        // Picture-in-picture needs API 26 and the device feature. videoView is still null here, so
        // showPipButton only records the wish, and createVideoPlayer applies it later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                pipIsAvailable = true;
                showPipButton(true);
            }
        }

        // Takes ownership of the listener parked by playVideoClip and clears the static slot so a
        // later launch cannot fire it a second time.
        doneListener = sActivityDoneListener;
        sActivityDoneListener = null;

        showProgress(true);

        // processIntentValues returns true on every path, so this line never stops setup.
        if (!processIntentValues(getIntent())) return;

        showLiveText(isLive);

        createVideoPlayer();

        // Branch choice, in order: a live asset key, then an mpx ID, then a VAST URL, then direct
        // play. Example: live key "abc" starts the stream lookup with "abc"; with no key but an
        // mpx ID, isDaiVideo is set and the lookup uses the daiVideoID extra.
        final Boolean hasLiveAssetKey = (liveAssetKey != null && liveAssetKey.length() > 0);
        final Boolean hasMpxID = (videoMpxID != null && videoMpxID.length() > 0);

        if (hasLiveAssetKey) {
            // The lookup runs off the main thread; its result comes back through
            // sbsVideoConfigDone.
            TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
                @Override
                public void run() {
                    String daiVideoID = hasLiveAssetKey ? liveAssetKey : FullScreenVideoActivity.this.daiVideoID;
                    FullScreenVideoActivity.this.callSbsVideoStream(daiVideoID);
                }
            });
        } else if (hasMpxID) {
            isDaiVideo = true;
            TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
                @Override
                public void run() {
                    String daiVideoID = hasLiveAssetKey ? liveAssetKey : FullScreenVideoActivity.this.daiVideoID;
                    FullScreenVideoActivity.this.callSbsVideoStream(daiVideoID);
                }
            });
        } else if (googleVastURL != null && googleVastURL.length() > 0) {
            isVastVideo = true;
            createGoogleVideoHelper();
            googleVideoHelper.startGoogleImaSDK_VAST(googleVastURL);
        } else {
            startVideoPlayer();
        }

        // Only the VAST branch creates the helper before reaching this line; the lookup branches
        // create it later in sbsVideoConfigDone.
        if (Config.sCastEnabled && googleVideoHelper != null) {
            googleVideoHelper.onCreateChromecast();
        }
    }

    private void callSbsVideoStream(String daiVideoID) {
        sbsVideoHelper.callSbsVideoStream(daiVideoID, this);
    }

    /**
     * Result of the SbsVideoHelper lookup. With a returned DAI video ID, a non-empty returned URL
     * and CMS ID override the current ones, and IMA starts a DAI stream using this.daiCmsID, which
     * may still be the intent's value. Without an ID, a returned URL is played directly or after
     * VAST ads. With neither, an alert is shown and the Activity finishes when it is dismissed.
     */
    @Override
    public void sbsVideoConfigDone(String daiVideoID, String daiCmsID, String videoURL, JSONObject response, String streamName) {
        sbsStreamName = streamName;

        if (daiVideoID != null && daiVideoID.length() > 0) {
            if (videoURL != null && videoURL.length() > 0) {
                this.videoURL = videoURL;
            }
            if (daiCmsID != null && daiCmsID.length() > 0) {
                this.daiCmsID = daiCmsID;
            }

            createGoogleVideoHelper();
            googleVideoHelper.startGoogleImaSDK_VOD(this.daiCmsID, daiVideoID, daiIuValue);
        } else if (videoURL != null && videoURL.length() > 0) {
            this.videoURL = videoURL;

            if (googleVastURL != null && googleVastURL.length() > 0) {
                isVastVideo = true;
                createGoogleVideoHelper();
                googleVideoHelper.startGoogleImaSDK_VAST(googleVastURL);
            } else {
                startVideoPlayer();
            }
        } else {
            Alert.showAlert(this, R.string.alert_video_clip_unavailable, new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    finish();
                }
            });
        }
    }

    /**
     * Entering picture-in-picture hides the overlays and controls and keeps the video playing.
     * Leaving restores them, and controls return only if hideControls is false. Either way
     * LiveVideoFragment is told the new state.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        this.isInPictureInPictureMode = isInPictureInPictureMode;

        if (isInPictureInPictureMode) {
            showLiveText(false);
            showPipButton(false);
            videoView.disablePlaybackControls();
            videoView.play();
            reportVideoAction("videoPictureInPicture");
        } else {
            showLiveText(isLive);
            showPipButton(pipIsAvailable);
            if (!hideControls) videoView.enablePlaybackControls();
            reportVideoAction("videoPictureInPictureDeactivate");
        }

        LiveVideoFragment liveVideoFragment = LiveVideoFragment.instance;
        if (liveVideoFragment != null) liveVideoFragment.fullScreenActivityStatusReport(true, isInPictureInPictureMode);
    }

    /**
     * Remembers the last requested state so createVideoPlayer can apply it when the request came
     * before videoView existed.
     */
    private boolean showingLiveText = false;

    private void showLiveText(boolean shouldShow) {
        showingLiveText = shouldShow;

        if (videoView == null) return;

        videoView.showLive(shouldShow);
    }

    /**
     * Same role as showingLiveText, for the picture-in-picture button.
     */
    private boolean showingPipButton = false;

    private void showPipButton(boolean shouldShow) {
        showingPipButton = shouldShow;

        if (videoView == null) return;

        videoView.showPip(shouldShow);
    }

    /**
     * The aspect ratio is taken from the view's current size. Both flags are set before entering
     * picture-in-picture so that the onPause and onResume triggered by the switch skip pausing
     * playback.
     */
    public void pipTouched() {
        if (isInPictureInPictureMode) return;

        videoView.disablePlaybackControls();

        Rational aspectRatio = new Rational(videoView.getWidth(), videoView.getHeight());
        PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build();
        // Only ever set to true, so once picture-in-picture has been used, every later onPause and
        // onResume only calls super.
        hasSwitchedToPictureInPicture = true;
        isInPictureInPictureMode = true;

        enterPictureInPictureMode(params);
    }

    /**
     * Creates the helper at most once and wires its events to this Activity.
     */
    private void createGoogleVideoHelper() {
        if (googleVideoHelper == null) {
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.imaAdContainer);
            // supportPlayPause starts false and is not assigned elsewhere in this class, so the
            // overlay passed here is null.
            View pausePlayOverlay = supportPlayPause ? findViewById(R.id.imaPausePlayOverlay) : null;
            GoogleVideoHelper.Client client = new GoogleVideoHelper.Client() {
                @Override
                public void showCover(boolean shouldShow) {
                    FullScreenVideoActivity.this.showCover(shouldShow);
                }

                @Override
                public void showProgress(boolean shouldShow) {
                    FullScreenVideoActivity.this.showProgress(shouldShow);
                }

                @Override
                public void daiVideoFailed() {
                    FullScreenVideoActivity.this.daiVideoFailed();
                }

                @Override
                public void playMainVideo() {
                    // Marks that the VAST flow has handed over to the main video, after which
                    // onError is no longer ignored.
                    if (isVastVideo) vastHasStartedMainVideo = true;
                    FullScreenVideoActivity.this.playMainVideo();
                }

                @Override
                public void daiUrlAvailable(String daiUrl) {
                }
            };
            googleVideoHelper = new GoogleVideoHelper(this, videoView, adContainer, pausePlayOverlay, true, client);
            googleVideoHelper.addEventListener("ContentStarted", new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    reportVideoStarted();
                }
            });

            // From the second event on, each one is reported. Example: the third ChapterComplete
            // raises the count to 3 and reports VideoProgressChapterComplete.
            googleVideoHelper.addEventListener("ChapterComplete", new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    videoChapterCompleteCount++;
                    if (videoChapterCompleteCount == 1) {
                        // the first chapter complete is ignored
                    } else {
                        reportVideoAction(VideoPlayer.VideoProgressChapterComplete);
                    }
                }
            });

            // The picture-in-picture button and live label are hidden while an ad plays and
            // restored when it stops.
            googleVideoHelper.addEventListener("AdStarted", new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    showPipButton(false);
                    showLiveText(false);
                }
            });

            googleVideoHelper.addEventListener("AdStopped", new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    showPipButton(pipIsAvailable);
                    showLiveText(isLive);
                }
            });
        }
    }

    /**
     * Falls back from DAI to direct playback of videoURL, which may already hold the URL returned
     * by the lookup. Clearing isDaiVideo lets the player's own VideoProgressStarted reports
     * through again. The helper object is kept, so onPause and onResume still route to it.
     */
    private void daiVideoFailed() {
        if (googleVideoHelper != null) {
            googleVideoHelper.destroyGoogleImaSDK();
            googleVideoHelper.removeAllListeners();
        }
        isDaiVideo = false;
        startVideoPlayer();
    }

    @Override
    protected void onStop() {
        // leaving picture in picture closes the task
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (isInPictureInPictureMode) {
                finishAndRemoveTask();
            }
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        // Playback keeps running in picture-in-picture, so the normal pause path is skipped.
        if (hasSwitchedToPictureInPicture) {
            super.onPause();
            return;
        }

        // Pause goes to the IMA helper when one exists, since the helper drives videoView;
        // otherwise it goes to the player directly.
        if (googleVideoHelper != null)
            googleVideoHelper.onPause();
        else if (videoView != null) videoView.onPause();

        // The parameter listener and timer are managed here only while deactivate_app_during_video
        // is false; onResume applies the same check, so when it is true they are never started.
        if (!Tracker.getInstance().getParamBooleanForKey("deactivate_app_during_video", false)) {
            Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChangedHandler);
            stopUpdateTimer();
        }

        if (Config.sCastEnabled && googleVideoHelper != null) googleVideoHelper.onPauseChromecast();

        if (dailyMotionPlayer != null) {
            dailyMotionPlayer.onPause();
        }

        if (webView != null) {
            webView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: the resume path is skipped once the Activity has switched to
        // picture-in-picture.
        if (hasSwitchedToPictureInPicture) {
            super.onResume();
            return;
        }

        if (googleVideoHelper != null)
            googleVideoHelper.onResume();
        else if (videoView != null) videoView.onResume();

        Tracker tracker = Tracker.getInstance();
        if (!tracker.getParamBooleanForKey("deactivate_app_during_video", false)) {
            Tracker.getInstance().addEventListener("Tracker_ParamsChanged", paramsChangedHandler);
            startUpdateTimer();
        }

        if (Config.sCastEnabled && googleVideoHelper != null) googleVideoHelper.onResumeChromecast();

        if (dailyMotionPlayer != null) {
            dailyMotionPlayer.onResume();
        }

        if (webView != null) {
            webView.onResume();
        }

        // The live label is never shown while in picture-in-picture, even for a live stream.
        showLiveText(isLive && !isInPictureInPictureMode);

        LiveVideoFragment liveVideoFragment = LiveVideoFragment.instance;
        if (liveVideoFragment != null) liveVideoFragment.fullScreenActivityStatusReport(true, isInPictureInPictureMode);

        super.onResume();
    }

    /**
     * Tells LiveVideoFragment that full screen has ended, releases the players, fires the done
     * listener once, tears down IMA and timers, then records the time used by isOrJustWasActive.
     */
    @Override
    public void onDestroy() {
        LiveVideoFragment liveVideoFragment = LiveVideoFragment.instance;
        if (liveVideoFragment != null) liveVideoFragment.fullScreenActivityStatusReport(false, false);

        if (videoView != null) {
            videoView.removeAllListeners();
            videoView.destroy();
        }

        if (dailyMotionPlayer != null) {
            dailyMotionPlayer.destroy();
            dailyMotionPlayer = null;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if (Config.sCastEnabled && googleVideoHelper != null) googleVideoHelper.onDestroyChromecast();

        if (doneListener != null) {
            doneListener.handleEvent(new Event("videoDone"));
            doneListener = null;
        }

        if (googleVideoHelper != null) {
            googleVideoHelper.destroyGoogleImaSDK();
            googleVideoHelper.removeAllListeners();
            googleVideoHelper = null;
        }

        if (daiVideoStartTimer != null) {
            daiVideoStartTimer.cancel();
            daiVideoStartTimer = null;
        }

        // Removed whatever deactivate_app_during_video says, covering the case where onPause
        // skipped it.
        Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChangedHandler);
        stopUpdateTimer();

        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);

        _isActive = false;
        _lastActiveTime = System.currentTimeMillis();

        super.onDestroy();
    }

    /**
     * Does nothing if a timer already runs. The first check comes after 60 s and repeats every 60
     * s on the Timer thread.
     */
    private void startUpdateTimer() {
        if (updateTimer != null) return;
        updateTimer = new Timer();
        updateTimer.schedule(new CheckVideoTimesTask(), 60 * 1000, 60 * 1000);
    }

    private void stopUpdateTimer() {
        if (updateTimer == null) return;
        updateTimer.cancel();
        updateTimer = null;
    }

    /**
     * Runs on the main thread, only for live video. justShowVideo is checked before killVideo and
     * so overrides it, and killVideo closes the player at once. With overrideVideoTimes left at
     * its default of true, the stage stop time is never checked.
     */
    private void checkVideoLive() {
        if (!isLive) return;

        Tracker tracker = Tracker.getInstance();

        if (tracker.getParamBooleanForKey("justShowVideo", false)) return;

        if (tracker.getParamBooleanForKey("killVideo", false)) {
            finish();
            return;
        }

        // the stage stop time only applies when video times are not overridden
        if (tracker.getParamBooleanForKey("overrideVideoTimes", true)) return;

        Stage stage = null;

        if (tracker.tour != null && liveStageIndex >= 0)
            stage = tracker.tour.getStageByIndex(liveStageIndex);

        // Example: a padding of 5 minutes gives 300000 ms, so playback ends at the first check
        // after stage.videoStopTime + 300000. A stop time of 0 or less, or no stage because the
        // index is -1, means no time limit.
        long paddingMinutes = tracker.getParamLongForKey("videoStopTimePaddingMinutes", 0);
        long paddingMs = paddingMinutes * 60 * 1000;

        if (stage != null && stage.videoStopTime > 0) {
            if (new Date().getTime() > stage.videoStopTime + paddingMs) {
                finish();
                return;
            }
        }
    }

    /**
     * Back can arrive from the system and from the player's BackKeyPressed event; this flag
     * ensures super.onBackPressed runs only once.
     */
    private Boolean onBackPressedCalled = false;

    @Override
    public void onBackPressed() {
        if (onBackPressedCalled) return;

        onBackPressedCalled = true;
        super.onBackPressed();
    }

    /**
     * Binds the layout's VideoPlayer and wires back, error, completion, progress and
     * picture-in-picture events. onCreate calls it before any playback starts, and every later
     * call on videoView relies on that.
     */
    protected void createVideoPlayer() {
        videoView = (VideoPlayer) findViewById(R.id.surfacevideoview);
        videoView.addEventListener(VideoPlayer.BackKeyPressed, new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                onBackPressed();
            }
        });

        if (hideControls) videoView.disablePlaybackControls();

        videoView.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onError() {
                // Errors after finish, or during a VAST flow before the main video starts, are
                // ignored; any other error closes the Activity.
                if (ignoreErrors) return;

                if (isVastVideo && !vastHasStartedMainVideo) {
                    // the main video has not been started by the VAST helper yet
                    return;
                }

                finish();
            }

            @Override
            public void onCompleted() {
                // Completion while IMA is showing an ad is not the end of the content, so it is
                // ignored.
                if (googleVideoHelper != null && googleVideoHelper.isPlayingAd()) return;
                FullScreenVideoActivity.this.onCompletion(null);
            }

            @Override
            public void onPlay() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });

        // event.data is expected to be a String. Loaded is reported at most once. Started is
        // skipped for DAI, because the IMA ContentStarted event reports it instead, and any other
        // value goes to analytics as is.
        videoView.addEventListener(VideoPlayer.VideoProgressReport, new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                String progress = (String) event.data;
                if (progress.equals(VideoPlayer.VideoProgressLoaded)) {
                    reportVideoLoaded();
                } else if (progress.equals(VideoPlayer.VideoProgressStarted)) {
                    if (isDaiVideo) {
                        // ignore the video start report for DAI video
                    } else {
                        reportVideoStarted();
                    }
                } else {
                    reportVideoAction(progress);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.addEventListener(VideoPlayer.PipTouched, new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    pipTouched();
                }
            });
            // Re-applies the visibility requested before videoView existed; onCreate calls
            // showPipButton before createVideoPlayer.
            showPipButton(showingPipButton);
        }

        showLiveText(showingLiveText);
    }

    private void reportVideoLoaded() {
        if (haveReportedVideoLoaded) return;
        reportVideoAction(VideoPlayer.VideoProgressLoaded);
        haveReportedVideoLoaded = true;
    }

    /**
     * Ensures a loaded report always precedes the started report, and each is sent at most once.
     */
    private void reportVideoStarted() {
        if (haveReportedVideoStarted) return;
        reportVideoLoaded();
        reportVideoAction(VideoPlayer.VideoProgressStarted);
        haveReportedVideoStarted = true;
    }

    /**
     * Live video is reported under the stream name. Clips are reported only when a title exists,
     * with the mpx ID appended when present; for example title "Final" and mpx ID "123" give
     * "PlayVideoClip|||Final|||123".
     */
    private void reportVideoAction(String action) {
        if (isLive) {
            Analytics.reportAction("PlayLiveVideo|||" + getLiveStreamName(), action);
        } else  {
            if (videoTitle != null && videoTitle.length() > 0) {
                if (videoMpxID != null && videoMpxID.length() > 0) {
                    Analytics.reportAction("PlayVideoClip|||" + videoTitle + "|||" + videoMpxID, action);
                } else {
                    Analytics.reportAction("PlayVideoClip|||" + videoTitle, action);
                }
            }
        }
    }

    /**
     * Runs playback at most once per intent. A null URL returns without setting hasPlayed, so a
     * later call can still start. With a preroll, the ad is reported and played first, and
     * onCompletion later starts the main video.
     */
    protected void startVideoPlayer() {
        if (videoURL == null) return;
        if (hasPlayed) return;
        hasPlayed = true;

        if (preroll != null) {
            if (preroll.reportURL != null && preroll.reportURL.length() > 0) {
                NetUtils.slurpURLInBackground(preroll.reportURL, 10, null);
            }
            Analytics.reportPageView("Live|||Video|||PlayPreroll|||" + preroll.videoURL);
            playThisVideo(preroll.videoURL);

            View clickToLearnMore = findViewById(R.id.learn_more);
            if (clickToLearnMore != null && preroll.clickURL != null && preroll.clickURL.length() > 0) {
                clickToLearnMore.setVisibility(View.VISIBLE);
            }
        } else {
            playMainVideo();
        }
    }

    /**
     * The message view may be missing from the layout, so both methods do nothing in that case.
     */
    protected void showMessage(String message) {
        TextView messageText = findViewById(R.id.message);
        if (messageText == null) return;

        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    protected void hideMessage() {
        TextView messageText = findViewById(R.id.message);
        if (messageText == null) return;

        messageText.setText("");
        messageText.setVisibility(View.INVISIBLE);
    }

    /**
     * Showing progress sets a 20 s deadline and starts a 500 ms poll that hides the spinner once
     * the video plays or the deadline passes. Example: called at t=1000 ms, the deadline is 21000
     * and checks run at 1500, 2000 and so on. Hiding progress also hides the cover.
     */
    protected void showProgress(boolean visible) {
        View progressBar = findViewById(R.id.progressbar);
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (!visible) showCover(false);

        if (visible) {
            timeToJustHideIt = System.currentTimeMillis() + 20000;
            TaskUtils.runTaskInMainThread(new HideProgressTask(), 500);
        }
    }

    protected void showCover(boolean visible) {
        View coverView = findViewById(R.id.coverview);
        coverView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A live page view is reported for each start of the main video, including after a preroll.
     */
    private void playMainVideo() {
        if (isLive) Analytics.reportPageView(getLiveVideoPageViewName());
        playThisVideo(videoURL);
    }

    /**
     * Prefers the SbsVideoHelper stream name, then the stage name, and falls back to "Unknown".
     */
    private String getLiveStreamName() {
        String liveVideoStreamName = "Unknown";
        if (sbsStreamName != null && sbsStreamName.length() > 0) {
            liveVideoStreamName = sbsStreamName;
        } else if (liveStageName != null && liveStageName.length() > 0) {
            liveVideoStreamName = liveStageName;
        }
        return liveVideoStreamName;
    }

    private String getLiveVideoPageViewName() {
        return "Live|||Video-Streaming|||PlayLiveVideo|||" + getLiveStreamName();
    }

    /**
     * YouTube URLs go to the parser when useYouTubeParser is set, or else to an embed page in the
     * WebView. URLs containing "dailymotion" go to the Dailymotion player or to an HTML page built
     * on its JS API. Everything else goes to videoView. The WebView and Dailymotion routes hide
     * progress at once, because HideProgressTask only watches videoView.
     */
    private void playThisVideo(String videoURL) {
        boolean isYouTube = YouTubeParser.isYouTube(videoURL);
        boolean isDailyMotion = videoURL.contains("dailymotion");

        if (isYouTube) {
            if (Tracker.getInstance().getParamBooleanForKey("useYouTubeParser", false)) {
                showProgress(true);
                parseAndPlayYouTube(videoURL);
            } else {
                webView = (WebView) findViewById(R.id.full_screen_video_webview);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.setBackgroundColor(0xFF000000);
                webView.setVisibility(View.VISIBLE);
                String id = YouTubeParser.youtubeIDFromYouTubeURL(videoURL);
                String url = "https://www.youtube.com/embed/" + id;
                webView.loadUrl(url);
                showProgress(false);
            }
        } else if (isDailyMotion) {
            // The video ID is whatever follows the last slash. Example: ".../video/x7abc" gives
            // "x7abc".
            String id = videoURL.substring(videoURL.lastIndexOf("/") + 1);

            if (Tracker.getInstance().getParamBooleanForKey("androidUseDailyMotionPlayer", true)) {
                dailyMotionPlayer = (PlayerWebView) findViewById(R.id.full_screen_dailymotion_webview);
                dailyMotionPlayer.setVisibility(View.VISIBLE);
                dailyMotionPlayer.load(id);
                showProgress(false);
            } else {
                webView = (WebView) findViewById(R.id.full_screen_video_webview);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.setBackgroundColor(0xFF000000);
                webView.setVisibility(View.VISIBLE);
                String data = "<!DOCTYPE html><html><body><div id='player' style='position:absolute;left:0;right:0;top:0;bottom:0'></div><script>" +
                        "(function() {var e = document.createElement('script');e.async = true;e.src = 'https://api.dmcdn.net/all.js';var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(e, s);}());" +
                        "window.dmAsyncInit = function() {var player = DM.player('player', {video: '$VIDEO_ID$', width: '100%', height: '100%', params: {autoplay: true}});" +
                        "player.addEventListener('apiready', function(e) { e.target.play(); });};</script></body></html>";
                // The ID is escaped before it is placed inside the script's quoted string.
                data = data.replace("$VIDEO_ID$", escapeForScriptString(id));
                webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null);
                showProgress(false);
            }
        } else {
            reallyPlayThisVideo(videoURL);
        }
    }

    private static String escapeForScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(0x10000 | c).substring(1);
                sb.append('\\').append('u').append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Progress stays visible until HideProgressTask sees videoView playing or its deadline passes.
     */
    private void reallyPlayThisVideo(String videoURL) {
        videoView.setVideoPath(videoURL);
        showProgress(true);
    }

    private void parseAndPlayYouTube(String URL) {
        parser = new YouTubeParser();
        parser.addEventListener(YouTubeParser.Loaded, youTubeParserListener);
        parser.addEventListener(YouTubeParser.Fault, youTubeParserListener);
        parser.h264DetailsFromYouTubeURL(URL);
    }

    /**
     * A null URL means parsing failed. During a preroll the ad is dropped and the main video is
     * tried through playThisVideo, which skips playMainVideo's live page view; a failure on the
     * main video closes the Activity.
     */
    private void youTubeResult(String URL) {
        if (URL == null) {
            if (preroll != null) {
                preroll = null;
                playThisVideo(videoURL);
            } else {
                finish();
            }
        } else {
            reallyPlayThisVideo(URL);
        }
    }

    /**
     * A single listener instance handles both Loaded and Fault for every parser created.
     */
    private IEventListener youTubeParserListener = new YouTubeParserListener();

    /**
     * At the end of a preroll, its completion URL is requested, the learn-more view is hidden and
     * the main video starts behind the cover. The cover goes away when showProgress(false) runs.
     * Completion of the main video closes the Activity.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (preroll != null) {
            if (preroll.completeURL != null && preroll.completeURL.length() > 0) {
                NetUtils.slurpURLInBackground(preroll.completeURL, 10, null);
            }
            preroll = null;
            View clickToLearnMore = findViewById(R.id.learn_more);
            if (clickToLearnMore != null)
                clickToLearnMore.setVisibility(View.GONE);
            showCover(true);
            playMainVideo();
        } else {
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    private class YouTubeParserListener implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            // The parser is captured first because youTubeResult can start a new parse that
            // replaces the field; the field is cleared only if it still holds the finished parser.
            YouTubeParser finishedParser = parser;
            if (event.type.equals(YouTubeParser.Loaded)) {
                String URL = (String) finishedParser.details.get("medium");
                youTubeResult(URL);
            } else if (event.type.equals(YouTubeParser.Fault)) {
                youTubeResult(null);
            }
            finishedParser.removeAllListeners();
            if (parser == finishedParser) parser = null;
        }
    }

    /**
     * Runs on the Timer's background thread, so it only posts the check to the main thread.
     */
    private class CheckVideoTimesTask extends TimerTask {
        @Override
        public void run() {
            TaskUtils.runTaskInMainThread(new UpdateInMainThreadTask());
        }
    }

    private class UpdateInMainThreadTask implements TaskUtils.ITask {
        @Override
        public void run() {
            checkVideoLive();
        }
    }

    private ParamsChangedHandler paramsChangedHandler = new ParamsChangedHandler();

    /**
     * Re-checks at once when tracker parameters change, so a new killVideo value takes effect
     * without waiting for the 60 s timer.
     */
    private class ParamsChangedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            checkVideoLive();
        }
    }

    /**
     * Reschedules itself every 500 ms until the deadline passes or the video is playing. Each
     * showProgress(true) starts another such chain with a new deadline.
     */
    private class HideProgressTask implements TaskUtils.ITask {
        @Override
        public void run() {
            if (System.currentTimeMillis() > timeToJustHideIt) {
                showProgress(false);
            } else if (videoView.isPlaying()) {
                showProgress(false);
            } else {
                TaskUtils.runTaskInMainThread(new HideProgressTask(), 500);
            }
        }
    }

    /**
     * One-slot handoff from the static launcher to the next instance created; onCreate reads it
     * and sets it back to null.
     */
    static IEventListener sActivityDoneListener;
}
