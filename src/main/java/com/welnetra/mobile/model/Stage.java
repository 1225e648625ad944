/*
 * Models one stage of a tour as an event dispatcher that tracks the stage's live state, rider
 * group positions, derived race statistics and a set of lazily fetched data sets. Each data getter
 * sets a "requested" flag once and dispatches a matching *Requested event; outside code answers
 * through the *Loaded methods, which drop stale versions before storing the data and, in most
 * cases, dispatching *Loaded. Rider group positions come from live updates passed to
 * riderGroupsLoaded, which a timer extrapolates between updates, or, during replay, from a GPS
 * history built from break infos and interpolated at the replay time. setReplayTime drives replay:
 * it classifies the replay day, decides which data sets may load, filters timestamped items to
 * those at or before the replay time, and enters or leaves replay mode. updateStats then
 * recomputes distance, elapsed time, average speed and the next marker from whichever source is
 * active.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * Some events go out as a StageEvent that carries this stage and others go out by name alone;
 * GpsLoaded and TimeTrialResultsLoaded are sent both ways, so a listener should depend only on the
 * event name.
 */
public class Stage extends EventDispatcher {
    /**
     * The Stage_ prefix keeps these event names apart from the Course_ and Tour_ names this class
     * subscribes to on its course and tour.
     */
    public static final String StatsUpdated = "Stage_StatsUpdated";
    public static final String Paused = "Stage_Paused";
    public static final String Cancelled = "Stage_Cancelled";
    public static final String GpsLoaded = "Stage_GpsLoaded";
    public static final String PlaysRequested = "Stage_PlaysRequested";
    public static final String PlaysUnloaded = "Stage_PlaysUnloaded";
    public static final String PlaysLoaded = "Stage_PlaysLoaded";
    public static final String ResultsRequested = "Stage_ResultsRequested";
    public static final String ResultsUnloaded = "Stage_ResultsUnloaded";
    public static final String ResultsLoaded = "Stage_ResultsLoaded";
    public static final String BreakInfosRequested = "Stage_BreakInfosRequested";
    public static final String TimeTrialResultsRequested = "Stage_TimeTrialResultsRequested";
    public static final String TimeTrialResultsUnloaded = "Stage_TimeTrialResultsUnloaded";
    public static final String TimeTrialResultsLoaded = "Stage_TimeTrialResultsLoaded";
    public static final String VideosRequested = "Stage_VideosRequested";
    public static final String VideosUnloaded = "Stage_VideosUnloaded";
    public static final String VideosLoaded = "Stage_VideosLoaded";
    public static final String PhotosRequested = "Stage_PhotosRequested";
    public static final String PhotosUnloaded = "Stage_PhotosUnloaded";
    public static final String PhotosLoaded = "Stage_PhotosLoaded";
    public static final String ReportsRequested = "Stage_ReportsRequested";
    public static final String ReportsUnloaded = "Stage_ReportsUnloaded";
    public static final String ReportsLoaded = "Stage_ReportsLoaded";
    public static final String StandingsRequested = "Stage_StandingsRequested";
    public static final String StandingsUnloaded = "Stage_StandingsUnloaded";
    public static final String StandingsLoaded = "Stage_StandingsLoaded";
    public static final String ReplayAvailableChanged = "Stage_ReplayAvailableChanged";
    public static final String IsReplayStageChanged = "Stage_IsReplayStageChanged";
    public static final String ReplayActiveChanged = "Stage_ReplayActiveChanged";
    public static final String ReplayTimeChanged = "Stage_ReplayTimeChanged";
    public static final String LiveChanged = "Stage_LiveChanged";
    public static final String ReallyLiveChanged = "Stage_ReallyLiveChanged";
    public static final String Unloading = "Stage_Unloading";

    /**
     * isRoadRace, isTimeTrial and isTeamTimeTrial compare the type field against these values with
     * equals, so type must be set before any of them is called.
     */
    public static final String Type_Stage = "stage";
    public static final String Type_TimeTrial = "time-trial";
    public static final String Type_TeamTimeTrial = "team-time-trial";

    /**
     * These are values the terrain field may hold; no code in this class branches on them.
     */
    public static final String Terrain_Flat = "flat";
    public static final String Terrain_Hills = "hills";
    public static final String Terrain_Mountains = "mountains";

    /**
     * When true, every request, load and unload of a data set logs the stage name followed by the
     * event name.
     */
    public static boolean kDebugLog;

    /**
     * When false, simulateGps only resets its bookkeeping, so groups move only when real updates
     * arrive.
     */
    public static boolean animateRiderGroups;
    /**
     * When true, riderGroupsLoaded moves incoming live groups forward by the time since their
     * timestamp, capped by kMaxTimeChangeToAdjust.
     */
    public static boolean adjustRiderGroupsFromTimestamp;

    /**
     * When false, videosLoaded removes the first replay video from each incoming set before
     * storing it.
     */
    public static boolean includeVideoReplay = true;

    /**
     * When true, preloadData also calls getVideoReplay, which requests the videos.
     */
    public static boolean loadReplayDuringPreload;

    /**
     * When true, setReplayTime applies the finish-count and distance heuristic for stage
     * completion whatever the tour's year.
     */
    public static boolean timeMachineUseOldFinishTimeCode;

    /**
     * The period, in seconds, of the GPS simulation timer; it is multiplied by 1000 for the timer,
     * giving a tick every 15000 ms.
     */
    private static final long kGpsUpdateInterval = 15;
    /**
     * The limit, in seconds, on how far back a live group timestamp is honoured; a delta of 420 s
     * is cut to 300 s before it is turned into distance.
     */
    private static final long kMaxTimeChangeToAdjust = 300;
    /**
     * Simulation steps stop once the last real update is this many seconds old, so groups are not
     * extrapolated indefinitely.
     */
    private static final long kMaxTimeAfterRealUpdate = 300;
    /**
     * Simulation also stops when the previous simulated step is this many seconds old, which keeps
     * each step short.
     */
    private static final long kMaxTimeChangeToSimulate = 60;
    /**
     * A damping multiplier applied to the estimated speed, and the fallback simulatedGpsFactor
     * whenever calibration data look unreliable.
     */
    private static final double kAnimatedSpeedFactor = 0.9;

    private static final boolean kUsePlaysForReplay = false;

    /**
     * Unless forced, updateGpsFromReplayTime skips a new report whose distance differs from the
     * last loaded report by less than this, measured in the same units as report distances.
     */
    private static final double kReplayMinimumDistanceChange = 0.03106856;
    private static final double kReplayMinimumTimeChange = 15;

    /**
     * An equality test used by updateObjectsBasedOnReplayTime to find an incoming item among the
     * visible ones, so the already visible instance is kept instead of the new one.
     */
    private static abstract class CompareFunction {
        abstract boolean compare(Object o1, Object o2);
    }

    /**
     * The owning tour supplies the replay clock, the rider list, provisional results and the
     * activation events that start and stop the update timer.
     */
    public Tour tour;

    public long stage_id;
    public String name;
    public int index;
    public String number;
    public String longDescription;
    public String shortDescription;
    public Date date;
    public Date zeroStartDate;
    public long startTime;
    public long zeroStartTime;
    public long videoStartTime;
    public long videoStopTime;
    public String bonusSeconds;
    public String terrain;
    public String type;
    /**
     * updateStats writes both values and clamps each to the range from 0 to course.length.
     */
    public double distanceCovered;
    public double distanceToGo;
    public double nextMarkerDistance;
    public boolean isPrologue;
    public String sponsorName;
    /**
     * timeElapsed is in milliseconds; averageSpeed is distance per hour, computed by dividing by
     * timeElapsed converted to hours.
     */
    public long timeElapsed;
    public double averageSpeed;
    /**
     * These are set through addRiderGroup, removeRiderGroup and setLeadRiderGroup; leadRiderGroup
     * prefers the break over the peloton.
     */
    public RiderGroup leadRiderGroup;
    public RiderGroup pelotonRiderGroup;
    public RiderGroup breakRiderGroup;
    public CourseMarker nextMarker;
    public Result stageWinner;

    public String finishCity;
    public String finishCityDescription;
    public String startCity;
    public String startCityDescription;
    public int timezone;
    public String scheduleURL;
    public String analysisURL;
    public String pointsAvailable;

    /**
     * When greater than zero, reported times override the scheduled ones in getStartTimeToUse and
     * getFinishTimeToUse.
     */
    public long reportedStartTime;
    public long reportedFinishTime;
    /**
     * When greater than zero, setReplayTime treats the stage as completed once the replay time
     * passes this moment.
     */
    public long timeMachineFinishTime;

    /**
     * These flags change only through their setters, which dispatch an event only when the value
     * actually changes.
     */
    private boolean cancelled;
    private boolean paused;
    private boolean isLive;
    private boolean isReallyLive;
    /**
     * The list should be changed only through addRiderGroup and removeRiderGroup so that the
     * peloton, break and lead references stay in step with it.
     */
    public ArrayList<RiderGroup> riderGroups = new ArrayList<>();

    /**
     * replayActive is set by enterReplayMode and cleared by exitReplayMode; isReplayStage is true
     * while the replay time falls on this stage's day.
     */
    public boolean replayActive = false;
    public boolean isReplayStage = false;

    /**
     * This may be null; it is passed unchanged to RiderGroup.sortRidersForDisplay.
     */
    private Boolean sortRiderGroupsByTeam;

    /**
     * When true, time trial start lists drop riders whose start time lies further back than
     * HIDE_STARTER_FUDGE_SECONDS before the current or replay time.
     */
    private boolean hideTimeTrialStarters = true;

    public Course course;

    /**
     * When the course route loads, the GPS history is rebuilt, because its plausibility filter and
     * group coordinates depend on the route; stats are refreshed, and in replay the groups are
     * forced to the replay position.
     */
    private IEventListener routeLoadedHandler = new IEventListener() { public void handleEvent(Event e) {
        updateGpsHistory(true);
        updateStats();
        if (replayActive && isReplayStage)
            updateGpsFromReplayTime(true);
    }};
    /**
     * Tour activation and deactivation both land here, and updateUpdateTimer decides from the live
     * and active flags whether the timer should run.
     */
    private IEventListener updateTimerHandler = new IEventListener() { public void handleEvent(Event e) {
        updateUpdateTimer();
    }};
    private Timer updateTimer;

    /**
     * In the simulation bookkeeping, real* holds the newest live update, lastReal* the update
     * simulateGps last consumed, lastSimulated* where simulation last put the lead, and
     * simulatedGpsFactor the correction learned by comparing them.
     */
    private Timer gpsTimer = null;
    private long realRiderGroupsTimestamp = 0;
    private double realRiderGroupsDistance = 0;
    private long lastRealRiderGroupsTimestamp = 0;
    private double lastRealRiderGroupsDistance = 0;
    private long lastSimulatedRiderGroupsTimestamp = 0;
    private double lastSimulatedRiderGroupsDistance = 0;
    private double simulatedGpsFactor = 1;
    /**
     * While live, averageSpeed is recomputed only when the covered distance grows past this value,
     * so it holds steady between GPS updates.
     */
    private double lastAverageSpeedDistance = 0;

    /**
     * Each media wrapper keeps the full received list beside the visible list that the replay
     * filter produces; the compare function next to it matches items by id.
     */
    Play.Plays _plays = new Play.Plays();
    private CompareFunction playCompare = new CompareFunction() { boolean compare(Object o1, Object o2) {
        return ((Play)o1).play_id == ((Play)o2).play_id; }};

    public Video _videoReplay = null;
    public Video _videoRecap = null;
    Video.Videos _videos = new Video.Videos();
    private CompareFunction videoCompare = new CompareFunction() { boolean compare(Object o1, Object o2) {
        // Videos match only when both the id and the caption are equal; caption must be non-null
        // on the first argument.
        return ((Video)o1).video_id == ((Video)o2).video_id && ((Video)o1).caption.equals(((Video)o2).caption); }};

    BreakInfo.BreakInfos _breakInfos = new BreakInfo.BreakInfos();

    Photo.Photos _photos = new Photo.Photos();
    private CompareFunction photoCompare = new CompareFunction() { boolean compare(Object o1, Object o2) {
        return ((Photo)o1).photo_id == ((Photo)o2).photo_id; }};

    public String _summary = "";
    private ArrayList<Report> _interviews = new ArrayList<>();
    Report.Reports _reports = new Report.Reports();
    private CompareFunction reportCompare = new CompareFunction() { boolean compare(Object o1, Object o2) {
        return ((Report)o1).report_id == ((Report)o2).report_id; }};

    /**
     * These wrappers are created once and never reassigned; the Loaded methods fill them through
     * useDataFrom and the getters return the same instances.
     */
    Results _results = new Results(this);
    Standings _standings = new Standings(this);
    TimeTrialResults _timeTrialResults = new TimeTrialResults(this);
    /**
     * This is the last filtered time trial set published during replay, compared by counts to skip
     * republishing when nothing changed.
     */
    TimeTrialResults lastTimeTrialResults = null;
    private boolean timeTrialResultsRequested = false;
    /**
     * -1 means no started count has been recorded yet, so the first comparison always counts as a
     * change.
     */
    private long lastStartListStartedCount = -1;

    private long kReplayInterval = 15 * 1000;

    /**
     * updatingGpsHistory guards the background rebuild, gpsReportsUpdated carries part one's
     * result to the completion task, and pendingUpdateGpsHistory asks for exactly one rerun after
     * the current rebuild.
     */
    private boolean updatingGpsHistory;
    private boolean gpsReportsUpdated;
    private boolean pendingUpdateGpsHistory;

    private boolean _replayAvailable = false;
    private ArrayList<Play> replayPlays = null;
    private boolean usingStageSpecificReplay = false;

    private int lastBreakInfoCount = 0;
    /**
     * gpsReports holds the replay history with distance and timestamp strictly increasing after
     * the seed entry; pendingRiderGroups holds the live groups saved on entering replay;
     * lastGpsReport is the report last applied in replay.
     */
    private ArrayList<GpsReport> gpsReports = new ArrayList<>();
    private ArrayList<RiderGroup> pendingRiderGroups = new ArrayList<>();
    private GpsReport lastGpsReport;
    private boolean lastUpdateGpsHistoryHadRoute;

    /**
     * This holds every received time trial result; _timeTrialResults is the view shown, which may
     * be filtered by time or replay.
     */
    private TimeTrialResults allTimeTrialResults = new TimeTrialResults(this);

    /**
     * setReplayTime sets these flags. While a flag is false its getter does not request, and it
     * marks the set as unloaded for replay so that unloadOrReloadReplayRaceData requests it again
     * later.
     */
    private boolean shouldLoadMidRaceData  = true;
    private boolean shouldLoadPostRaceData = true;

    private boolean shouldLoadPhotos = true;
    private boolean shouldLoadVideos = true;
    private boolean shouldLoadReports = true;
    private boolean shouldLoadPlays = true;
    private boolean shouldLoadTimeTrialResults = true;
    private boolean shouldLoadResults = true;
    public boolean  shouldLoadStandings = true;

    /**
     * When true, the video lists are emptied and only the first replay video is kept, in
     * _videoReplay.
     */
    private boolean loadingVideosOnlyForReplay = false;

    /**
     * These flags are read and set under synchronized(this) in the getters and unloaders, so that
     * one caller alone dispatches each request.
     */
    private boolean playsRequested;
    private boolean videosRequested;
    private boolean photosRequested;
    private boolean reportsRequested;
    private boolean resultsRequested;
    private boolean standingsRequested;
    private boolean breakInfosRequested;

    private boolean playsUnloadedForReplay = false;
    private boolean videosUnloadedForReplay = false;
    private boolean photosUnloadedForReplay = false;
    private boolean reportsUnloadedForReplay = false;
    private boolean resultsUnloadedForReplay = false;
    private boolean standingsUnloadedForReplay = false;
    private boolean timeTrialResultsUnloadedForReplay = false;

    /**
     * These classify this stage's day against the replay time as set by setReplayTime;
     * updateCourseMarkersBasedOnReplayTime reads them.
     */
    private boolean isPastStage = false;
    private boolean isFutureStage = false;
    private boolean isLiveStage = false;

    /**
     * A replay time of 0 means no replay; a replay distance of -1 means none has been loaded, and
     * updateStats clamps it to 0.
     */
    private long _replayTime = 0;
    private double _replayDistance = -1;

    /**
     * Starts with one peloton group so leadRiderGroup is non-null at once, and subscribes to the
     * course and tour events that unloading later removes.
     */
    public Stage (Tour tour) {
        this.tour = tour;

        course = new Course(this);
        course.addEventListener("Course_RouteLoaded", routeLoadedHandler);

        RiderGroup peloton = new RiderGroup("peloton");
        addRiderGroup(peloton);

        tour.addEventListener("Tour_Activated", updateTimerHandler);
        tour.addEventListener("Tour_Deactivated", updateTimerHandler);
    }

    @Override public String toString() {
        return shortDescription;
    }

    /**
     * Tears the stage down: Unloading is dispatched first, while groups and data still exist, then
     * data is cleared, both timers are cancelled and the course and tour subscriptions are removed
     * so no further events reach this stage.
     */
    void unloading () {
        dispatchEvent(Unloading);

        for (int i = 0; i < riderGroups.size(); i++)
            riderGroups.get(i).unloading();
        // After the groups are removed, calculateLeadRiderGroup returns a detached new peloton, so
        // leadRiderGroup is still non-null.
        removeAllRiderGroups();

        if (_results != null)
            _results.clearData();
        if (_standings != null)
            _standings.clearData();

        if (stageWinner != null)
            stageWinner = null;

        if (_plays != null)
            _plays.clear();
        if (_videos != null)
            _videos.clear();
        if (_photos != null)
            _photos.clear();
        if (_reports != null)
            _reports.clear();
        if (_breakInfos != null)
            _breakInfos.clear();

        if (_timeTrialResults != null)
            _timeTrialResults.clearData();

        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        stopGpsTimer();

        course.removeEventListener("Course_RouteLoaded", routeLoadedHandler);
        course.unload();

        tour.removeEventListener("Tour_Activated", updateTimerHandler);
        tour.removeEventListener("Tour_Deactivated", updateTimerHandler);
    }

    /**
     * Stage numbers count from 1 only when there is no prologue: index 0 gives 1 without a
     * prologue and 0 with one.
     */
    public int getKeyNumber () {
        return tour.hasPrologue() ? index : index + 1;
    }

    public Stage getPreviousStage () {
        return tour.getStageByIndex(index - 1);
    }

    public Stage getNextStage () {
        return tour.getStageByIndex(index + 1);
    }

    public boolean getCancelled () {
        return cancelled;
    }

    /**
     * Setting the same value again dispatches nothing; Cancelled is sent by name alone.
     */
    public void setCancelled (boolean cancelled) {
        if (cancelled == this.cancelled) return;
        this.cancelled = cancelled;

        dispatchEvent(Cancelled);
    }

    public boolean getPaused () {
        return paused;
    }

    public void setPaused (boolean paused) {
        if (paused == this.paused) return;
        this.paused = paused;

        dispatchEvent(Paused);
    }

    /**
     * In a tour replay the replayed moment counts as now; the stage has started only when now is
     * strictly later than startTime.
     */
    public boolean hasStarted () {
        long now = tour.getReplayTime() > 0 ? tour.getReplayTime() : System.currentTimeMillis();

        return now > startTime;
    }

    public boolean getIsLive () {
        return isLive;
    }

    /**
     * Leaving live mode drops the really-live flag, stops both timers, clears simulation state
     * and, outside a tour replay, resets the groups to one empty peloton; entering live mode
     * starts the timers and rebuilds the peloton from riders still racing unless replay is active.
     */
    public void setIsLive (boolean isLive) {
        if (this.isLive == isLive) return;

        if (this.isLive) {
            setIsReallyLive(false);

            stopUpdateTimer();
            stopGpsTimer();
            clearGpsData();

            if (tour.getReplayTime() == 0) {
                removeAllRiderGroups();

                RiderGroup peloton = new RiderGroup("peloton");
                addRiderGroup(peloton);
            }
        }

        // The first block above reads the old value of isLive, so this assignment has to stay
        // between the two blocks.
        this.isLive = isLive;

        if (isLive) {
            // updateIsReallyLive must see the start time and results before the timers start,
            // because each timer tick runs updateStats, which repeats the check.
            updateIsReallyLive();

            startUpdateTimer();
            clearGpsData();
            startGpsTimer();

            updateStats();

            if (!replayActive) {
                removeAllRiderGroups();

                RiderGroup peloton = new RiderGroup("peloton");
                addRiderGroup(peloton);

                for (Rider rider : tour.riders) {
                    if (rider.isStillRacing())
                        pelotonRiderGroup.addRider(rider);
                }
            }
        }

        dispatchEvent(new StageEvent(this, LiveChanged));
    }

    /**
     * The stage is really live from startTime until final results exist or provisional results
     * reach 10 stage placings; with 9 provisional placings it stays live, with 10 it does not.
     * hasResults calls getResults, which may dispatch ResultsRequested.
     */
    private void updateIsReallyLive () {
        long now = tour.getReplayTime() > 0 ? tour.getReplayTime() : System.currentTimeMillis();
        setIsReallyLive(now >= startTime && !hasResults() &&
                (getProvisionalResults() == null || getProvisionalResults().stageWinners.size() < 10));
    }

    public boolean getIsReallyLive () {
        return isReallyLive;
    }

    public void setIsReallyLive (boolean isReallyLive) {
        if (this.isReallyLive == isReallyLive) return;
        this.isReallyLive = isReallyLive;

        dispatchEvent(new StageEvent(this, ReallyLiveChanged));
    }

    public boolean isRoadRace () {
        return type.equals(Type_Stage);
    }

    public boolean isTimeTrial () {
        return type.equals(Type_TimeTrial) || type.equals(Type_TeamTimeTrial);
    }

    public boolean isTeamTimeTrial () {
        return type.equals(Type_TeamTimeTrial);
    }

    /**
     * Each getter here requests its data only if not yet requested; the data arrives later through
     * the matching Loaded method. Photos, standings and break infos are not preloaded.
     */
    public void preloadData () {
        course.getRoute();

        getResults();

        getPlays();

        if (isTimeTrial())
            getTimeTrialResults();

        if (loadReplayDuringPreload)
            getVideoReplay();

        getReports();
    }

    /**
     * Nothing is unloaded while the stage is live; each unload call does nothing for a set that
     * was never requested.
     */
    public void unloadData () {
        if (isLive) return;

        unloadPlays();

        unloadResults();

        unloadTimeTrialResults();

        unloadPhotos();

        unloadReports();

        unloadVideos();

        unloadStandings();

        course.unloadData();
    }

    /**
     * Unlike unloadData this runs even while the stage is live, keeps results and standings when
     * the tour says the user may see them, and leaves course data and break infos in place.
     */
    public void unloadSubscriptionData () {
        unloadPlays();

        if (!tour.userCanSeeResults) {
            unloadResults();
            unloadStandings();
        }

        unloadTimeTrialResults();

        unloadPhotos();

        unloadReports();

        unloadVideos();
    }

    public boolean getHideTimeTrialStarters () {
        return hideTimeTrialStarters;
    }

    /**
     * A new TimeTrialResults filled from allTimeTrialResults is passed back through
     * timeTrialResultsLoaded so the starter filter is applied again with the new setting.
     */
    public void setHideTimeTrialStarters (boolean hideTimeTrialStarters) {
        this.hideTimeTrialStarters = hideTimeTrialStarters;

        if (isTimeTrial()) {
            TimeTrialResults results = new TimeTrialResults(this);
            results.useDataFrom(allTimeTrialResults);
            timeTrialResultsLoaded(results);
        }
    }

    /**
     * Returns the first group whose name matches, or null; riderGroupName must be non-null because
     * equals is called on it.
     */
    public RiderGroup getRiderGroup (String riderGroupName) {
        for (int i = 0; i < riderGroups.size(); i++) {
            if (riderGroupName.equals(riderGroups.get(i).name))
                return riderGroups.get(i);
        }

        return null;
    }

    /**
     * A group already in the list (by equals) is returned unchanged; otherwise it is appended,
     * stored as the peloton or break reference by its kind, and the lead group is recomputed.
     */
    public RiderGroup addRiderGroup (RiderGroup riderGroup) {
        if (riderGroups.indexOf(riderGroup) >= 0) return riderGroup;

        riderGroups.add(riderGroup);

        if (riderGroup.isPeloton())
            pelotonRiderGroup = riderGroup;
        else if (riderGroup.isBreak())
            breakRiderGroup = riderGroup;

        setLeadRiderGroup(calculateLeadRiderGroup());

        return riderGroup;
    }

    /**
     * Clears the peloton or break reference by the removed group's kind, then recomputes the lead
     * so isLeadGroup moves to the new lead.
     */
    public void removeRiderGroup (RiderGroup riderGroup) {
        riderGroups.remove(riderGroup);

        if (riderGroup.isPeloton())
            pelotonRiderGroup = null;
        else if (riderGroup.isBreak()) {
            breakRiderGroup = null;
        }

        setLeadRiderGroup(calculateLeadRiderGroup());
    }

    /**
     * Removes from the front one group at a time so that each removal updates the references; an
     * empty list leaves a detached peloton as the lead.
     */
    public void removeAllRiderGroups () {
        while (riderGroups.size() > 0)
            removeRiderGroup(riderGroups.get(0));
    }

    /**
     * Moves the isLeadGroup flag from the old lead to the new one, so this method leaves at most
     * one group flagged.
     */
    private void setLeadRiderGroup (RiderGroup leadRiderGroup) {
        if (this.leadRiderGroup != null)
            this.leadRiderGroup.isLeadGroup = false;

        this.leadRiderGroup = leadRiderGroup;

        if (leadRiderGroup != null)
            leadRiderGroup.isLeadGroup = true;
    }

    /**
     * Chooses the break, then the peloton, then the first listed group; with no groups it returns
     * a new peloton that is not added to riderGroups.
     */
    private RiderGroup calculateLeadRiderGroup () {
        RiderGroup leadRiderGroup = null;

        if (breakRiderGroup != null)
            leadRiderGroup = breakRiderGroup;
        else if (pelotonRiderGroup != null)
            leadRiderGroup = pelotonRiderGroup;
        else if (riderGroups.size() > 0)
            leadRiderGroup = riderGroups.get(0);
        else {
            leadRiderGroup = new RiderGroup("peloton");
        }

        return leadRiderGroup;
    }

    /**
     * For road races, fills in the ETA of each marker without one by assuming
     * Course.kEstimatedSpeedKph from zeroStartTime; marker distances are converted from miles to
     * kilometres first.
     */
    public void courseLoaded () {
        positionRiderGroupsAtStart();

        if (!isTimeTrial()) {
            for (CourseMarker marker : course.markers) {
                if (marker.eta == 0) {
                    double distance = marker.location.distance;
                    double distanceKm = Conversions.milesToKilometers(distance);
                    double timeHours = distanceKm / Course.kEstimatedSpeedKph;
                    // With a speed of 40 kph a marker at 40 km is 1 hour, or 3,600,000 ms, after
                    // zeroStartTime; the result is an absolute time in milliseconds.
                    long etaTime = (long) Math.floor(zeroStartTime + Conversions.hoursToMilliseconds(timeHours));
                    // round down to a five minute boundary
                    etaTime = Math.round(Math.floor(etaTime / (double)Conversions.minutesToMilliseconds(5)));
                    // Multiplying back by 300,000 ms finishes the rounding down; 3,750,000 ms
                    // gives 12.5, floored to 12, and becomes 3,600,000 ms.
                    etaTime = (long) Math.floor(etaTime * Conversions.minutesToMilliseconds(5));

                    marker.eta = etaTime;
                }
            }
        }
    }

    /**
     * Groups at latitude and longitude 0 count as unplaced and are put at the course start with
     * the full length still to go; placed groups are left alone.
     */
    private void positionRiderGroupsAtStart () {
        if (course.start == null) return;

        for (RiderGroup group : riderGroups) {
            if (group.location.latitude == 0 && group.location.longitude == 0) {
                group.location.copyCoursePoint(course.start.location);

                group.distanceToGo = course.length;
            }
        }
    }

    public Boolean getSortRiderGroupsByTeam () {
        return sortRiderGroupsByTeam;
    }

    /**
     * Re-sorts the riders in every group and dispatches GpsLoaded so views redraw the groups in
     * the new order.
     */
    public void setSortRiderGroupsByTeam (Boolean sortRiderGroupsByTeam) {
        if (sortRiderGroupsByTeam == this.sortRiderGroupsByTeam) return;
        this.sortRiderGroupsByTeam = sortRiderGroupsByTeam;

        for (RiderGroup group : riderGroups)
            group.sortRidersForDisplay(this.sortRiderGroupsByTeam);

        dispatchEvent(GpsLoaded);
    }

    /**
     * The 60-second stats timer runs only while the stage is live and its tour is active.
     */
    private void updateUpdateTimer () {
        if (getIsLive() && tour.active)
            startUpdateTimer();
        else
            stopUpdateTimer();
    }

    /**
     * Calling this again while the timer exists does nothing; the first update runs 60 s after the
     * start and then every 60 s on the main thread.
     */
    private void startUpdateTimer () {
        if (updateTimer != null) return;

        updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() { public void run () {
            updateStats();
        }}, 60000, 60000);
    }

    private void stopUpdateTimer () {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Calling this again while the timer exists does nothing; simulateGps then runs every 15 s on
     * the main thread.
     */
    private void startGpsTimer () {
        if (gpsTimer != null) return;

        gpsTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() { public void run () {
            gpsTimerFired();
        }}, kGpsUpdateInterval * 1000, kGpsUpdateInterval * 1000);
    }

    private void stopGpsTimer () {
        if (gpsTimer != null) {
            gpsTimer.cancel();
            gpsTimer = null;
        }
    }

    /**
     * Resetting all timestamps to 0 makes simulateGps wait for two fresh real updates before it
     * calibrates again.
     */
    private void clearGpsData () {
        realRiderGroupsTimestamp = 0;
        realRiderGroupsDistance = 0;
        lastRealRiderGroupsTimestamp = 0;
        lastRealRiderGroupsDistance = 0;
        lastSimulatedRiderGroupsTimestamp = 0;
        lastSimulatedRiderGroupsDistance = 0;
        simulatedGpsFactor = 1;
    }

    private void gpsTimerFired () {
        simulateGps();
    }

    /**
     * Extrapolates group positions between live updates. It runs only for today's stage, with
     * animation on, not paused, not in replay, with the route loaded and a lead group; otherwise
     * it resets.
     */
    private void simulateGps () {
        if (!animateRiderGroups || paused || this != tour.todaysStage || replayActive || !course.routeIsLoaded() ||
                leadRiderGroup == null) {
            clearGpsData();
            return;
        }

        double leadRiderGroupDistance = leadRiderGroup.getDistance();
        // Simulation also stops while the lead is at the start or at or past the finish.
        if (leadRiderGroupDistance <= 0 || leadRiderGroupDistance >= course.length)
            return;

        long now = System.currentTimeMillis();

        // When a new real update has arrived, the speed factor is recalibrated by comparing
        // simulated progress, with the old factor removed, to real progress. For example, real
        // 10.0 to 11.2, simulated to 11.0 at factor 0.9, gives about 1.11 against 1.2, a ratio of
        // 1.08 and a new factor of about 0.97.
        if (realRiderGroupsTimestamp != lastRealRiderGroupsTimestamp) {
            if (realRiderGroupsDistance > 0 && lastRealRiderGroupsDistance > 0 && lastSimulatedRiderGroupsDistance > 0) {
                double simulatedDelta = lastSimulatedRiderGroupsDistance - lastRealRiderGroupsDistance;
                simulatedDelta /= simulatedGpsFactor;
                double realDelta = realRiderGroupsDistance - lastRealRiderGroupsDistance;

                // Deltas of 0.25 or less, or a disagreement of 2 or more, are taken as unreliable,
                // and the factor falls back to the plain damping value.
                if (simulatedDelta <= 0.25 || realDelta <= 0.25 || Math.abs(simulatedDelta - realDelta) >= 2)
                    simulatedGpsFactor = kAnimatedSpeedFactor;
                else {
                    double factor = realDelta / simulatedDelta;
                    factor = Math.max(-1.5, Math.min(factor, 1.5));
                    simulatedGpsFactor = factor * kAnimatedSpeedFactor;
                }
            }

            // Simulation restarts from the real position so that its errors do not build up across
            // updates.
            lastRealRiderGroupsTimestamp = realRiderGroupsTimestamp;
            lastRealRiderGroupsDistance = realRiderGroupsDistance;

            lastSimulatedRiderGroupsTimestamp = lastRealRiderGroupsTimestamp;
            lastSimulatedRiderGroupsDistance = lastRealRiderGroupsDistance;
        }
        else {
            // Without a new real update, groups are advanced only within 300 s of the last real
            // update and 60 s of the last simulated step.
            if (lastRealRiderGroupsTimestamp > 0 && lastSimulatedRiderGroupsTimestamp > 0 &&
                    now - lastRealRiderGroupsTimestamp < kMaxTimeAfterRealUpdate * 1000 &&
                    now - lastSimulatedRiderGroupsTimestamp < kMaxTimeChangeToSimulate * 1000) {
                long ms = now - lastSimulatedRiderGroupsTimestamp;
                // elapsed time is counted in whole seconds
                double hours = (ms / 1000) / 3600.0;
                // At 40 per hour, a 15000 ms step is 15/3600 h and a factor of 0.9 gives a delta
                // of 0.15.
                double speed = course.estimatedSpeedAtDistance(leadRiderGroupDistance);
                double delta = speed * simulatedGpsFactor * hours;

                // A copy is passed because riderGroupsLoadedInternal clears riderGroups before
                // re-adding; the elements are the same objects, so takeDataFrom is skipped for
                // them.
                ArrayList<RiderGroup> groups = new ArrayList<>(riderGroups);
                adjustRiderGroupsDistances(groups, delta);
                riderGroupsLoadedInternal(groups);

                lastSimulatedRiderGroupsTimestamp = now;
                // The first group in list order gives the simulated distance that the next
                // calibration compares.
                lastSimulatedRiderGroupsDistance = groups.get(0).getDistance();
            }
        }
    }

    /**
     * Moves each placed group along the route by delta and recomputes its distance to go; groups
     * at distance 0 are left at the start, and nothing moves until the route is loaded.
     */
    private void adjustRiderGroupsDistances (ArrayList<RiderGroup> groups, double delta) {
        if (!course.routeIsLoaded()) return;

        for (int i = 0; i < groups.size(); i++) {
            RiderGroup group = groups.get(i);
            if (group.location.distance == 0) continue;

            CoursePoint point = course.coursePointAtDistance(group.getDistance() + delta);
            group.location.copyCoursePoint(point);

            group.distanceToGo = course.length - group.getDistance();
        }
    }

    /**
     * A reported start time wins, then the zero start time, then the scheduled startTime.
     */
    private long getStartTimeToUse () {
        long time = 0;

        if (reportedStartTime > 0)
            time = reportedStartTime;
        else if (zeroStartTime > 0)
            time = zeroStartTime;
        else
            time = startTime;

        return time;
    }

    /**
     * Returns 0 when no finish time has been reported; updateStats treats 0 as "not finished".
     */
    private long getFinishTimeToUse () {
        long time = 0;

        if (reportedFinishTime > 0)
            time = reportedFinishTime;

        return time;
    }

    /**
     * Recomputes distance, elapsed time, average speed and the next marker, then dispatches
     * StatsUpdated. Time trials stop after the really-live check, so their stats fields are left
     * as they are.
     */
    public void updateStats () {
        updateIsReallyLive();

        if (isTimeTrial()) return;

        setLeadRiderGroup(calculateLeadRiderGroup());

        long startTime = getStartTimeToUse();
        long finishTime = getFinishTimeToUse();

        // In replay, the distance comes from the replay position, and elapsed time is the winner's
        // time, else finish minus start once replay passes the finish, else replay time minus
        // start.
        if (replayActive) {
            distanceCovered = Math.max(0, Math.min(course.length, _replayDistance));
            distanceToGo = Math.max(0, Math.min(course.length, course.length - distanceCovered));

            long timeElapsed = 0;

            if (stageWinner != null)
                timeElapsed = stageWinner.value;
            else if (finishTime > 0 && _replayTime >= finishTime) {
                timeElapsed = finishTime - startTime;
            }
            else if (_replayTime > startTime)
                timeElapsed = _replayTime - startTime;

            this.timeElapsed = timeElapsed;

            // Speed is shown only after 10 minutes; 20 distance units over 1,800,000 ms, which is
            // 0.5 h, gives 40 per hour.
            if (timeElapsed > 10 * 1000 * 60)
                averageSpeed = distanceCovered / (timeElapsed / (1000 * 60 * 60.0));
            else
                averageSpeed = 0;
        }
        else {
            // Live, the stage winner comes from final results first and from provisional results
            // only when those belong to this stage.
            ProvisionalResults provisionalResults = tour.getProvisionalResults();

            Result stageWinner = null;
            if (_results != null && _results.stageWinners.size() > 0)
                stageWinner = _results.stageWinners.get(0);
            else if (provisionalResults != null && provisionalResults.stage == this && provisionalResults.stageWinners.size() > 0)
                stageWinner = provisionalResults.stageWinners.get(0);

            // A known winner means the whole course is covered; otherwise the lead group's
            // distance is used.
            distanceCovered = Math.max(0, Math.min(course.length, stageWinner != null ? course.length :
                    leadRiderGroup.location.distance));
            distanceToGo = Math.max(0, Math.min(course.length, course.length - distanceCovered));

            long timeElapsed = 0;

            if (stageWinner != null)
                timeElapsed = stageWinner.value;
            else if (finishTime <= 0) {
                // Before the lead has moved, elapsed time stays 0 even after startTime; later it
                // counts from the start time in use to the wall clock.
                if (distanceCovered == 0)
                    timeElapsed = 0;
                else
                    timeElapsed = System.currentTimeMillis() - startTime;
            }
            else
                timeElapsed = finishTime - startTime;

            // Clamping stops a start time in the future from giving a negative elapsed time.
            timeElapsed = Math.max(0, timeElapsed);
            this.timeElapsed = timeElapsed;

            if (stageWinner != null)
                averageSpeed = distanceCovered / (timeElapsed / (1000 * 60 * 60.0));
            else {
                // Unlike the replay branch, the live value keeps its last figure until distance
                // grows, so the shown speed does not sink as time passes between updates.
                if (distanceCovered > lastAverageSpeedDistance && timeElapsed > 10 * 1000 * 60) {
                    averageSpeed = distanceCovered / (timeElapsed / (1000 * 60 * 60.0));
                    lastAverageSpeedDistance = distanceCovered;
                }
            }
        }

        // Takes the first marker in list order that lies beyond distanceCovered, which is the
        // nearest one ahead only if course.markers is ordered by distance.
        nextMarker = null;
        nextMarkerDistance = 0;
        for (CourseMarker marker : course.markers) {
            if (marker.location.distance > distanceCovered) {
                nextMarker = marker;
                nextMarkerDistance = marker.location.distance - distanceCovered;

                break;
            }
        }

        dispatchEvent(new StageEvent(this, StatsUpdated));
    }

    /**
     * When replay forbids plays, nothing is requested, the set is marked for a later reload, and
     * the current visible list is returned. Otherwise the flag is tested and set under the lock so
     * one caller alone dispatches the request, and the dispatch runs outside the lock.
     */
    public ArrayList<Play> getPlays () {
        if (!shouldLoadPlays) {
            playsUnloadedForReplay = true;
            return _plays.plays;
        }

        boolean shouldRequestPlays = false;

        synchronized (this) {
            if (!playsRequested) {
                playsRequested = true;
                shouldRequestPlays = true;
            }
        }

        if (shouldRequestPlays) {
            if (kDebugLog) LogUtils.log(name + " " + PlaysRequested);

            dispatchEvent(new StageEvent(this, PlaysRequested));
        }

        return _plays.plays;
    }

    /**
     * Does nothing unless plays were requested; clearing the flag lets the next getPlays call
     * request them again.
     */
    public void unloadPlays () {
        synchronized (this) {
            if (!playsRequested)
                return;

            playsRequested = false;
            _plays.clear();
        }

        if (kDebugLog) LogUtils.log(name + " " + PlaysUnloaded);

        dispatchEvent(new StageEvent(this, PlaysUnloaded));
    }

    /**
     * A set with version 0 is always accepted; any other set must be newer than the stored one and
     * arrive while plays may load. With 5 stored, 5 is dropped and 6 accepted.
     */
    public void playsLoaded (Play.Plays plays) {
        if (plays.version != 0 && (plays.version <= _plays.version || !shouldLoadPlays)) return;

        if (kDebugLog) LogUtils.log(name + " " + PlaysLoaded);

        _plays.useDataFrom(plays);

        updatePlaysBasedOnReplayTime(false);

        dispatchEvent(new StageEvent(this, PlaysLoaded));
    }

    /**
     * Rebuilds the visible plays from all plays at the current replay time and changes the list
     * only when the filter reports a change.
     */
    private boolean updatePlaysBasedOnReplayTime (boolean dispatchUpdate) {
        ArrayList<Timestamped> visiblePlays = new ArrayList<>(_plays.plays);

        if (updateObjectsBasedOnReplayTime(new ArrayList<Timestamped>(_plays.allPlays), visiblePlays, _replayTime, playCompare)) {
            _plays.plays.clear();

            for (Timestamped timestamped : visiblePlays)
                _plays.plays.add((Play)timestamped);

            if (dispatchUpdate)
                dispatchEvent(new StageEvent(this, PlaysLoaded));

            return true;
        }

        return false;
    }

    private Timestamped findTimestamped (ArrayList<? extends Timestamped> array, long t) {
        for (int i = 0; i < array.size(); i++) {
            Timestamped timestamped = array.get(i);
            if (timestamped.getTimestamp() == t)
                return timestamped;
        }

        return null;
    }

    /**
     * The getVideos call starts the video request when needed; _videoReplay is returned whichever
     * way the test comes out.
     */
    public Video getVideoReplay () {
        return getVideos() != null ? _videoReplay : _videoReplay;
    }

    public Video getVideoRecap () {
        return getVideos() != null ? _videoRecap : _videoRecap;
    }

    public ArrayList<Video> getVideosWithReplay () {
        return getVideos() != null ? _videos.videosWithReplay : _videos.videosWithReplay;
    }

    /**
     * Follows the same request pattern as getPlays, but dispatches the request before logging it.
     */
    public ArrayList<Video> getVideos () {
        if (!shouldLoadVideos) {
            videosUnloadedForReplay = true;
            return _videos.videos;
        }

        boolean shouldRequestVideos = false;

        synchronized (this) {
            if (!videosRequested) {
                videosRequested = true;
                shouldRequestVideos = true;
            }
        }

        if (shouldRequestVideos) {
            dispatchEvent(new StageEvent(this, VideosRequested));

            if (kDebugLog) LogUtils.log(name + " " + VideosRequested);
        }

        return _videos.videos;
    }

    public void unloadVideos () {
        synchronized (this) {
            if (!videosRequested) return;

            videosRequested = false;

            _videos.clear();
            _videoReplay = null;
            _videoRecap = null;
        }

        if (kDebugLog) LogUtils.log(name + " " + VideosUnloaded);

        dispatchEvent(new StageEvent(this, VideosUnloaded));
    }

    /**
     * Unlike plays, photos and reports, VideosLoaded is dispatched only when the replay filter
     * reports a change.
     */
    public void videosLoaded (Video.Videos videos) {
        if (videos.version != 0 && (videos.version <= _videos.version || !shouldLoadVideos)) return;

        if (kDebugLog) LogUtils.log(name + " " + VideosLoaded);

        // Only the first replay video is removed; the loop stops straight away, so the list is not
        // touched again while it is being iterated.
        if (!Stage.includeVideoReplay) {
            for (Video video : videos.allVideos) {
                if (video.isReplay()) {
                    videos.allVideos.remove(video);
                    break;
                }
            }
        }

        _videos.useData(videos);
        if (updateVideosBasedOnReplayTime(false))
            dispatchEvent(new StageEvent(this, VideosLoaded));
    }

    /**
     * In videos-only replay mode the lists are emptied, the first replay video is kept in
     * _videoReplay, and the method always returns true, dispatching only if that video changed or
     * visible videos were cleared.
     */
    private boolean updateVideosBasedOnReplayTime (boolean dispatchUpdate) {
        if (loadingVideosOnlyForReplay) {
            Video oldReplay = _videoReplay;
            long oldVideoCount = _videos.videos.size();

            _videos.videos.clear();
            _videos.videosWithReplay.clear();
            _videoReplay = null;
            _videoRecap = null;

            for (int i = 0; i < _videos.allVideos.size(); i++) {
                Video video = _videos.allVideos.get(i);
                if (video.isReplay()) {
                    _videoReplay = video;
                    break;
                }
            }

            if (oldReplay != _videoReplay || oldVideoCount > 0) {
                if (dispatchUpdate)
                    dispatchEvent(new StageEvent(this, VideosLoaded));
            }

            return true;
        }
        else {
            // Otherwise both visible lists are filtered against all videos, and the replay and
            // recap picks are remade only when either list changed.
            ArrayList<Timestamped> visibleVideos = new ArrayList<>(_videos.videos);
            boolean videosChanged = updateObjectsBasedOnReplayTime(
                    new ArrayList<Timestamped>(_videos.allVideos), visibleVideos,
                    _replayTime, videoCompare);

            ArrayList<Timestamped> pastVideosWithReplay = new ArrayList<>(_videos.videosWithReplay);
            boolean videosWithReplayChanged = updateObjectsBasedOnReplayTime(
                    new ArrayList<Timestamped>(_videos.allVideos), pastVideosWithReplay, _replayTime,
                    videoCompare);

            if (videosChanged || videosWithReplayChanged) {
                _videos.videos.clear();
                for (Timestamped timestamped : visibleVideos)
                    _videos.videos.add((Video) timestamped);

                _videos.videosWithReplay.clear();
                for (Timestamped timestamped : pastVideosWithReplay)
                    _videos.videosWithReplay.add((Video) timestamped);

                updateVideoReplayAndRecap();

                if (dispatchUpdate)
                    dispatchEvent(new StageEvent(this, VideosLoaded));

                return true;
            }
        }

        return false;
    }

    /**
     * Moves the first recap to the front of videos and takes the first replay out of videos, so it
     * is reachable only through _videoReplay. In videosWithReplay the recap and then the replay go
     * to the front, giving replay, recap, others. Each loop stops right after it changes its list.
     */
    void updateVideoReplayAndRecap () {
        _videoReplay = null;
        _videoRecap = null;

        for (Video video : _videos.videos) {
            if (video.isRecap()) {
                _videoRecap = video;

                _videos.videos.remove(video);
                _videos.videos.add(0, video);
                break;
            }
        }

        for (Video video : _videos.videos) {
            if (video.isReplay()) {
                _videoReplay = video;

                _videos.videos.remove(video);
                break;
            }
        }

        for (Video video : _videos.videosWithReplay) {
            if (video.isRecap()) {
                _videos.videosWithReplay.remove(video);
                _videos.videosWithReplay.add(0, video);
                break;
            }
        }

        for (Video video : _videos.videosWithReplay) {
            if (video.isReplay()) {
                _videos.videosWithReplay.remove(video);
                _videos.videosWithReplay.add(0, video);
                break;
            }
        }
    }

    /**
     * Unlike the other getters, break infos ignore replay restrictions and have no unload method.
     */
    public ArrayList<BreakInfo> getBreakInfos () {
        boolean shouldRequest = false;
        synchronized (this) {
            if (!breakInfosRequested) {
                breakInfosRequested = true;
                shouldRequest = true;
            }
        }

        if (shouldRequest) {
            if (kDebugLog) LogUtils.log(name + " " + Stage.BreakInfosRequested);

            dispatchEvent(new StageEvent(this, BreakInfosRequested));
        }

        return _breakInfos.breakInfos;
    }

    /**
     * Dispatches no Loaded event; the stored infos feed the background GPS history rebuild, which
     * sets replay availability when it finishes.
     */
    public void breakInfosLoaded (BreakInfo.BreakInfos breakInfos) {
        if (breakInfos.version != 0 && breakInfos.version <= _breakInfos.version) return;

        _breakInfos.useDataFrom(breakInfos);

        updateGpsHistory(true);
    }

    /**
     * Follows the same request pattern as getPlays.
     */
    public ArrayList<Photo> getPhotos () {
        if (!shouldLoadPhotos) {
            photosUnloadedForReplay = true;
            return _photos.photos;
        }

        boolean shouldRequestPhotos = false;

        synchronized (this) {
            if (!photosRequested) {
                photosRequested = true;
                shouldRequestPhotos = true;
            }
        }

        if (shouldRequestPhotos) {
            if (kDebugLog) LogUtils.log(name + " " + PhotosRequested);

            dispatchEvent(new StageEvent(this, PhotosRequested));
        }

        return _photos.photos;
    }

    public void unloadPhotos () {
        synchronized (this) {
            if (!photosRequested)
                return;

            photosRequested = false;
            _photos.clear();
        }

        if (kDebugLog) LogUtils.log(name + " " + PhotosUnloaded);

        dispatchEvent(new StageEvent(this, PhotosUnloaded));
    }

    /**
     * Uses the same version and replay-permission rule as playsLoaded, then always dispatches
     * PhotosLoaded.
     */
    public void photosLoaded (Photo.Photos photos) {
        if (photos.version != 0 && (photos.version <= _photos.version || !shouldLoadPhotos)) return;

        if (kDebugLog) LogUtils.log(name + " " + PhotosLoaded);

        _photos.useData(photos);

        updatePhotosBasedOnReplayTime(false);

        dispatchEvent(new StageEvent(this, PhotosLoaded));
    }

    private boolean updatePhotosBasedOnReplayTime (boolean dispatchUpdate) {
        ArrayList<Timestamped> visiblePhotos = new ArrayList<>(_photos.photos);

        if (updateObjectsBasedOnReplayTime(new ArrayList<Timestamped>(_photos.allPhotos), visiblePhotos,
                _replayTime, photoCompare)) {
            _photos.photos.clear();
            for (Timestamped timestamped : visiblePhotos)
                _photos.photos.add((Photo)timestamped);

            if (dispatchUpdate)
                dispatchEvent(new StageEvent(this, PhotosLoaded));

            return true;
        }

        return false;
    }

    /**
     * Both getSummary and getInterviews call getReports to start the report request, then return
     * their field whichever way the test comes out.
     */
    public String getSummary () {
        return getReports() != null ? _summary : _summary;
    }

    public ArrayList<Report> getInterviews () {
        return getReports() != null ? _interviews : _interviews;
    }

    public ArrayList<Report> getReports () {
        if (!shouldLoadReports) {
            reportsUnloadedForReplay = true;
            return _reports.reports;
        }

        boolean shouldRequestReports = false;

        synchronized (this) {
            if (!reportsRequested) {
                reportsRequested = true;
                shouldRequestReports = true;
            }
        }

        if (shouldRequestReports) {
            if (kDebugLog) LogUtils.log(name + " " + ReportsRequested);

            dispatchEvent(new StageEvent(this, ReportsRequested));
        }

        return _reports.reports;
    }

    /**
     * Also resets the summary and interviews derived from the reports.
     */
    public void unloadReports () {
        synchronized (this) {
            if (!reportsRequested) return;

            reportsRequested = false;

            _reports.clear();
            _interviews.clear();
            _summary = "";
        }

        if (kDebugLog) LogUtils.log(name + " " + ReportsUnloaded);

        dispatchEvent(new StageEvent(this, ReportsUnloaded));
    }

    /**
     * Follows the same version rule as playsLoaded; the replay filter also rebuilds the summary
     * and interviews when the visible reports change.
     */
    public void reportsLoaded (Report.Reports reports) {
        if (reports.version != 0 && (reports.version <= _reports.version || !shouldLoadReports)) return;

        if (kDebugLog) LogUtils.log(name + " " + ReportsLoaded);

        _reports.useData(reports);

        updateReportsBasedOnReplayTime(false);

        dispatchEvent(new StageEvent(this, ReportsLoaded));
    }

    private boolean updateReportsBasedOnReplayTime (boolean dispatchUpdate) {
        ArrayList<Timestamped> visibleReports = new ArrayList<>(_reports.reports);

        if (updateObjectsBasedOnReplayTime(
                new ArrayList<Timestamped>(_reports.allReports), visibleReports,
                _replayTime, reportCompare)) {
            _reports.reports.clear();
            for (Timestamped timestamped : visibleReports)
                _reports.reports.add((Report)timestamped);

            updateSummaryAndInterviews();

            if (dispatchUpdate)
                dispatchEvent(new StageEvent(this, ReportsLoaded));

            return true;
        }

        return false;
    }

    /**
     * The last summary report in list order wins; every other report counts as an interview. Each
     * report's type must be non-null.
     */
    private void updateSummaryAndInterviews () {
        _summary = "";
        _interviews.clear();

        for (Report item : _reports.reports) {
            if (item.type.equals(Report.Summary))
                _summary = item.text;
            else
                _interviews.add(item);
        }
    }

    /**
     * Follows the same request pattern as getPlays and always returns the same Results instance.
     */
    public Results getResults () {
        if (!shouldLoadResults) {
            resultsUnloadedForReplay = true;
            return _results;
        }

        boolean shouldRequestResults = false;

        synchronized (this) {
            if (!resultsRequested) {
                resultsRequested = true;
                shouldRequestResults = true;
            }
        }

        if (shouldRequestResults) {
            if (kDebugLog) LogUtils.log(name + " " + ResultsRequested);

            dispatchEvent(new StageEvent(this, ResultsRequested));
        }

        return _results;
    }

    public void unloadResults () {
        synchronized (this) {
            if (!resultsRequested) return;

            resultsRequested = false;
            _results.clearData();
        }

        if (kDebugLog) LogUtils.log(name + " " + ResultsUnloaded);

        dispatchEvent(new StageEvent(this, ResultsUnloaded));
    }

    /**
     * updateStats reads _results directly, so it can run before stageWinner is assigned below.
     */
    public void resultsLoaded (Results results) {
        if (results.version != 0 && (results.version <= _results.version || !shouldLoadResults)) return;

        if (kDebugLog) LogUtils.log(name + " " + ResultsLoaded);

        _results.useDataFrom(results);
        updateStats();

        if (_results.stageWinners.size() > 0) {
            stageWinner = _results.stageWinners.get(0);

            // Winner lists map to climbs by index; one extra list at index numKoms goes to the
            // finish, so with 3 climbs lists 0 to 2 fill the climbs and list 3 fills the finish.
            // The sprint and points loops below also write the finish this way, and a later loop
            // replaces an earlier one's finish results.
            for (int i = 0; i < _results.komWinners.size(); i++) {
                CourseMarker climb = course.getClimbByIndex(i);
                if (climb != null) {
                    climb.results.clear();
                    climb.results.addAll(_results.komWinners.get(i));
                }
                else if (i == course.numKoms && course.finish != null) {
                    course.finish.results.clear();
                    course.finish.results.addAll(_results.komWinners.get(i));
                }
            }

            for (int i = 0; i < _results.sprintWinners.size(); i++) {
                CourseMarker sprint = course.getSprintByIndex(i);
                if (sprint != null) {
                    sprint.results.clear();
                    sprint.results.addAll(_results.sprintWinners.get(i));
                }
                else if (i == course.numSprints && course.finish != null) {
                    course.finish.results.clear();
                    course.finish.results.addAll(_results.sprintWinners.get(i));
                }
            }

            for (int i = 0; i < _results.pointsWinners.size(); i++) {
                CourseMarker point = course.getPointByIndex(i);
                if (point != null) {
                    point.results.clear();
                    point.results.addAll(_results.pointsWinners.get(i));
                }
                else if (i == course.numPoints && course.finish != null) {
                    course.finish.results.clear();
                    course.finish.results.addAll(_results.pointsWinners.get(i));
                }
            }
        }
        else {
            // With no stage winner, every marker's results and the stage winner are cleared, so an
            // emptied set wipes them.
            for (CourseMarker climb : course.climbs)
                climb.results.clear();

            for (CourseMarker sprint : course.sprints)
                sprint.results.clear();

            for (CourseMarker point : course.points)
                point.results.clear();

            if (course.finish != null)
                course.finish.results.clear();

            stageWinner = null;
        }

        dispatchEvent(new StageEvent(this, ResultsLoaded));
    }

    /**
     * Calls getResults, so checking for results can also dispatch ResultsRequested.
     */
    public boolean hasResults () {
        Results results = getResults();
        return results.stageWinners.size() > 0;
    }

    public boolean hasProvisionalResults () {
        return getProvisionalResults() != null;
    }

    /**
     * Returns the tour's provisional results only when they belong to this stage and have at least
     * one winner; otherwise null.
     */
    public ProvisionalResults getProvisionalResults () {
        ProvisionalResults provisionalResults = tour.getProvisionalResultsToUse();
        if (provisionalResults != null && provisionalResults.stage == this &&
                provisionalResults.stageWinners.size() > 0)
            return provisionalResults;
        return null;
    }

    public Standings getStandings () {
        if (!shouldLoadStandings) {
            standingsUnloadedForReplay = true;
            return _standings;
        }

        boolean shouldRequestStandings = false;

        synchronized (this) {
            if (!standingsRequested) {
                standingsRequested = true;
                shouldRequestStandings = true;
            }
        }

        if (shouldRequestStandings) {
            if (kDebugLog) LogUtils.log(name + " " + StandingsRequested);

            dispatchEvent(new StageEvent(this, StandingsRequested));
        }

        return _standings;
    }

    public void unloadStandings () {
        synchronized (this) {
            if (!standingsRequested) return;

            standingsRequested = false;
            _standings.clearData();
        }

        if (kDebugLog) LogUtils.log(name + " " + StandingsUnloaded);

        dispatchEvent(new StageEvent(this, StandingsUnloaded));
    }

    public void standingsLoaded (Standings standings) {
        if (standings.version != 0 && (standings.version <= _standings.version || !shouldLoadStandings)) return;

        if (kDebugLog) LogUtils.log(name + " " + StandingsLoaded);

        _standings.useDataFrom(standings);

        dispatchEvent(new StageEvent(this, StandingsLoaded));
    }

    /**
     * For non-time-trial stages the empty set is returned without any request.
     */
    public TimeTrialResults getTimeTrialResults () {
        if (!isTimeTrial()) return _timeTrialResults;

        if (!shouldLoadTimeTrialResults) {
            timeTrialResultsUnloadedForReplay = true;
            return _timeTrialResults;
        }

        boolean shouldRequest = false;
        synchronized (this) {
            if (!timeTrialResultsRequested) {
                timeTrialResultsRequested = true;
                shouldRequest = true;
            }
        }

        if (shouldRequest) {
            if (kDebugLog) LogUtils.log(name + " " + TimeTrialResultsRequested);

            dispatchEvent(new StageEvent(this, TimeTrialResultsRequested));
        }

        return _timeTrialResults;
    }

    /**
     * Clears both the full set and the visible view.
     */
    public void unloadTimeTrialResults () {
        synchronized (this) {
            if (!timeTrialResultsRequested) return;

            timeTrialResultsRequested = false;
            _timeTrialResults.clearData();

            allTimeTrialResults.clearData();
        }

        if (kDebugLog) LogUtils.log(name + " " + TimeTrialResultsUnloaded);

        dispatchEvent(new StageEvent(this, TimeTrialResultsUnloaded));
    }

    /**
     * Versions are compared with the full set, not the view. Outside replay the view copies the
     * full set and, when starters are hidden, drops those who started before now minus the fudge
     * interval.
     */
    public void timeTrialResultsLoaded (TimeTrialResults results) {
        if (results.version != 0 &&
                (results.version <= allTimeTrialResults.version || !shouldLoadTimeTrialResults)) return;

        if (kDebugLog) LogUtils.log(name + " " + TimeTrialResultsLoaded);

        allTimeTrialResults.useDataFrom(results);

        if (replayActive)
            updateTimeTrialResultsBasedOnReplayTime(false);
        else {
            _timeTrialResults.useDataFrom(allTimeTrialResults);

            if (hideTimeTrialStarters) {
                long time = System.currentTimeMillis() - Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS);
                updateStartListBasedOnTime(_timeTrialResults.startList, time);
            }
        }

        // Split marker results always come from the full set, even during replay.
        for (int i = 0; i < allTimeTrialResults.splits.size(); i++) {
            CourseMarker split = course.getSplitByIndex(i);
            if (split != null) {
                split.splitResults.clear();
                split.splitResults.addAll(allTimeTrialResults.splits.get(i).results);
            }
        }

        dispatchEvent(new StageEvent(this, TimeTrialResultsLoaded));

        // A replay is offered for a time trial once any finish times exist.
        boolean replayAvailable = false;
        if (allTimeTrialResults.finishTimes.size() > 0)
            replayAvailable = true;
        setReplayAvailable(replayAvailable);
    }

    /**
     * Rebuilds the time trial view for the replay time; outside replay, with no riders, or with no
     * usable start times, it publishes the full set unfiltered.
     */
    private void updateTimeTrialResultsBasedOnReplayTime (boolean dispatchUpdate) {
        if (!isTimeTrial()) return;

        if (!replayActive) {
            _timeTrialResults.useDataFrom(allTimeTrialResults);
            if (dispatchUpdate)
                dispatchEvent(new StageEvent(this, TimeTrialResultsLoaded));
            return;
        }

        if (!allTimeTrialResults.hasRiders()) {
            if (_timeTrialResults.hasRiders()) {
                _timeTrialResults.useDataFrom(allTimeTrialResults);

                if (dispatchUpdate)
                    dispatchEvent(TimeTrialResultsLoaded);
            }
            return;
        }

        if (allTimeTrialResults.startList.size() <= 0 || allTimeTrialResults.startList.get(0).startTime <= 0) {
            _timeTrialResults.useDataFrom(allTimeTrialResults);

            if (dispatchUpdate)
                dispatchEvent(TimeTrialResultsLoaded);
            return;
        }

        // Only riders whose start plus total time lies before the replay time are kept, numbered
        // from 1.
        TimeTrialResults results = new TimeTrialResults(this);
        addTimeTrialResultsBasedOnReplayTime(allTimeTrialResults.finishTimes, results.finishTimes);

        if (results.finishTimes.size() > 0 && results.finishTimes.get(0).startTime > 0) {
            results.recentFinishTimes.addAll(results.finishTimes);
            TimeTrialResult.sortByTimeOfDay(results.recentFinishTimes);
        }

        for (int i = 0; i < allTimeTrialResults.splits.size(); i++) {
            TimeTrialSplit split = allTimeTrialResults.splits.get(i);

            TimeTrialSplit copy = new TimeTrialSplit();
            copy.distance = split.distance;
            results.splits.add(copy);

            addTimeTrialResultsBasedOnReplayTime(split.results, copy.results);

            if (copy.results.size() > 0 && copy.results.get(0).startTime > 0) {
                copy.recentResults.addAll(copy.results);
                TimeTrialResult.sortByTimeOfDay(copy.recentResults);
            }
        }

        // The start list is shown only on the stage's own day in replay, minus those who started
        // before the replay time less the fudge interval.
        if (DateUtils.isDaySameAs(_replayTime, startTime, timezone)) {
            results.startList.addAll(allTimeTrialResults.startList);

            if (hideTimeTrialStarters) {
                long time = _replayTime - Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS);
                updateStartListBasedOnTime(results.startList, time);
            }
        }

        // With the same counts as last time, hidden starters mean nothing new is shown; otherwise
        // the view is republished only if the number of riders started by the check time has
        // changed.
        if (lastTimeTrialResults != null && timeTrialResultCountsSame(lastTimeTrialResults, results)) {
            if (hideTimeTrialStarters) return;

            boolean doesStartListHaveRecentUpdates = true;

            long checkTime = _replayTime - Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS);
            long count = results.startedCount(checkTime);

            if (lastStartListStartedCount == count)
                doesStartListHaveRecentUpdates = false;
            lastStartListStartedCount = count;

            if (!doesStartListHaveRecentUpdates) return;
        }

        _timeTrialResults.useDataFrom(results);
        lastTimeTrialResults = results;

        if (dispatchUpdate)
            dispatchEvent(TimeTrialResultsLoaded);
    }

    /**
     * Compares only the sizes of the start list, finish times and each split, never the entries
     * themselves.
     */
    private boolean timeTrialResultCountsSame (TimeTrialResults results1, TimeTrialResults results2) {
        if (results1.startList.size() != results2.startList.size())
            return false;

        if (results1.finishTimes.size() != results2.finishTimes.size())
            return false;

        if (results1.splits.size() != results2.splits.size())
            return false;

        for (int i = 0; i < results1.splits.size(); i++) {
            TimeTrialSplit split1 = results1.splits.get(i);
            TimeTrialSplit split2 = results2.splits.get(i);

            if (split1.results.size() != split2.results.size())
                return false;
        }

        return true;
    }

    /**
     * Removes entries with a non-zero start time earlier than time; entries with start time 0
     * stay. Removal happens after the scan, so the list is not changed while it is being read.
     */
    private void updateStartListBasedOnTime (ArrayList<TimeTrialResult> startList, long time) {
        ArrayList<TimeTrialResult> removeResults = new ArrayList<>();

        for (int i = 0; i < startList.size(); i++) {
            TimeTrialResult result = startList.get(i);
            long startTime = result.startTime;

            if (startTime != 0 && startTime < time)
                removeResults.add(result);
        }

        startList.removeAll(removeResults);
    }

    /**
     * A missing start time is looked up in the full start list. Finishers before the replay time
     * are cloned, numbered in the order of oldResults, and given a gap to the first one kept, so
     * totals of 1000 s and 1010 s give gaps of 0 and 10 s. Returns whether any entry had a start
     * time.
     */
    private boolean addTimeTrialResultsBasedOnReplayTime (ArrayList<TimeTrialResult> oldResults,
                                                          ArrayList<TimeTrialResult> newResults) {
        TimeTrialResult firstResult = null;
        int position = 1;
        Boolean racersStartedBeforeAdjust = false;

        for (int i = 0; i < oldResults.size(); i++) {
            TimeTrialResult result = oldResults.get(i);

            long startTime = result.startTime;

            if (startTime == 0) {
                TimeTrialResult startListResult = findTimeTrialResult(result, allTimeTrialResults.startList);
                if (startListResult != null)
                    startTime = startListResult.startTime;
            }

            if (startTime > 0) {
                racersStartedBeforeAdjust = true;

                if (startTime + result.totalTime < _replayTime) {
                    result = result.clone();

                    if (firstResult == null)
                        firstResult = result;
                    result.position = position++;
                    result.timeGap = result.totalTime - firstResult.totalTime;

                    newResults.add(result);
                }
            }
        }

        return racersStartedBeforeAdjust;
    }

    /**
     * Matches by rider identity first and by team identity second, returning the first entry that
     * matches.
     */
    private TimeTrialResult findTimeTrialResult (TimeTrialResult result, ArrayList<TimeTrialResult> results) {
        for (int i = 0; i < results.size(); i++) {
            if (result.rider != null && results.get(i).rider == result.rider)
                return results.get(i);
            else if (result.team != null && results.get(i).team == result.team)
                return results.get(i);
        }

        return null;
    }

    /**
     * Live updates are ignored during replay so they cannot overwrite replay positions;
     * exitReplayMode clears replayActive before calling this for that reason.
     */
    public void riderGroupsLoaded (ArrayList<RiderGroup> groups) {
        if (replayActive) return;

        if (groups.size() > 0) {
            RiderGroup leadGroup = groups.get(0);

            if (adjustRiderGroupsFromTimestamp && course.routeIsLoaded()) {
                long now = System.currentTimeMillis();

                // A lead timestamp 90 s old moves every group forward by the estimated distance
                // for 90 s, and the timestamp moves forward by the same delta so later simulation
                // measures from the adjusted time.
                if (leadGroup.getTimestamp() > 0 && now > leadGroup.getTimestamp()) {
                    long delta = now - leadGroup.getTimestamp();
                    delta = Math.min(delta, kMaxTimeChangeToAdjust * 1000);

                    double distance = course.estimatedDistanceGap(leadGroup.getDistance(), delta);
                    adjustRiderGroupsDistances(groups, distance);

                    leadGroup.setTimestamp(leadGroup.getTimestamp() + delta);
                }
            }

            // These values are recorded for simulateGps, which detects a new real update by the
            // changed timestamp.
            realRiderGroupsTimestamp = leadGroup.getTimestamp();
            realRiderGroupsDistance = leadGroup.getDistance();
        }
        
        riderGroupsLoadedInternal(groups);
    }

    /**
     * Merges incoming groups by name into the existing group objects so their identities survive;
     * unknown names get new groups, and groups missing from the input are dropped. Re-adding
     * recomputes the peloton, break and lead before stats update and GpsLoaded is dispatched.
     */
    private void riderGroupsLoadedInternal (ArrayList<RiderGroup> groups) {
        ArrayList<RiderGroup> newGroups = new ArrayList<RiderGroup>();

        for (RiderGroup riderGroup : groups) {
            RiderGroup group = getRiderGroup(riderGroup.name);
            if (group != null) {
                if (group != riderGroup)
                    group.takeDataFrom(riderGroup);
            }
            else {
                group = new RiderGroup(riderGroup.name);
                group.takeDataFrom(riderGroup);
            }

            newGroups.add(group);
        }

        removeAllRiderGroups();

        for (RiderGroup group : newGroups) {
            group.sortRidersForDisplay(sortRiderGroupsByTeam);
            addRiderGroup(group);
        }

        updateStats();

        dispatchEvent(new StageEvent(this, GpsLoaded));
    }

    public void preloadReplayData () {
        getReplayAvailable();
    }

    /**
     * For time trials availability follows the finish times, which also requests them. For road
     * races with break infos this starts a background history rebuild, so the value returned may
     * change later through setReplayAvailable.
     */
    public boolean getReplayAvailable () {
        if (isTimeTrial())
            _replayAvailable = getTimeTrialResults().finishTimes.size() > 0;
        else if (getBreakInfos() != null && getBreakInfos().size() > 0) {
            updateGpsHistory(true);
        }

        return _replayAvailable;
    }

    public void setReplayAvailable (boolean replayAvailable) {
        if (replayAvailable == this._replayAvailable) return;
        this._replayAvailable = replayAvailable;

        dispatchEvent(new StageEvent(this, Stage.ReplayAvailableChanged));
    }

    /**
     * Rebuilds the replay GPS history from the break infos. In the background form, part one runs
     * off the main thread and part two runs in the completion task, and calls made during a
     * rebuild collapse into one rerun scheduled on the main thread.
     */
    private void updateGpsHistory (boolean inBackground) {
        final ArrayList<GpsReport> newReports = new ArrayList<>();

        if (inBackground) {
            course.getRoute();

            int breakInfoCount = _breakInfos.breakInfos.size();
            if (breakInfoCount == 0) return;
            // The route status is part of the skip test, so loading the route triggers a rebuild
            // even when no new break infos have arrived.
            if (breakInfoCount == lastBreakInfoCount && lastUpdateGpsHistoryHadRoute == course.routeIsLoaded()) return;
            if (updatingGpsHistory) {
                pendingUpdateGpsHistory = true;
                return;
            }

            // The inputs are recorded before the work starts, so an identical call made during the
            // rebuild is skipped rather than queued.
            lastBreakInfoCount = breakInfoCount;
            lastUpdateGpsHistoryHadRoute = course.routeIsLoaded();

            updatingGpsHistory = true;

            TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
                public void run() {
                    gpsReportsUpdated = updateGpsHistoryPartOne(newReports);
                }
            }, new TaskUtils.ITask() {
                public void run() {
                    if (gpsReportsUpdated)
                        updateGpsHistoryPartTwo(newReports);
                    updatingGpsHistory = false;

                    if (pendingUpdateGpsHistory) {
                        pendingUpdateGpsHistory = false;
                        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                            public void run() {
                                updateGpsHistory(true);
                            }
                        }, 1);
                    }
                }
            });
        }
        else {
            gpsReportsUpdated = updateGpsHistoryPartOne(newReports);

            if (gpsReportsUpdated)
                updateGpsHistoryPartTwo(newReports);

            updatingGpsHistory = false;
        }
    }

    /**
     * Starts the history with a report at startTime holding an empty peloton, then parses each
     * break info into groups. Reports that do not move forward in both distance and time are
     * dropped, and building stops at the finish; if only the seed remains it returns false.
     */
    private boolean updateGpsHistoryPartOne (ArrayList<GpsReport> newReports) {
        newReports.clear();

        GpsReport lastReport = new GpsReport();
        lastReport.timestamp = startTime;
        GpsReportGroup peloton = new GpsReportGroup();
        peloton.name = "peloton";
        lastReport.groups.add(peloton);
        newReports.add(lastReport);

        for (int i = 0; i < lastBreakInfoCount; i++) {
            long timestamp = _breakInfos.breakInfos.get(i).timestamp;
            String info = _breakInfos.breakInfos.get(i).breakInfo;

            if (info.length() <= 0) continue;

            ArrayList<KeyValueDictionary> dicts = StringUtils.arrayOfDictionariesFromInfoString(info);

            if (dicts.size() > 0) {
                GpsReport report = reportFromGroupsArray(dicts);
                report.stage_id = stage_id;

                // A report without its own timestamp takes the break info's timestamp.
                if (report.timestamp == 0)
                    report.timestamp = timestamp;

                if (report.distance() <= lastReport.distance() || report.timestamp <= lastReport.timestamp)
                    continue;

                // skip reports that moved implausibly far for the elapsed time
                if (course.routeIsLoaded()) {
                    long ms = report.timestamp - lastReport.timestamp;
                    double gap = course.estimatedDistanceGap(lastReport.distance(), ms);

                    double delta = report.distance() - lastReport.distance();
                    // With an estimated gap of 5 for the elapsed time, a move of 16 gives a ratio
                    // of 3.2 and the report is dropped.
                    if (delta / gap > 3)
                        continue;
                }

                newReports.add(report);
                lastReport = report;

                if (report.distance() >= course.length)
                    break;
            }
        }

        if (newReports.size() == 1) {
            newReports.clear();
            return false;
        }

        // For any stage other than today's, the last report's first group is placed at the finish
        // so the history ends at the full course length.
        if (this != tour.todaysStage)
            lastReport.groups.get(0).distance = course.length;

        return true;
    }

    /**
     * Installs the new history, repositions groups if a replay time is set, marks replay as
     * available, and for a finished tour outside replay shows the final recorded positions.
     */
    private void updateGpsHistoryPartTwo (ArrayList<GpsReport> newReports) {
        gpsReports = newReports;

        if (_replayTime > 0)
            updateGpsFromReplayTime();

        setReplayAvailable(true);

        if (tour.isOver && tour.getReplayTime() == 0 && gpsReports.size() > 0) {
            loadGpsReport(gpsReports.get(gpsReports.size() - 1));
        }
    }

    /**
     * Builds one group from each dictionary, using n for name, d for distance, g for gap and b for
     * comma-separated bibs; entries without a name are skipped, missing numbers become 0, and the
     * report's timestamp stays 0 for the caller to fill.
     */
    private GpsReport reportFromGroupsArray (ArrayList<KeyValueDictionary> dicts) {
        GpsReport report = new GpsReport();

        for (KeyValueDictionary dict : dicts) {
            String name = dict.valueForKey("n");
            if (name == null || name.length() <= 0) continue;

            GpsReportGroup group = new GpsReportGroup();
            group.name = name;
            group.distance = StringUtils.parseDouble(dict.valueForKey("d"), 0);
            group.gap = StringUtils.parseLong(dict.valueForKey("g"), 0);

            String bibs = dict.valueForKey("b");
            group.bibs = bibs != null ? bibs.split(",") : null;

            report.groups.add(group);
        }

        return report;
    }

    private void updateGpsFromReplayTime () {
        updateGpsFromReplayTime(false);
    }

    /**
     * Loads the interpolated report for the replay time and sets the replay distance from it; with
     * always set, the minimum-change filter is bypassed.
     */
    private void updateGpsFromReplayTime (boolean always) {
        GpsReport report = reportFromTimestamp(_replayTime);
        if (report != null) {
            if (!always && lastGpsReport != null) {
                double change = Math.abs(lastGpsReport.distance() - report.distance());
                if (change < kReplayMinimumDistanceChange)
                    return;
            }

            _replayDistance = report.distance();

            loadGpsReport(report);

            lastGpsReport = report;
        }
    }

    private void loadGpsReport (GpsReport report) {
        ArrayList<RiderGroup> groups = GpsLoader.riderGroupsFromGpsReport(this, report);
        riderGroupsLoadedInternal(groups);
    }

    /**
     * Clamps to the first or last report outside the recorded range and otherwise interpolates
     * between the first bracketing pair by distance.
     */
    private GpsReport reportFromDistance (double distance) {
        if (gpsReports == null || gpsReports.size() == 0)
            return null;

        if (distance <= gpsReports.get(0).distance())
            return gpsReports.get(0);
        if (distance >= gpsReports.get(gpsReports.size() - 1).distance())
            return gpsReports.get(gpsReports.size() - 1);

        GpsReport before, after;
        for (int i = 0; i < gpsReports.size() - 1; i++) {
            before = gpsReports.get(i);
            after = gpsReports.get(i + 1);

            if (distance >= before.distance() && distance <= after.distance())
                return reportFromBefore(before, after, distance, 0);
        }

        return null;
    }

    /**
     * Clamps to the first or last report outside the recorded range and otherwise interpolates
     * between the first bracketing pair by timestamp.
     */
    private GpsReport reportFromTimestamp (long timestamp) {
        if (gpsReports == null || gpsReports.size() == 0)
            return null;

        if (timestamp <= gpsReports.get(0).timestamp)
            return gpsReports.get(0);
        if (timestamp >= gpsReports.get(gpsReports.size() - 1).timestamp)
            return gpsReports.get(gpsReports.size() - 1);

        GpsReport before, after;
        for (int i = 0; i < gpsReports.size() - 1; i++) {
            before = gpsReports.get(i);
            after = gpsReports.get(i + 1);

            if (timestamp >= before.timestamp && timestamp <= after.timestamp)
                return reportFromBefore(before, after, 0, timestamp);
        }

        return null;
    }

    /**
     * Interpolates a report between two known ones. A positive timestamp sets the fraction by
     * time, otherwise by distance: with before at time 1000 and distance 10 and after at 2000 and
     * 20, time 1250 gives 0.25 and a lead at 12.5, and distance 15 gives 0.5 and time 1500.
     */
    private GpsReport reportFromBefore (GpsReport before, GpsReport after, double distance,
                                        long timestamp) {
        if (before == null || after == null || before.groups.size() <= 0 || after.groups.size() <= 0)
            return before;
        
        double dt = after.timestamp - before.timestamp;
        double dd = after.distance() - before.distance();
        double percentAfter = 0;

        if (timestamp > 0) {
            if (dt > 0)
                percentAfter = (timestamp - before.timestamp) / dt;
        }
        else {
            if (dd > 0)
                percentAfter = (distance - before.distance()) / dd;
        }

        double percentBefore = 1 - percentAfter;

        GpsReport report = new GpsReport();
        report.stage_id = stage_id;
        report.timestamp = timestamp > 0 ? timestamp :
                (Math.round(before.timestamp * percentBefore) + Math.round(after.timestamp * percentAfter));

        GpsReportGroup peloton = null;

        for (GpsReportGroup beforeGroup : before.groups) {
            GpsReportGroup group = new GpsReportGroup();
            group.name = beforeGroup.name;
            group.bibs = beforeGroup.bibs;

            // The first group in before's list is taken as the reference and placed at the
            // interpolated position.
            if (peloton == null) {
                double pos = timestamp > 0 ? (before.distance() * percentBefore + after.distance() * percentAfter) : distance;
                group.distance = pos;
                peloton = group;
            }
            else {
                // Other groups keep their distance offset from before's reference: a group at 8
                // when before is at 10 moves to 10.5 when the reference is at 12.5, and keeps its
                // old gap.
                group.distance = beforeGroup.distance + (peloton.distance - before.distance());
                group.gap = beforeGroup.gap;
            }

            GpsPoint point = course.coursePointAtDistance(group.distance);
            group.latitude = point.latitude;
            group.longitude = point.longitude;
            group.elevation = point.elevation;

            report.groups.add(group);
        }

        return report;
    }

    public boolean getReplayActive () {
        return replayActive;
    }

    public double getReplayDistance () {
        return _replayDistance;
    }

    /**
     * Returns 0 when no replay is available or no report brackets the distance.
     */
    public long getReplayTimeForDistance (double distance) {
        if (getReplayAvailable()) {
            GpsReport report = reportFromDistance(distance);
            if (report != null)
                return report.timestamp;
        }

        return 0;
    }

    long getReplayTime () {
        return _replayTime;
    }

    void setReplayTime (long replayTime) {
        setReplayTime(replayTime, false);
    }

    /**
     * Replay time 0 leaves replay and allows every data set to load again; a non-zero time
     * classifies this stage's day against it, decides which sets may load, and refreshes
     * positions, filters and stats. ReplayTimeChanged is dispatched in every case except an
     * unchanged, unforced time.
     */
    void setReplayTime (long replayTime, boolean force) {
        if (_replayTime == replayTime && !force) return;

        // The previous day classification is taken before the time is overwritten, so day changes
        // can be detected below.
        boolean wasCurrentOrFutureStage = _replayTime > 0;

        boolean wasPastStage = wasCurrentOrFutureStage ? DateUtils.isDayAfter(_replayTime, startTime, timezone) : false;
        boolean wasLiveStage = wasCurrentOrFutureStage ? DateUtils.isDaySameAs(_replayTime, startTime, timezone) : false;
        boolean wasFutureStage = wasCurrentOrFutureStage ? DateUtils.isDayBefore(_replayTime, startTime, timezone) : false;

        _replayTime = replayTime;

        if (replayTime == 0) {
            boolean shouldUpdateVideosOnly = loadingVideosOnlyForReplay;

            if (replayActive)
                exitReplayMode();

            shouldLoadMidRaceData = true;
            shouldLoadPostRaceData = true;

            shouldLoadPhotos = true;
            shouldLoadVideos = true;
            loadingVideosOnlyForReplay = false;
            shouldLoadReports = true;
            shouldLoadPlays = true;
            shouldLoadTimeTrialResults = true;
            shouldLoadResults = true;
            shouldLoadStandings = true;

            if (isReplayStage) {
                isReplayStage = false;
                dispatchEvent(Stage.IsReplayStageChanged);
            }

            unloadOrReloadReplayRaceData();

            if (shouldUpdateVideosOnly) {
                updateVideosBasedOnReplayTime(true);
            }
        }
        else {
            isPastStage = DateUtils.isDayAfter(replayTime, startTime, timezone);
            isLiveStage = DateUtils.isDaySameAs(_replayTime, startTime, timezone);
            isFutureStage = DateUtils.isDayBefore(_replayTime, startTime, timezone);

            boolean isReplayStageChanged = isLiveStage != isReplayStage;
            boolean isNowLiveStage = isReplayStageChanged && isLiveStage;

            isReplayStage = isLiveStage;

            boolean stageCompletedForReplay = false;

            // Mid-race data, meaning plays, time trial results and videos, may load on the stage
            // day and after it.
            shouldLoadMidRaceData = isPastStage || isLiveStage;

            // An explicit time machine finish, or for time trials a reported finish, marks the
            // stage complete once the replay passes it.
            if (!isNowLiveStage) {
                if (timeMachineFinishTime > 0) {
                    if (_replayTime > timeMachineFinishTime)
                        stageCompletedForReplay = true;
                }
                else if (isTimeTrial() && reportedFinishTime > 0)
                    if (_replayTime > reportedFinishTime)
                        stageCompletedForReplay = true;
            }

            // For older tours, or when forced, a time trial counts as complete when finish times
            // reach 90 percent of the riders, 162 for 180, and a road race when nothing is left to
            // go.
            if (!stageCompletedForReplay && (timeMachineUseOldFinishTimeCode || DateUtils.getYear(tour.date) < 2025)) {
                if (isTimeTrial()) {
                    TimeTrialResults timeTrialResults = getTimeTrialResults();

                    if (timeTrialResults.finishTimes.size() >= tour.riders.size() * 0.9)
                        stageCompletedForReplay = true;
                } else {
                    if (distanceToGo == 0)
                        stageCompletedForReplay = true;
                }
            }

            // Results and standings load only for a past day, or on the stage day once it is
            // complete.
            shouldLoadPostRaceData = isPastStage || (isLiveStage && stageCompletedForReplay);

            shouldLoadPlays = shouldLoadMidRaceData;
            shouldLoadTimeTrialResults = shouldLoadMidRaceData;

            shouldLoadResults = shouldLoadPostRaceData;
            shouldLoadStandings = shouldLoadPostRaceData;

            shouldLoadPhotos = Config.getInstance().dataReplayIncludesStageMedia ? shouldLoadMidRaceData : shouldLoadPostRaceData;

            shouldLoadReports = Config.getInstance().dataReplayIncludesStageMedia ? shouldLoadMidRaceData : shouldLoadPostRaceData;
            shouldLoadVideos = shouldLoadMidRaceData;

            loadingVideosOnlyForReplay = isLiveStage && !Config.getInstance().dataReplayIncludesStageMedia;

            boolean stageChanged = ((wasPastStage != isPastStage) || (wasLiveStage != isLiveStage) ||
                                        (wasFutureStage != isFutureStage));

            // A full refresh runs on first entry, on every call during the stage day, and whenever
            // the day category changes; moving within a past day refreshes nothing but still
            // dispatches ReplayTimeChanged.
            if (!wasCurrentOrFutureStage || isLiveStage || stageChanged) {
                // Removing before adding keeps a single registration of the one-shot listener that
                // repositions groups once the history becomes available.
                if (isLiveStage && !getReplayAvailable()) {
                    removeEventListener(Stage.ReplayAvailableChanged, setReplayTimeReplayAvailableListener);
                    addEventListener(Stage.ReplayAvailableChanged, setReplayTimeReplayAvailableListener);
                }

                unloadOrReloadReplayRaceData();

                if (!replayActive)
                    enterReplayMode();

                // Positions load before the marker update because loading a report runs
                // updateStats, which refreshes the distanceCovered that the marker visibility
                // reads.
                updateGpsFromReplayTime();

                updatePlaysBasedOnReplayTime(true);

                if (shouldLoadPhotos)
                    updatePhotosBasedOnReplayTime(true);

                if (shouldLoadReports)
                    updateReportsBasedOnReplayTime(true);

                if (shouldLoadVideos)
                    updateVideosBasedOnReplayTime(true);

                updateTimeTrialResultsBasedOnReplayTime(true);
                updateCourseMarkersBasedOnReplayTime();
                updateStats();

                if (isReplayStageChanged) {
                    dispatchEvent(Stage.IsReplayStageChanged);
                }
            }
        }

        dispatchEvent(Stage.ReplayTimeChanged);
    }

    /**
     * Marker results are shown outside replay and for past days, hidden for future days, and on
     * the stage day only for markers already passed.
     */
    void updateCourseMarkersBasedOnReplayTime () {
        for (CourseMarker marker : course.markers) {
            if (!replayActive)
                marker.showResults = true;
            else if (isPastStage)
                marker.showResults = true;
            else if (isFutureStage)
                marker.showResults = false;
            else
                marker.showResults = distanceCovered > marker.location.distance;
        }
    }

    /**
     * For each data set, if it is now allowed and was blocked, its flags are cleared and it is
     * requested again; if it is now forbidden but was requested, a newly built empty set is passed
     * through its Loaded method, it is marked for reload, and its request flag is cleared.
     */
    void unloadOrReloadReplayRaceData () {
        if (shouldLoadResults) {
            if (resultsUnloadedForReplay) {
                resultsUnloadedForReplay = false;
                resultsRequested = false;
                getResults();
            }
        }
        else if (resultsRequested) {
            resultsUnloadedForReplay = true;
            resultsLoaded(new Results(this));
            resultsRequested = false;
        }

        if (shouldLoadStandings) {
            if (standingsUnloadedForReplay) {
                standingsUnloadedForReplay = false;
                standingsRequested = false;
                getStandings();
            }
        }
        else if (standingsRequested) {
            standingsUnloadedForReplay = true;
            standingsLoaded(new Standings(this));
            standingsRequested = false;
        }

        if (shouldLoadPlays) {
            if (playsUnloadedForReplay) {
                playsUnloadedForReplay = false;
                playsRequested = false;
                getPlays();
            }
        }
        else if (playsRequested) {
            playsUnloadedForReplay = true;
            playsLoaded(new Play.Plays());
            playsRequested = false;
        }

        if (shouldLoadTimeTrialResults) {
            if (timeTrialResultsUnloadedForReplay) {
                timeTrialResultsUnloadedForReplay = false;
                timeTrialResultsRequested = false;
                getTimeTrialResults();
            }
        }
        else if (timeTrialResultsRequested) {
            timeTrialResultsUnloadedForReplay = true;
            timeTrialResultsLoaded(new TimeTrialResults(this));
            timeTrialResultsRequested = false;
        }

        if (shouldLoadPhotos) {
            if (photosUnloadedForReplay) {
                photosUnloadedForReplay = false;
                photosRequested = false;
                getPhotos();
            }
        }
        else if (photosRequested) {
            photosUnloadedForReplay = true;
            photosLoaded(new Photo.Photos());
            photosRequested = false;
        }

        if (shouldLoadVideos) {
            if (videosUnloadedForReplay) {
                videosUnloadedForReplay = false;
                videosRequested = false;
                getVideos();
            }
        }
        else if (videosRequested) {
            videosUnloadedForReplay = true;
            videosLoaded(new Video.Videos());
            videosRequested = false;
        }

        if (shouldLoadReports) {
            if (reportsUnloadedForReplay) {
                reportsUnloadedForReplay = false;
                reportsRequested = false;
                getReports();
            }
        }
        else if (reportsRequested) {
            reportsUnloadedForReplay = true;
            reportsLoaded(new Report.Reports());
            reportsRequested = false;
        }
    }

    /**
     * Saves clones of the live groups so exitReplayMode can restore the live positions.
     */
    void enterReplayMode () {
        replayActive = true;
        usingStageSpecificReplay = false;

        pendingRiderGroups = new ArrayList<RiderGroup>();
        for (RiderGroup group : riderGroups)
            pendingRiderGroups.add(group.clone());

        dispatchEvent(ReplayActiveChanged);
    }

    /**
     * Clears replayActive before restoring the saved groups so riderGroupsLoaded accepts them,
     * then drops the replay history. Resetting lastBreakInfoCount lets the next replay rebuild it,
     * and refiltering at replay time 0 shows every play and result again.
     */
    void exitReplayMode () {
        replayActive = false;
        _replayTime = 0;
        _replayDistance = -1;

        riderGroupsLoaded(pendingRiderGroups);
        pendingRiderGroups = null;
        replayPlays = null;
        lastTimeTrialResults = null;
        gpsReports = null;
        lastGpsReport = null;
        lastBreakInfoCount = 0;
        lastUpdateGpsHistoryHadRoute = false;

        updatePlaysBasedOnReplayTime(true);
        updateTimeTrialResultsBasedOnReplayTime(true);
        updateCourseMarkersBasedOnReplayTime();

        dispatchEvent(ReplayActiveChanged);
    }

    /**
     * Returns the first entry in objects that compareFunction matches against object, or null.
     */
    private static Timestamped findObjectUsingCompareFunction (Object object,
                                                               ArrayList<Timestamped> objects, CompareFunction compareFunction) {
        for (Timestamped timestamped : objects) {
            if (compareFunction.compare(object, timestamped))
                return timestamped;
        }

        return null;
    }

    /**
     * Rebuilds targetObjects in source order as the items whose timestamp is at or before
     * replayTime, where 0 means all, reusing matching target instances. For example, source A at
     * 10, B at 20, C at 30 with target [A] and replay time 25 gives [A, B] and true; dropped or
     * new items also count as changes.
     */
    private static boolean updateObjectsBasedOnReplayTime (ArrayList<Timestamped> sourceObjects,
                                                           ArrayList<Timestamped> targetObjects,
                                                           long replayTime,
                                                           CompareFunction compareFunction) {
        boolean objectsChanged = false;

        // An empty source empties the target, and counts as a change only if the target had items.
        if (sourceObjects.size() == 0) {
            if (targetObjects.size() > 0) {
                targetObjects.clear();
                objectsChanged = true;
            }
        }
        else if (targetObjects.size() == 0 && replayTime == 0) {
            if (sourceObjects.size() > 0) {
                targetObjects.addAll(sourceObjects);
                objectsChanged = true;
            }
        }
        else {
            ArrayList<Timestamped> replayObjects = new ArrayList<>();
            ArrayList<Timestamped> pendingObjects = new ArrayList<>(targetObjects);
            boolean includeObject;

            for (Timestamped timestamped : sourceObjects) {
                includeObject = replayTime == 0 || timestamped.getTimestamp() <= replayTime;

                Timestamped object;

                if (compareFunction != null)
                    object = findObjectUsingCompareFunction(timestamped, targetObjects, compareFunction);
                else
                    object = findObjectWithTimestamp(targetObjects, timestamped.getTimestamp());

                if (object != null) {
                    if (includeObject)
                        replayObjects.add(object);
                    else
                        objectsChanged = true;
                    pendingObjects.remove(object);

                    continue;
                }

                if (includeObject) {
                    replayObjects.add(timestamped);
                    objectsChanged = true;
                }
            }

            // Target items that match nothing in the source remain pending and count as a change.
            if (pendingObjects.size() > 0)
                objectsChanged = true;
            targetObjects.clear();
            targetObjects.addAll(replayObjects);
        }

        return objectsChanged;
    }

    /**
     * Used only when no compare function is given, matching by exact timestamp.
     */
    private static Timestamped findObjectWithTimestamp (ArrayList<Timestamped> objects, long timestamp) {
        for (Timestamped object : objects) {
            if (object.getTimestamp() == timestamp)
                return object;
        }

        return null;
    }

    /**
     * Returns 0 when the bib matches no rider or the rider is not in the full start list.
     */
    public long timeTrialStartTimeForBib (String bib) {
        Rider rider = tour.getRiderByBib(bib);
        if (rider == null) return 0;

        for (int i = 0; i < allTimeTrialResults.startList.size(); i++) {
            TimeTrialResult result = allTimeTrialResults.startList.get(i);
            if (result.rider == rider)
                return result.startTime;
        }

        return 0;
    }

    /**
     * Removes itself first so it runs once per registration, then forces the groups to the replay
     * position and refreshes stats.
     */
    IEventListener setReplayTimeReplayAvailableListener = new IEventListener() {
        public void handleEvent(Event e) {
            removeEventListener(Stage.ReplayAvailableChanged, setReplayTimeReplayAvailableListener);

            updateGpsFromReplayTime(true);
            updateStats();
        }
    };
}
