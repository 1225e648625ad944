package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.VersionsManager;
import com.welnetra.mobile.util.xml.XMLLoader;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Central model that drives config, loaders, params, geo check and purchase managers for one tour
 * at a time. Other parts observe it through Tracker_* events.
 */
public class Tracker extends EventDispatcher {
    public Config config = null;
    public Tour tour = null;

    public static boolean sDebug = false;
    public static boolean sDebugLoad = false;
    public boolean geoOkay = false;

    public boolean configLoaded = false;

    public boolean hackToPreventResettingMoreTabDuringReload = false;

    public ArrayList<Tour> toursOldToNew = new ArrayList<Tour>();
    public int videoPurchaseStatus = 0;
    private int subscriptionPurchaseStatus = 0;

    TourDataHandler tourDataHandler = new TourDataHandler();
    StageDataHandler stageDataHandler = new StageDataHandler();
    LoadingHandler loadingHandler = new LoadingHandler();
    StandingsLoaderHandler standingsLoaderHandler = new StandingsLoaderHandler();
    ProvisionalResultsLoaderHandler provisionalResultsLoaderHandler = new ProvisionalResultsLoaderHandler();
    FantasyStandingsLoaderHandler fantasyStandingsLoaderHandler = new FantasyStandingsLoaderHandler();
    FantasySeasonStandingsLoaderHandler fantasySeasonStandingsLoaderHandler = new FantasySeasonStandingsLoaderHandler();
    StageLoaderHandler stageLoaderHandler = new StageLoaderHandler();
    ParamsListener paramsListener = new ParamsListener();
    RouteLoaderHandler routeLoaderHandler = new RouteLoaderHandler();
    GeoListener geoListener = new GeoListener();
    TickTockHandler tickTockHandler = new TickTockHandler();
    VideoPurchaseListener videoPurchaseListener = new VideoPurchaseListener();
    TourVideosLoaderHandler tourVideosLoaderHandler = new TourVideosLoaderHandler();
    TipPurchaseListener tipPurchaseListener = new TipPurchaseListener();
    LiveDataChangedHandler liveDataChangedHandler = new LiveDataChangedHandler();
    private boolean analyticsSetUp;
    private boolean haveInitializedVideoPurchase;
    public boolean haveInitializedSubscriptionPurchase;

    boolean versionsHasLoaded;
    boolean appParamsStarted;

    VersionsManager versionsManager;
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
    KeyValueDictionary appParams;
    KeyValueLoader appParamsLoader;
    GeoChecker geoChecker;
    boolean reloadHasBeenRequested;
    private boolean useLocalHostForData = false;

    Timer updateTimer;

    boolean useVersionManager;
    boolean tourHasLoaded;
    boolean everythingHasLoaded;
    boolean paramsHasLoaded;
    boolean tourLoading;

    private PurchaseManager videoPurchaseManager;
    private PurchaseManager subscriptionPurchaseManager;
    private PurchaseManager tipPurchaseManager;
    boolean appParamsHasLoaded;

    private String[] appLanguages = new String[0];

    private String language = "en";

    private IEventListener subscriptionDetailsListener;
    private IEventListener subscriptionReturnedListener;
    private IEventListener subscriptionExpiredListener;
    private IEventListener subscriptionTransactionCompletedListener;
    private IEventListener subscriptionPurchaseSuccessfulListener;
    private IEventListener subscriptionPurchaseFailedListener;
    private IEventListener subscriptionRestoreSuccessfulListener;
    private IEventListener subscriptionRestoreFailedListener;
    private IEventListener todaysStageChangedListener;


    /**
     * Called from unloadTour. Each line pairs with a registration made in addListeners.
     */
    void removeListeners() {
        config.removeEventListener("Config_Error", loadingHandler);
        config.removeEventListener("Config_Loaded", loadingHandler);

        versionsManager.removeEventListener("VersionsManager_Error", loadingHandler);
        versionsManager.removeEventListener("VersionsManager_Loaded", loadingHandler);

        tourLoader.removeEventListener("TourLoader_Error", loadingHandler);
        tourLoader.removeEventListener("TourLoader_Loaded", loadingHandler);
        tourLoader.removeEventListener("TourLoader_RouteLoaded", routeLoaderHandler);
        tourLoader.removeEventListener("TourLoader_RouteEmpty", routeLoaderHandler);

        standingsLoader.removeEventListener("StandingsLoader_StandingsLoaded", standingsLoaderHandler);
        standingsLoader.removeEventListener("StandingsLoader_StageStandingsLoaded", standingsLoaderHandler);

        provisionalResultsLoader.removeEventListener("ProvisionalResultsLoader_ProvisionalResultsLoaded", provisionalResultsLoaderHandler);
        fantasyStandingsLoader.removeEventListener("FantasyStandingsLoader_StandingsLoaded", fantasyStandingsLoaderHandler);
        // Both fantasy loaders fire the same event name. The handler object tells season and stage
        // standings apart.
        fantasySeasonStandingsLoader.removeEventListener("FantasyStandingsLoader_StandingsLoaded", fantasySeasonStandingsLoaderHandler);

        resultsLoader.removeEventListener("ResultsLoader_ResultsLoaded", stageLoaderHandler);
        playsLoader.removeEventListener("PlaysLoader_PlaysLoaded", stageLoaderHandler);
        reportsLoader.removeEventListener("ReportsLoader_ReportsLoaded", stageLoaderHandler);
        photosLoader.removeEventListener("PhotosLoader_PhotosLoaded", stageLoaderHandler);
        videosLoader.removeEventListener("VideosLoader_VideosLoaded", stageLoaderHandler);
        breakInfosLoader.removeEventListener("BreakInfosLoader_BreakInfosLoaded", stageLoaderHandler);
        // tourVideosLoader fires the VideosLoader event name, and tourVideosLoaderHandler handles
        // it, not stageLoaderHandler.
        tourVideosLoader.removeEventListener("VideosLoader_VideosLoaded", tourVideosLoaderHandler);
        // The string must match the dispatched name exactly, including the lowercase "l" in
        // "Gpsloaded".
        gpsLoader.removeEventListener("GpsLoader_Gpsloaded", stageLoaderHandler);
        timeTrialResultsLoader.removeEventListener("TimeTrialResultsLoader_TimeTrialResultsLoaded", stageLoaderHandler);

        params.removeEventListener("KeyValueDictionary_Changed", paramsListener);
        paramsLoader.removeEventListener("KeyValueLoader_Error", paramsListener);
        paramsLoader.removeEventListener("KeyValueLoader_Loaded", paramsListener);

        geoChecker.removeEventListener("GeoChecker_Loaded", geoListener);
        geoChecker.removeEventListener("GeoChecker_Error", geoListener);

        videoPurchaseManager.removeEventListener("PurchaseManager_TransactionCompleted", videoPurchaseListener);

        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_PurchaseSuccessful", subscriptionPurchaseSuccessfulListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_PurchaseFailed", subscriptionPurchaseFailedListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_RestoreSuccessful", subscriptionRestoreSuccessfulListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_RestoreFailed", subscriptionRestoreFailedListener);
        subscriptionPurchaseManager.removeEventListener("PurchaseManager_TransactionCompleted", subscriptionTransactionCompletedListener);
        subscriptionPurchaseManager.removeEventListener("PurchaseManager_ProductDetailsAvailable", subscriptionDetailsListener);
        subscriptionPurchaseManager.removeEventListener("PurchaseManager_PurchaseReturned", subscriptionReturnedListener);
        subscriptionPurchaseManager.removeEventListener("InAppPurchaseManager_SubscriptionExpired", subscriptionExpiredListener);

        tipPurchaseManager.removeEventListener("PurchaseManager_TransactionCompleted", tipPurchaseListener);
        // The tick handler is registered on this Tracker itself, not on a loader.
        removeEventListener("Tracker_TickTock", tickTockHandler);
    }

    /**
     * Returns the first tour in list order, other than the current one, that has live coverage and
     * is either live or not yet started. Returns null if none qualifies. The current tour must be
     * non-null. Example: now=1000, list [A: startTime 500, not live; B: startTime 2000] gives B.
     */
    public Tour getNextTour() {
        long now = System.currentTimeMillis();

        for (int i = 0; i < toursOldToNew.size(); i++) {
            Tour t = toursOldToNew.get(i);
            // Compares ids, not instances, so another Tour object for the current tour is skipped
            // too.
            if (t.tour_id == tour.tour_id) continue;
            if (!t.hasLiveCoverage) continue;

            if (t.isLive) return t;
            if (t.startTime >= now) return t;
        }
        return null;
    }

    public void setUseLocalHostForData(boolean shouldUseLocalhost) {
        useLocalHostForData = shouldUseLocalhost;
        config.setUseLocalHostForData(shouldUseLocalhost);
    }

    public boolean getParamsHasLoaded() {
        return paramsHasLoaded;
    }

    /**
     * With no tour, or once the tour has started, this is always true. Before the start, the
     * "show_start_times" param decides, and tour.stageTimesSeemOkay() is the default.
     */
    public boolean getShowStartTimes() {
        if (tour == null || tour.hasStarted) return true;
        return getParamBooleanForKey("show_start_times", tour.stageTimesSeemOkay());
    }

    public String[] getAppLanguages() {
        return appLanguages;
    }

    public void setAppLanguages(String[] languages) {
        appLanguages = languages;
    }

    public void setLanguage(String value) {
        language = value;
    }

    public String getLanguage() {
        return language;
    }

    public void requestTourLoad(long tour_id) {
        // Only announces the request on the main thread, with the id boxed as a Long. Loading is
        // left to listeners.
        dispatchEventOnMainThread("Tracker_LoadTourRequested", new Long(tour_id));
    }

    /**
     * With no tour loaded, neither the flag is set nor a load started.
     */
    private void reloadKeepMoreTabActive() {
        if (tour != null) {
            hackToPreventResettingMoreTabDuringReload = true;
            load();
        }
    }

    /**
     * No-op when no tour is loaded.
     */
    public void reload() {
        if (tour != null) load();
    }

    public void load() {
        if (sDebugLoad) LogUtils.log("Tracker.load");
        // Returns silently if a load is already in progress.
        if (!loadCommonCode()) return;

        if (sDebugLoad) LogUtils.log("Tracker.loadConfig");
        config.loadString(getConfigURL());
    }

    /**
     * A null config URL is passed; loadWithConfigAndTourID passes getConfigURL() instead.
     */
    public void loadWithJustTourID(long tour_id) {
        loadWithTourID(tour_id, null);
    }

    public void loadWithConfigAndTourID(long tour_id) {
        loadWithTourID(tour_id, getConfigURL());
    }

    protected void loadWithTourID(long tour_id, String configUrl) {
        if (sDebugLoad) LogUtils.log("Tracker.loadWithTourID");
        if (!loadCommonCode()) return;

// get the config_ file and let it load the tour...
        if (sDebugLoad) LogUtils.log("Tracker.loadConfig");
        config.loadWithTourID(tour_id, configUrl);
    }

    /**
     * Here configLoaded is called directly instead of waiting for Config_Loaded.
     */
    public void loadWithTourIDNoVersions(long tour_id) {
        if (sDebugLoad) LogUtils.log("Tracker.loadWithTourID");
        if (!loadCommonCode()) return;

// get the config_ file and let it load the tour...
        config.loadWithTourID(tour_id);

// disable the versions manager
        config.useVersions = false;
        configLoaded();
    }

    /**
     * Permits only one load at a time. unloadTour runs before tourLoading is set, because
     * unloadTour returns early while tourLoading is true. Swapping these lines would leave the old
     * tour loaded.
     */
    private boolean loadCommonCode() {
        if (tourLoading) return false;

        unloadTour();
        // addListeners runs on every load, and removeListeners undoes it in unloadTour. Each
        // registration needs a matching removal so repeated loads stay balanced.
        addListeners();

        tourLoading = true;
        UserDefaults.getInstance().setLong("lastReloadTimestamp", System.currentTimeMillis());
        reloadHasBeenRequested = false;
        return true;
    }

    /**
     * Does nothing while a load is in progress, so a load cannot tear down its own setup.
     */
    public void unloadTour() {
        if (tourLoading) return;

        setReplayTime(0, "user", true, false);

        dispatchEvent("Tracker_TourUnloading");
        // Listeners go before the resets below, so the handlers are already detached when the
        // loaders are reset.
        removeListeners();

// basically, reset everything...
        geoChecker.reset();
        config.reset();

        paramsLoader.reset();
        params.reset();

        versionsManager.reset();

        tourLoader.reset();
        resultsLoader.reset();
        standingsLoader.reset();
        provisionalResultsLoader.reset();
        fantasyStandingsLoader.reset();
        playsLoader.reset();
        reportsLoader.reset();
        photosLoader.reset();
        videosLoader.reset();
        breakInfosLoader.reset();
        tourVideosLoader.reset();
        timeTrialResultsLoader.reset();
        gpsLoader.reset();
        twitterLoader.reset();

        // Cancelled so no further update ticks fire against the unloaded tour.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // wait up to three seconds for running loads to finish
        long max_wait_time_millis = 3000;
        // Polls every 5 ms for at most 3000 ms, about 600 sleeps, while blocking the caller. It
        // then carries on even if loads are still running. Interrupts are swallowed.
        while (XMLLoader.loadingCount > 0 && max_wait_time_millis > 0) {
            long wait_time_millis = 5;
            max_wait_time_millis -= wait_time_millis;
            try {
                Thread.sleep(wait_time_millis);
            } catch (Exception e) {
            }
        }
        // Second reset clears any values that loads delivered while the loop above waited.
        params.reset();

        paramsHasLoaded = false;
        tourHasLoaded = false;
        everythingHasLoaded = false;
        tourLoading = false;
        // Starts out true on each unload, before the geo check runs again.
        geoOkay = true;

        versionsHasLoaded = false;
        haveInitializedVideoPurchase = false;
        videoPurchaseStatus = 0;
        haveInitializedSubscriptionPurchase = false;
        subscriptionPurchaseStatus = 0;

        // Live updates are re-enabled on every unload.
        setLiveUpdatesEnabled(true);

        if (tour != null) {
            tour.removeEventListener("Tour_StandingsRequested", tourDataHandler);
            tour.removeEventListener("Tour_StandingsRequestedForStage", tourDataHandler);
            tour.removeEventListener("Tour_StandingsUnloaded", tourDataHandler);
            tour.removeEventListener("Tour_ProvisionalResultsRequested", tourDataHandler);
            tour.removeEventListener("Tour_FantasyStandingsRequested", tourDataHandler);
            // Each stage's course also has a route listener that must be removed.
            for (Stage s : tour.stages) {
                s.removeEventListener("Stage_BreakInfosRequested", stageDataHandler);
                s.removeEventListener("Stage_PlaysRequested", stageDataHandler);
                s.removeEventListener("Stage_PlaysUnloaded", stageDataHandler);
                s.removeEventListener("Stage_ReportsRequested", stageDataHandler);
                s.removeEventListener("Stage_ReportsUnloaded", stageDataHandler);
                s.removeEventListener("Stage_PhotosRequested", stageDataHandler);
                s.removeEventListener("Stage_PhotosUnloaded", stageDataHandler);
                s.removeEventListener("Stage_VideosRequested", stageDataHandler);
                s.removeEventListener("Stage_VideosUnloaded", stageDataHandler);
                s.removeEventListener("Stage_ResultsRequested", stageDataHandler);
                s.removeEventListener("Stage_ResultsUnloaded", stageDataHandler);
                s.removeEventListener("Stage_StandingsRequested", stageDataHandler);
                s.removeEventListener("Stage_StandingsUnloaded", stageDataHandler);
                s.removeEventListener("Stage_TimeTrialResultsRequested", stageDataHandler);
                s.removeEventListener("Stage_TimeTrialResultsUnloaded", stageDataHandler);
                s.course.removeEventListener("Course_RouteRequested", stageDataHandler);
            }
            tour.removeEventListener("Tour_TweetsRequested", tourDataHandler);
            tour.removeEventListener("Tour_TweetsUnloaded", tourDataHandler);
            tour.removeEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
            tour.removeEventListener("Tour_VideosRequested", tourDataHandler);
            tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", liveDataChangedHandler);
        }

        // tour is cleared before Tracker_TourUnloaded is sent, so listeners see no current tour.
        // The event still carries the old one. oldTour.unloading() runs only after listeners are
        // notified.
        Tour oldTour = tour;
        tour = null;

        if (oldTour != null) {
            dispatchEvent(new TourEvent(oldTour, "Tracker_TourUnloaded"));
            oldTour.unloading();
            System.out.println("Tracker.TourUnloaded");
        }
    }

    /**
     * Clears tourLoading so a later load() is not blocked. The previous tour stays unloaded.
     */
    private void configError() {
        if (sDebug) LogUtils.log("config error");
        tourLoading = false;
        dispatchEvent("Tracker_ConfigError");
    }

    /**
     * Runs after the config is available. It applies config settings to every loader before
     * versions are loaded and Tracker_ConfigLoaded is sent.
     */
    private void configLoaded() {
        if (sDebugLoad) LogUtils.log("Tracker.configLoaded");
        configLoaded = true;

        if (sDebugLoad) LogUtils.log("Tracker.loadGeo");

        if (sDebug) LogUtils.log("loading geo");

        geoChecker.loadCountryCode();

        updateVersionsDelay();

// set some general settings according to the config file
        ImageCache.sLocalDirectory = config.localImagesRoot + "images";
        ImageCache.sRemoteDirectory = config.remoteImagesURL;

        useVersionManager = config.useVersions;

// connect up the versions checkers
        if (useVersionManager) {
            tourLoader.setVersionsManager(versionsManager);
            gpsLoader.setVersionsManager(versionsManager);
            playsLoader.setVersionsManager(versionsManager);
            reportsLoader.setVersionsManager(versionsManager);
            resultsLoader.setVersionsManager(versionsManager);
            standingsLoader.setVersionsManager(versionsManager);
            provisionalResultsLoader.setVersionsManager(versionsManager);
            fantasyStandingsLoader.setVersionsManager(versionsManager);
            timeTrialResultsLoader.setVersionsManager(versionsManager);
            paramsLoader.setVersionsManager(versionsManager);
            twitterLoader.setVersionsManager(versionsManager);
            photosLoader.setVersionsManager(versionsManager);
            videosLoader.setVersionsManager(versionsManager);
            breakInfosLoader.setVersionsManager(versionsManager);
            tourVideosLoader.setVersionsManager(versionsManager);
        }

// set up the tourloader's templates...
        tourLoader.tourTemplate = config.tourTemplate;
        tourLoader.stageTemplate = config.stageTemplate;
        tourLoader.teamsTemplate = config.teamsTemplate;

// set up the plays loader
        playsLoader.template = config.playsTemplate;
        playsLoader.delay = config.playsDelay;

// set up the reports loader
        reportsLoader.template = config.reportsTemplate;
        reportsLoader.delay = config.reportsDelay;

// set up the timeTrial
        timeTrialResultsLoader.template = config.timeTrialResultsTemplate;
        timeTrialResultsLoader.delay = config.timeTrialResultsDelay;

// set up the results loader
        resultsLoader.template = config.resultsTemplate;
        resultsLoader.delay = config.resultsDelay;

// set up the standings loaders...
        standingsLoader.stageTemplate = config.resultsTemplate;
        standingsLoader.template = config.standingsTemplate;
        standingsLoader.delay = config.standingsDelay;

        provisionalResultsLoader.template = config.provisionalResultsTemplate;
        // Provisional results share the standings delay.
        provisionalResultsLoader.delay = config.standingsDelay;

        fantasyStandingsLoader.template = config.fantasyStandingsTemplate;

        gpsLoader.template = config.gpsTemplate;
        gpsLoader.delay = config.gpsDelay;

// set up the photo loaders
        photosLoader.delay = config.photoDelay;
        photosLoader.template = config.photosTemplate;

        videosLoader.delay = config.videoDelay;
        videosLoader.template = config.videosTemplate;

        breakInfosLoader.delay = config.breakInfosDelay;
        breakInfosLoader.template = config.breakInfosTemplate;

        tourVideosLoader.template = config.tourVideosTemplate;

// set up the twitter loader...
        twitterLoader.template = config.twitterURL;
        twitterLoader.delay = config.twitterDelay;

        // A user-selected language overrides the language field. Setting one also turns on
        // translated languages.
        tourLoader.setLanguage(getUserSelectedLanguage() != null ? getUserSelectedLanguage() : language);
        tourLoader.useTranslatedLanguages = getUseTranslatedLanguages() || getUserSelectedLanguage() != null;

        // Analytics is initialised once per Tracker, not on every reload.
        if (!analyticsSetUp) {
            Analytics.initNielsen(config.nielsenServer, config.nielsenAccount, config.nielsenBaseURL);
            Analytics.initAdobeMobile();
            Analytics.initGoogleProfile(config.analyticsProfile);
            Analytics.initFirebase(config.useFirebaseAnalytics);
            analyticsSetUp = true;
        }

        // Skipped when the URL is empty. unloadTour never clears appParamsStarted, so reloads do
        // not restart this loader. Once started, it retries forever.
        if (config.appParamsURL.length() > 0 && !appParamsStarted) {
            if (sDebugLoad) LogUtils.log("Tracker.loadAppParams");
            appParamsStarted = true;
            appParamsHasLoaded = false;

            XMLLoader loader = appParamsLoader;
            loader.loadString(config.appParamsURL, appParams, XMLLoader.RetryForever, config.appParamsDelay, config.appParamsDelay, null, 0, config.appParamsDelay, 15);
        }

        useVersionManager = true;
        loadVersions();
        dispatchEvent("Tracker_ConfigLoaded");
        if (!useVersionManager) {
            versionsManagerLoaded();
        }
    }

}
