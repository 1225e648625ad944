/*
 * Models one race: its stages, teams, riders, property-driven feature flags, and the standings,
 * fantasy, provisional-result and video data loaded for it. Data follows a request/response
 * pattern. A getter such as getStandings creates a container if needed and fires a Requested event
 * once. The loader later calls the matching Loaded method, which copies data into that same
 * container, derives leaders, positions and projections, and fires a Loaded event. tourLoaded must
 * run after stages, teams and riders are filled, and unloading removes what it attached. A replay
 * time above zero replaces the clock when choosing today's stage and which stage's standings to
 * request.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Extends EventDispatcher so that loaders and views can subscribe to the string event names below.
 * Most state is exposed as public fields that loaders write directly.
 */
public class Tour extends EventDispatcher {
    /**
     * Event names used by this class. Loaders respond to the Requested events, while views follow
     * the Loaded, Changed and Unloaded events.
     */
    public static final String Cancelled = "Tour_Cancelled";
    public static final String Activated = "Tour_Activated";
    public static final String Deactivated = "Tour_Deactivated";
    public static final String Unloading = "Tour_Unloading";
    public static final String TodaysStageChanged = "Tour_TodaysStageChanged";
    public static final String UserCanSeeLiveDataChanged = "Tour_UserCanSeeLiveDataChanged";

    public static final String ReplayActiveChanged = "Tour_ReplayActiveChanged";
    public static final String ReplayTimeChanged = "Tour_ReplayTimeChanged";

    public static final String VideosRequested = "Tour_VideosRequested";
    public static final String VideosLoaded = "Tour_VideosLoaded";

    public static final String StandingsRequested = "Tour_StandingsRequested";
    public static final String StandingsUnloaded = "Tour_StandingsUnloaded";
    public static final String StandingsLoaded = "Tour_StandingsLoaded";
    public static final String StandingsRequestedForStage = "Tour_StandingsRequestedForStage";

    public static final String VirtualStandingsLoaded = "Tour_VirtualStandingsLoaded";

    public static final String FantasyStandingsRequested = "Tour_FantasyStandingsRequested";
    public static final String FantasyStandingsUnloaded = "Tour_FantasyStandingsUnloaded";
    public static final String FantasyStandingsLoaded = "Tour_FantasyStandingsLoaded";

    public static final String ProvisionalResultsRequested = "Tour_ProvisionalResultsRequested";
    public static final String ProvisionalResultsLoaded = "Tour_ProvisionalResultsLoaded";

    public static final String FavoriteRidersChanged = "Tour_FavoriteRidersChanged";
    public static final String FantasyRidersChanged = "Tour_FantasyRidersChanged";
    public static final String FantasyRegistrationChanged = "Tour_FantasyRegistrationChanged";
    public static final String FantasyTeamRegisteredChanged = "Tour_FantasyTeamRegisteredChanged";

    public static final String FavoriteTeamsChanged = "Tour_FavoriteTeamsChanged";

    public static final String TweetsRequested = "Tour_TweetsRequested";
    public static final String TweetsUnloaded = "Tour_TweetsUnloaded";

    public long tour_id;
    public String type;
    public String name;
    public String gender;
    public String nationality;
    public String nationalityCode;
    public String adminName; // name of race organizer
    public String startCity;
    public String finishCity;
    public boolean megaSubscriptionEnabled;
    public int timezone; // in minutes
    public String status;
    public Date date;
    /**
     * Kept in race order. A stage's index is expected to match its position here, because
     * neighbouring stages are found with getStageByIndex(index ± 1).
     */
    public ArrayList<Stage> stages = new ArrayList<Stage>();
    public Stage todaysStage;
    public Stage nextStage, previousStage;
    public ArrayList<Team> teams = new ArrayList<Team>();
    /**
     * Reordered in place by sortRiders: by GC position once the standings have GC leaders, and by
     * name before that. ridersByName and ridersByBib are separate sorted copies.
     */
    public ArrayList<Rider> riders = new ArrayList<Rider>();
    public ArrayList<Rider> ridersByName = new ArrayList<Rider>();
    public ArrayList<Rider> ridersByBib = new ArrayList<Rider>();
    /**
     * Rebuilt on every standingsLoaded from the riders whose position is Position_DNF.
     */
    public ArrayList<Rider> dnf = new ArrayList<Rider>();
    public ArrayList<Rider> ridersByStageWins = new ArrayList<Rider>();
    public ArrayList<Team> teamsByStageWins = new ArrayList<Team>();
    public ArrayList<Rider> favoriteRiders = new ArrayList<Rider>();
    public ArrayList<Team> favoriteTeams = new ArrayList<Team>();
    public ArrayList<Team> favoriteFantasyTeams = new ArrayList<Team>();
    public Rider gcLeader;
    public Rider komLeader;
    public Rider youngLeader;
    public Rider sprintLeader;
    public Rider pointsLeader;
    public Rider combinationLeader;
    public Team teamLeader;
    public int ridersStillRacing;
    /**
     * Recomputed by updateIsOver on each today's-stage update. isRestDay is true only while the
     * tour is running and no stage falls on the current day.
     */
    public boolean hasStarted, isOver, isOverInRealTime, isRestDay, isLive;
    public long numStages;
    public long startTime;
    public long finishTime;
    /**
     * Projected standings for today's stage, built by updateVirtualStandings. A list stays empty
     * when there is nothing to project or the projection matches the official standings.
     */
    public Standings virtualStandings = new Standings(null);
    public String[] translatedLanguages = new String[0]; // "en", "nl", ...
    public String[] reporterLanguages = new String[0]; // "en", "nl", ...
    /**
     * Union of every stage course's non-empty bounds, accumulated in tourLoaded.
     */
    public GpsBounds bounds = new GpsBounds();
    public boolean hasLiveCoverage = true;

    // Fantasy
    public FantasyInfo fantasyInfo = new FantasyInfo();
    /**
     * Matched against server standings by fantasy_id in isMyFantasyTeam.
     * lookForMyFantasyTeamInTourStandings copies name, nationality, points and position back into
     * it.
     */
    public Team fantasyTeam = new Team(); // the team of the current user
    public Team bestFantasyTeam = null;
    public boolean fantasyCyclingEnabled = true;
    /**
     * Teams with fewer race groups than this in their tourIdPointsCSV are left out of
     * seasonAveragePositions.
     */
    public int fantasySeasonAverageMinRaces = 5;
    
    // Feature access
    public boolean analysisRequiresMega = false;
    public boolean dataReplayRequiresMega = true;
    public boolean virtualStandingsRequiresMega = false;
    public boolean provisionalResultsRequiresMega = false;
    public boolean riderDataRequiresMega = false;
    public boolean timeInBreaksRequiresMega = false;
    public boolean fantasyRequiresMega = true;
    public boolean stageWinsRequiresMega = false;

    /**
     * Visibility flags set from outside. Within this class, only userCanSeeResults (in
     * unloadSubscriptionData) and userCanSeeProvisionalResults (in getProvisionalResultsToUse) are
     * read.
     */
    public boolean userCanSeeCommentary;
    public boolean userCanSeeSummary;
    public boolean userCanSeeVideos;
    public boolean userCanSeeInterviews;
    public boolean userCanSeePhotos;
    public boolean userCanSeeResults;
    public boolean userCanSeeTimeTrialResults;
    public boolean userCanSeeRoutes;
    public boolean userCanSeeRouteAnimation;
    public boolean userCanSeeGradients;
    public boolean userCanSeeVideoReplay;
    public boolean userCanSeeDataReplay;
    public boolean userCanSeeLiveVideo;
    public boolean userCanSeeProvisionalResults;
    public boolean userCanSeeNews;
    public boolean userCanSeeVirtualStandings;
    public boolean userCanSeeAnalysis;
    public boolean userCanSeeFantasy;
    public boolean userCanSeeRiders;
    public boolean userCanSeeRiderData;
    public boolean userCanSeeTimeInBreaks;
    public boolean userCanSeeStageWins;
    public boolean userCanSeeGps;
    public boolean userCanSeeTourVideos;
    public boolean userCanSeeFavorites;
    public boolean userCanSeeMegaFeature;

    /**
     * Changed only through setUserCanSeeLiveData, so that listeners receive
     * UserCanSeeLiveDataChanged.
     */
    private boolean _userCanSeeLiveData = true;
    private String preview = "";
    /**
     * String store behind every feature flag and jersey title. Booleans are held as "true"/"false"
     * text and read back ignoring case.
     */
    private Map<String, String> properties = new HashMap<String, String>();
    public boolean active = true;
    /**
     * Lets activated() fire Activated only after an earlier deactivation, so the first activation
     * of a new tour stays silent.
     */
    private boolean hasBeenDeactivated = false;
    
    public static final String CategoryWorldTour = "WorldTour";
    public static final String CategoryGrandTour = "GrandTour";
    public static final String CategorySpringClassic = "SpringClassic";
    public static final String CategoryCobbledClassic = "CobbledClassic";
    public static final String CategoryMonument = "Monument";
    public static final String[] Categories = {CategoryWorldTour, CategoryGrandTour, CategorySpringClassic, CategoryCobbledClassic, CategoryMonument};

    public static final String HasRaceLeader = "hasRaceLeader";
    public static final String HasSprintLeader = "hasSprintLeader";
    public static final String HasClimbLeader = "hasClimbLeader";
    public static final String HasPointsLeader = "hasPointsLeader";
    public static final String HasYoungLeader = "hasYoungLeader";
    public static final String HasTeamLeader = "hasTeamLeader";
    public static final String HasCombinationLeader = "hasCombinationLeader";
    public static final String HasMostAggressiveRider = "hasMostAggressiveRider";
    public static final String HasMostCourageousRider = "hasMostCourageousRider";
    public static final String HasBestRider = "hasBestRider";

    public static final String HasLiveVideo = "hasLiveVideo";
    public static final String HasLiveAudio = "hasLiveAudio";

    public static final String HasRoutes = "hasRoutes";
    public static final String HasResults = "hasResults";
    public static final String HasRiders = "hasRiders";

    public static final String HasStagePhotos = "hasStagePhotos";
    public static final String HasStageVideos = "hasStageVideos";
    public static final String HasStageSummaries = "hasStageSummaries";
    public static final String HasStageInterviews = "hasStageInterviews";
    public static final String HasStageCommentary = "hasStageCommentary";
    public static final String HasVideoReplay = "hasVideoReplay";
    public static final String HasDataReplay = "hasDataReplay";
    public static final String HasTourVideos = "hasTourVideos";

    public static final String HasTimeTrialResults = "hasTimeTrialResults";
    public static final String HasTimeTrialSplits = "hasTimeTrialSplits";
    public static final String HasIntermediateResults = "hasIntermediateResults";
    public static final String HasBreakRiders = "hasBreakRiders";

    public static final String TeamsAreNationalities = "teamsAreNationalities";
    
    public static final boolean HasRaceLeader_Default = true;
    public static final boolean HasSprintLeader_Default = true;
    public static final boolean HasClimbLeader_Default = true;
    public static final boolean HasPointsLeader_Default = false;
    public static final boolean HasYoungLeader_Default = true;
    public static final boolean HasTeamLeader_Default = true;
    public static final boolean HasCombinationLeader_Default = false;
    public static final boolean HasMostAggressiveRider_Default = false;
    public static final boolean HasMostCourageousRider_Default = false;
    public static final boolean HasBestRider_Default = false;

    public static final boolean HasLiveVideo_Default = false;
    public static final boolean HasLiveAudio_Default = false;

    public static final boolean HasRoutes_Default = true;
    public static final boolean HasResults_Default = true;
    public static final boolean HasRiders_Default = true;
    public static final boolean HasStagePhotos_Default = false;
    public static final boolean HasStageVideos_Default = false;
    public static final boolean HasStageSummaries_Default = true;
    public static final boolean HasStageInterviews_Default = false;
    public static final boolean HasStageCommentary_Default = true;
    public static final boolean HasVideoReplay_Default = false;
    public static final boolean HasDataReplay_Default = true;
    public static final boolean HasTourVideos_Default = false;

    public static final boolean HasTimeTrialResults_Default = true;
    public static final boolean HasTimeTrialSplits_Default = true;
    public static final boolean HasIntermediateResults_Default = true;
    public static final boolean HasBreakRiders_Default = true;

    public static final boolean TeamsAreNationalities_Default = false;
    
    /**
     * Read by hasJersey in parallel with Sponsor.jerseys, so entry i must name the flag for jersey
     * i. Reordering either array changes which flag a jersey reads.
     */
    public static String[] jerseyProperties = {HasRaceLeader,
        HasSprintLeader,
        HasClimbLeader,
        HasYoungLeader,
        HasTeamLeader,
        HasCombinationLeader,
        HasMostAggressiveRider,
        HasMostCourageousRider,
        HasBestRider,
        HasPointsLeader
    };

    public static boolean sDebug;
    /**
     * When true, the choice of today's stage and the hasStarted/isOver flags judge the day in the
     * device time zone instead of the race's.
     */
    public static boolean sDefineTodayInUserTimeZone = false;
    /**
     * Example in getStageByDate with the default of 60: for stages starting at 10:00 and 16:00 on
     * one day, the later stage becomes the match once the time is past 15:00.
     */
    public static long selectSecondStageOfDayMinutesBefore = 60; // if another stage is this many minutes away, prefer it
    public static boolean loadPreviousStageReplay = false; // if the previous stage was 'today', preload its video replay
    
    /**
     * Both constructors mark the embedded fantasy team as the user's own and seed the property map
     * with defaults. This lets feature and jersey queries answer before any server properties are
     * set.
     */
    public Tour() {
        shouldPreloadData = true;
        fantasyTeam.isFantasyTeam = true;
        fantasyTeam.isMyFantasyTeam = true;
        setDefaultProperties();
    }
    public Tour(long aTourId) {
        tour_id = aTourId;
        shouldPreloadData = true;
        fantasyTeam.isFantasyTeam = true;
        fantasyTeam.isMyFantasyTeam = true;
        setDefaultProperties();
    }
    
    /******* Business Logic ********/
    
    public boolean userCanSeeLiveData() {
        return _userCanSeeLiveData;
    }
    public void setUserCanSeeLiveData(boolean aValue) {
        // Returns early on an unchanged value, so the event fires only on a real change. The event
        // is dispatched via the main thread.
        if (aValue == _userCanSeeLiveData) return;
        _userCanSeeLiveData = aValue;
        dispatchEventOnMainThread(new TourEvent(this, UserCanSeeLiveDataChanged));
    }

    public boolean teamsAreNations() {
        return getPropertyBoolean(TeamsAreNationalities, TeamsAreNationalities_Default);
    }
    public boolean teamsAreOrSeemToBeNations() {
        return teamsAreNations() || teamsSeemToBeNations();
    }
    /**
     * True only when there is at least one team and every team's nationalityCode equals its code
     * ignoring case, e.g. code "NED" with nationalityCode "ned". An empty team list gives false.
     */
    public boolean teamsSeemToBeNations() {
        if (teams.size() == 0)
            return false;
        for (int i = 0; i < teams.size(); i++) {
            if (!teams.get(i).nationalityCode.equalsIgnoreCase(teams.get(i).code))
                return false;
        }
        return true;
    }
    /**
     * Titles live in the property map under the jersey name plus a suffix, e.g. jersey "X" uses
     * the key "XJerseyTitle". Returns null when unset.
     */
    public String getJerseyTitle(String aJersey) {
        return getProperty(aJersey + "JerseyTitle");
    }
    public void setJerseyTitle(String aJersey, String aTitle) {
        setProperty(aJersey + "JerseyTitle", aTitle);
    }
    public String getShortJerseyTitle(String aJersey) {
        return getProperty(aJersey + "ShortJerseyTitle");
    }
    public void setShortJerseyTitle(String aJersey, String aTitle) {
        setProperty(aJersey + "ShortJerseyTitle", aTitle);
    }
    public boolean hasIntermediateJerseys() {
        return hasJersey(Sponsor.ClimbLeader) ||
        		hasJersey(Sponsor.SprintLeader) ||
        		hasJersey(Sponsor.PointsLeader);
    }
    /**
     * Finds aJersey in Sponsor.jerseys with ==, so callers pass those String constants themselves.
     * The matching index selects the flag in jerseyProperties. A jersey not found yields false.
     */
    public boolean hasJersey(String aJersey) {
        for (int i = 0; i < Sponsor.jerseys.length; i++) {
            if (Sponsor.jerseys[i] == aJersey) {
                return getPropertyBoolean(jerseyProperties[i]);
            }
        }
        return false;
    }
    /**
     * gender must be set; a null value throws here.
     */
    public boolean isMen() {
        return gender.equalsIgnoreCase("men");
    }
    public String getPreview() {
        return preview;
    }
    public void setPreview(String aValue) {
        preview = aValue;
    }
    /**
     * The default applies only when the key is absent. Stored text that is not a number throws
     * NumberFormatException, and so does getPropertyInt.
     */
    public double getPropertyDouble(String aKey, double aDefault) {
        String value = getProperty(aKey);
        return (value != null) ? Double.parseDouble(value) : aDefault;
    }
    public int getPropertyInt(String aKey, int aDefault) {
        String value = getProperty(aKey);
        return (value != null) ? Integer.parseInt(value) : aDefault;
    }
    /**
     * Any stored value other than "true" (ignoring case) reads as false, as does a missing key.
     */
    public boolean getPropertyBoolean(String aKey) {
        return (getProperty(aKey) != null) ? getProperty(aKey).equalsIgnoreCase("true") : false;
    }
    public boolean getPropertyBoolean(String aKey, boolean aDefault) {
        return (getProperty(aKey) != null) ? getProperty(aKey).equalsIgnoreCase("true") : aDefault;
    }
    public void setPropertyBoolean(String aKey, boolean aValue) {
        setProperty(aKey, (aValue) ? "true" : "false");
    }
    public String getProperty(String aKey) {
        return properties.get(aKey);
    }
    /**
     * Null or empty values are ignored, so this method cannot blank out an existing entry.
     */
    public void setProperty(String aKey, String aValue) {
        if (aValue != null && aValue.length() > 0)
            properties.put(aKey, aValue);
    }
    
    /**
     * Seeds every flag with its _Default constant. Later setProperty calls replace these entries,
     * because put overwrites.
     */
    private void setDefaultProperties() {
		setPropertyBoolean(HasRaceLeader, HasRaceLeader_Default);
		setPropertyBoolean(HasClimbLeader, HasClimbLeader_Default);
		setPropertyBoolean(HasSprintLeader, HasSprintLeader_Default);
		setPropertyBoolean(HasPointsLeader, HasPointsLeader_Default);
		setPropertyBoolean(HasYoungLeader, HasYoungLeader_Default);
		setPropertyBoolean(HasTeamLeader, HasTeamLeader_Default);
		setPropertyBoolean(HasCombinationLeader, HasCombinationLeader_Default);
		setPropertyBoolean(HasMostAggressiveRider, HasMostAggressiveRider_Default);
		setPropertyBoolean(HasMostCourageousRider, HasMostCourageousRider_Default);
		setPropertyBoolean(HasBestRider, HasBestRider_Default);
		
		setPropertyBoolean(HasLiveVideo, HasLiveVideo_Default);
		setPropertyBoolean(HasLiveAudio, HasLiveAudio_Default);
		
		setPropertyBoolean(HasRoutes, HasRoutes_Default);
		setPropertyBoolean(HasResults, HasResults_Default);
		setPropertyBoolean(HasRiders, HasRiders_Default);
		
		setPropertyBoolean(HasStagePhotos, HasStagePhotos_Default);
		setPropertyBoolean(HasStageVideos, HasStageVideos_Default);
		setPropertyBoolean(HasStageSummaries, HasStageSummaries_Default);
		setPropertyBoolean(HasStageInterviews, HasStageInterviews_Default);
		setPropertyBoolean(HasStageCommentary, HasStageCommentary_Default);
		setPropertyBoolean(HasVideoReplay, HasVideoReplay_Default);
		setPropertyBoolean(HasDataReplay, HasDataReplay_Default);
		
		setPropertyBoolean(HasTimeTrialResults, HasTimeTrialResults_Default);
		setPropertyBoolean(HasTimeTrialSplits, HasTimeTrialSplits_Default);
		setPropertyBoolean(HasIntermediateResults, HasIntermediateResults_Default);
		setPropertyBoolean(HasBreakRiders, HasBreakRiders_Default);
		
		setPropertyBoolean(HasResults, HasResults_Default);
		setPropertyBoolean(HasRiders, HasRiders_Default);
		setPropertyBoolean(HasRoutes, HasRoutes_Default);
		setPropertyBoolean(HasTourVideos, HasTourVideos_Default);
    }
    
    /* Data */
    void unloading() {
        dispatchEvent(Unloading);
        fantasyInfo.setTour(null);
        for(int i = 0; i < stages.size(); i++)
            stages.get(i).unloading();
        for(int i = 0; i < teams.size(); i++) {
            teams.get(i).unloading();
            teams.get(i).removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for(int i = 0; i < riders.size(); i++) {
            riders.get(i).unloading();
            riders.get(i).removeEventListener("Rider_FavoriteChanged", favoriteHandler);
        }
        // Teams in the unofficial fantasy results carry the team-favorite listener too. It is
        // removed here, while those teams are still reachable, before the standings are cleared
        // below.
        if (_fantasyStandings != null) {
            for(int i = 0; i < _fantasyStandings.unofficialResults.size(); i++) {
                _fantasyStandings.unofficialResults.get(i).team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
            }
        }
        stages.clear();
        teams.clear();
        riders.clear();
        if (_videos != null)
            _videos.clear();
        if (_standings != null)
            _standings.clearData();
        if (_fantasyStandings != null)
            _fantasyStandings.clear();
        gcLeader = komLeader = youngLeader = sprintLeader = pointsLeader = combinationLeader = null;
        teamLeader = null;
        todaysStage = nextStage = previousStage = null;
        favoriteRiders.clear();
        favoriteTeams.clear();
        favoriteFantasyTeams.clear();
        fantasyTeam.riders.clear();
    }
    /**
     * Set true by both constructors. When false, preloadData returns at once and setTodaysStage
     * skips preloading the new stage.
     */
    public boolean shouldPreloadData;
    /**
     * Requests tour standings, then preloads one stage. That is today's stage; otherwise the first
     * stage if the tour has not started; otherwise the final stage.
     */
    public void preloadData() {
        if (shouldPreloadData == false)
            return;
        getStandings();
        if (todaysStage != null) {
            todaysStage.preloadData();
        } else if (stages.size() > 0 && !hasStarted) {
            stages.get(0).preloadData();
        } else if (stages.size() > 0) {
            stages.get(stages.size() - 1).preloadData();
        }
        // If the stage before today's is also dated today for the user, its video replay is
        // fetched too. The index > 0 check ensures such a stage exists.
        if (loadPreviousStageReplay) {
            if (todaysStage != null && todaysStage.index > 0) {
                int index = todaysStage.index - 1;
                Stage stage = getStageByIndex(index);
                if (DateUtils.isDateTodayForUser(stage.date))
                    stage.getVideoReplay();
            }
        }
    }
    public void unloadData() {
        Stage stage;
        for(int i = 0; i < stages.size(); i++) {
            stage = stages.get(i);
            stage.unloadData();
        }
    }
    /**
     * Drops data tied to the user's access: tour standings when results are not visible, and each
     * stage's subscription data.
     */
    public void unloadSubscriptionData() {
        if (!userCanSeeResults) {
            unloadStandings();
        }
        for(int i = 0; i < stages.size(); i++) {
            stages.get(i).unloadSubscriptionData();
        }
    }
    public void deactivated() {
        active = false;
        hasBeenDeactivated = true;
        dispatchEvent(new Event(Deactivated));
    }
    public void activated() {
        if (hasBeenDeactivated) {
            active = true;
            dispatchEvent(new Event(Activated));
        }
    }

    private boolean cancelled;
    public boolean getCancelled() {
        return cancelled;
    }
    /**
     * Fires Cancelled only when the value actually changes.
     */
    public void setCancelled(boolean aValue) {
        if (aValue == cancelled) return;
        cancelled = aValue;
        dispatchEvent(Cancelled);
    }
    /**
     * Returns false with no stages and true with one. Otherwise it returns true as soon as two
     * stages start at different hours or minutes (e.g. 12:30 and 13:15), and false when every
     * stage shares one clock time.
     */
    public boolean stageTimesSeemOkay() {
        if (stages.size() == 0) return false;
        if (stages.size() == 1) return true;
        int hours = -1, minutes = -1;
        Stage stage;
        for(int i = 0; i < stages.size(); i++) {
            stage = stages.get(i);
            if (hours == -1) {
                hours = stage.date.getHours();
                minutes = stage.date.getMinutes();
            } else if (hours != stage.date.getHours() || minutes != stage.date.getMinutes()) {
                return true; // stages start at different times, looks good
            }
        }
        return false;
    }
    /**
     * status must be non-null, here and in isFreeRace.
     */
    public boolean isBonusRace() {
        return status.equals("mega");
    }
    public boolean isFreeRace() {
        return status.equals("free");
    }
    /**
     * An empty stage list gives true, since no stage fails the check.
     */
    public boolean allStagesHaveRoutes() {
        Stage stage;
        for(int i = 0; i < stages.size(); i++) {
            stage = stages.get(i);
            if (stage.course.bounds.isEmpty())
                return false;
        }
        return true;
    }
    /**
     * Requires riders and valid unique bibs. Valid data-ride ids are also needed when fantasy
     * selection uses them, and at least one rider type unless fantasy rider limits are disabled.
     */
    public boolean rostersAreComplete() {
        return riders.size() > 0 &&
                rostersHaveBibs() &&
                (!fantasyInfo.useDataRideForSelection() || rostersHaveDataRide()) &&
                (fantasyInfo.riderLimitsDisabled() || rostersHaveTypes());
    }
    /**
     * Fails on the first rider whose bib is null, empty, "0" or already seen. Bibs are compared as
     * raw text here, so "07" and "7" count as different, unlike in getRiderByBib.
     */
    public boolean rostersHaveBibs() {
        if (riders.size() == 0) return false;
        Hashtable<String, String> hash = new Hashtable<String, String>();
        Rider rider;
        for(int i = 0; i < riders.size(); i++) {
            rider = riders.get(i);
            if (rider.bib == null || rider.bib.length() == 0 || rider.bib.equals("0")) return false;
            if (hash.get(rider.bib) != null) return false;
            hash.put(rider.bib, "true");
        }
        return true;
    }
    public boolean rostersHaveDataRide() {
        if (riders.size() == 0) return false;
        for(int i = 0; i < riders.size(); i++) {
            Rider rider = riders.get(i);
            if (!rider.uciDataRideIsValid()) return false;
        }
        return true;
    }
    /**
     * True as soon as any one rider has a non-empty type. Each rider's type checked must be
     * non-null.
     */
    public boolean rostersHaveTypes() {
        if (riders.size() == 0) return false;
        for(int i = 0; i < riders.size(); i++) {
            if (riders.get(i).type.length() > 0) return true;
        }
        return false;
    }
    /**
     * Attached by updateTodaysStage to a started stage that has no results yet, so that today's
     * stage is re-evaluated when that stage's results load.
     */
    private RaceResultsListener raceResultsListener = new RaceResultsListener();
    private class RaceResultsListener implements IEventListener {
        public RaceResultsListener() {}
        @Override
        public void handleEvent(Event aEvent) {
            updateTodaysStage();
        }
    }
    /**
     * Replay mode picks the stage for the replay time. In user-time-zone mode, a stage that has
     * already started in the race's zone but has no stage winners is kept; otherwise the stage on
     * the user's current day is used. By default, the current day is judged in each stage's own
     * zone.
     */
    public void updateTodaysStage() {
        Date now = new Date();
        if (replayTime > 0) {
            if (sDefineTodayInUserTimeZone)
                setTodaysStage(getStageByDateInUserTimeZone(new Date(replayTime)));
            else
                setTodaysStage(getStageByDate(new Date(replayTime)));
        } else if (sDefineTodayInUserTimeZone) {
            // The listener is removed from the previous today's stage before it may be added
            // again, so a stage never gathers duplicate listeners across updates.
            if (todaysStage != null)
                todaysStage.removeEventListener("Stage_ResultsLoaded", raceResultsListener);
            Stage stage = getStageByDate(now); // in time zone of race
            if (stage != null && now.getTime() >= stage.date.getTime() &&
                    stage.getResults().stageWinners.size() == 0) { // no results
                stage.addEventListener("Stage_ResultsLoaded", raceResultsListener);
                setTodaysStage(stage);
            } else {
                setTodaysStage(getStageByDateInUserTimeZone(now));
            }
        } else {
            Stage stage = getStageByDate(now); // in time zone of race
            setTodaysStage(stage);
        }
    }
    /**
     * Before the start, the first stage is next; after the end, the final stage is previous.
     * During the tour, today's stage's index neighbours are used, and getStageByIndex returns null
     * past either end. On a day with no stage, stages 24 hours (86400000 ms) ahead and behind are
     * looked up by date, so on the first of two rest days nextStage is null.
     */
    private void updateNextStage(Stage aTodaysStage) {
        if (stages.size() == 0)
            return;
        if (!hasStarted) {
            nextStage = getStageByIndex(0);
            previousStage = null;
        } else if (isOver) {
            nextStage = null;
            previousStage = getStageByIndex(stages.size() - 1);
        } else if (aTodaysStage != null) {
            nextStage = getStageByIndex(aTodaysStage.index + 1);
            previousStage = getStageByIndex(aTodaysStage.index - 1);
        } else {
            Date now = (replayTime > 0) ? new Date(replayTime) : new Date();
            nextStage = getStageByDate(new Date(now.getTime() + 86400000L));
            previousStage = getStageByDate(new Date(now.getTime() - 86400000L));
        }
    }
    /**
     * Flags and neighbours are recomputed before the identity check, because they depend on the
     * clock even when the stage is unchanged. On a real change, the live flag and the GPS and
     * time-trial listeners move from the old stage to the new one, so projections follow only
     * today's stage.
     */
    private void setTodaysStage(Stage aStage) {
        updateIsOver(aStage);
        updateNextStage(aStage);
        if (aStage == todaysStage)
            return;
        if (todaysStage != null) {
            todaysStage.setIsLive(false);
            todaysStage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedListener);
            todaysStage.removeEventListener("Stage_TimeTrialResultsLoaded", stageTimeTrialResultsLoadedListener);
        }
        todaysStage = aStage;
        if (todaysStage != null) {
            todaysStage.setIsLive(true);
            if (shouldPreloadData)
                todaysStage.preloadData();
            todaysStage.addEventListener("Stage_GpsLoaded", stageGpsLoadedListener);
            todaysStage.addEventListener("Stage_TimeTrialResultsLoaded", stageTimeTrialResultsLoadedListener);
        }
        dispatchEvent(new TourEvent(this, TodaysStageChanged));
    }
    
    /**
     * New GPS data or time-trial times for today's stage change the projected standings, so both
     * events trigger a rebuild.
     */
    IEventListener stageGpsLoadedListener = new IEventListener() {
        public void handleEvent(Event aEvent) {
            updateVirtualStandings();
        }
    };
    IEventListener stageTimeTrialResultsLoadedListener = new IEventListener() {
        public void handleEvent(Event aEvent) {
            updateVirtualStandings();
        }
    };
    /**
     * Uses the same day tests as updateIsOver, but always against the real clock and without
     * touching isRestDay. tourLoaded calls it.
     */
    void updateIsOverAfterTourLoaded() {
        // Without stages, the tour is bounded by the race date and finishTime in the race time
        // zone. With stages, the final stage's date and time zone mark the end.
        Date startDate = date, endDate = new Date(finishTime);
        int timezone = this.timezone;
        int endTimezone = this.timezone;
        if (stages.size() > 0) {
            startDate = date;
            timezone = this.timezone;
            endDate = getFinalStage().date;
            endTimezone = getFinalStage().timezone;
        }
        Date now = new Date();
        // Negating getTimezoneOffset gives the device offset in minutes east of UTC (Java returns
        // -60 for UTC+1). This matches the minute unit of the timezone field.
        hasStarted = DateUtils.isDaySameAs(now, startDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : timezone) ||
        DateUtils.isDayAfter(now, startDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : timezone);
        isOver = DateUtils.isDayAfter(now, endDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : endTimezone);
        isOverInRealTime = DateUtils.isDayAfter(now, endDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : endTimezone);
        isLive = hasStarted && !isOver;
    }
    /**
     * Uses the replay time as now when replay is active, so replaying an earlier stage sees the
     * tour as running. isOverInRealTime still tests the real clock against the end date.
     */
    void updateIsOver(Stage aStage) {
        Date startDate = date, endDate = new Date(finishTime);
        int timezone = this.timezone;
        int endTimezone = this.timezone;
        if (stages.size() > 0) {
            startDate = date;
            timezone = this.timezone;
            endDate = getFinalStage().date;
            endTimezone = getFinalStage().timezone;
        }
        Date now = (replayTime > 0) ? new Date(replayTime) : new Date();
        hasStarted = DateUtils.isDaySameAs(now, startDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : timezone) ||
                DateUtils.isDayAfter(now, startDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : timezone);
        isOver = DateUtils.isDayAfter(now, endDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : endTimezone);
        isOverInRealTime = DateUtils.isDayAfter(new Date(), endDate, (sDefineTodayInUserTimeZone) ? -now.getTimezoneOffset() : endTimezone);
        // A rest day is a running tour with no stage for the current day, for example a day
        // between stage dates.
        isRestDay = (aStage == null && hasStarted && !isOver);
        isLive = hasStarted && !isOver;
    }
    public boolean finalResultsAvailable() {
        return getFinalStage() != null && getFinalStage().hasResults();
    }
    /**
     * Reads the comma-separated categoriesCSV property. A missing or empty value yields an empty
     * array, so callers need no null check.
     */
    public String[] categories() {
        String csv = getProperty("categoriesCSV");
        return (csv != null && csv.length() > 0) ? StringUtils.csvToStringArray(csv) : new String[0];
    }
    /**
     * Matching ignores case; aCategory must be non-null.
     */
    public boolean hasCategory(String aCategory) {
        String[] cats = categories();
        for(int i = 0; i < cats.length; i++) {
            if (aCategory.equalsIgnoreCase(cats[i]))
                return true;
        }
        return false;
    }
    public boolean hasFeature(String aFeature) {
        return getPropertyBoolean(aFeature);
    }
    /**
     * True when any classification other than the race leader is enabled. HasRaceLeader is not
     * consulted.
     */
    public boolean hasComplexResults() {
        return (
                getPropertyBoolean(HasClimbLeader) ||
                getPropertyBoolean(HasSprintLeader) ||
                getPropertyBoolean(HasPointsLeader) ||
                getPropertyBoolean(HasYoungLeader) ||
                getPropertyBoolean(HasTeamLeader) ||
                getPropertyBoolean(HasCombinationLeader) ||
                getPropertyBoolean(HasMostAggressiveRider) ||
                getPropertyBoolean(HasMostCourageousRider) ||
                getPropertyBoolean(HasBestRider));
    }
    /**
     * Leading zeros are stripped from both sides before comparing, so "007" finds a rider whose
     * bib is "7". Returns null if no rider matches.
     */
    public static Rider getRiderByBib(String aBib, ArrayList<Rider> aRiders) {
        aBib = StringUtils.removeLeadingZeros(aBib);
        Rider rider;
        for(int i = 0; i < aRiders.size(); i++) {
            rider = aRiders.get(i);
            if (StringUtils.removeLeadingZeros(rider.bib).equals(aBib))
                return rider;
        }
        return null;
    }
    public Rider getRiderByBib(String aBib) {
        return getRiderByBib(aBib, riders);
    }
    /**
     * Linear scan returning the first match or null. Every rider's uci must be non-null; the
     * following lookups have the same rule for their fields.
     */
    public Rider getRiderByUci(String aUci) {
        for(int i = 0; i < riders.size(); i++) {
            if (riders.get(i).uci.equals(aUci))
                return riders.get(i);
        }
        return null;
    }
    public Rider getRiderByUciDataRide(String aUciDataRide) {
        for(int i = 0; i < riders.size(); i++) {
            if (riders.get(i).uciDataRide.equals(aUciDataRide))
                return riders.get(i);
        }
        return null;
    }
    public Rider getRiderByFullName(String aName) {
        for(int i = 0; i < riders.size(); i++) {
            if (riders.get(i).fullName.equals(aName))
                return riders.get(i);
        }
        return null;
    }
    public Team getTeamByCode(String aCode) {
        for(int i = 0; i < teams.size(); i++) {
            if (teams.get(i).code.equals(aCode))
                return teams.get(i);
        }
        return null;
    }
    public boolean hasPrologue() {
        return stages.size() > 0 && stages.get(0).isPrologue;
    }
    /**
     * Among stages that fall on aDate's day in that stage's own time zone, the first one matches.
     * A later stage on the same day replaces it once aDate is past its start minus
     * selectSecondStageOfDayMinutesBefore. Returns null when no stage is on that day.
     */
    public Stage getStageByDate(Date aDate) {
        Stage stageMatch = null;
        for(int i = 0; i < stages.size(); i++) {
            Stage stage = stages.get(i);
            if (DateUtils.isDaySameAs(aDate, stage.date, stage.timezone)) {
                if (stageMatch == null ||
                        aDate.getTime() > stage.startTime - Conversions.minutesToMilliseconds(selectSecondStageOfDayMinutesBefore))
                    stageMatch = stage;
            }
        }
        return stageMatch;
    }
    /**
     * Uses the same selection, but judges the day in aDate's device time zone, with a fixed lead
     * of one hour (3600000 ms).
     */
    public Stage getStageByDateInUserTimeZone(Date aDate) {
        Stage stageMatch = null;
        for(int i = 0; i < stages.size(); i++) {
            Stage stage = stages.get(i);
            if (DateUtils.isDaySameAs(aDate, stage.date, -aDate.getTimezoneOffset())) {
                if (stageMatch == null ||
                        aDate.getTime() > stage.startTime - 3600000L)
                    stageMatch = stage;
            }
        }
        return stageMatch;
    }
    public Stage getStageById(long aStageId) {
        for(int i = 0; i < stages.size(); i++) {
            if (stages.get(i).stage_id == aStageId)
                return stages.get(i);
        }
        return null;
    }
    public Stage getStageByNumber(String aNumber) {
        for(int i = 0; i < stages.size(); i++) {
            if (stages.get(i).number.equals(aNumber))
                return stages.get(i);
        }
        return null;
    }
    public Stage getStageByKeyNumber(int aNumber) {
        for(int i = 0; i < stages.size(); i++) {
            if (stages.get(i).getKeyNumber() == aNumber)
                return stages.get(i);
        }
        return null;
    }
    /**
     * Returns null for a negative or too-large index. Neighbour lookups rely on this to get null
     * at either end of the tour.
     */
    public Stage getStageByIndex(long aIndex) {
        return (aIndex >= 0 && aIndex < stages.size()) ? stages.get((int)aIndex) : null;
    }
    public Stage getFirstStage() {
        return (stages.size() > 0) ? stages.get(0) : null;
    }
    public Stage getFinalStage() {
        return (stages.size() > 0) ? stages.get(stages.size() - 1) : null;
    }
    
    /* Standings */
    
    Standings _standings = new Standings(null);
    /**
     * Makes StandingsRequested fire once per load cycle. It is cleared by unloadStandings and by
     * replay changes, which allows a new request.
     */
    private boolean standingsRequested = false;
    /**
     * Returns the same shared Standings object every time, creating it if null. The flag is tested
     * and set under the lock, but the event fires after the lock is released. During replay no
     * request is made, because setReplayTime asks for per-stage standings instead.
     */
    public Standings getStandings() {
        boolean shouldRequest = false;
        synchronized(this) {
            if (_standings == null) {
                _standings = new Standings(null);
                _standings.stage = null;
            }
            if (replayTime <= 0 && !standingsRequested) {
                shouldRequest = true;
                standingsRequested = true;
            }
        }
        if (shouldRequest) {
            if (sDebug)
                LogUtils.log(Tour.StandingsRequested);
            dispatchEvent(new TourEvent(this, Tour.StandingsRequested));
        }
        return _standings;
    }
    /**
     * Does nothing when no request is outstanding. Otherwise it clears the shared object in place,
     * so held references stay valid, and resets the flag so the next getStandings requests again.
     */
    public void unloadStandings() {
        synchronized(this) {
            if (standingsRequested == false) return;
            standingsRequested = false;
            _standings.stage = null;
            _standings.clearData();
        }
        if (sDebug)
            LogUtils.log(Tour.StandingsUnloaded);
        dispatchEvent(new TourEvent(this, Tour.StandingsUnloaded));
    }
    /**
     * During replay, standings for a stage other than the one chosen by
     * getStageToUseForStandingsDuringReplay are dropped, so a late response for an earlier replay
     * position cannot overwrite newer data. The data is then copied into the shared object and
     * everything derived from it is rebuilt in order.
     */
    public void standingsLoaded(Standings aStandings) {
        if (_standings == null)
            return;
        if (replayTime > 0 && aStandings.stage != null && getStageToUseForStandingsDuringReplay() != aStandings.stage)
            return;
        _standings.useDataFrom(aStandings);
        // Must run before sortRiders, which orders riders by the positions written here.
        updateRiderResults(_standings);
        sortRiders();
        // Each leader is the first entry of its classification, or null when that classification
        // is empty.
        gcLeader = (_standings.gcLeaders.size() > 0) ? _standings.gcLeaders.get(0).rider : null;
        komLeader = (_standings.komLeaders.size() > 0) ? _standings.komLeaders.get(0).rider : null;
        sprintLeader = (_standings.sprintLeaders.size() > 0) ? _standings.sprintLeaders.get(0).rider : null;
        combinationLeader = (_standings.combinationLeaders.size() > 0) ? _standings.combinationLeaders.get(0).rider : null;
        pointsLeader = (_standings.pointsLeaders.size() > 0) ? _standings.pointsLeaders.get(0).rider : null;
        youngLeader = (_standings.youngLeaders.size() > 0) ? _standings.youngLeaders.get(0).rider : null;
        teamLeader = (_standings.teamLeaders.size() > 0) ? _standings.teamLeaders.get(0).team : null;
        // Stage winners are matched to stages by position: entry i is the winner of stage i, and
        // stages beyond the list get null.
        for(int i = 0; i < stages.size(); i++) {
            Stage stage = stages.get(i);
            stage.stageWinner = (i < _standings.stageWinners.size()) ? _standings.stageWinners.get(i) : null;
        }

        dnf.clear();
        Rider rider;
        for(int i = 0; i < riders.size(); i++) {
            rider = riders.get(i);
            if (rider.position == Rider.Position_DNF) {
                dnf.add(rider);
            }
        }
        // updateStageWins must follow the winner assignment above, because it counts from each
        // stage's stageWinner.
        updateRidersStillRacing();
        updateVirtualStandings();
        updateStageWins();
        if (sDebug)
            LogUtils.log(Tour.StandingsLoaded);
        dispatchEvent(new TourEvent(this, Tour.StandingsLoaded));
    }
    /**
     * Recounts wins from scratch. Every rider and team count is reset, then each stage winner is
     * credited: a rider and that rider's team, or only the team when the winner has no rider. A
     * rider who won two stages gets 2 and adds 2 to their team, whose team must be non-null. Each
     * rider or team is listed once before sorting.
     */
    void updateStageWins() {
        ridersByStageWins.clear();
        teamsByStageWins.clear();
        Team team;
        Rider rider;
        for(int i = 0; i < riders.size(); i++) {
            rider = riders.get(i);
            rider.stageWins = 0;
        }
        for(int i = 0; i < teams.size(); i++) {
            team = teams.get(i);
            team.stageWins = 0;
        }
        Stage stage;
        for(int i = 0; i < stages.size(); i++) {
            stage = stages.get(i);
            if (stage.stageWinner == null)
                continue;
            if (stage.stageWinner.rider != null) {
                rider = stage.stageWinner.rider;
                rider.stageWins++;
                rider.team.stageWins++;
                if (!ridersByStageWins.contains(rider))
                    ridersByStageWins.add(stage.stageWinner.rider);
                if (!teamsByStageWins.contains(stage.stageWinner.rider.team))
                    teamsByStageWins.add(stage.stageWinner.rider.team);
            } else if (stage.stageWinner.team != null) {
                team = stage.stageWinner.team;
                team.stageWins++;
                if (!teamsByStageWins.contains(team))
                    teamsByStageWins.add(stage.stageWinner.team);
            }
        }
        Collections.sort(ridersByStageWins, new Rider.RiderStageWinsCompare());
        Collections.sort(teamsByStageWins, new Team.TeamStageWinsCompare());
    }
    /**
     * Resets every rider and team result field, then fills them from the standings. With an empty
     * GC, every rider is marked as starting. Otherwise every rider starts as DNF and only those
     * listed in the GC get a real position, so a rider absent from the GC ends up DNF.
     */
    void updateRiderResults(Standings aStandings) {
        boolean isGridStartStage = aStandings.gcLeaders.size() == 0;
        Rider rider;
        for(int i = 0; i < riders.size(); i++) {
            rider = riders.get(i);
            rider.position = (isGridStartStage) ? Rider.Position_START : Rider.Position_DNF;
            rider.totalTime = 0;
            rider.timeGap = 0;
            rider.youngPosition = 0;
            rider.youngTimeGap = 0;
            rider.komPosition = 0;
            rider.komPoints = 0;
            rider.sprintPosition = 0;
            rider.sprintPoints = 0;
            rider.pointsPosition = 0;
            rider.pointsPoints = 0;
            rider.combinationPosition = 0;
            rider.combinationPoints = 0;
        }
        Team team;
        for(int i = 0; i < teams.size(); i++) {
            team = teams.get(i);
            team.position = 0;
            team.totalTime = 0;
            team.timeGap = 0;
        }
        Result result;
        for(int i = 0; i < aStandings.gcLeaders.size(); i++) {
            result = aStandings.gcLeaders.get(i);
            rider = result.rider;
            if (rider != null) {
                rider.totalTime = result.value;
                rider.position = result.position;
                rider.timeGap = result.gap;
            }
        }
        // Young-rider gaps use the GC totals set above, so the GC loop must run first. Example:
        // young leader total 36000 and next young rider 36090 give a youngTimeGap of 90, while the
        // leader keeps 0. This local is separate from the field that standingsLoaded sets.
        Rider youngLeader = null;
        for(int i = 0; i < aStandings.youngLeaders.size(); i++) {
            result = aStandings.youngLeaders.get(i);
            rider = result.rider;
            if (rider != null) {
                rider.youngPosition = result.position;
                if (youngLeader == null)
                    youngLeader = rider;
                else
                    rider.youngTimeGap = rider.totalTime - youngLeader.totalTime;
            }
        }
        for(int i = 0; i < aStandings.sprintLeaders.size(); i++) {
            result = aStandings.sprintLeaders.get(i);
            rider = result.rider;
            if (rider != null) {
                rider.sprintPoints = result.value;
                rider.sprintPosition = result.position;
            }
        }
        for(int i = 0; i < aStandings.pointsLeaders.size(); i++) {
            result = aStandings.pointsLeaders.get(i);
            rider = result.rider;
            if (rider != null) {
                rider.pointsPoints = result.value;
                rider.pointsPosition = result.position;
            }
        }
        for(int i = 0; i < aStandings.komLeaders.size(); i++) {
            result = aStandings.komLeaders.get(i);
            rider = result.rider;
            if (rider != null) {
                rider.komPoints = result.value;
                rider.komPosition = result.position;
            }
        }
        for(int i = 0; i < aStandings.combinationLeaders.size(); i++) {
            result = aStandings.combinationLeaders.get(i);
            rider = result.rider;
            if (rider != null) {
                rider.combinationPoints = result.value;
                rider.combinationPosition = result.position;
            }
        }
        for(int i = 0; i < aStandings.teamLeaders.size(); i++) {
            result = aStandings.teamLeaders.get(i);
            team = result.team;
            if (team != null) {
                team.totalTime = result.value;
                team.position = result.position;
                team.timeGap = result.gap;
            }
        }
    }
    /**
     * Projects only when the official standings are not already for today's stage and that stage
     * is not the first (index > 0). A projection identical to the official list is emptied.
     * virtualStandings is replaced, and VirtualStandingsLoaded fired, only when some list differs
     * from the previous projection. Any exception ends the method without an event.
     */
    public void updateVirtualStandings() {
        try {
            ArrayList<Result> virtualGCResults = new ArrayList<Result>();
            ArrayList<Result> virtualKomResults = new ArrayList<Result>();
            ArrayList<Result> virtualSprintResults = new ArrayList<Result>();
            if (getStandings() != null && todaysStage != null && getStandings().stage != todaysStage && todaysStage.index > 0) {
                if (todaysStage.isTimeTrial()) {
                    virtualGCResults = createVirtualGCResultsForTimeTrial(getStandings().gcLeaders, todaysStage);
                } else {
                    virtualGCResults = createVirtualGCResults(getStandings().gcLeaders, todaysStage);
                }
                if (Result.resultsAreSame(virtualGCResults, getStandings().gcLeaders, true, false, 10))
                    virtualGCResults.clear(); // no changes
                
                virtualKomResults = createVirtualIntermediateResults(getStandings().komLeaders, todaysStage, todaysStage.course.climbs);
                if (Result.resultsAreSame(virtualKomResults, getStandings().komLeaders, true, false, 10))
                    virtualKomResults.clear(); // no changes
                
                virtualSprintResults = createVirtualIntermediateResults(getStandings().sprintLeaders, todaysStage, todaysStage.course.sprints);
                if (Result.resultsAreSame(virtualSprintResults, getStandings().sprintLeaders, true, false, 10))
                    virtualSprintResults.clear(); // no changes
            }
            if (!Result.resultsAreSame(virtualGCResults, virtualStandings.gcLeaders, true, false, 10) ||
                    !Result.resultsAreSame(virtualKomResults, virtualStandings.komLeaders, false, false, 10) ||
                    !Result.resultsAreSame(virtualSprintResults, virtualStandings.sprintLeaders, false, false, 10)) {
                virtualStandings.sprintLeaders.clear();
                virtualStandings.sprintLeaders.addAll(virtualSprintResults);
                virtualStandings.komLeaders.clear();
                virtualStandings.komLeaders.addAll(virtualKomResults);
                virtualStandings.gcLeaders.clear();
                virtualStandings.gcLeaders.addAll(virtualGCResults);
                dispatchEventOnMainThread(Tour.VirtualStandingsLoaded);
            }
        } catch (Exception e) {}
    }
    /**
     * Riders no longer racing are skipped. Only rider, value and position are carried over; each
     * real result's rider must be non-null.
     */
    static void copyRealResultsToNewVirtualResults(ArrayList<Result> aRealResults, ArrayList<Result> aVirtualResults, int aNewType) {
        for(Result realResult: aRealResults) {
            if (!realResult.rider.isStillRacing())
                continue; // ignore DNF's
            Result result = new Result();
            result.type = aNewType;
            result.rider = realResult.rider;
            result.value = realResult.value;
            result.position = realResult.position;
            aVirtualResults.add(result);
        }
    }
    /**
     * Adds the points from every marker the stage has passed (distanceCovered greater than the
     * marker distance) to the riders' totals, creating entries for riders not yet listed. Example:
     * a rider with 12 points who took 5 at a passed climb ends with 17. An empty list is returned
     * when no passed marker awarded points.
     */
    static ArrayList<Result> createVirtualIntermediateResults(ArrayList<Result> aRealResults, Stage aStage, ArrayList<CourseMarker> aIntermediateMarkers) {
        ArrayList<Result> virtualResults = new ArrayList<Result>();

        // copy real results into new virtualResults to avoid changing live data
        copyRealResultsToNewVirtualResults(aRealResults, virtualResults, Result.Type_Points);

        boolean markersPassed = false;
        for(CourseMarker climb: aIntermediateMarkers) {
            if (aStage.distanceCovered > climb.location.distance) {
                for(Result climbResult: climb.results) {
                    if (climbResult.value > 0) {
                        Result virtualResult = Result.findResultInResults(virtualResults, climbResult.rider.bib);
                        if (virtualResult == null) {
                            virtualResult = new Result();
                            virtualResult.type = Result.Type_Points;
                            virtualResult.rider = climbResult.rider;
                            virtualResults.add(virtualResult);
                        }
                        virtualResult.value += climbResult.value;
                        markersPassed = true;
                    }
                }
            }
        }
        if (markersPassed) {
            Result.sortPointResults(virtualResults, true);
            return virtualResults;
        }
        
        return new ArrayList<Result>();
    }
    /**
     * Adds each group's time gap to the GC time of every rider in it. The gap is a running maximum
     * in list order, so gaps 0, 30000, 20000 become 0, 30000, 30000. Only riders found in a group
     * are kept, and the result is returned only if the GC leader (position 1) is among them.
     */
    static ArrayList<Result> createVirtualGCResults(ArrayList<Result> aRealResults, Stage aStage) {
        ArrayList<Result> matchedResults = new ArrayList<Result>();

        // copy real results into new virtualResults to avoid changing live data
        ArrayList<Result> virtualResults = new ArrayList<Result>();
        copyRealResultsToNewVirtualResults(aRealResults, virtualResults, Result.Type_Time);

        Boolean leaderMatched = false;
        long gap = 0;
        for(RiderGroup group: aStage.riderGroups) {
            gap = Math.max(group.timeGap, gap);
            for(Rider rider: group.riders) {
                Result result = Result.findResultInResults(virtualResults, rider.bib);
                if (result != null) {
                    result.value += gap;
                    matchedResults.add(result);
                    if (result.rider.position == 1) {
                        leaderMatched = true;
                    }
                }
            }
        }

        if (matchedResults.size() > 0 && leaderMatched) {
            sortTimeResultsAfterVirtualChanges(matchedResults);
            return matchedResults;
        }
        return new ArrayList<Result>();
    }
    /**
     * Sorts by time, sets each result equal to the leader's time to 0, and flags a result equal to
     * the one before it as isSameTime. lastTime is read after the zeroing, so times 100, 100, 105,
     * 105, 110 become 0, 0, 105, 105 (same time), 110. The list must be non-empty.
     */
    static void sortTimeResultsAfterVirtualChanges(ArrayList<Result> aResults) {
        Result.sortTimeResults(aResults, true);
        long firstTime = aResults.get(0).value;
        long lastTime = aResults.get(0).value;
        for(Result result : aResults) {
            if (result.value == firstTime) result.value = 0; // same time as leader
            else if (result.value == lastTime) result.isSameTime = true;
            lastTime = result.value;
        }
    }
    /**
     * Team time trials give no projection. A quarter of the riders still racing, rounded down,
     * must have a time: 150 riders need 37. Finish times are tried first, then each split from
     * last to first, and the first source with enough riders is used.
     */
    static ArrayList<Result> createVirtualGCResultsForTimeTrial(ArrayList<Result> aRealResults, Stage aStage) {
        if (aStage.isTeamTimeTrial())
            return new ArrayList<Result>();

        ArrayList<Result> realResults = new ArrayList<Result>();
        copyRealResultsToNewVirtualResults(aRealResults, realResults, Result.Type_Time);

        long resultsNeededToUse = realResults.size() / 4; // at least a quarter of the riders must have a time
        TimeTrialResults results = aStage.getTimeTrialResults();

        ArrayList<Result> virtualGCStandings = createVirtualTimeTrialStandingsFromStandings(realResults, results.finishTimes, resultsNeededToUse);
        if (virtualGCStandings.size() > 0)
            return virtualGCStandings;

        // no usable finish times, try the splits, latest first
        for(int i = results.splits.size() - 1; i >= 0; i--) {
            virtualGCStandings = createVirtualTimeTrialStandingsFromStandings(realResults, results.splits.get(i).results, resultsNeededToUse);
            if (virtualGCStandings.size() > 0)
                return virtualGCStandings;
        }

        return new ArrayList<Result>();
    }
    /**
     * Walks the real results in order and stops at the first rider without a time, so only an
     * unbroken top of the GC is projected. Each time is GC time plus time-trial time. If riders 1
     * to 45 have times and rider 46 does not, 45 results are built. They are used if at least one
     * exists and the count meets aResultsNeededToUse.
     */
    static ArrayList<Result> createVirtualTimeTrialStandingsFromStandings(ArrayList<Result> aRealResults, ArrayList<TimeTrialResult> aResultsToUse, long aResultsNeededToUse) {
        ArrayList<Result> intermediateResults = new ArrayList<Result>();
        TimeTrialResult result;
        for(int i = 0; i < aRealResults.size(); i++) {
            Result realResult = aRealResults.get(i);
            result = TimeTrialResult.findResultByRider(aResultsToUse, realResult.rider);
            if (result == null)
                break; // no more times for these riders
            Result virtualResult = new Result();
            virtualResult.type = Result.Type_Time;
            virtualResult.rider = realResult.rider;
            virtualResult.value = realResult.value + result.totalTime;
            intermediateResults.add(virtualResult);
        }

        if (intermediateResults.size() > 0 && intermediateResults.size() >= aResultsNeededToUse) { // enough top riders have a time
            sortTimeResultsAfterVirtualChanges(intermediateResults);
            return intermediateResults;
        }
        return new ArrayList<Result>();
    }
    /**
     * When the first aTopResultsToUse results all have a time-trial result, aResults is changed in
     * place and returned. Otherwise a new empty list is returned and aResults is left untouched.
     */
    static ArrayList<Result> updateResultsUsingTimeTrialResults(ArrayList<Result> aResults, ArrayList<TimeTrialResult> aTimeTrialResults, int aTopResultsToUse) {
        if (topRidersHaveResults(aResults, aTimeTrialResults, aTopResultsToUse)) {
            addRiderTimesToResults(aResults, aTimeTrialResults);
            sortTimeResultsAfterVirtualChanges(aResults);
            return aResults;
        }
        return new ArrayList<Result>();
    }
    /**
     * Checks only the first aTopResultsToUse entries. An empty list or a limit of 0 yields true.
     */
    static boolean topRidersHaveResults(ArrayList<Result> aResults, ArrayList<TimeTrialResult> aTimeTrialResults, int aTopResultsToUse) {
        for(int i = 0; i < aResults.size(); i++) {
            if (i >= aTopResultsToUse)
                break;

            Result result = aResults.get(i);
            if (TimeTrialResult.findResultByRider(aTimeTrialResults, result.rider) == null)
                return false;
        }
        return true;
    }
    /**
     * The index is stepped back after a removal, so the element that shifts into that slot is
     * still visited.
     */
    static void addRiderTimesToResults(ArrayList<Result> aResults, ArrayList<TimeTrialResult> aTimeTrialResults) {
        for(int i = 0; i < aResults.size(); i++) {
            Result result = aResults.get(i);
            TimeTrialResult timeTrialResult = TimeTrialResult.findResultByRider(aTimeTrialResults, result.rider);
            if (timeTrialResult == null) {
                aResults.remove(result);
                i--;
                continue;
            }

            // compute time plus current time trial time
            result.value += timeTrialResult.totalTime;
        }
    }

    /* Fantasy */
    
    FantasyStandings _fantasyStandings = null;
    private boolean fantasyStandingsRequested = false;
    /**
     * Uses the same request-once pattern as getStandings, but the request is made during replay
     * too.
     */
    public FantasyStandings getFantasyStandings() {
        boolean shouldRequest = false;
        synchronized(this) {
            if (_fantasyStandings == null) {
                _fantasyStandings = new FantasyStandings();
            }
            if (!fantasyStandingsRequested) {
                shouldRequest = true;
                fantasyStandingsRequested = true;
            }
        }
        if (shouldRequest) {
            if (sDebug)
                LogUtils.log(Tour.FantasyStandingsRequested);
            dispatchEvent(new TourEvent(this, Tour.FantasyStandingsRequested));
        }
        return _fantasyStandings;
    }
    /**
     * Clears only the results list and timestamp. Season lists and unofficial results remain, and
     * resetting the flag lets the next getFantasyStandings request again.
     */
    public void unloadFantasyStandings() {
        synchronized(this) {
            if (fantasyStandingsRequested == false) return;
            fantasyStandingsRequested = false;
            _fantasyStandings.timestamp = 0;
            _fantasyStandings.results.clear();
        }
        if (sDebug)
            LogUtils.log(Tour.FantasyStandingsUnloaded);
        dispatchEvent(new TourEvent(this, Tour.FantasyStandingsUnloaded));
    }
    /**
     * Moves the team-favorite listener from the old season lists' teams to the new ones. Removal
     * must come before useSeasonDataFrom replaces the lists, or the old teams would keep their
     * listeners. It then marks the user's team, rebuilds favorites and average positions, and
     * fires FantasyStandingsLoaded.
     */
    public void fantasySeasonStandingsLoaded(FantasyStandings aStandings) {
        if (_fantasyStandings == null)
            return;
        for (Result result : _fantasyStandings.seasonStandings) {
            result.team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.grandToursStandings) {
            result.team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.springClassicsStandings) {
            result.team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.cobbledClassicsStandings) {
            result.team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.monumentsStandings) {
            result.team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }

        _fantasyStandings.useSeasonDataFrom(aStandings);
        lookForMyFantasyTeamInSeasonStandings(aStandings);
        rebuildSeasonFavorites();
        rebuildSeasonAveragePositions();

        for (Result result : _fantasyStandings.seasonStandings) {
            result.team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.grandToursStandings) {
            result.team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.springClassicsStandings) {
            result.team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.cobbledClassicsStandings) {
            result.team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        for (Result result : _fantasyStandings.monumentsStandings) {
            result.team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        dispatchEvent(new TourEvent(this, Tour.FantasyStandingsLoaded));
    }
    /**
     * The user's own team is forced to be a favorite. Favorites are cloned and renumbered from 1,
     * so teams at season positions 4, 17 and 30 appear as 1, 2 and 3 in seasonFavorites.
     */
    void rebuildSeasonFavorites() {
        _fantasyStandings.seasonFavorites.clear();
        long position = 1;
        for (Result result : _fantasyStandings.seasonStandings) {
            if (isMyFantasyTeam(result.team)) {
                result.team.isMyFantasyTeam = true;
                result.team.setFavorite(true);
            }
            if (result.team.getFavorite()) {
                Result result2 = result.clone();
                result2.position = position;
                _fantasyStandings.seasonFavorites.add(result2);
                position++;
            }
        }
    }
    /**
     * tourIdPointsCSV is read in groups of three, and the second value of each group is summed as
     * a position. Teams with fewer groups than fantasySeasonAverageMinRaces are skipped; an empty
     * CSV gives a count of 0. Sums are multiplied by 1000 before dividing, so close averages stay
     * distinct for the sort. Example: 3, 5, 2, 4, 2 give 16000 / 5 = 3200, which sorts ahead of
     * 3400 and is then stored as 3.
     */
    void rebuildSeasonAveragePositions() {
        _fantasyStandings.seasonAveragePositions.clear();
        for (Result result : _fantasyStandings.seasonStandings) {
            Team team = result.team;
            String[] tourIdPoints = team.tourIdPointsCSV.split(",");
            long count = tourIdPoints.length / 3;
            if (count < fantasySeasonAverageMinRaces)
                continue;
            long positions = 0;
            for(int i = 0; i < tourIdPoints.length; i+=3) {
                positions += 1000 * StringUtils.parseInt(tourIdPoints[i+1], 0); // scaled by 1000 to keep precision when divided by count
            }
            Result result2 = new Result();
            result2.type = Result.Type_Ordinal;
            result2.team = team;
            result2.value = positions / count;
            _fantasyStandings.seasonAveragePositions.add(result2);
        }
        // Ascending, so the lowest average comes first. Equal averages still get consecutive
        // positions in the numbering loop below.
        _fantasyStandings.seasonAveragePositions.sort(new Comparator<Result>() {
            @Override
            public int compare(Result r1, Result r2) {
                long v1 = r1.value, v2 = r2.value;
                return (v1 < v2) ? -1 : (v1 > v2) ? 1 : 0;
            }
        });
        long position = 1;
        for (Result result : _fantasyStandings.seasonAveragePositions) {
            result.position = position;
            result.value = result.value / 1000; // scale back to proper value
            position++;
        }
    }
    /**
     * Looks up the user's team in the incoming data first, so its local copy takes the server
     * fields before the data is adopted. The favorite listener then moves from the old unofficial
     * teams to the new ones, and favoriteFantasyTeams is rebuilt from the new list.
     */
    public void fantasyStandingsLoaded(FantasyStandings aStandings) {
        if (_fantasyStandings == null)
            return;
        lookForMyFantasyTeamInTourStandings(aStandings, true);
        for (Result result : _fantasyStandings.unofficialResults) {
            result.team.removeEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        _fantasyStandings.useDataFrom(aStandings);
        for (Result result : _fantasyStandings.unofficialResults) {
            result.team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        favoriteFantasyTeams.clear();
        for (Result result : _fantasyStandings.unofficialResults) {
            if (result.team.getFavorite())
                favoriteFantasyTeams.add(result.team);
        }
        if (sDebug)
            LogUtils.log(Tour.FantasyStandingsLoaded);
        dispatchEvent(new TourEvent(this, Tour.FantasyStandingsLoaded));
    }
    /**
     * Calling getFantasyStandings here can fire FantasyStandingsRequested if no request is
     * outstanding.
     */
    public boolean myFantasyTeamIsInUnofficialStandings() {
        FantasyStandings standings = getFantasyStandings();
        for (Result result : standings.unofficialResults) {
            if (isMyFantasyTeam(result.team)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Skipped unless the user's fantasy team is registered. Details are copied from the first
     * matching unofficial team only. Position and points from the results list are written
     * afterwards, so they win when both lists contain the team. In stage-winner lists, the team is
     * only marked.
     */
    public void lookForMyFantasyTeamInTourStandings(FantasyStandings aStandings, boolean aUpdateFantasyHashInTeamIfFound) {
        if (!fantasyInfo.getTeamIsRegistered())
            return;
        for (Result result : aStandings.unofficialResults) {
            if (isMyFantasyTeam(result.team)) {
                result.team.isMyFantasyTeam = true;
                result.team.setFavorite(true);
                if (aUpdateFantasyHashInTeamIfFound) {
                    fantasyTeam.name = result.team.name;
                    fantasyTeam.nationalityCode = result.team.nationalityCode;
                    fantasyTeam.nationality = Nationalities.nationalityForCode(fantasyTeam.nationalityCode);
                    fantasyTeam.fantasyPoints = result.team.fantasyPoints;
                    fantasyTeam.fantasyRegistrationTime = result.team.fantasyRegistrationTime;
                    fantasyInfo.copyMyServerTeamToMyLocalTeam(result.team);
                }
                break;
            }
        }
        for(Result result : aStandings.results) {
            if (isMyFantasyTeam(result.team)) {
                fantasyTeam.fantasyPosition = result.position;
                fantasyTeam.fantasyPoints = result.value;
                break;
            }
        }
        for(FantasyStandings.StageWinners stageWinners : aStandings.stageWinners) {
            findMyFantasyTeam(stageWinners.results);
        }
    }
    void findMyFantasyTeam(ArrayList<Result> aResults) {
        for (Result result : aResults) {
            if (isMyFantasyTeam(result.team)) {
                result.team.isMyFantasyTeam = true;
                result.team.setFavorite(true);
            }
        }
    }
    /**
     * A fantasy_id of 0 or below means there is no server team, and then nothing matches, not even
     * server teams with id 0.
     */
    private boolean isMyFantasyTeam(Team aServerTeam) {
        return fantasyTeam.fantasy_id > 0 &&
                fantasyTeam.fantasy_id == aServerTeam.fantasy_id;
    }
    public void lookForMyFantasyTeamInSeasonStandings(FantasyStandings aStandings) {
        if (!fantasyInfo.getTeamIsRegistered())
            return;
        findMySeasonFantasyTeam(aStandings.seasonStandings);
        findMySeasonFantasyTeam(aStandings.grandToursStandings);
        findMySeasonFantasyTeam(aStandings.springClassicsStandings);
        findMySeasonFantasyTeam(aStandings.cobbledClassicsStandings);
        findMySeasonFantasyTeam(aStandings.monumentsStandings);
    }
    void findMySeasonFantasyTeam(ArrayList<Result> aResults) {
        for (Result result : aResults) {
            if (isMySeasonFantasyTeam(result.team)) {
                result.team.isMyFantasyTeam = true;
                result.team.setFavorite(true);
            }
        }
    }
    /**
     * Compares hashes when both are non-empty. Otherwise it falls back to names, which matches any
     * team bearing the last fantasy name.
     */
    private boolean isMySeasonFantasyTeam(Team aServerTeam) {
        if (aServerTeam.fantasy_hash.length() > 0 && fantasyInfo.getLastFantasyHash().length() > 0)
            return aServerTeam.fantasy_hash.equals(fantasyInfo.getLastFantasyHash());
        return aServerTeam.name.equals(fantasyInfo.getLastFantasyName());
    }
    
    /* Provisional Results */
    
    public ProvisionalResults getProvisionalResultsToUse() {
        // Returns provisional results only when all of these hold: the user may see them, today's
        // stage exists, is not a replay stage and is not already covered by the official
        // standings, and the provisional data is for today's stage and has data. Otherwise it
        // returns null. The getters called here can fire their Requested events.
        return (userCanSeeProvisionalResults && todaysStage != null && todaysStage != getStandings().stage && !todaysStage.isReplayStage && getProvisionalResults() != null &&
                getProvisionalResults().stage == todaysStage && getProvisionalResults().hasData()) ? getProvisionalResults() : null;
    }
    
    ProvisionalResults _provisionalResults = null;
    private boolean provisionalResultsRequested = false;
    /**
     * Uses the same request-once pattern. No method in this class resets
     * provisionalResultsRequested, so the request fires at most once per tour object.
     */
    public ProvisionalResults getProvisionalResults() {
        boolean shouldRequest = false;
        synchronized(this) {
            if (_provisionalResults == null) {
                _provisionalResults = new ProvisionalResults(null);
                _provisionalResults.stage = null;
            }
            if (!provisionalResultsRequested) {
                shouldRequest = true;
                provisionalResultsRequested = true;
            }
        }
        if (shouldRequest) {
            if (sDebug)
                LogUtils.log(Tour.ProvisionalResultsRequested);
            dispatchEvent(new TourEvent(this, Tour.ProvisionalResultsRequested));
        }
        return _provisionalResults;
    }
    public void provisionalResultsLoaded(ProvisionalResults aProvisionalResults) {
        if (_provisionalResults == null) return;
        _provisionalResults.useDataFrom(aProvisionalResults);
        if (sDebug)
            LogUtils.log(Tour.ProvisionalResultsLoaded);
        dispatchEvent(new TourEvent(this, Tour.ProvisionalResultsLoaded));
    }
    
    /* Replay Mode */
    
    private long replayTime;
    /**
     * replayTime is in epoch milliseconds, the unit of currentTimeMillis. A value of zero or less
     * means live.
     */
    public long getReplayTimeOrNow() {
        return (replayTime <= 0) ? System.currentTimeMillis() : replayTime;
    }
    public long getReplayTime() {
        return replayTime;
    }
    public boolean getReplayActive() {
        return replayTime > 0;
    }
    /**
     * Used by setReplayTime to move the live flag before today's stage is updated. Unlike
     * updateTodaysStage, it checks hasResults rather than stage winners and attaches no listener.
     */
    Stage calculateTodaysStage() {
        Date now = new Date();
        if (replayTime > 0)
            return getStageByDate(new Date(replayTime));
        if (sDefineTodayInUserTimeZone) {
            Stage stage = getStageByDate(new Date()); // in time zone of race
            if (stage != null && now.getTime() >= stage.date.getTime() &&
                    !stage.hasResults()) {
                return stage;
            }
            return getStageByDateInUserTimeZone(now);
        }
        return getStageByDate(now);
    }
    void setReplayTime(long aValue) {
        setReplayTime(aValue, false);
    }
    void setReplayTime(long aValue, boolean aForce) {
        if (aForce == false && replayTime == aValue)
            return;
        // True only when switching between live and replay, e.g. 0 to t or t to 0, but not t1 to
        // t2. It decides whether ReplayActiveChanged fires below.
        boolean replayToggled = (aValue == 0) != (replayTime == 0);
        replayTime = aValue;
        Stage stage = calculateTodaysStage();
        if (stage != todaysStage) {
            if (todaysStage != null)
                todaysStage.setIsLive(false);
            if (stage != null)
                stage.setIsLive(true);
        }
        for(int i = 0; i < stages.size(); i++)
            stages.get(i).setReplayTime(replayTime);
        // Leaving replay clears all results and re-requests realtime standings. Inside replay, the
        // stage chosen by getStageToUseForStandingsDuringReplay decides which standings are
        // needed.
        if (replayTime == 0) {
            if (replayToggled) {
                clearRidersResultsData();
                // Feeding empty standings resets leaders, stage winners and derived lists. The
                // flag is cleared afterwards so that getStandings makes a fresh request.
                standingsLoaded(new Standings(null));
                standingsRequested = false;
                getStandings(); // regular stage standings using realtime
            }
        } else {
            Stage stageMatch = getStageToUseForStandingsDuringReplay();
            // With no qualifying stage, stale standings are only cleared. With a different
            // qualifying stage, they are cleared and that stage's standings are requested.
            if (stageMatch == null || stageMatch != _standings.stage) {
                if (stageMatch == null) {
                    if (_standings.gcLeaders.size() > 0) {
                        clearRidersResultsData();
                        standingsLoaded(new Standings(null));
                        standingsRequested = false;
                    }
                } else {
                    if (_standings.gcLeaders.size() > 0) {
                        clearRidersResultsData();
                        standingsLoaded(new Standings(null));
                        standingsRequested = false;
                    }
                    standingsRequested = false;
                    getStandingsForStage(stageMatch);
                }
            }
        }
        // Runs after the standings changes, so today's stage and its listeners match the new time
        // before the events fire.
        updateTodaysStage();
        if (replayToggled)
            dispatchEvent(ReplayActiveChanged);
        dispatchEvent(ReplayTimeChanged);
    }
    /**
     * Returns the last stage in order that has shouldLoadStandings set. Returns null when replay
     * is off or no stage has it set.
     */
    Stage getStageToUseForStandingsDuringReplay() {
        if (replayTime == 0)
            return null;
        Stage stageMatch = null;
        for(int i = 0; i < stages.size(); i++) {
            Stage stage = stages.get(i);
            if (stage.shouldLoadStandings)
                stageMatch = stage;
        }
        return stageMatch;
    }
    /**
     * Unlike updateRiderResults, this sets position to 0 rather than DNF and also clears the DNF
     * details.
     */
    void clearRidersResultsData() {
        Rider rider;
        for(int i = 0; i < riders.size(); i++) {
            rider = riders.get(i);
            rider.position = 0;
            rider.totalTime = 0;
            rider.timeGap = 0;
            rider.youngPosition = 0;
            rider.youngTimeGap = 0;
            rider.komPosition = 0;
            rider.komPoints = 0;
            rider.sprintPosition = 0;
            rider.sprintPoints = 0;
            rider.pointsPosition = 0;
            rider.pointsPoints = 0;
            rider.combinationPosition = 0;
            rider.combinationPoints = 0;
            rider.dnfStageIndex = -1;
            rider.dnfReason = "";
            rider.dnfReported = false;
        }
        Team team;
        for(int i = 0; i < teams.size(); i++) {
            team = teams.get(i);
            team.position = 0;
            team.totalTime = 0;
            team.timeGap = 0;
        }
    }
    /**
     * Shares standingsRequested with getStandings, so only one standings request is outstanding.
     * The stage travels with the event, which is dispatched on the main thread.
     */
    void getStandingsForStage(Stage aStage) {
        if (standingsRequested)
            return;
        standingsRequested = true;
        dispatchEventOnMainThread(StandingsRequestedForStage, aStage);
    }
    
    /* Live Videos *******/
    private boolean videosRequested;
    ArrayList<Video> _videos = new ArrayList<Video>();
    public long lastVideosTimestamp = 0;
    /**
     * Requests at most once per tour object. The returned list is the one videosLoaded refills, so
     * holders see new videos after VideosLoaded.
     */
    public ArrayList<Video> getVideos() {
        boolean shouldRequest = false;
        synchronized(this) {
            if (!videosRequested) {
                shouldRequest = true;
                videosRequested = true;
            }
        }
        if (shouldRequest) {
            dispatchEvent(new TourEvent(this, Tour.VideosRequested));
        }
        return _videos;
    }
    public void videosLoaded(ArrayList<Video> aValue) {
        _videos.clear();
        _videos.addAll(aValue);
        dispatchEvent(new TourEvent(this, Tour.VideosLoaded));
    }
    
    /* Riders ********/
    
    public void tourLoaded() {
        Stage stage;
        for(int i = 0; i < stages.size(); i++) {
            stage = stages.get(i);
            if (!stage.course.bounds.isEmpty())
                bounds.addBounds(stage.course.bounds);
        }
        sortRiders();
        sortTeams();
        updateRidersStillRacing();
        fantasyInfo.setTour(this);
        
        favoriteRiders.clear();
        Rider rider;
        for(int i = 0; i < riders.size(); i++) {
            rider = riders.get(i);
            if (rider.getFavorite())
                favoriteRiders.add(rider);
            rider.addEventListener("Rider_FavoriteChanged", favoriteHandler);
        }
        sortFavoriteRiders();
        
        favoriteTeams.clear();
        Team team;
        for(int i = 0; i < teams.size(); i++) {
            team = teams.get(i);
            if (team.getFavorite())
                favoriteTeams.add(team);
            team.addEventListener("Team_FavoriteChanged", favoriteTeamHandler);
        }
        fantasyInfo.addEventListener("Rider_FantasyavoriteChanged", fantasyHandler);
        updateIsOverAfterTourLoaded();
    }
    
    private String getFavoritesPath() {
        return NetUtils.PLATFORM_DOCUMENTS.concat("local/").concat("favorites.xml");
    }
    /**
     * Sorts favorites by GC position once the standings have GC leaders, and by name before that,
     * the same rule sortRiders applies to riders.
     */
    private void sortFavoriteRiders() {
        boolean sortByPosition = (_standings != null && _standings.gcLeaders.size() > 0);
        if (sortByPosition)
            Collections.sort(favoriteRiders, new Rider.RiderPositionCompare());
        else
            Collections.sort(favoriteRiders, new Rider.RiderNameCompare());
    }
    /**
     * Adds or removes the rider only when list membership differs from the favorite flag, so
     * duplicates cannot build up. It then re-sorts and fires FavoriteRidersChanged.
     */
    class RiderFavoriteHandler implements IEventListener {
        public void handleEvent(Event aEvent) {
            Rider rider = (Rider)aEvent.host;
            if (rider.getFavorite() && favoriteRiders.contains(rider) == false)
                favoriteRiders.add(rider);
            else if (!rider.getFavorite() && favoriteRiders.contains(rider) == true)
                favoriteRiders.remove(rider);
            sortFavoriteRiders();
            dispatchEvent(new TourEvent(Tour.this, Tour.FavoriteRidersChanged));
        }
    }
    class RiderFantasyHandler implements IEventListener {
        public void handleEvent(Event aEvent) {
            dispatchEvent(new TourEvent(Tour.this, Tour.FantasyRidersChanged));
        }
    }
    /**
     * A fantasy team goes to favoriteFantasyTeams and triggers rebuildSeasonFavorites; a real team
     * goes to favoriteTeams. Fantasy teams get this listener only once fantasy standings exist,
     * and rebuildSeasonFavorites needs them.
     */
    class TeamFavoriteHandler implements IEventListener {
        public void handleEvent(Event aEvent) {
            Team team = (Team)aEvent.host;
            ArrayList<Team> teams = (team.isFantasyTeam) ? favoriteFantasyTeams : favoriteTeams;
            if (team.getFavorite() && teams.contains(team) == false)
                teams.add(team);
            else if (!team.getFavorite() && teams.contains(team) == true)
                teams.remove(team);
            if (team.isFantasyTeam)
                rebuildSeasonFavorites();
            dispatchEvent(new TourEvent(Tour.this, Tour.FavoriteTeamsChanged));
        }
    }
    private RiderFantasyHandler fantasyHandler = new RiderFantasyHandler();
    private RiderFavoriteHandler favoriteHandler = new RiderFavoriteHandler();
    private TeamFavoriteHandler favoriteTeamHandler = new TeamFavoriteHandler();
    /**
     * ridersByName and ridersByBib are filled only while empty, and later calls do not rebuild
     * them. The bib copy waits until rostersHaveBibs passes. riders itself is re-sorted on every
     * call, and riders inside today's groups are ordered by GC position.
     */
    private void sortRiders() {
        if (ridersByName.size() == 0) {
            ridersByName.addAll(riders);
            Collections.sort(ridersByName, new Rider.RiderNameCompare());
        }
        if (ridersByBib.size() == 0 && rostersHaveBibs()) {
            ridersByBib.addAll(riders);
            Collections.sort(ridersByBib, new Rider.RiderBibCompare());
        }
        boolean sortByPosition = (_standings != null && _standings.gcLeaders.size() > 0);
        if (sortByPosition)
            Collections.sort(riders, new Rider.RiderPositionCompare());
        else
            Collections.sort(riders, new Rider.RiderNameCompare());
        if (todaysStage != null) {
            for(RiderGroup group : todaysStage.riderGroups) {
                Collections.sort(group.riders, new Rider.RiderPositionCompare());
            }
        }
    }
    /**
     * Teams are ordered by name, and each team's own riders by bib.
     */
    private void sortTeams() {
        Collections.sort(teams, new Team.TeamNameCompare());
        for(Team team : teams) {
            Collections.sort(team.riders, new Rider.RiderBibCompare());
        }
    }
    /**
     * Counted from each rider's isStillRacing, so it reflects the positions set by the latest
     * standings.
     */
    public void updateRidersStillRacing() {
        Rider rider;
        ridersStillRacing = 0;
        for(int i = 0; i < riders.size(); i++) {
            rider = riders.get(i);
            if (rider.isStillRacing()) {
                ridersStillRacing++;
            }
        }
    }

}
