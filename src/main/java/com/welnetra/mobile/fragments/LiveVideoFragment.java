/*
 * Drives the live-stream video tab. It decides whether the current stage's stream may be played,
 * picks the status message and the play-button state, and launches playback full screen, inline
 * (optionally after a preroll advert) or on a cast device. Tracker, Stage and Tour events all lead
 * into update(), which recomputes okayToLaunch, needToPurchase, showReplay and showHighlights from
 * remote params, the geo check, login, purchase status and stage video times. The touch handlers
 * read only those flags, so update() must run before they are trusted. While the stage is live and
 * its tour active, a one-minute Timer re-runs update() so the video time window is checked again.
 * The static helpers repeat part of the same gating for callers that have no fragment instance.
 */
package com.welnetra.mobile.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Advertisement;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.RaceSituationView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles navigation paths whose command is "play". When a live asset key is cast, it also
 * receives the resolved stream back from SbsVideoHelper through sbsVideoConfigDone.
 */
public class LiveVideoFragment extends BaseVideoFragment implements INavigateToPathHandler, SbsVideoHelper.Callback {
  /**
   * Debug switches read by the gating code. A non-null sFakeVideoSource or a true sDebug counts as
   * an override stream, which turns video on regardless of killVideo, geo and time windows.
   * sFakeVideoSource is also returned as the stream URL ahead of every other source.
   */
  public static boolean sDebug = false;
  public static String sFakeVideoSource = null;
  /**
   * When true, start() hands live playback to FullScreenVideoActivity. When false, it plays inline
   * in this fragment's video view, possibly after a preroll.
   */
  public static boolean launchFullScreen = true;
  /**
   * Assigned in the constructor, so it refers to the most recently constructed fragment.
   */
  public static LiveVideoFragment instance = null;

  /**
   * Returns early when needToWaitNavigateToPath says the path can't be handled yet, or when the
   * path has no head. Otherwise it maps the head through pathHeadToCommand and acts only on
   * "play", compared case-insensitively. Any other command is ignored.
   */
  public void navigateToPath(String path_) {
    if (needToWaitNavigateToPath(path_)) {
      return;
    }

    String command = StringUtils.navigateToPathHead(path_);
    if (command == null) {
      return;
    }

    command = this.pathHeadToCommand(command);

    if (command.equalsIgnoreCase("play")) {
      this.onTouchPlayButton();
    }
  }

  /**
   * Reset at the start of every update() and set only when the tracker requires a login that
   * hasn't succeeded yet. checkForPurchaseAndLogin then turns a touch into a login request.
   */
  private boolean touchShouldLogin = false;

  /**
   * Computed by update() and read by the touch handlers. okayToLaunch also becomes true when a
   * replay or highlights clip can be offered instead of the live stream.
   */
  private boolean okayToLaunch;
  private boolean needToPurchase;
  private boolean showReplay;
  private boolean showHighlights;

  /**
   * True when video is allowed, the gating chose to show it, a stream or live asset key exists and
   * geo passes. Login and purchase are not considered here.
   */
  private boolean videoIsAvailable;

  private RaceSituationView raceSituationView;

  /**
   * One minute (60 * 1000 = 60000 ms). It is both the window in which a successful login resumes a
   * pending play and the delay and period of the update timer.
   */
  private static final long pendingMaxDelay = 60 * 1000;
  /**
   * Time at which a touch requested a login. The login listener retries the play only if
   * LoginChanged arrives before pendingTimestamp + 60000.
   */
  private long pendingTimestamp;

  private IEventListener loginListener;

  /**
   * Non-null only while the timer is running: startUpdateTimer creates it and stopUpdateTimer
   * cancels and clears it.
   */
  private Timer updateTimer;

  /**
   * When set, onTouchPlayButton, startLiveVideo and showPrerollWithURL return without starting
   * anything. update() calls stop() if it is set while launching is no longer allowed.
   */
  private boolean tryingToPlayVideo;
  /**
   * True from showPrerollWithURL until removePrerollView. While it is set, the player finishing is
   * treated as the end of the preroll rather than of the live stream.
   */
  private boolean showingPreroll;
  /**
   * Set from the full-screen activity's status report. While true, update() hides the inline video
   * and its message and leaves showReplay and showHighlights at their previous values.
   */
  private boolean isInPictureInPictureMode;

  /**
   * Counted as an override stream, alongside sDebug and sFakeVideoSource, in both
   * videoStreamIsLive and update().
   */
  private static boolean override = false;

  /**
   * Resolves a live asset key into a castable stream and reports back through sbsVideoConfigDone.
   * sbsStreamName keeps the stream name it reported, for analytics labels.
   */
  private SbsVideoHelper sbsVideoHelper = new SbsVideoHelper();
  private String sbsStreamName = "";

  /**
   * The login listener acts only when the login succeeded and the request from
   * checkForPurchaseAndLogin is under a minute old. It runs update() before retrying the play,
   * because okayToLaunch depends on the login state. Page views are reported on every view, not
   * just the first.
   */
  public LiveVideoFragment() {
    super();
    this.loginListener = new IEventListener() {
      @Override
      public void handleEvent(Event event_) {
        // Example: a login requested at t = 0 that succeeds at t = 45 s resumes the play. One that
        // succeeds at t = 90 s is ignored by this listener.
        if (Tracker.getInstance().getLoginSuccessful()  && (System.currentTimeMillis() < pendingTimestamp + pendingMaxDelay)) {
          update();
          onTouchPlayButton();
        }
      }
    };
    this.setDefaultTitle(R.string.main_page_title_live);
    this.pageViewNameOverride = "Video";
    this.onlyReportPageViewOnce = false;
    // The static field is assigned through this, so each new fragment replaces the shared
    // reference.
    this.instance = this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout file and base name are set after super.onCreate and before the view is created.
    // Each Tracker listener added here is removed in onDestroy using the same handler instance.
    super.onCreate(savedInstanceState);
    layout_file = R.layout.live_video_fragment_layout;
    baseName = "VideoLaunchView";
    Tracker.getInstance().addEventListener("Tracker_ParamsChanged", this.paramsChangedHandler);
    Tracker.getInstance().addEventListener("Tracker_GeoLoaded", this.geoLoadedHandler);
    Tracker.getInstance().addEventListener("Tracker_VideoPurchaseUpdated", this.videoPurchaseUpdatedHandler);
    Tracker.getInstance().addEventListener("Tracker_VideoPurchaseCompleted", this.videoPurchaseCompletedHandler);
    Tracker.getInstance().addEventListener("Tracker_Deactivated", this.trackerDeactivatedHandler);
    Tracker.getInstance().addEventListener("LoginChanged", this.loginListener);
    this.useTodaysStage(true);
  }

  @Override
  public void onDestroy() {
    // Removes exactly the Tracker listeners added in onCreate. Stage and tour listeners are only
    // moved when setStage replaces the stage.
    Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", this.paramsChangedHandler);
    Tracker.getInstance().removeEventListener("Tracker_GeoLoaded", this.geoLoadedHandler);
    Tracker.getInstance().removeEventListener("Tracker_VideoPurchaseUpdated", this.videoPurchaseUpdatedHandler);
    Tracker.getInstance().removeEventListener("Tracker_VideoPurchaseCompleted", this.videoPurchaseCompletedHandler);
    Tracker.getInstance().removeEventListener("Tracker_Deactivated", this.trackerDeactivatedHandler);
    Tracker.getInstance().removeEventListener("LoginChanged", this.loginListener);
    super.onDestroy();
  }

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The race situation view is optional in the layout, so it is null-checked everywhere. The
    // closing update() fills in the message and play button; update() does nothing until
    // containerView exists.
    View result = super.onCreateContentView(inflater, container, savedInstanceState);
    this.raceSituationView = (RaceSituationView) this.containerView.findViewById(R.id.base_video_fragment_layout_race_situation_view);
    if ((this.raceSituationView != null) && (this.stage != null)) {
      this.raceSituationView.setStage(this.stage);
    }
    this.update();
    return result;
  }

  public String getPageViewName() {
    // The page-view name depends on the broader videoIsAvailableToUser check, not on whether the
    // stream can launch right now.
    return LiveVideoFragment.videoIsAvailableToUser(this.stage) ? "Video-Streaming" : "Video";
  }

  private void checkForAds() {
  }

  public void fullScreenActivityStatusReport(boolean isInPictureInPictureMode_, boolean multiWindowMode_) {
    // Picture-in-picture and multi-window are treated alike: either marks the full-screen player
    // as visible next to this fragment, and update() then blanks the inline message.
    this.isInPictureInPictureMode = isInPictureInPictureMode_ || multiWindowMode_;
    this.update();
  }

  @Override
  public void onResume() {
    super.onResume();
    this.update();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onTouchEvent() {
    // A touch on the video area opens the cast controls when casting. Otherwise it launches when
    // allowed, or falls back to starting a purchase or a login.
    if (Config.sCastEnabled && castIsActive()) {
      showExpandedCastControls();
    } else if (this.okayToLaunch) {
      this.onTouchPlayButton();
    } else {
      this.checkForPurchaseAndLogin();
    }
  }

  /**
   * Purchase takes priority over login. Returns true when it started either flow and false when
   * the touch had nothing to do. pendingTimestamp is recorded before the login request so the
   * login listener can tell that the request is recent.
   */
  public boolean checkForPurchaseAndLogin() {
    if (this.needToPurchase) {
      this.makeVideoPurchase();
      return true;
    }

    if (this.touchShouldLogin) {
      this.pendingTimestamp = System.currentTimeMillis();
      Tracker.getInstance().loginRequested();
      return true;
    }

    return false;
  }

  /**
   * playButtonIsEnabled mirrors okayToLaunch as of the last update(). clickListenerSet makes the
   * play button's listener attach only once across repeated updates.
   */
  private boolean playButtonIsEnabled = false;
  private boolean clickListenerSet = false;

  public void onTouchPlayButton() {
    // Does nothing while casting or while a playback attempt is in progress.
    if (Config.sCastEnabled && castIsActive()) {
      return;
    }
    if (this.tryingToPlayVideo) {
      return;
    }
    if (this.okayToLaunch) {
      // A replay or recap clip plays full screen as non-live content. update() selects one only
      // when the live stream itself can't launch; otherwise start() begins the live stream.
      if (this.showReplay) {
        FullScreenVideoActivity.playVideo(this.getActivity(), null, null, this.stage.getVideoReplay().source, false, null, -1, null);
      } else if (this.showHighlights) {
        FullScreenVideoActivity.playVideo(this.getActivity(), null, null, this.stage.getVideoRecap().source, false, null, -1, null);
      } else {
        this.start();
      }
    } else {
      this.checkForPurchaseAndLogin();
    }
  }

  @Override
  public void setStage(Stage stage_) {
    // The old stage's timer is stopped before its listeners are removed, so it can't fire update()
    // for the wrong stage. stage.tour is dereferenced without a check, so any stage passed in must
    // have a tour.
    if (this.stage != null) {
      this.stopUpdateTimer();
      this.stage.removeEventListener("Stage_VideosLoaded", this.videosLoadedHandler);
      this.stage.removeEventListener("Stage_ResultsLoaded", this.resultsLoadedHandler);
      this.stage.removeEventListener("Stage_LiveChanged", this.updateTimerHandler);
      this.stage.tour.removeEventListener("Tour_Activated", this.updateTimerHandler);
      this.stage.tour.removeEventListener("Tour_Deactivated", this.updateTimerHandler);
      this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", this.userCanSeeLiveDataChangedHandler);
    }
    super.setStage(stage_);
    if (this.stage != null) {
      // The timer starts only for a live stage. Later live and tour activation events re-evaluate
      // it through updateTimerHandler.
      if (this.stage.getIsLive()) {
        this.updateUpdateTimer();
      }
      this.stage.addEventListener("Stage_VideosLoaded", this.videosLoadedHandler);
      this.stage.addEventListener("Stage_ResultsLoaded", this.resultsLoadedHandler);
      this.stage.addEventListener("Stage_LiveChanged", this.updateTimerHandler);
      this.stage.tour.addEventListener("Tour_Activated", this.updateTimerHandler);
      this.stage.tour.addEventListener("Tour_Deactivated", this.updateTimerHandler);
      this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", this.userCanSeeLiveDataChangedHandler);
      if (this.raceSituationView != null) {
        this.raceSituationView.setStage(stage_);
      }
    }
    // Runs even when the new stage is null, so the message falls back to the no-stage cases.
    this.update();
  }

  private void updateUpdateTimer() {
    // The timer runs only while a stage exists, is live and its tour is active.
    if ((this.stage == null) || !this.stage.getIsLive() || !this.stage.tour.active) {
      this.stopUpdateTimer();
    } else {
      this.startUpdateTimer();
    }
  }

  private void startUpdateTimer() {
    // A running timer is left alone. The first tick comes after 60 s and then every 60 s. Each
    // tick only posts update() to the main thread, because Timer runs its tasks on a background
    // thread.
    if (this.updateTimer == null) {
      this.updateTimer = new Timer();
      this.updateTimer.schedule(new CheckVideoTimesTask(), pendingMaxDelay, pendingMaxDelay);
    }
  }

  private void stopUpdateTimer() {
    if (this.updateTimer != null) {
      // The field is cleared after cancel so startUpdateTimer builds a fresh Timer, since a
      // cancelled Timer can't schedule further tasks.
      this.updateTimer.cancel();
      this.updateTimer = null;
    }
  }

  private void paramsChanged() {
    this.update();
    this.checkForAds();
  }

  private void geoLoaded() {
    this.update();
  }

  private void videoPurchaseUpdated() {
    this.update();
  }

  private void videoPurchaseCompleted() {
    this.update();
  }

  private void trackerDeactivated() {
    // stop() halts inline playback and any preroll, then refreshes through update().
    this.stop();
  }

  private void resultsLoaded() {
    this.update();
  }

  private void videosLoaded() {
    this.update();
  }

  private void userCanSeeLiveDataChanged() {
    this.update();
  }

  /**
   * Static version of the gating in update(), for callers without a fragment. It uses the tour's
   * todaysStage and the real clock instead of the selected stage and replay time, and ignores
   * login, purchase and picture-in-picture. The branches are tried in order and the first match
   * decides showVideo. The result still requires allow, a stream and a geo pass, so an override
   * passes every branch yet needs a non-empty stream URL or asset key.
   */
  public static boolean videoStreamIsLive() {
    Tracker tracker = Tracker.getInstance();
    Tour tour = tracker.tour;
    if (tour == null) {
      return false;
    }
    Stage currentStage = tour.todaysStage;
    long overrideDate = new Date().getTime();
    // A stage for today counts as started even if the tour hasn't started. The tour being over
    // only blocks video when there is no stage today.
    boolean hasStartedOrStage = tour.hasStarted || (currentStage != null);
    boolean isOverWithoutStage = tour.isOver && (currentStage == null);
    boolean overrideStreamPresent = (LiveVideoFragment.sFakeVideoSource != null) || LiveVideoFragment.sDebug || LiveVideoFragment.override || tracker.getParamBooleanForKey("justShowVideo", false);
    boolean enableWithoutStage = tracker.getParamBooleanForKey("enableVideoWithoutStage", false);
    // allow is false only when the killVideo param is true and no override stream is present.
    // Overrides also bypass the geo check.
    boolean allow = overrideStreamPresent || !tracker.getParamBooleanForKey("killVideo", false);
    boolean ignoreGeo = overrideStreamPresent || tracker.getParamBooleanForKey("ignoreGeo", false);
    boolean geoOk = tracker.geoOkay || ignoreGeo;
    boolean fakeTimes;
    boolean showVideo;
    boolean hasStream = LiveVideoFragment.hasStreamOrLiveAssetKey(currentStage);
    if (overrideStreamPresent) {
      fakeTimes = true;
      showVideo = true;
    } else if (enableWithoutStage && hasStream && geoOk) {
      fakeTimes = true;
      showVideo = true;
    } else if (!hasStartedOrStage) {
      fakeTimes = false;
      showVideo = false;
    } else if (isOverWithoutStage) {
      fakeTimes = false;
      showVideo = false;
    } else if (!geoOk) {
      fakeTimes = false;
      showVideo = false;
    } else if (!hasStream) {
      fakeTimes = false;
      showVideo = false;
    } else {
      if (currentStage != null) {
        if ((currentStage.videoStartTime > 0) && (currentStage.videoStopTime > 0)) {
          // overrideVideoTimes defaults to true, which skips the time window entirely unless the
          // param is sent as false.
          boolean ignoreVideoTimes = tracker.getParamBooleanForKey("overrideVideoTimes", true);
          long slop = tracker.getParamLongForKey("videoStartTimePaddingMinutes", 0);
          // Padding widens the window to [videoStartTime - start padding, videoStopTime + stop
          // padding). Example: a start padding of 10 minutes is 600000 ms, so a stage whose video
          // starts at 18:00 shows from 17:50.
          long videoStartTimePaddingMs = slop * 60 * 1000;
          slop = tracker.getParamLongForKey("videoStopTimePaddingMinutes", 0);
          long videoStopTimePaddingMs = slop * 60 * 1000;
          fakeTimes = false;
          fakeTimes = (allow && (ignoreVideoTimes || ((overrideDate >= (currentStage.videoStartTime - videoStartTimePaddingMs)) && (overrideDate < (currentStage.videoStopTime + videoStopTimePaddingMs)))));
          showVideo = fakeTimes;
        } else {
          // Without both video times set, only allow decides.
          fakeTimes = false;
          fakeTimes = allow ? true : false;
          showVideo = fakeTimes;
        }
      } else {
        // Tour started and not over, but there is no stage today: no video.
        fakeTimes = false;
        showVideo = false;
      }
    }
    boolean result = allow && (showVideo) && (hasStream && geoOk);
    return result;
  }

  @Override
  protected void update() {
    if (this.containerView == null) {
      return;
    }
    Tracker tracker = Tracker.getInstance();
    Tour tour = tracker.tour;
    if (tour == null) {
      return;
    }
    if (this.raceSituationView != null) {
      boolean useNewLivePage = Tracker.getInstance().getUseNewLivePage();
      // Hidden when the new live page is in use or the stage has filler content. With no stage,
      // hasFiller defaults to true, so it is hidden then as well.
      boolean hasFiller = (this.stage != null) ? BaseRaceSituationFragment.hasFillerForStage(this.stage) : true;
      int visibility = (useNewLivePage || hasFiller) ? View.GONE : View.VISIBLE;
      this.raceSituationView.setVisibility(visibility);
      this.raceSituationView.fragment = this;
    }
    // A positive replay time from the tracker replaces the clock, so the time checks below follow
    // the replayed timeline. videoStreamIsLive uses the real clock instead.
    long overrideDate = (tracker.getReplayTime() > 0) ? tracker.getReplayTime() : new Date().getTime();
    boolean stageHasStarted = (this.stage != null) ? (overrideDate > this.stage.startTime) : false;
    boolean hasStartedOrStage = tour.hasStarted || (this.stage != null);
    boolean isOverWithoutStage = tour.isOver && (this.stage == null);
    boolean overrideStreamPresent = (LiveVideoFragment.sFakeVideoSource != null) || LiveVideoFragment.sDebug || LiveVideoFragment.override || tracker.getParamBooleanForKey("justShowVideo", false);
    boolean enableWithoutStage = tracker.getParamBooleanForKey("enableVideoWithoutStage", false);
    boolean allow = overrideStreamPresent || !tracker.getParamBooleanForKey("killVideo", false);
    boolean ignoreGeo = overrideStreamPresent || tracker.getParamBooleanForKey("ignoreGeo", false);
    boolean geoOk = tracker.geoOkay || ignoreGeo;
    // cleared only when a login is still required
    boolean fakeTimes = true;
    boolean showVideo;
    String statusText = null;
    String statusTextOverride = null;
    boolean hasStream = LiveVideoFragment.hasStreamOrLiveAssetKey(this.stage);
    // Read up front, this kill message becomes the last-resort message after the launch, purchase
    // and investigating messages. The picture-in-picture case clears it.
    statusTextOverride = tracker.getParamStringForKey("killVideoMessage", null);
    if (this.stage != null) {
      DateUtils.isDateTodayForUser(this.stage.date);
    }
    // Reset on every pass so that a login requirement met since the last pass no longer redirects
    // touches to login.
    touchShouldLogin = false;

    if (this.isInPictureInPictureMode) {
      // The message is blanked to an empty string rather than null, so the "not available"
      // fallback further down doesn't replace it.
      showVideo = false;
      statusText = "";
      statusTextOverride = null;
    } else if (overrideStreamPresent || (enableWithoutStage && hasStream && geoOk)) {
      showVideo = true;
      statusText = null;
    } else if (!hasStartedOrStage) {
      // Before the tour starts with no stage selected, the message announces the first stage's
      // video start, or its stage start when it has no video time. The stage start includes the
      // time of day only when the tracker says to show start times. getStageByIndex(0) must return
      // a stage here, since it is used without a check.
      Stage firstStage = tour.getStageByIndex(0);
      showVideo = false;
      if (firstStage.videoStartTime > 0) {
        statusText = this.getResourceString(R.string.live_video_video_start_date, "$DATE$", StringUtils.formatDate(firstStage.videoStartTime, R.string.formatter_day_month_date_time_timezone));
      } else {
        int timeFormat = Tracker.getInstance().getShowStartTimes() ? R.string.formatter_day_month_date_time_timezone : R.string.formatter_day_month_date_timezone;
        statusText = this.getResourceString(R.string.live_video_stage_start_date, "$DATE$", StringUtils.formatDate(firstStage.startTime, timeFormat));
      }
    } else if (isOverWithoutStage) {
      showVideo = false;
      statusText = this.getResourceString(R.string.live_video_tour_over);
    } else if (!geoOk) {
      showVideo = false;
      // The geo-block text can come from a remote param, with the bundled string as its default.
      statusText = tracker.getParamStringForKey("video_geo_blocked_message", this.getResourceString(R.string.live_video_video_geo_blocked));
    } else if (!hasStream) {
      showVideo = false;
      statusText = this.getResourceString(R.string.live_video_video_not_available);
    } else {
      if (this.stage != null) {
        if ((this.stage.videoStartTime > 0) && (this.stage.videoStopTime > 0)) {
          // Same window rule as videoStreamIsLive, but measured against overrideDate.
          boolean ignoreVideoTimes = tracker.getParamBooleanForKey("overrideVideoTimes", true);
          long slop = tracker.getParamLongForKey("videoStartTimePaddingMinutes", 0);
          long videoStartTimePaddingMs = slop * 60 * 1000;
          slop = tracker.getParamLongForKey("videoStopTimePaddingMinutes", 0);
          long videoStopTimePaddingMs = slop * 60 * 1000;
          showVideo = allow && (ignoreVideoTimes || ((overrideDate >= (this.stage.videoStartTime - videoStartTimePaddingMs)) && (overrideDate < (this.stage.videoStopTime + videoStopTimePaddingMs))));
          // When video isn't showing, the message depends on where overrideDate falls. Before
          // start + fudge it announces the start, with only a time if that start is today for the
          // user. Before stop - fudge it says "not available". Later it points to the next stage's
          // video or coverage, or says this stage is done. Example: fudge defaults to 15 min =
          // 900000 ms; for video from 14:00 to 17:00, 13:30 gives the "starts today" text and
          // 17:30 gives the "done" texts.
          slop = tracker.getParamLongForKey("videoStartTimeFudgeMinutes", 15);
          long videoStartTimeFudgeMs = slop * 60 * 1000;
          if (showVideo) {
            statusText = null;
          } else if ((overrideDate < (this.stage.videoStartTime + videoStartTimeFudgeMs)) && DateUtils.isDateTodayForUser(this.stage.videoStartTime)) {
            statusText = this.getResourceString(R.string.live_video_video_starts_today_time, "$TIME$", StringUtils.formatDate(this.stage.videoStartTime, R.string.formatter_time_timezone));
          } else if (overrideDate < (this.stage.videoStartTime + videoStartTimeFudgeMs)) {
            statusText = this.getResourceString(R.string.live_video_video_starts_date, "$DATE$", StringUtils.formatDate(this.stage.videoStartTime, R.string.formatter_day_time_timezone));
          } else if (overrideDate < (this.stage.videoStopTime - videoStartTimeFudgeMs)) {
            statusText = this.getResourceString(R.string.live_video_video_not_available);
          } else if ((tour.nextStage != null) && (tour.nextStage.videoStartTime > 0)) {
            statusText = this.getResourceString(R.string.live_video_today_done_video_resumes_date, "$DATE$", StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone));
          } else if (tour.nextStage != null) {
            statusText = this.getResourceString(R.string.live_video_today_done_coverage_resumes_date, "$DATE$", StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone));
          } else {
            statusText = this.getResourceString(R.string.live_video_stage_coverage_done, "$STAGE$", StringHelper.localizedStageName(this.stage));
          }
        } else {
          // Without both video times set, video shows whenever it is allowed. Otherwise the
          // message reflects whether the stage has started and whether it has results.
          showVideo = allow ? true : false;
          if (showVideo) {
            statusText = null;
          } else {
            if (!stageHasStarted) {
              statusText = this.getResourceString(R.string.live_video_coverage_stage_starts_time, "$TIME$", StringUtils.formatDate(this.stage.startTime, R.string.formatter_time_timezone));
            } else if (this.stage.hasResults()) {
              if (tour.nextStage != null) {
                statusText = this.getResourceString(R.string.live_video_today_done_coverage_resumes_date, "$DATE$", StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone));
              } else {
                statusText = this.getResourceString(R.string.live_video_video_not_available);
              }
            } else {
              statusText = this.getResourceString(R.string.live_video_video_not_available);
            }
          }
        }
      } else {
        // No stage although the tour is running, so the rest-day messages apply, naming the next
        // stage's video or coverage start when one is known.
        showVideo = false;
        if ((tour.nextStage != null) && (tour.nextStage.videoStartTime > 0)) {
          statusText = this.getResourceString(R.string.live_video_rest_day_video_resumes_date, "$DATE$", StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone));
        } else if (tour.nextStage != null) {
          statusText = this.getResourceString(R.string.live_video_rest_day_coverage_resumes_date, "$DATE$", StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone));
        } else {
          statusText = this.getResourceString(R.string.live_video_thanks_for_watching);
        }
      }
    }

    // Runs after the case chain and overrides its message. Clearing fakeTimes keeps okayToLaunch
    // false even when the stream is otherwise available.
    if (tracker.loginRequired && !tracker.getLoginSuccessful()) {
      this.touchShouldLogin = true;
      fakeTimes = false;
      statusText = this.getResourceString(R.string.login_required_for_video);
    }

    // Purchase status is compared against fixed codes. Status 3 allows launching. Status 1 sets
    // the field needToPurchase, which the touch handlers act on. Status 0 sets the local
    // needToPurchase, which only selects the "investigating" message below.
    int purchaseStatus = tracker.videoPurchaseStatus;
    boolean purchased = purchaseStatus == 3;
    boolean needToPurchase = purchaseStatus == 0;
    boolean needValueFromServer = purchaseStatus == 1;

    this.videoIsAvailable = allow && (showVideo) && (hasStream && geoOk);
    this.okayToLaunch = this.videoIsAvailable && purchased && fakeTimes;
    this.needToPurchase = this.videoIsAvailable && needValueFromServer;

    // Ends a playback attempt once the new state no longer permits launching.
    if (!this.okayToLaunch && this.tryingToPlayVideo) {
      this.stop();
    }

    if (!this.isInPictureInPictureMode) {
      // Replay takes precedence over highlights. Each is offered only when the live stream can't
      // launch, geo passes, its param (default true) allows it and the stage has that clip. Either
      // one makes a tap launch that clip.
      this.showReplay = (!this.okayToLaunch && geoOk && tracker.getParamBooleanForKey("showReplayInVideoTab", true) && (this.stage != null) && this.stage.getVideoReplay() != null);
      this.showHighlights = (!this.okayToLaunch && !this.showReplay && geoOk && tracker.getParamBooleanForKey("showHighlightsInVideoTab", true) && (this.stage != null) && this.stage.getVideoRecap() != null);
      if (this.showReplay || this.showHighlights) {
        this.okayToLaunch = true;
      }
    }

    // The final message is chosen in priority order: casting, launchable (replay, recap or live),
    // purchase needed, investigating, the kill message, and finally "not available" when no
    // earlier case set a message.
    if (Config.sCastEnabled && castIsActive()) {
      statusTextOverride = getResourceString(R.string.casting_to_chromecast) + "\n\n" + getResourceString(R.string.touch_to_show_video_controls);
      statusText = statusTextOverride;
    } else if (this.okayToLaunch) {
      if (this.showReplay) {
        if ((tour.nextStage != null) && (tour.nextStage.videoStartTime > 0)) {
          statusTextOverride = this.getResourceString(R.string.live_video_done_video_resumes_tap_for_replay, "$DATE$", StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone));
        } else if (tour.nextStage != null) {
          statusTextOverride = this.getResourceString(R.string.live_video_done_coverage_resumes_tap_for_replay, "$DATE$", StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone));
        } else {
          statusTextOverride = this.getResourceString(R.string.live_video_done_tap_for_replay);
        }
      } else if (this.showHighlights) {
        if ((tour.nextStage != null) && (tour.nextStage.videoStartTime > 0)) {
          statusTextOverride = this.getResourceString(R.string.live_video_done_video_resumes_tap_for_recap, "$DATE$", StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone));
        } else if (tour.nextStage != null) {
          statusTextOverride = this.getResourceString(R.string.live_video_done_coverage_resumes_tap_for_recap, "$DATE$", StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone));
        } else {
          statusTextOverride = this.getResourceString(R.string.live_video_done_tap_for_recap);
        }
      } else {
        statusTextOverride = this.getResourceString(R.string.live_video_tap_to_start);
      }
      statusText = statusTextOverride;
    } else if (this.needToPurchase) {
      statusTextOverride = this.getResourceString(R.string.live_video_tap_to_purchase);
      statusText = statusTextOverride;
    } else if (this.videoIsAvailable && needToPurchase) {
      statusTextOverride = this.getResourceString(R.string.live_video_investigating);
      statusText = statusTextOverride;
    } else if ((statusTextOverride != null) && (statusTextOverride.length() > 0)) {
      statusText = statusTextOverride;
    } else if (statusText == null) {
      statusTextOverride = this.getResourceString(R.string.live_video_video_not_available);
      statusText = statusTextOverride;
    }

    // The sponsor credit is appended after whichever message was chosen, including the blank
    // picture-in-picture one.
    String sponsorName = SponsorHelper.sponsorNameForPage(Sponsor.Video);
    if ((sponsorName != null) && (sponsorName.length() > 0)) {
      statusText = statusText + "\n\n" + this.getResourceString(R.string.video_presented_by_name, "$NAME$", sponsorName);
    }

    this.setVideoMessage(statusText);

    ImageView playButton = (ImageView) containerView.findViewById(R.id.base_video_fragment_layout_play_button);
    if (playButton != null) {
      if (!this.clickListenerSet) {
        // The listener reads playButtonIsEnabled when clicked, so the single listener attached on
        // the first pass follows later updates. A tap on a dimmed button tries purchase or login
        // instead of playing.
        playButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v_) {
            if (LiveVideoFragment.this.playButtonIsEnabled) {
              LiveVideoFragment.this.onTouchPlayButton();
            } else {
              LiveVideoFragment.this.checkForPurchaseAndLogin();
            }
          }
        });
        this.clickListenerSet = true;
      }
      // While casting, the button is hidden and playButtonIsEnabled keeps its previous value.
      // Otherwise it is drawn at half opacity when it can't launch.
      if (Config.sCastEnabled && castIsActive()) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
        playButton.setAlpha(this.okayToLaunch ? 1.0f : 0.5f);
        this.playButtonIsEnabled = this.okayToLaunch;
      }
    }
  }

  /**
   * Broader check used for page naming. The geo gate can be passed only through the ignoreGeo
   * param, not through the debug overrides. After it, style or param switches can force true even
   * without a stream; otherwise a tour feature flag, or a stream URL or live asset key, decides.
   * Times, login and purchase are not looked at. ignoreHasLiveVideo skips the feature flag and
   * relies on the stream check alone.
   */
  public static boolean videoIsAvailableToUser(Stage stage) {
    if (!Tracker.getInstance().geoOkay && !Tracker.getInstance().getParamBooleanForKey("ignoreGeo", false)) {
      return false;
    }
    if (StyleManager.instance.booleanForKeyWithDefault("ignoreAllLiveVideo", false)) {
      return true;
    }
    if (StyleManager.instance.booleanForKeyWithDefault("alwaysIncludeVideo", false)) {
      return true;
    }
    if (Tracker.getInstance().getParamBooleanForKey("justShowVideo", false)) {
      return true;
    }
    if (StyleManager.instance.booleanForKeyWithDefault("ignoreHasLiveVideo", false)) {
      return LiveVideoFragment.hasStreamOrLiveAssetKey(stage);
    }
    Tour tour = Tracker.getInstance().tour;
    if ((tour != null) && tour.hasFeature("hasLiveVideo")) {
      return true;
    }
    return LiveVideoFragment.hasStreamOrLiveAssetKey(stage);
  }

  /**
   * Either a non-empty stream URL for the stage or a non-empty live asset key from the tracker.
   * The key doesn't depend on the stage, so a null stage can still pass.
   */
  protected static boolean hasStreamOrLiveAssetKey(Stage stage) {
    return LiveVideoFragment.hasStreamURL(stage) || hasLiveAssetKey();
  }

  protected static boolean hasLiveAssetKey() {
    String str = LiveVideoFragment.getLiveAssetKey();
    return ((str != null) && (str.length() > 0));
  }

  protected static String getLiveAssetKey() {
    return Tracker.getInstance().getGoogleDaiLiveAssetKey();
  }

  protected static Boolean hasStreamURL(Stage stage) {
    String str = LiveVideoFragment.getStreamURL(stage);
    return ((str != null) && (str.length() > 0));
  }

  /**
   * Sources in priority order. The debug fake source is returned as is. A style-level override URL
   * is also returned as is, without trim or the hack. Next comes the HLS URL from config, replaced
   * by the video_url_android_hls param when that is non-empty, and passed through
   * videoStreamDecode. Last, a per-stage param keyed by the stage's key number, e.g.
   * video_url_android_hls_7 for key number 7, replaces it. Only these last paths get the optional
   * tourDownUnderHack and a trim.
   */
  protected static String getStreamURL(Stage stage) {
    Tracker tracker = Tracker.getInstance();
    String result = LiveVideoFragment.sFakeVideoSource;
    if (result != null) {
      return result;
    }
    if (StyleManager.instance.valueForKeyWithDefault("VideoStreamOverrideURL", "").length() > 0) {
      return StyleManager.instance.valueForKeyWithDefault("VideoStreamOverrideURL", "");
    }
    // useHLS is fixed at true, so the HLS config field and the HLS param key are the ones read.
    Boolean useHLS = true;
    {
      String useHLSStreamKey;
      result = useHLS ? tracker.config.videoStreamURL_HLS : tracker.config.videoStreamURL_RTSP;
      useHLSStreamKey = (useHLS) ? "video_url_android_hls" : "video_url_android_rtsp";
      String paramUrl = tracker.getParamStringForKey(useHLSStreamKey, "");
      if (paramUrl.length() > 0) {
        result = paramUrl;
      }
      if (result.length() > 0) {
        result = StringUtils.videoStreamDecode(result);
      }
    }

    if (stage != null) {
      String stageOverride = tracker.getParamStringForKey("video_url_android_hls_" + Integer.toString(stage.getKeyNumber()), "");
      if (stageOverride.length() > 0) {
        result = StringUtils.videoStreamDecode(stageOverride);
      }
    }
    if (result.length() > 0) {
      if (StyleManager.instance.booleanForKeyWithDefault("ApplyTourDownUnderVideoStreamHack", false)) {
        result = LiveVideoFragment.tourDownUnderHack(result);
      }
    }
    result = (result != null) ? result.trim() : null;
    return result;
  }

  /**
   * An explicit preroll_info_mobile info string wins. Otherwise a URL param, defaulting to the
   * config preroll URL, is decoded in three passes and wrapped as a "videoURL|" info string for
   * Advertisement.fromInfoString. Returns null when neither yields anything.
   */
  private Advertisement getPreroll() {
    Tracker tracker = Tracker.getInstance();
    String info = tracker.getParamStringForKey("preroll_info_mobile", "");
    if (info.length() == 0) {
      String url = tracker.getParamStringForKey("preroll_url_mobile", tracker.config.prerollURL);
      if (url.length() > 0) {
        url = StringUtils.videoStreamDecode(url);
        url = NetUtils.urlAfterSmartDecoding(url);
        url = StringUtils.videoStreamDecode(url);
        info = "videoURL|" + url;
      }
    }
    Advertisement result;
    if (info.length() > 0) {
      result = Advertisement.fromInfoString(info);
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Rate-limits prerolls by the stored time of the last one. It skips when the last viewing is
   * more than 30 s but less than the frequency ago. Example: a frequency of 600 s is 600000 ms, so
   * a viewing 120 s ago skips and one 20 s ago does not. A frequency of 0, or no stored viewing,
   * never skips on time.
   */
  private boolean lookForPrerollThisTime() {
    long lastViewing = UserDefaults.getInstance().getLong("LastPrerollViewing", 0);
    long now = new Date().getTime();
    long frequencySeconds = Tracker.getInstance().getParamLongForKey("preroll_frequency_mobile", 0);
    long frequency = frequencySeconds * 1000;
    long timeSince = now - lastViewing;
    if ((lastViewing != 0) && (timeSince > 1000 * 30) && (timeSince < frequency)) {
      return false;
    }
    long blackoutDistance = Tracker.getInstance().getParamLongForKey("prerollBlackoutDistanceToGo", Tracker.PrerollBlackoutDistanceToGo_Default);
    // Also skips near the live finish, when the live stage's distance to go is positive and under
    // the blackout distance. A blackout distance of 0 turns this check off.
    if ((blackoutDistance > 0) && (this.stage != null) && this.stage.getIsLive() && (this.stage.distanceToGo > 0) && (this.stage.distanceToGo < blackoutDistance)) {
      return false;
    }
    // A true result records now as the last viewing, even if getPreroll then finds no advert.
    UserDefaults.getInstance().setLong("LastPrerollViewing", now);
    return true;
  }

  protected void videoPlayerDone() {
    // The end of a preroll leads into the live stream through prerollDone. The end of anything
    // else goes to the base handling and then refreshes state.
    if (this.showingPreroll) {
      this.tryingToPlayVideo = false;
      this.prerollDone();
    } else {
      super.videoPlayerDone();
      this.update();
    }
  }

  @SuppressLint("SuspiciousIndentation")
  protected void start() {
    if (this.getActivity() == null) {
      return;
    }
    this.update();
    if (!this.okayToLaunch) {
      return;
    }
    if (Config.sCastEnabled && castIsConnected()) {
      String liveAssetKey = Tracker.getInstance().getGoogleDaiLiveAssetKey();
      if ((liveAssetKey != null) && (liveAssetKey.length() > 0)) {
        String finalLiveAssetKey = liveAssetKey;
        TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
          public void run() {
            LiveVideoFragment.this.sbsVideoHelper.callSbsVideoStream(finalLiveAssetKey, LiveVideoFragment.this);
          }
        });
      } else {
        String url = LiveVideoFragment.getStreamURL(this.stage);
        if ((url != null) && (url.length() > 0)) {
          String imaUrl = Tracker.getInstance().getParamStringForKey("google_ima_url", "");
          // Analytics are reported only when startCast reports that the cast started.
          if (startCast(url, getLiveVideoTitle(), "", imaUrl, true)) {
            Analytics.reportAction("PlayLiveVideo|||" + getStreamNameForPageView(), "videoCastStart");
          }
        }
      }
    } else if (LiveVideoFragment.launchFullScreen) {
      Advertisement preroll = null;
      String imaUrl = null;
      // The preroll and ad URL are passed only when a preroll is due; otherwise both stay null.
      if (this.lookForPrerollThisTime()) {
        preroll = this.getPreroll();
        imaUrl = Tracker.getInstance().getParamStringForKey("google_ima_url", "");
      }
      FullScreenVideoActivity.playVideo(this.getActivity(),
          preroll,
          imaUrl,
          LiveVideoFragment.getStreamURL(this.stage),
          true,
          (this.stage != null) ? this.stage.name : "Stage Name",
          (this.stage != null) ? this.stage.index : -1,
          this.getLiveAssetKey());
    } else if (this.lookForPrerollThisTime()) {
      Advertisement preroll = this.getPreroll();
      if (preroll != null) {
        this.showPrerollWithURL(preroll.videoURL);
      } else {
        this.startLiveVideo();
      }
    } else {
      this.startLiveVideo();
    }
  }

  private String getStreamNameForPageView() {
    // Prefers the stream name returned by the cast lookup, then the stage name, then "Unknown".
    return (this.sbsStreamName != null && this.sbsStreamName.length() > 0) ? this.sbsStreamName : (this.stage != null) ? this.stage.name : "Unknown";
  }

  public void sbsVideoConfigDone(String googleDaiAssetKey, String googleDaiCustomAssetKey, String videoStreamUrl,
                                 JSONObject videoInfo, String streamName) {
    // Only the resolved stream URL is used; the asset keys and info are not read here. A missing
    // URL shows an alert instead of casting.
    if (videoStreamUrl != null && videoStreamUrl.length() > 0) {
      this.sbsStreamName = streamName;
      String imaUrl = Tracker.getInstance().getParamStringForKey("google_ima_url", "");
      if (startCast(videoStreamUrl, this.getLiveVideoTitle(), "", imaUrl, true)) {
        Analytics.reportAction("PlayLiveVideo|||" + this.getStreamNameForPageView(), "videoCastStart");
      }
    } else {
      Alert.showAlert(this.getActivity(), R.string.alert_video_clip_unavailable);
    }
  }

  protected void getAkamaiTokenDone(String token_) {
    // The token is joined with "?", so the stream URL is expected to have no query of its own.
    // Example: a URL ending in s.m3u8 with token abc becomes s.m3u8?abc.
    FullScreenVideoActivity.playVideo(this.getActivity(), null, null,
        LiveVideoFragment.getStreamURL(this.stage) + "?" + token_, true,
        (this.stage != null) ? this.stage.name : "Stage Name",
        (this.stage != null) ? this.stage.index : -1,
        this.getLiveAssetKey());
  }

  protected void stop() {
    // Stops the inline player only if it is playing, then drops any preroll state and refreshes
    // the UI.
    if (this.hasVideoView() && this.getVideoView().isPlaying()) {
      this.getVideoView().stopPlayback();
    }

    if (this.showingPreroll) {
      this.removePrerollView();
    }

    this.update();
  }

  protected String getLiveVideoTitle() {
    // Title fallback order: the localized stage name, then the tour name, then an empty string.
    return (this.stage != null) ? StringHelper.localizedStageName(this.stage) : (Tracker.getInstance().tour != null) ? Tracker.getInstance().tour.name : "";
  }

  protected void startLiveVideo() {
    // Does nothing without a stream URL. The page view is reported only when a stage is selected.
    if (this.tryingToPlayVideo) {
      return;
    }
    String url = LiveVideoFragment.getStreamURL(this.stage);
    if ((url != null) && (url.length() > 0)) {
      this.showConnectingMessage();
      this.setVideoURL(url, this.getLiveVideoTitle(), "", true);
      if (this.stage != null) {
        this.reportPageView("PlayLiveVideo|||" + this.getStreamNameForPageView());
      }
    }
  }

  protected void showPrerollWithURL(String url_) {
    // Ignored while a preroll or playback attempt is already active. The advert plays as non-live
    // content.
    if (this.tryingToPlayVideo || this.showingPreroll) {
      return;
    }

    this.showingPreroll = true;

    this.showConnectingMessage();
    this.setVideoURL(url_, "", "", false);
    // After 15 s (15000 ms) on the main thread, prerollTimeout moves on to the live stream if the
    // advert still isn't playing.
    TaskUtils.runTaskInMainThread(new PrerollTimeoutTask(), 15000);
    this.reportPageView("PlayPreroll|||" + url_);
  }

  protected void prerollTimeout() {
    // A preroll that started playing within the 15 s is left to finish and end through
    // videoPlayerDone.
    if (this.showingPreroll && !this.getVideoView().isPlaying()) {
      this.prerollDone();
    }
  }

  protected void prerollDone() {
    // Guarded by showingPreroll, so the timeout and the player finishing can't both start the live
    // stream.
    if (this.showingPreroll) {
      this.removePrerollView();
      this.startLiveVideo();
    }
  }

  protected void removePrerollView() {
    if (this.showingPreroll) {
      this.showingPreroll = false;
    }
  }

  protected void makeVideoPurchase() {
    // Completion comes back through the video purchase Tracker events, which call update().
    Tracker.getInstance().purchaseVideo();
  }

  /**
   * Appends three query parameters, using "?" or "&" depending on whether the URL already has a
   * query. They are a per-install id created once and persisted in UserDefaults, a fixed "a", and
   * "t" or "p" by screen size. Example: a phone turns live.m3u8 into
   * live.m3u8?_mfi=<id>&_mff=a&_mft=p.
   */
  public static String tourDownUnderHack(String str_) {
    StringBuilder builder = new StringBuilder();
    builder.append(str_);
    if (str_.indexOf("?") < 0) {
      builder.append("?");
    } else {
      builder.append("&");
    }
    String install = UserDefaults.getInstance().getString("MediaFoundryInstallID");
    if (install == null) {
      install = UUID.randomUUID().toString();
      UserDefaults.getInstance().setString("MediaFoundryInstallID", install);
    }
    builder.append("_mfi=" + install);
    builder.append("&_mff=a");
    // Uses the system Resources, so no context is needed from static code. Only sizes above
    // SCREENLAYOUT_SIZE_LARGE, that is xlarge, count as "t".
    int limit = (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    boolean largeScreen = limit > Configuration.SCREENLAYOUT_SIZE_LARGE;
    builder.append("&_mft=" + (largeScreen ? "t" : "p"));
    return builder.toString();
  }

  /**
   * Each handler is created once per fragment and kept in a field so the same instance can be
   * passed to both addEventListener and removeEventListener.
   */
  private UpdateTimerHandler updateTimerHandler = new UpdateTimerHandler();
  private ParamsChangedHandler paramsChangedHandler = new ParamsChangedHandler();
  private GeoLoadedHandler geoLoadedHandler = new GeoLoadedHandler();
  private VideoPurchaseUpdatedHandler videoPurchaseUpdatedHandler = new VideoPurchaseUpdatedHandler();
  private VideoPurchaseCompletedHandler videoPurchaseCompletedHandler = new VideoPurchaseCompletedHandler();
  private TrackerDeactivatedHandler trackerDeactivatedHandler = new TrackerDeactivatedHandler();
  private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
  private VideosLoadedHandler videosLoadedHandler = new VideosLoadedHandler();
  private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();

  /**
   * Shared by the stage live-change and tour activation events; it only re-evaluates whether the
   * timer should run.
   */
  private class UpdateTimerHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.updateUpdateTimer();
    }
  }

  private class ParamsChangedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.paramsChanged();
    }
  }

  private class GeoLoadedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.geoLoaded();
    }
  }

  private class VideoPurchaseUpdatedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.videoPurchaseUpdated();
    }
  }

  private class VideoPurchaseCompletedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.videoPurchaseCompleted();
    }
  }

  private class TrackerDeactivatedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.trackerDeactivated();
    }
  }

  private class UserCanSeeLiveDataChangedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.userCanSeeLiveDataChanged();
    }
  }

  private class ResultsLoadedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.resultsLoaded();
    }
  }

  private class VideosLoadedHandler implements IEventListener {
    public void handleEvent(Event event) {
      LiveVideoFragment.this.videosLoaded();
    }
  }

  private class UpdateInMainThreadTask implements TaskUtils.ITask {
    public void run() {
      LiveVideoFragment.this.update();
    }
  }

  /**
   * Runs on the Timer's background thread, so it only posts update() to the main thread, where the
   * views can be touched.
   */
  private class CheckVideoTimesTask extends TimerTask {
    @Override
    public void run() {
      TaskUtils.runTaskInMainThread(new UpdateInMainThreadTask());
    }
  }

  private class PrerollTimeoutTask implements TaskUtils.ITask {
    public void run() {
      LiveVideoFragment.this.prerollTimeout();
    }
  }

  /**
   * Identity mapping. Subclasses can override it to translate a path head before navigateToPath
   * compares it with "play".
   */
  protected String pathHeadToCommand(String commandOrIndex) {
    return commandOrIndex;
  }
}
