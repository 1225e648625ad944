package com.welnetra.mobile.model;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.VersionsManager;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracker manages a Tour and its loaders.
 */
public class Tracker extends EventDispatcher
{
    public Config config = null;

    public String countryCode;
    public String stateCode;
    public Tour tour = null;
    public boolean geoOkay = false;
    public boolean geoOkayReady = false;
    public boolean forceGeoOkay = false;
    public boolean simulateTrialDays = false;
    public String geoOverride = null;
    public boolean includeTourInAnalyticsReports = false;

    public boolean fantasyCyclingEnabled = true;

    TourDataHandler tourDataHandler = new TourDataHandler();
    StageDataHandler stageDataHandler = new StageDataHandler();
    LiveDataChangedHandler liveDataChangedHandler = new LiveDataChangedHandler();

    VersionsManager versionsManager;
    public static String[] filesToDelete = {
    "versions.xml"
    };

    public static String[] dirsToDelete = {
    "gps",
    "live",
    "params",
    "photos",
    "plays",
    "reports",
    "results",
    "videos",
    };

    TourLoader tourLoader;

    StandingsLoader standingsLoader;

    ProvisionalResultsLoader provisionalResultsLoader;

    FantasyStandingsLoader fantasyStandingsLoader;
    FantasyStandingsLoader fantasySeasonStandingsLoader;

    ResultsLoader resultsLoader;

    PlaysLoader playsLoader;

    ReportsLoader reportsLoader;

    PhotosLoader photosLoader;

    VideosLoader videosLoader;
    TourVideosLoader tourVideosLoader;
    BreakInfosLoader breakInfosLoader;

    GpsLoader gpsLoader;

    TimeTrialResultsLoader timeTrialResultsLoader;

    TweetsLoader twitterLoader;

    KeyValueDictionary params;
    KeyValueLoader paramsLoader;

    KeyValueLoader appParamsLoader;

    GeoChecker geoChecker;
    boolean networkConnected;
    boolean shouldPreloadData;

    public static boolean sDebug = false;
    public static boolean sDebugLoad = false;
    boolean geoHasLoaded;
    boolean geoHadError;
    private boolean geoLoadedAnnounced = false;
    boolean versionsHasLoaded;
    boolean tourHasLoaded;
    boolean everythingHasLoaded;
    boolean paramsHasLoaded;

    boolean tourLoading;

    private PurchaseManager subscriptionPurchaseManager;
    boolean appParamsHasLoaded;

    private String appName = "";
    public String getAppName() { return appName; }
    public void setAppName(String value) { appName = value; }

    private boolean metric = true;
    private boolean metricLoaded = false;
    private boolean metricDefaultValue = true;

    /**
     * The fantasy_enabled param overrides the local field when present.
     */
    public boolean getFantasyCyclingEnabled()
    {
        return getParamBooleanForKey("fantasy_enabled", fantasyCyclingEnabled);
    }

    public void setFantasySeasonStandingsURL(String value)
    {
        fantasySeasonStandingsLoader.template = value;
    }

    private String fantasyNationalityCode;

    public String getFantasyNationalityCode()
    {
        return fantasyNationalityCode ;
    }

    /**
     * Both fantasy loaders must be created before this is called.
     */
    public void setFantasyNationalityCode(String value)
    {
        fantasyNationalityCode = value;
        fantasyStandingsLoader.nationalityCode = fantasyNationalityCode;
        fantasySeasonStandingsLoader.nationalityCode = fantasyNationalityCode;
    }

    /**
     * Read from defaults once, then cached. StringUtils.metric is kept in step with this value.
     */
    public boolean getMetric()
    {
        if (!metricLoaded)
        {
            metric = UserDefaults.getInstance().getBoolean("metric", metricDefaultValue);
            StringUtils.metric = metric;
            metricLoaded = true;
        }

        return metric;
    }

    /**
     * An unchanged value neither writes defaults nor dispatches Tracker_MetricChanged.
     */
    public void setMetric(boolean value)
    {
        if (value == metric)
        {
            return;
        }

        metric = value;
        StringUtils.metric = metric;

        UserDefaults.getInstance().setBoolean("metric", metric);

        dispatchEvent(new Event("Tracker_MetricChanged"));
    }

    /**
     * Affects the result only if metric has not yet been read from defaults.
     */
    public void setMetricDefaultValue(boolean value) { metricDefaultValue = value; getMetric(); }

    public String getRegion() { return region; }

    /**
     * config and playsLoader must already exist.
     */
    public void setRegion(String value)
    {
        region = value;
        config.setRegion(region);
        ((BaseLoader) playsLoader).region = region;
    }

    private String region;

    /**
     * Clears the cached XML files and folders under the local root, resets the versions manager,
     * then reloads.
     */
    public void reloadRaceData()
    {
        String xmlRoot = NetUtils.PLATFORM_DOCUMENTS.concat(versionsManager.localRoot);

        for (String file : filesToDelete)
        {
            new File(xmlRoot.concat(file)).delete();
        }

        for (String dir : dirsToDelete)
        {
            // A folder that fails to delete is skipped, and the reload still goes ahead.
            try
            {
                FileUtils.deleteDirectory(xmlRoot.concat(dir));
            } catch (IOException e)
            {
            }
        }

        versionsManager.reset();

        reload();
    }

    /**
     * Runs at most once. A failed geo lookup still goes through geoLoaded, so startup continues
     * with whatever country code the checker holds.
     */
    private void geoError()
    {
        if (geoHadError)
        {
            return;
        }

        geoHadError = true;

        if (sDebug)
        {
            LogUtils.log("Tracker.geoError");
        }

        geoLoaded();
    }

    /**
     * Runs at most once. Both the success and error paths end here.
     */
    private void geoLoaded()
    {
        if (geoHasLoaded)
        {
            return;
        }

        geoHasLoaded = true;

        if (sDebugLoad)
        {
            LogUtils.log("Tracker.geoLoaded");
        }

        // A non-null override replaces the detected country before it is copied into config.
        if (geoOverride != null)
        {
            geoChecker.countryCode = geoOverride;
        }

        countryCode = config.countryCode = geoChecker.countryCode;

        stateCode = geoChecker.regionCode;

        checkGeoChecker();
        checkForSponsorRegion();
        initPurchases();
    }

    /**
     * Called from geoLoaded and again once the tour has loaded. Whichever of geo and params
     * finishes last does the real work, and a null country code leaves geoOkay untouched.
     */
    private void checkGeoChecker()
    {
        if (!geoHasLoaded && !geoHadError)
        {
            return;
        }

        if (!paramsHasLoaded)
        {
            return;
        }

        if (geoChecker.countryCode == null)
        {
            return;
        }

        // Server params win. The config lists are used only when a key is absent.
        geoChecker.allowedCountries = getParamStringForKey("video_allowed_countries", config.allowedCountries);
        geoChecker.blockedCountries = getParamStringForKey("video_blocked_countries", config.blockedCountries);

        geoChecker.checkGeoOkay();

        boolean newGeoOkay = geoChecker.geoOkay;

        if (forceGeoOkay)
        {
            newGeoOkay = true;
        }

        // After the first announcement, Tracker_GeoLoaded is sent again only when the result
        // actually changes.
        if (newGeoOkay == geoOkay && geoLoadedAnnounced)
        {
            return;
        }

        geoOkay = newGeoOkay;
        geoOkayReady = true;

        dispatchEvent(new Event("Tracker_GeoLoaded"));
        geoLoadedAnnounced = true;

        applyGeoOkay();
    }

    private void applyGeoOkay()
    {
        Stage.includeVideoReplay = geoOkay;
    }

    /**
     * A region saved in defaults is applied straight away. The sponsor lookup below waits until
     * params, app params and geo have all loaded.
     */
    private void checkForSponsorRegion()
    {
        // check for stored preference
        if (region == null)
        {
            String savedRegion = getRegionFromDefaults();

            if (savedRegion != null && savedRegion.length() > 0)
            {
                // User has selected a region in app; override everything else!
                setRegion(savedRegion);
                dispatchEvent(new Event("Tracker_RegionReady"));
            }
        }

        if (!paramsHasLoaded)
        {
            return;
        }

        if (!appParamsHasLoaded)
        {
            return;
        }

        if (!geoHasLoaded)
        {
            return;
        }

        KeyValueDictionary geoConfig = getSponsorForRegion();
        String newRegion = geoConfig != null ? geoConfig.valueForKey("key") : null;
        setRegionToDefaults(newRegion);

        // The sponsor region is applied only when no region has been set yet.
        if (region == null)
        {
            // User has not selected a region in app;
            setRegion(newRegion);
            dispatchEvent(new Event("Tracker_RegionReady"));
        }
    }

    private void initPurchases()
    {
        initVideoPurchasing();
        initSubscriptionPurchasing();
        initTipPurchasing();
    }

    private void loadVersions()
    {
        if (sDebugLoad)
        {
            LogUtils.log("Tracker.loadVersions");
        }

        // localRoot ends in "xml/", so reloadRaceData can append file and directory names
        // directly. For example, localRoot "tour/" gives "tour/xml/gps".
        versionsManager.localRoot = config.localRoot + "xml/";
        versionsManager.remoteRoot = config.dataRoot;
        versionsManager.setDelay(config.versionsDelay);
        versionsManager.fileName = config.getRelativePathForPath(config.versionsTemplate);

        versionsManager.load();
    }

    /**
     * A versions failure is treated like success, so params and the tour still load.
     */
    private void versionsManagerError()
    {
        if (sDebug)
        {
            LogUtils.log("Tracker.versionsError");
        }

        versionsManagerLoaded();
    }

    private void versionsManagerLoaded()
    {
        if (sDebugLoad)
        {
            LogUtils.log("Tracker.versionsLoaded");
        }

        versionsHasLoaded = true;

        dispatchEvent("Tracker_VersionsLoaded");

        if (sDebugLoad)
        {
            LogUtils.log("Tracker.loadParams");
        }

        // The params loader is set to retry forever.
        paramsLoader.loadString(config.paramsURL, params, XMLLoader.RetryForever, config.paramsDelay, config.paramsDelay, null, 0L, config.paramsDelay, 15L);

        if (sDebugLoad)
        {
            LogUtils.log("Tracker.loadTour");
        }

        tourLoader.loadWithTourID(config.tour_id);
    }

    /**
     * Version updates are ignored while the tour is loading. After that, a stale in-memory tour
     * raises one reload request.
     */
    private void versionsManagerUpdated()
    {
        if (tourLoading)
        {
            return;
        }


        resetServerIssues();
        lookForServerIssues();

        checkForReloadRequests();
    }

    boolean reloadHasBeenRequested;

    private void checkForReloadRequests()
    {
        if (tourLoader.memoryVersionsCurrent())
        {
            return;
        }

        // Tracker_ReloadRequired is dispatched at most once while this flag stays set.
        if (reloadHasBeenRequested)
        {
            return;
        }

        reloadHasBeenRequested = true;

        dispatchEvent(new Event("Tracker_ReloadRequired"));
    }

    private void versionsManagerUpdatingFile()
    {
        dispatchEvent(new Event("Tracker_VersionsUpdatingFile"));
    }

    private void tourError()
    {
        if (sDebug)
        {
            LogUtils.log("Tracker.tourError");
        }

        tourLoading = false;
        dispatchEvent("Tracker_TourError");
    }

    private void tourLoaded()
    {
        if (tourHasLoaded)
        {
            return;
        }

        tourHasLoaded = true;

        tryToAnnounceTourLoaded();
    }

    /**
     * Proceeds only once the tour, params and app params have all loaded, whatever order they
     * arrive in. everythingHasLoaded makes the rest run once.
     */
    private void tryToAnnounceTourLoaded()
    {
        if (everythingHasLoaded)
        {
            return;
        }

        if (!tourHasLoaded)
        {
            return;
        }

        if (!paramsHasLoaded)
        {
            return;
        }

        if (!appParamsHasLoaded)
        {
            return;
        }

        everythingHasLoaded = true;

        if (sDebugLoad)
        {
            LogUtils.log("Tracker.tourLoaded");
        }

        tour = tourLoader.tour;

        for (int i = 0; i < tour.riders.size(); i++)
        {
            Rider rider = tour.riders.get(i);
            rider.nationality = Nationalities.nationalityForCode(rider.nationalityCode);
        }

        for (int i = 0; i < tour.teams.size(); i++)
        {
            Team team = tour.teams.get(i);
            team.nationality = Nationalities.nationalityForCode(team.nationalityCode);
        }

        if (includeTourInAnalyticsReports)
        {
            Analytics.tour_id = tour.tour_id;
        }

        String language = getLanguageToUse();
        playsLoader.setLanguage(language);
        reportsLoader.setLanguage(language);

        // Must run before the loaders receive the tour, because it fills in rider photo URLs that
        // later content uses.
        updateRiderPhotosURLs(tour, config);

        ((BaseLoader) resultsLoader).tour = tour;
        standingsLoader.tour = tour;
        provisionalResultsLoader.tour = tour;
        fantasyStandingsLoader.tour = tour;
        fantasySeasonStandingsLoader.tour = tour;
        playsLoader.tour = tour;
        reportsLoader.tour = tour;
        photosLoader.tour = tour;
        videosLoader.tour = tour;
        breakInfosLoader.tour = tour;
        tourVideosLoader.tour = tour;
        timeTrialResultsLoader.tour = tour;
        gpsLoader.tour = tour;
        twitterLoader.tour = tour;

        tour.addEventListener("Tour_StandingsRequested", tourDataHandler);
        tour.addEventListener("Tour_StandingsRequestedForStage", tourDataHandler);
        tour.addEventListener("Tour_StandingsUnloaded", tourDataHandler);
        tour.addEventListener("Tour_ProvisionalResultsRequested", tourDataHandler);
        tour.addEventListener("Tour_FantasyStandingsRequested", tourDataHandler);

        for (Stage stage : tour.stages)
        {
            stage.addEventListener("Stage_BreakInfosRequested", stageDataHandler);
            stage.addEventListener("Stage_PlaysRequested", stageDataHandler);
            stage.addEventListener("Stage_PlaysUnloaded", stageDataHandler);
            stage.addEventListener("Stage_ReportsRequested", stageDataHandler);
            stage.addEventListener("Stage_ReportsUnloaded", stageDataHandler);
            stage.addEventListener("Stage_PhotosRequested", stageDataHandler);
            stage.addEventListener("Stage_PhotosUnloaded", stageDataHandler);
            stage.addEventListener("Stage_VideosRequested", stageDataHandler);
            stage.addEventListener("Stage_VideosUnloaded", stageDataHandler);
            stage.addEventListener("Stage_ResultsRequested", stageDataHandler);
            stage.addEventListener("Stage_ResultsUnloaded", stageDataHandler);
            stage.addEventListener("Stage_StandingsRequested", stageDataHandler);
            stage.addEventListener("Stage_StandingsUnloaded", stageDataHandler);
            stage.addEventListener("Stage_TimeTrialResultsRequested", stageDataHandler);
            stage.addEventListener("Stage_TimeTrialResultsUnloaded", stageDataHandler);
            stage.course.addEventListener("Course_RouteRequested", stageDataHandler);
        }

        tour.addEventListener("Tour_TweetsRequested", tourDataHandler);
        tour.addEventListener("Tour_TweetsUnloaded", tourDataHandler);
        tour.addEventListener("Tour_VideosRequested", tourDataHandler);
        tour.addEventListener("Tour_UserCanSeeLiveDataChanged", liveDataChangedHandler);

        for (Stage stage : tour.stages)
        {
            stage.setHideTimeTrialStarters(getHideTimeTrialStarters());
            stage.setSortRiderGroupsByTeam(getSortRiderGroupsByTeam());
        }

        initializeLiveUpdateStatus();
        updateLiveUpdatesEnabled();

        // Preloading is held off while Tracker_TourLoaded listeners run. It is then set from the
        // tracker's own flag and started.
        tour.shouldPreloadData = false;

        updateTodaysStage();

        recordFirstLiveTourID();
        updateVersionsDelay();
        thingsThatOriginalParamsLoadedDid();

        dispatchEvent(new TourEvent(tour, "Tracker_TourLoaded"));

        tour.shouldPreloadData = shouldPreloadData;
        tour.preloadData();

        if (getFantasyCyclingEnabled()
                && getIncludeFantasyTab()
                && tour.fantasyInfo.getLastFantasyEmail().length() > 0)
        {
            // fantasy cycling enabled; email address registered
            tour.getFantasyStandings();
        }

        gpsLoader.start();

        Analytics.reportPageView("Launch");

        // The update timer starts only after the tour exists, so every tick has a tour to refresh.
        startUpdateTimer();

        tourLoading = false;

        tour.addEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
        // Geo may have finished before params did. This second call applies the geo result now
        // that everything is in place.
        checkGeoChecker();
        thingsThatOriginalParamsLoadedDid();

        resetServerIssues();
    }

    /**
     * For a women's tour, the shared config template is changed in place. Later calls find no
     * "riders_men" left to replace.
     */
    private static void updateRiderPhotosURLs(Tour tour, Config config)
    {
        if (tour.gender.equalsIgnoreCase("women"))
        {
            config.riderPhotoURL = config.riderPhotoURL.replaceAll("riders_men", "riders_women");
        }

        for (Rider rider : tour.riders)
        {
            // Only riders without photo URLs get one built from the template. "||" separates
            // several URLs. For example, "a/$RIDER_BIB$.jpg||b/$RIDER_BIB$.png" with bib "12"
            // gives ["a/12.jpg", "b/12.png"].
            if (rider.photosURLs.length == 0)
            {
                rider.photosURLs = Config.getInstance().riderPhotoURL
                        .replace("$RIDER_UCI$", rider.uci)
                        .replace("$RIDER_BIB$", rider.bib)
                        .replace("$RIDER_UCI_DATARIDE$", rider.uciDataRide).split("\\|\\|");
            }
        }
    }

    private IEventListener todaysStageChangedListener;

    /**
     * Only one timer exists at a time. The first tick comes 60 seconds after start.
     */
    private void startUpdateTimer()
    {
        if (updateTimer == null)
        {
            updateTimer = new Timer();
            updateTimer.schedule(new TickTockTask(), 60000L, 60000L); // 60 seconds
        }
    }

    Timer updateTimer;

    private void stopUpdateTimer()
    {

        // A cancelled Timer cannot be rescheduled, so it is dropped and startUpdateTimer builds a
        // new one.
        if (updateTimer != null)
        {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    class TickTockTask extends TimerTask
    {
        @Override
        public void run()
        {
            // TimerTask runs on the timer's background thread, so the event is handed to the main
            // thread.
            dispatchEventOnMainThread(new Event("Tracker_TickTock"));
        }
    }

    /**
     * Only a change to connected triggers an immediate versions check. Disconnecting just records
     * the state.
     */
    public void setNetworkConnected(boolean value)
    {
        if (value == networkConnected)
        {
            return;
        }

        networkConnected = value;

        if (value)
        {
            // search for necessary updates
            versionsManager.updateNow();
        }
    }

    public void memoryLow()
    {
        if (tour != null)
        {
            tour.unloadData();
        }
    }

    boolean hasBeenDeactivated;

    /**
     * App params switch to a fixed refresh delay while inactive. activated() restores
     * config.appParamsDelay.
     */
    public void deactivated()
    {
        hasBeenDeactivated = true;
        updateVersionsDelay();
        appParamsLoader.setUpdateDelay(3600L);

        if (tour != null)
        {
            tour.deactivated();
        }

        setTimeLastUsed(System.currentTimeMillis());

        stopUpdateTimer();

        dispatchEvent(new Event("Tracker_Deactivated"));
    }

    /**
     * Does nothing unless deactivated() ran first, so repeated activations do not refresh twice.
     */
    public void activated()
    {
        if (hasBeenDeactivated)
        {
            resetServerIssues();

            hasBeenDeactivated = false;
            appParamsLoader.setUpdateDelay(config.appParamsDelay);

            if (tour != null)
            {
                tour.activated();
            }

            startUpdateTimer();
            // Sent now because the restarted timer's first tick is a full minute away.
            dispatchEventOnMainThread(new Event("Tracker_TickTock"));
            dispatchEvent(new Event("Tracker_Activated"));

            Analytics.reportPageView("Launch");

            updateVersionsDelay();
            versionsManager.updateNow();
            appParamsLoader.updateNow();

            if (simulateTrialDays)
            {
                updateTrialStatus();
            }

            if (subscriptionPurchaseManager != null)
            {
                subscriptionPurchaseManager.activated();
            }

            reportUpgradeStatus();
        }
    }

    /**
     * Resetting the stored ID to 0 lets recordFirstLiveTourID store the current tour.
     */
    public void replaceFirstLiveTourID()
    {
        UserDefaults.getInstance().setLong(getLiveTourKey(), 0L);
        recordFirstLiveTourID();
    }

    /**
     * Records a tour only while it has a stage for today. 0 means nothing has been recorded yet.
     */
    void recordFirstLiveTourID()
    {
        if (tour == null)
        {
            return;
        }

        if (tour.todaysStage == null)
        {
            return;
        }

        // do not overwrite first live tour
        if (getFirstLiveTourID() != 0L)
        {
            return;
        }

        UserDefaults.getInstance().setLong(getLiveTourKey(), tour.tour_id);
    }

    long getFirstLiveTourID()
    {
        return UserDefaults.getInstance().getLong(getLiveTourKey(), 0L);
    }

    /**
     * The key includes the subscription year, so each year keeps its own first live tour.
     */
    String getLiveTourKey()
    {
        return "first_live_tour_" + getSubscriptionYear();
    }

    public String getRegionFromDefaults()
    {
        return UserDefaults.getInstance().getString("region", null);
    }

    public void setRegionToDefaults(String value)
    {
        if (value != null && value.length() > 0)
        {
            UserDefaults.getInstance().setDefault("region", value);
        }
        else
        {
            UserDefaults.getInstance().deleteKey("region");
        }
    }

    /**
     * Any exception leaves the previous delays as they were. A missing versions_manager_delay key
     * stores 0.
     */
    private void updateVersionsManagerDelayFromParams()
    {
        try
        {
            long versionsManagerDelay = getParamLongForKey("versions_manager_delay", 0L);
            UserDefaults.getInstance().setLong("versions_manager_delay", versionsManagerDelay);
            updateVersionsDelay();

            long updatedDelay = getParamLongForKey("xmlLoaderVersionsManagerUpdatedDelay", 0L);

            // The XMLLoader delay changes only for a positive value.
            if (updatedDelay > 0L)
            {
                XMLLoader.sVersionManagerUpdatedDelay = updatedDelay;
            }
        } catch (Exception e)
        {
        }
    }

    public boolean getOpenLiveWhenLive()
    {
        return UserDefaults.getInstance().getBoolean("openLiveWhenLive", true);
    }

    public void setOpenLiveWhenLive(boolean value)
    {
        UserDefaults.getInstance().setBoolean("openLiveWhenLive", value);
    }

    public boolean getIncludeRaceCalendarInHome()
    {
        return UserDefaults.getInstance().getBoolean("includeRaceCalendarInHome", true);
    }

    public void setIncludeRaceCalendarInHome(boolean value)
    {
        UserDefaults.getInstance().setBoolean("includeRaceCalendarInHome", value);
        dispatchEvent("HomeSettingsChanged");
    }

    public boolean getIncludeRaceDataInHome()
    {
        return UserDefaults.getInstance().getBoolean("includeRaceDataInHome", true);
    }

    public void setIncludeRaceDataInHome(boolean value)
    {
        UserDefaults.getInstance().setBoolean("includeRaceDataInHome", value);
        dispatchEvent("HomeSettingsChanged");
    }

    public boolean getIncludeFeaturedContentInHome()
    {
        return UserDefaults.getInstance().getBoolean("includeFeaturedContentInHome", true);
    }
}
