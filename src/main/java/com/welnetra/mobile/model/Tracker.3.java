package com.welnetra.mobile.model;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.ArrayList;

/**
 * Singleton that owns the data loaders, parameter dictionaries, geo checker and purchase managers.
 * It forwards their events to the tour and stages, and re-announces some as "Tracker_" events.
 */
public class Tracker extends EventDispatcher {

	private static Tracker instance = null;
	public Config config = null;
	public boolean geoOkay = false;
	public boolean userCanSeeCommentaryFree = false;
	public boolean userCanSeeRiderDataFree = false;
	public boolean userCanSeeTimeInBreaksFree = false;
	public boolean userCanSeeVideoReplayFree = false;
	public boolean userCanSeeLiveVideoFree = false;
	public boolean userCanSeeTimeTrialResultsFree = false;
	public boolean userCanSeeGpsFree = false;
	public boolean userCanSeeDataReplayFree = false;
	public boolean userCanSeeVirtualStandingsFree = false;
	public boolean userCanSeeAnalysisFree = false;
	public boolean userCanSeeProvisionalResultsFree = false;
	public boolean userCanSeeFantasyFree = false;
	public boolean userCanSeeStageWinsFree = false;
	public boolean userCanSeeGradientsFree = false;
	public boolean userCanSeeRouteAnimationFree = false;
	public boolean userCanSeeFavoritesFree = false;
	public boolean userCanSeeNotificationsFree = false;
	public boolean proUserCanSeeRoutesFree = true;
	public boolean proUserCanSeeRidersFree = true;
	public boolean proUserCanSeeResultsFree = true;
	public boolean analysisRequiresMega = false;
	public boolean dataReplayRequiresMega = true;
	public boolean virtualStandingsRequiresMega = false;
	public boolean provisionalResultsRequiresMega = false;
	public boolean riderDataRequiresMega = false;
	public boolean timeInBreaksRequiresMega = false;
	public boolean fantasyRequiresMega = true;
	public boolean chatRequiresUpgrade = true;
	public boolean chatRequiresMega = true;
	public boolean stageWinsRequiresMega = false;
	public boolean hackToPreventResettingMoreTabDuringReload = false;
	public boolean hasHomeTab = false;
	public ArrayList<Tour> toursOldToNew = new ArrayList<Tour>();
	public boolean loginRequired = false;
	public boolean loginRequiredForVideos = false;
	public boolean loginRequiredForVideoReplay = false;
	public boolean liveUpdatesRequireLogin = false;
	int numMarkersPassedDuringReplay = 0;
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
	AppParamsListener appParamsListener = new AppParamsListener();
	RouteLoaderHandler routeLoaderHandler = new RouteLoaderHandler();
	GeoListener geoListener = new GeoListener();
	TickTockHandler tickTockHandler = new TickTockHandler();
	VideoPurchaseListener videoPurchaseListener = new VideoPurchaseListener();
	TourVideosLoaderHandler tourVideosLoaderHandler = new TourVideosLoaderHandler();
	TipPurchaseListener tipPurchaseListener = new TipPurchaseListener();
	LiveDataChangedHandler liveDataChangedHandler = new LiveDataChangedHandler();
	private boolean useLocalHostForData = false;
	private String[] appLanguages = {};
	private String language = "en";
	private boolean geoLoadedAnnounced = false;
	private String appName = "";
	private boolean metric = true;
	private boolean metricLoaded = false;
	private boolean metricDefaultValue = true;
	private String forcedLanguage = "";
	private long originalVersionsDelay = 0;
	private boolean lastFantasyRegistrationValue = false;
	private boolean lastOfficialFantasyRegistrationValue = false;
	private boolean haveInitializedFantasyRegistrationValue = false;
	private KeyValueDictionary debugParams = new KeyValueDictionary();
	private boolean updatesStoppedReported = false;
	private long lastUpdateTime = 0;
	private boolean hasInAppPurchases = false;
	private final String FreeTrial_DaysUsed_Key = "FreeTrial_DaysUsed";
	private final String FreeTrial_DaysReported_Key = "FreeTrial_DaysReported";
	private IEventListener subscriptionDetailsListener = new SubscriptionDetailsListener();
	private IEventListener subscriptionReturnedListener = new SubscriptionReturnedListener();
	private IEventListener subscriptionExpiredListener = new SubscriptionExpiredListener();
	private IEventListener subscriptionTransactionCompletedListener = new SubscriptionTransactionCompletedListener();
	private IEventListener subscriptionPurchaseSuccessfulListener = new SubscriptionPurchaseSuccessfulListener();
	private IEventListener subscriptionPurchaseFailedListener = new SubscriptionPurchaseFailedListener();
	private IEventListener subscriptionRestoreSuccessfulListener = new SubscriptionRestoreSuccessfulListener();
	private IEventListener subscriptionRestoreFailedListener = new SubscriptionRestoreFailedListener();
	private IEventListener todaysStageChangedListener = new TodaysStageChangedListener();
	private boolean liveUpdatesEnabled = true;
	/**
	 * 5 * 1000 = 5000 ms.
	 */
	private long minimumReplayLiveWindow = 5 * 1000;
	/**
	 * 15 * 1000 = 15000 ms.
	 */
	private long minimumReplayTimeChange = 15 * 1000;
	private long replayTime = 0;
	private boolean replayActive = false;
	private boolean userReplayActive = false;
	private String whatIsInControlOfReplay = "";
	private double replaySpeed = 1.0;
	private long replayTimerStartTime = 0;
	/**
	 * 1000 * 5 = 5000 ms.
	 */
	private long replayTimerDelay = 1000 * 5;
	private double _userClickedAtDistanceReplayAvailablePendingDistance = 0;
	private Stage _userClickedAtDistanceReplayAvailablePendingStage = null;
	private boolean _replayPaused = false;
	// Repeats a pending click once the stage has found out whether replay is available
	IEventListener replayAvailableListener = new IEventListener() {
		public void handleEvent(Event e) {
			// The listener removes itself before retrying, so each registration handles at most
			// one availability change. The pending stage must be non-null whenever this fires.
			_userClickedAtDistanceReplayAvailablePendingStage.removeEventListener("Stage_ReplayAvailableChanged",
					replayAvailableListener);
			userClickedAtDistance(_userClickedAtDistanceReplayAvailablePendingDistance,
					_userClickedAtDistanceReplayAvailablePendingStage);
			_userClickedAtDistanceReplayAvailablePendingStage = null;
			_userClickedAtDistanceReplayAvailablePendingDistance = 0;
		};
	};
	private AtomLoader atomLoader;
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
	boolean networkConnected;
	boolean useVersionManager;
	boolean shouldPreloadData;
	boolean tourHasLoaded;
	boolean everythingHasLoaded;
	boolean paramsHasLoaded;
	boolean tourLoading;
	private PurchaseManager videoPurchaseManager;
	private PurchaseManager subscriptionPurchaseManager;
	private PurchaseManager tipPurchaseManager;
	boolean appParamsHasLoaded;

	/**
	 * The singleton is created lazily, and the class-level lock keeps concurrent first calls from
	 * building two instances.
	 */
	public static Tracker getInstance() {
		synchronized (Tracker.class) {
			if (instance == null)
				instance = new Tracker();
			return instance;
		}
	}

	private Tracker() {
		atomLoader = null;
		config = Config.getInstance();
		versionsManager = new VersionsManager();
		tourLoader = new TourLoader();
		standingsLoader = new StandingsLoader();
		provisionalResultsLoader = new ProvisionalResultsLoader();
		fantasyStandingsLoader = new FantasyStandingsLoader();
		fantasySeasonStandingsLoader = new FantasyStandingsLoader();
		resultsLoader = new ResultsLoader();
		playsLoader = new PlaysLoader();
		reportsLoader = new ReportsLoader();
		photosLoader = new PhotosLoader();
		videosLoader = new VideosLoader();
		tourVideosLoader = new TourVideosLoader();
		breakInfosLoader = new BreakInfosLoader();
		gpsLoader = new GpsLoader();
		timeTrialResultsLoader = new TimeTrialResultsLoader();
		twitterLoader = new TweetsLoader();
		params = new KeyValueDictionary();
		paramsLoader = new KeyValueLoader();
		appParams = new KeyValueDictionary();
		// appParams is wired in the constructor, unlike params, which waits for addListeners.
		// App-param changes and loads are handled even if addListeners is never called.
		appParams.addEventListener("KeyValueDictionary_Changed", appParamsListener);
		appParamsLoader = new KeyValueLoader();
		appParamsLoader.addEventListener("KeyValueLoader_Loaded", appParamsListener);
		appParamsLoader.addEventListener("KeyValueLoader_Error", appParamsListener);
		// Loaded app params are cached under "app_params".
		appParamsLoader.localCacheDirectory = "app_params";
		geoChecker = new GeoChecker();
		// geoOkay starts true here, overriding the field's false default.
		geoOkay = true;
		metric = true;
		networkConnected = true;
		useVersionManager = true;
		shouldPreloadData = true;
		tourHasLoaded = false;
		everythingHasLoaded = false;
		paramsHasLoaded = false;
		tourLoading = false;
		videoPurchaseStatus = 0;
		videoPurchaseManager = new PurchaseManager("video");
		subscriptionPurchaseStatus = 0;
		subscriptionPurchaseManager = new PurchaseManager("subscriptions");
		tipPurchaseManager = new PurchaseManager("tip");
		// Tip purchases may be repeated, unlike video and subscription purchases, which keep the
		// manager default.
		tipPurchaseManager.multiplePurchasesOkay = true;
		// This starts true, unlike the other load flags set just above.
		appParamsHasLoaded = true;
		// The first-use time is recorded only when getTimeFirstUsed reports 0, so later
		// constructions keep the earlier value.
		if (getTimeFirstUsed() == 0)
			setTimeFirstUsed(System.currentTimeMillis());
	}

	/**
	 * The given list's elements are copied in, replacing any earlier tours, and the caller's list
	 * object is not kept. The event fires only after the copy, so listeners see the full new list.
	 */
	public void toursLoaded(ArrayList<Tour> list) {
		toursOldToNew.clear();
		toursOldToNew.addAll(list);
		dispatchEvent("Tracker_ToursLoaded");
	}

	public boolean getLoginSuccessful() {
		return UserDefaults.getInstance().getBoolean("loginSuccessful", false);
	}

	public void setLoginSuccessful(boolean b) {
		UserDefaults.getInstance().setBoolean("loginSuccessful", b);
		setLiveUpdatesEnabled(b);
		// The flag is stored and the statuses updated before "LoginChanged" goes out, so listeners
		// read the new state. A successful login sets the same 3 that VideoPurchaseListener sets
		// after a good purchase.
		setSubscriptionPurchaseStatus(b ? 3 : 1);
		dispatchEvent("LoginChanged");
	}

	public void loginRequested() {
		dispatchEvent("LoginRequested");
	}

	public void logoutRequested() {
		dispatchEvent("LogoutRequested");
	}

	/**
	 * Apart from the appParams wiring in the constructor, handlers are attached only here. Loader
	 * events fired before this call reach no Tracker handler.
	 */
	void addListeners() {
		config.addEventListener("Config_Error", loadingHandler);
		config.addEventListener("Config_Loaded", loadingHandler);
		versionsManager.addEventListener("VersionsManager_Error", loadingHandler);
		versionsManager.addEventListener("VersionsManager_Loaded", loadingHandler);
		versionsManager.addEventListener("VersionsManager_Updated", loadingHandler);
		versionsManager.addEventListener("VersionsManager_UpdatingFile", loadingHandler);
		tourLoader.addEventListener("TourLoader_Error", loadingHandler);
		tourLoader.addEventListener("TourLoader_Loaded", loadingHandler);
		tourLoader.addEventListener("TourLoader_RouteLoaded", routeLoaderHandler);
		tourLoader.addEventListener("TourLoader_RouteEmpty", routeLoaderHandler);
		standingsLoader.addEventListener("StandingsLoader_StandingsLoaded", standingsLoaderHandler);
		standingsLoader.addEventListener("StandingsLoader_StageStandingsLoaded", standingsLoaderHandler);
		provisionalResultsLoader.addEventListener("ProvisionalResultsLoader_ProvisionalResultsLoaded", provisionalResultsLoaderHandler);
		fantasyStandingsLoader.addEventListener("FantasyStandingsLoader_StandingsLoaded", fantasyStandingsLoaderHandler);
		// fantasyStandingsLoader and fantasySeasonStandingsLoader are the same class and fire the
		// same event type, so the two handlers are told apart only by which instance each is
		// registered on.
		fantasySeasonStandingsLoader.addEventListener("FantasyStandingsLoader_StandingsLoaded", fantasySeasonStandingsLoaderHandler);
		resultsLoader.addEventListener("ResultsLoader_ResultsLoaded", stageLoaderHandler);
		playsLoader.addEventListener("PlaysLoader_PlaysLoaded", stageLoaderHandler);
		reportsLoader.addEventListener("ReportsLoader_ReportsLoaded", stageLoaderHandler);
		photosLoader.addEventListener("PhotosLoader_PhotosLoaded", stageLoaderHandler);
		videosLoader.addEventListener("VideosLoader_VideosLoaded", stageLoaderHandler);
		breakInfosLoader.addEventListener("BreakInfosLoader_BreakInfosLoaded", stageLoaderHandler);
		// tourVideosLoader fires the same "VideosLoader_VideosLoaded" type as videosLoader;
		// registering on the instance is what sends tour videos to the tour rather than to a
		// stage.
		tourVideosLoader.addEventListener("VideosLoader_VideosLoaded", tourVideosLoaderHandler);
		gpsLoader.addEventListener("GpsLoader_Gpsloaded", stageLoaderHandler);
		timeTrialResultsLoader.addEventListener("TimeTrialResultsLoader_TimeTrialResultsLoaded", stageLoaderHandler);
		params.addEventListener("KeyValueDictionary_Changed", paramsListener);
		paramsLoader.addEventListener("KeyValueLoader_Error", paramsListener);
		paramsLoader.addEventListener("KeyValueLoader_Loaded", paramsListener);
		geoChecker.addEventListener("GeoChecker_Loaded", geoListener);
		geoChecker.addEventListener("GeoChecker_Error", geoListener);
		videoPurchaseManager.addEventListener("PurchaseManager_TransactionCompleted", videoPurchaseListener);
		subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_PurchaseSuccessful", subscriptionPurchaseSuccessfulListener);
		subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_PurchaseFailed", subscriptionPurchaseFailedListener);
		subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_RestoreSuccessful", subscriptionRestoreSuccessfulListener);
		subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_RestoreFailed", subscriptionRestoreFailedListener);
		subscriptionPurchaseManager.addEventListener("PurchaseManager_TransactionCompleted", subscriptionTransactionCompletedListener);
		subscriptionPurchaseManager.addEventListener("PurchaseManager_ProductDetailsAvailable", subscriptionDetailsListener);
		subscriptionPurchaseManager.addEventListener("PurchaseManager_PurchaseReturned", subscriptionReturnedListener);
		subscriptionPurchaseManager.addEventListener("InAppPurchaseManager_SubscriptionExpired", subscriptionExpiredListener);
		tipPurchaseManager.addEventListener("PurchaseManager_TransactionCompleted", tipPurchaseListener);
		// Tracker listens to its own tick event, so whatever dispatches "Tracker_TickTock" drives
		// the periodic checks below.
		addEventListener("Tracker_TickTock", tickTockHandler);
	}

	class StandingsLoaderHandler implements IEventListener {
		/**
		 * These handlers use tour directly, so it must be set before the loaders report.
		 */
		public void handleEvent(Event e) {
			// Tour-wide standings go to tour. Stage standings arrive as a StageEvent that carries
			// its stage.
			if (e.type.equals("StandingsLoader_StandingsLoaded"))
				tour.standingsLoaded((Standings) e.data);
			else if (e.type.equals("StandingsLoader_StageStandingsLoaded"))
				((StageEvent)e).stage.standingsLoaded((Standings)e.data);
		}
	}

	class ProvisionalResultsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("ProvisionalResultsLoader_ProvisionalResultsLoaded"))
				tour.provisionalResultsLoaded((ProvisionalResults) e.data);
		}
	}

	class FantasyStandingsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("FantasyStandingsLoader_StandingsLoaded"))
				tour.fantasyStandingsLoaded((FantasyStandings) e.data);
		}
	}
	
	class FantasySeasonStandingsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("FantasyStandingsLoader_StandingsLoaded"))
				tour.fantasySeasonStandingsLoaded((FantasyStandings) e.data);
		}
	}

	class ParamsListener implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("KeyValueLoader_Error"))
				paramsError();
			else if (e.type.equals("KeyValueLoader_Loaded"))
				paramsLoaded();
			else if (e.type.equals("KeyValueDictionary_Changed"))
				paramsChanged();
		}
	}

	class AppParamsListener implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("KeyValueLoader_Loaded"))
				appParamsLoaded();
			else if (e.type.equals("KeyValueDictionary_Changed"))
				appParamsChanged();
			else if (e.type.equals("KeyValueLoader_Error"))
				appParamsError();
		}
	}

	class RouteLoaderHandler implements  IEventListener {
		public void handleEvent(Event e) {
			// The cast runs before the type check, so every event routed to this handler must be a
			// StageEvent.
			Stage s = ((StageEvent)e).stage;

			// An empty route is reported separately so the course can tell a route that loaded
			// empty from one that never loaded.
			if (e.type.equals("TourLoader_RouteLoaded"))
				s.course.setRoute((CoursePoint[])e.data);
			else if (e.type.equals("TourLoader_RouteEmpty"))
				s.course.setRouteLoadedButEmpty();
		}
	}

	class GeoListener implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("GeoChecker_Error"))
				geoError();
			else if (e.type.equals("GeoChecker_Loaded"))
				geoLoaded();
		}
	}

	class TickTockHandler implements IEventListener {
		public void handleEvent(Event e) {
			// These four checks run in this order on every tick.
			updateTodaysStage();
			updateVersionsDelay();
			updateFantasyRegistration();
			lookForServerIssues();
		}
	}
	
	class VideoPurchaseListener implements IEventListener {
		public void handleEvent(Event e) {
			// A completed transaction changes the status only when the purchase manager reports it
			// okay. Otherwise the status is left as it was.
			if (videoPurchaseManager.purchaseOkay())
				setVideoPurchaseStatus(3);
		}
	}

	class TourVideosLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("VideosLoader_VideosLoaded"))
				tour.videosLoaded((ArrayList) e.data);
		}
	}

	class TipPurchaseListener implements IEventListener {
		public void handleEvent(Event e) {
			dispatchEvent("Tracker_TipTransactionCompleted");
		}
	}

	class LiveDataChangedHandler implements IEventListener {
		public void handleEvent(Event e) {
			dispatchEvent("Tracker_UserCanSeeLiveDataChanged");
		}
	}

	private class SubscriptionDetailsListener implements IEventListener {
		public void handleEvent(Event e) {
			dispatchEvent("Tracker_SubscriptionDetailsAvailable");
		}
	}

	private class SubscriptionPurchaseSuccessfulListener implements IEventListener {
		public void handleEvent(Event e) {
			// The purchase is recorded before the event fires, so listeners see it already set.
			setPurchaseHasBeenMadeAtSomePoint(true);
			dispatchEvent("Tracker_SubscriptionPurchaseSuccessful");
		}
	}

}
