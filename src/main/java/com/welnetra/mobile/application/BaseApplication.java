/*
 * Runs the app's startup and lifecycle around the Tracker singleton. load() copies bundled assets
 * in the background and then hands off to initializePartTwo, which picks the tour to load and
 * subscribes to more Tracker events. TrackerListener routes those events to handlers that update
 * splash messages, image caches, notification tags, adverts and the welcome or launch screen. The
 * hosting activity supplies an IApplicationDelegate through initialize() and releases it with
 * disconnect(); most UI calls go through that delegate and are skipped while it is null. Once-only
 * alerts, welcome-page state, reload throttling and trial reporting are kept in UserDefaults keys,
 * and the ISponsorHelper methods resolve sponsor names, URLs and images from tour properties, a
 * lazily built ImageCache and app resources.
 */
package com.welnetra.mobile.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.parse.Parse;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.WebViewActivity;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.Appirator;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.ISponsorHelper;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.NotificationHelper;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.views.ToastView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BaseApplication extends Application implements IActivityProvider, ISponsorHelper {
	/**
	 * Set by both constructors and by onCreate, so the most recently constructed or created
	 * instance wins; getInstance() with no context returns null until one of those has run.
	 */
	private static BaseApplication instance;
	/**
	 * sDebug gates the LogUtils calls in the lifecycle methods and activity setters; sDebugLoad is
	 * not read anywhere in this class.
	 */
	public static boolean sDebug = false, sDebugLoad = true;
	private IApplicationDelegate delegate;
	/**
	 * getActivity() prefers currentActivity and falls back to rootActivity; both are cleared only
	 * by the matching clear method, and only when the same instance is passed.
	 */
	private Activity currentActivity = null;
	/**
	 * setCurrentActivity appends to this list and skips entries it already holds;
	 * getKnownActivities hands out the live list, not a copy.
	 */
	private ArrayList<Activity> knownActivities = new ArrayList<>();
	private Activity rootActivity = null;
	private ImageCache sponsorImageCache;
	/**
	 * These flags are passed to AssetsManager.copyAssetsInBackground by load(), so they only take
	 * effect if they are set before load() first runs.
	 */
	public boolean deleteDataFirstTime = true, deleteToursXML = false, replaceTourFiles = false, alwaysCopyConfigAndExtras = false;
	public boolean alwaysDeleteUserDefaults = false, replaceTourFilesOnMajorReleases = false;
	private AssetsManager _assetsManager;
	public String toursXmlRoot = "";
	public String debugToursURL = "", languageTourInfoString = "", defaultTourLanguage = "en";
	/**
	 * These display options are copied into ToursManager only when loadTours creates it, so later
	 * changes to them do not reach an existing manager.
	 */
	public Boolean showToursInPerfectOrder = false, showToursOldToNew = false, hideYearInToursList = true;
	public Boolean hideFlagsInToursList = false, showToursInOriginalOrder = false;
	/**
	 * Also copied once into ToursManager; enterDebugMode raises it to 365 * 24 = 8760 hours, which
	 * only affects a manager created after that call.
	 */
	public long hoursToRememberLastTourID = 24;
	/**
	 * The button URL fields are last-resort defaults; the getters first try sponsor info and then
	 * the Android-specific params.
	 */
	public String sponsorImagesURL = null, leftButtonTouchedTitle = "Tour Tracker", leftButtonTouchedURL = null, rightButtonTouchedTitle = "Tour Tracker";
	public String rightButtonTouchedURL = null, defaultWelcomePageURL = null, defaultWelcomeVideoURL = null, defaultLaunchPageURL = null, defaultLaunchVideoURL = null;
	public boolean imageAdvertsDisabled = false;
	public String packageName = "", androidAppURL = "", appleID = "", webAppURL = "", reviewURL = "";
	public Boolean showCloseButtonOnAdverts = true;
	public boolean showSplashMessages = true, showSplashSpinner = false, sayLoadingSeasonData = false;
	public boolean showLiveOrNotInRaceList = false, showTeamOrProInRaceList = false, onlySelectLiveCoverageTours = false;
	public boolean addYearsAsSections = true, reloadOnNextActivate = false;
	public long debugTourID = 0;
	private AdvertisementManager advertisementManager;
	/**
	 * applicationLoaded is set only in tourLoaded(boolean), and initialize() uses it to choose
	 * between one-time setup and reconnecting the existing managers.
	 */
	private boolean applicationLoaded, brandingImagesDone, forceToursURL, userEnteredDebugMode, _goBackEnabled = false;
	private boolean showingCover = false, loadingUserSelectedTour = false, haveCachedTourImages = false, hasBeenDeactivated = false;
	public boolean alwaysShowWelcomePage = false;
	/**
	 * An empty tag list turns off the notification prompt completely, because
	 * shouldPromptUserForNotifications returns false when it has no entries.
	 */
	public ArrayList<String> promptUserForNotificationsTags = new ArrayList<>();
	/**
	 * Given in seconds and multiplied by 1000 before scheduling, so the default of 15 waits 15000
	 * ms.
	 */
	public long promptUserForNotificationsDelay = 15;
	public boolean promptUserForNotifications = true, disableAdvertisingWithPurchase = true, disableAdvertisingDuringTrial = true;
	public Boolean useFirebaseNotifications = false, updateVisibleNotificationsFromTour = true;
	public String showTabsAlertForUpdateToVersion = "";
	public boolean showCalendarPromptAtLaunch = false;
	/**
	 * Seconds to wait after the welcome screen closes before the post-welcome steps run;
	 * welcomeScreenClosed multiplies it by 1000, so 2 gives 2000 ms.
	 */
	public long delayAfterWelcomePage = 2;
	public boolean giveFreeloadersOneMoreTrial = false;
	/**
	 * Each of these makes its work happen once per process: the post-welcome steps, the conversion
	 * report after it succeeds, and the time-machine restart check.
	 */
	private boolean haveDonePostWelcomePageStuff, haveCalledGoogle, haveCheckedForTimeMachineAtLaunch;
	private SuspendNotificationsHandler suspendNotificationsHandler = new SuspendNotificationsHandler();
	private UpdatesStoppedHandler updatesStoppedHandler = new UpdatesStoppedHandler();
	private SubscriptionExpiredHandler subscriptionExpiredHandler = new SubscriptionExpiredHandler();
	private SubscriptionUpdatedHandler subscriptionUpdatedHandler = new SubscriptionUpdatedHandler();
	private BuySubscriptionNewAlertHandler buySubscriptionNewAlertHandler = new BuySubscriptionNewAlertHandler();
	/**
	 * Fired when an updates toast finishes; it clears showingUpdateAlert so that updatesStopped
	 * and updatesStarted can show a toast again.
	 */
	private IEventListener updateAlertDoneListener = new IEventListener() {
		@Override
		public void handleEvent(Event e) {
			showingUpdateAlert = false;
		}
	};
	/**
	 * pendingExpiredAlert is set by SubscriptionExpiredHandler and consumed in
	 * updateSubscriptionStatus, which shows the expired alert instead of the generic
	 * subscription-required one.
	 */
	private boolean showingUpdateAlert = false, pendingExpiredAlert = false;
	/**
	 * Holds the d/M/yy date of the last trial-status report, so trial alerts fire at most once per
	 * calendar day within this process.
	 */
	private String dayTrialStatusReported = "";

	private IEventListener trackerListener = new TrackerListener();

	/**
	 * One listener instance is registered for twelve Tracker event types in performOneTimeSetup
	 * and dispatches on the type string; any other type is ignored.
	 */
	private class TrackerListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			if (e.type.equals("Tracker_ParamsChanged")) {
				paramsChanged();
			} else if (e.type.equals("Tracker_VersionsUpdatingFile")) {
				versionsUpdating();
			} else if (e.type.equals("Tracker_VersionsLoaded")) {
				versionsLoaded();
			} else if (e.type.equals("Tracker_ConfigLoaded")) {
				configLoaded();
			} else if (e.type.equals("Tracker_ConfigError")) {
				configError();
			} else if (e.type.equals("Tracker_TourError")) {
				tourError();
			} else if (e.type.equals("Tracker_TourLoaded")) {
				tourLoaded();
			} else if (e.type.equals("Tracker_TourUnloading")) {
				tourUnloading();
			} else if (e.type.equals("Tracker_ReloadRequired")) {
				reloadRequired();
			} else if (e.type.equals("Tracker_LoadTourRequested")) {
				loadTourRequested(e);
			} else if (e.type.equals("Tracker_GeoLoaded")) {
				geoLoaded();
			} else if (e.type.equals(Tracker.ReplayActiveChanged)) {
				replayActiveChanged();
			}
		}
	};
	private IEventListener toursErrorListener = new ToursErrorListener();

	/**
	 * Fired by ToursManager when the tours list cannot be loaded; the only effect is a splash
	 * message.
	 */
	private class ToursErrorListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			showSplashMessage(R.string.unable_to_load_tours_file_message);
		}
	}

	private IEventListener tourSelectedListener = new TourSelectedListener();

	/**
	 * A null Tour in the event data is ignored; the cover is raised only if a tour is already
	 * shown, so on first load the splash stays visible instead.
	 */
	private class TourSelectedListener implements IEventListener {

		@Override
		public void handleEvent(Event e) {
			Tour tour = (Tour) e.data;
			if (tour != null) {
				if (getTour() != null) {
					showCover(true);
				}
				getTracker().loadWithConfigAndTourID(tour.tour_id);
			}
		}
	}

	/**
	 * Added to the tour only on the tourLoaded path that runs the final steps immediately, and
	 * removed in tourUnloading, so the pause check re-runs when today's stage changes.
	 */
	private IEventListener todaysStageChangedListener = new IEventListener() {
		@Override
		public void handleEvent(Event e) {
			checkForPauseStuff();
		}
	};
	private IEventListener reloadAlertListener = new ReloadAlertListener();

	/**
	 * Yes reloads now; any other button defers the reload by setting reloadOnNextActivate instead
	 * of dropping it.
	 */
	private class ReloadAlertListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			if (e.type.equals(Alert.YesClicked)) {
				reload();
			} else {
				reloadOnNextActivate = true;
			}
		}
	}

	private IEventListener welcomeScreenListener = new WelcomeScreenListener();

	private class WelcomeScreenListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			welcomeScreenClosed();
		}
	}

	private IEventListener brandingLoadedListener = new BrandingLoadedListener();

	/**
	 * AdvertisementManager fires this once branding images are ready. brandingImagesDone must be
	 * set first, because updateSubscriptionStatus returns early until it is true. The handler
	 * reads getTour() without a null check, so it relies on a tour being loaded.
	 */
	private class BrandingLoadedListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			brandingImagesDone = true;
			tourCompletelyLoaded();
			updateSubscriptionStatus();
			promptUserForNotificationsIfNeeded();
			if (getTour().fantasyInfo.riderWasRemovedDuringLoad && !getTour().fantasyInfo.getTeamIsRegistered()) {
				Alert.showAlert(getActivity(), R.string.fantasy_riders_removed);
			}
		}
	}

	/**
	 * Non-null while an about view or a welcome or launch screen is up; the welcome path stores a
	 * plain Object as a marker. While it is set, showAboutView and showWelcomeOrLaunchScreen do
	 * nothing and the notification prompt is held back.
	 */
	private Object currentAboutView = null;
	private IEventListener aboutViewListener = new AboutViewListener();

	private class AboutViewListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			aboutViewClosed();
		}
	}

	/**
	 * Created lazily by loadTours; while it is null, getTours returns an empty list and
	 * getActiveTourIndex returns -1.
	 */
	private ToursManager toursManager;
	private Appirator appirator;
	/**
	 * Uses getCurrentActivity() rather than getActivity(), so with no current activity both target
	 * methods return without acting.
	 */
	private IEventListener appiratorListener = new IEventListener() {
		@Override
		public void handleEvent(Event e) {
			if (e.type.equals(Appirator.EmailSupport)) {
				sendSupportEmail(getCurrentActivity());
			} else if (e.type.equals(Appirator.RateApplication)) {
				showRatingPage(getCurrentActivity());
			}
		}
	};
	/**
	 * Shown when the Tracker reports that a subscription covered from outside has expired.
	 */
	private IEventListener outsideExpiredListener = new IEventListener() {
		@Override
		public void handleEvent(Event e) {
			Alert.showAlert(getActivity(), StringHelper.appendSeeWelneTraUpgrades(R.string.partner_alert_expired));
		}
	};

	/**
	 * Implemented by the activity that hosts the main UI; BaseApplication forwards splash, cover,
	 * title, advert views, toast and navigation requests to it.
	 */
	public interface IApplicationDelegate {
		void showSplashMessage(String message);

		void showSplashSpinner(boolean show);

		void showCover(boolean show);

		void tourLoaded();

		void tourUnloading();

		void setTitle(String title);

		void setGoBackEnabled(boolean enabled);

		void appReady();

		void setSearchEventListener(IEventListener eventListener);

		ViewGroup getAdvertisementContainerView();

		View getAdvertisementSeparator();

		ImageButton getAdvertisementCloseButton();

		ToastView getToastView();

		void navigateToPath(String path);

		boolean switchToTourAndNavigateToPath(long tourID, String path);

		void notificationReceived(String alert, String body, String url, String pageTitle, long count, boolean launchedApp);
	}

	///////////////////////////////////////////
	// Delegate methods
	///////////////////////////////////////////
	public void navigateToPath(String path) {
		// Unlike most forwarding methods in this class, these three do not check for a null
		// delegate, so they must only be called between initialize() and disconnect().
		delegate.navigateToPath(path);
	}

	public boolean switchToTourAndNavigateToPath(long tourID, String path) {
		return delegate.switchToTourAndNavigateToPath(tourID, path);
	}

	public void notificationReceived(String alert, String body, String url, String pageTitle, long count, boolean launchedApp) {
		delegate.notificationReceived(alert, body, url, pageTitle, count, launchedApp);
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void userInterfaceIsReady() {
		// override if needed
	}

	/**
	 * Subclass hook called from BrandingLoadedListener after brandingImagesDone is set and before
	 * the subscription status is checked.
	 */
	protected void tourCompletelyLoaded() {
		// override if needed
	}

	public static BaseApplication getInstance() {
		return getInstance(null);
	}

	/**
	 * Builds an instance only when none exists and a context is given; the context constructor
	 * wires the shared static contexts through setContext.
	 */
	public static BaseApplication getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new BaseApplication(context);
		}
		return instance;
	}

	/**
	 * The platform calls this no-argument constructor; onCreate assigns instance again and sets
	 * the contexts.
	 */
	public BaseApplication() {
		instance = this;
	}

	public BaseApplication(Context context) {
		setContext(context);
		instance = this;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		// Every activity passed in is remembered in knownActivities, even after it stops being
		// current.
		this.currentActivity = currentActivity;
		if (!knownActivities.contains(currentActivity)) {
			knownActivities.add(currentActivity);
		}
		if (sDebug) {
			LogUtils.log("BaseAppliction.currentActivity = " + currentActivity.getClass().getSimpleName());
		}
	}

	public void clearCurrentActivity(Activity activity) {
		// Compares by identity, so an activity finishing late does not clear a newer activity that
		// has already replaced it.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	public ArrayList<Activity> getKnownActivities() {
		return knownActivities;
	}

	public Activity getRootActivity() {
		return rootActivity;
	}

	public void setRootActivity(Activity rootActivity) {
		this.rootActivity = rootActivity;
		if (sDebug) {
			LogUtils.log("BaseAppliction.rootActivity = " + rootActivity.getClass().getSimpleName());
		}
	}

	public void clearRootActivity(Activity activity) {
		if (rootActivity == activity) {
			rootActivity = null;
		}
	}

	/**
	 * Returns true when the back press is consumed. While the cover is showing the press is
	 * swallowed; otherwise it goes to the root activity, and false tells the caller to handle it
	 * itself.
	 */
	public boolean onBackPressed() {
		// android back button
		if (showingCover) {
			return true;
		}
		if (rootActivity != null) {
			rootActivity.onBackPressed();
			return true;
		}
		return false;
	}

	public boolean getExitOnBack() {
		// Persisted preference, true by default.
		return UserDefaults.getInstance().getBoolean("exitOnBack", true);
	}

	public void setExitOnBack(boolean exitOnBack) {
		UserDefaults.getInstance().setBoolean("exitOnBack", exitOnBack);
	}

	public boolean getAskOnBack() {
		// Persisted preference, true by default.
		return UserDefaults.getInstance().getBoolean("ask_before_exit", true);
	}

	public void setAskOnBack(boolean askOnBack) {
		UserDefaults.getInstance().setBoolean("ask_before_exit", askOnBack);
	}

	public boolean getKeepScreenOn() {
		// Persisted preference, false by default; performOneTimeSetup reapplies it to the window
		// at startup.
		return UserDefaults.getInstance().getBoolean("keepScreenOn", false);
	}

	public void setKeepScreenOn(boolean keepScreenOn) {
		// The window flag is changed at once on getActivity()'s window; with no activity only the
		// stored preference changes.
		UserDefaults.getInstance().setBoolean("keepScreenOn", keepScreenOn);
		if (getActivity() != null) {
			if (keepScreenOn) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	public long getMajorVersion() {
		// These three version queries go to the lazily created AssetsManager.
		return getAssetsManager().getMajorVersion();
	}

	public boolean isFirstLaunchOfMajorVersion() {
		return getAssetsManager().isFirstLaunchOfMajorVersion();
	}

	public boolean isFirstLaunchEver() {
		return getAssetsManager().isFirstLaunchEver();
	}

	public Tracker getTracker() {
		return Tracker.getInstance();
	}

	public Tour getTour() {
		return getTracker().tour;
	}

	@Override
	public Activity getActivity() {
		// Can return null when neither a current nor a root activity has been set.
		return currentActivity == null ? rootActivity : currentActivity;
	}

	public void setSearchEventListener(IEventListener searchEventListener) {
		if (delegate != null) {
			delegate.setSearchEventListener(searchEventListener);
		}
	}

	public void setTitle(int resourceID) {
		// An unresolved resource leaves the current title unchanged.
		String resourceString = getResourceString(resourceID);
		if (resourceString != null) {
			setTitle(resourceString);
		}
	}

	public void setTitle(CharSequence newTitle) {
		if (delegate != null) {
			// CharSequence is converted to String because the delegate API takes a String; a null
			// title would throw here.
			delegate.setTitle(newTitle.toString());
		}
	}

	public boolean getGoBackEnabled() {
		return _goBackEnabled;
	}

	public void setGoBackEnabled(boolean goBackEnabled) {
		// The flag is kept even with no delegate, so getGoBackEnabled reflects what was requested.
		_goBackEnabled = goBackEnabled;
		if (delegate != null) {
			delegate.setGoBackEnabled(goBackEnabled);
		}
	}

	public void reload() {
		// Clears the deferred-reload flag first so that a reload requested earlier is not done
		// twice.
		reloadOnNextActivate = false;
		getTracker().reload();
	}

	public void showCover(boolean show) {
		if (delegate != null) {
			delegate.showCover(show);
		}
		// showingCover is recorded even without a delegate, because onBackPressed relies on it to
		// swallow back presses.
		showingCover = show;
	}

	public boolean hasToursURL() {
		// True when either the configured tours root or the debug tours URL is non-empty; this
		// chooses list-driven loading over loading a single tour.
		return ((toursXmlRoot != null && toursXmlRoot.length() > 0) || (debugToursURL != null && debugToursURL.length() > 0));
	}

	//////////////////////////////////////
	// Startup
	//////////////////////////////////////

	public String getResourceString(int resourceID) {
		return StringUtils.getResourceString(resourceID);
	}

	/**
	 * Sets instance and the shared static contexts before anything else uses them, hooks the
	 * rating-prompt listeners, and initializes Parse from resource strings before calling
	 * super.onCreate().
	 */
	@Override
	public void onCreate() {
		if (sDebug) {
			LogUtils.log("BaseApplication.onCreate");
		}
		instance = this;
		setContext(this);
		appirator = new Appirator(this);
		appirator.addEventListener(Appirator.EmailSupport, appiratorListener);
		appirator.addEventListener(Appirator.RateApplication, appiratorListener);

		String parseApplicationID = getResourceString(R.string.parseApplicationID);
		String parseClientToken = getResourceString(R.string.parseClientKey);
		String parseServer = getResourceString(R.string.parseServer);
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(parseApplicationID)
				.clientKey(parseClientToken)
				.server(parseServer)
				.build());

		super.onCreate();
	}

	public void setContext(Context context) {
		// Shares one context across the helper singletons; it must run before UserDefaults,
		// resources or the Tracker are used.
		UserDefaults.context = context;
		ResourceUtils.context = context;
		Analytics.context = context;
		NotificationHelper.context = context;
		ImageCache.context = context;
		getTracker().context = context;
	}

	@Override
	public void onTerminate() {
		if (sDebug) {
			LogUtils.log("BaseApplication.onTerminate");
		}
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		// Gives the tracker a chance to release memory before the platform handling.
		getTracker().memoryLow();
		super.onLowMemory();
	}

	/**
	 * Whether the application has finished loading
	 */
	public boolean initialized() {
		return applicationLoaded;
	}

	/**
	 * Called on activity that has delegate when first starting
	 */
	public void initialize(IApplicationDelegate delegate) {
		this.delegate = delegate;
		if (!applicationLoaded) {
			performOneTimeSetup();
		} else {
			// reconnect these below
			if (advertisementManager != null) {
				advertisementManager.activityProvider = this;
			}
			if (toursManager != null) {
				toursManager.activityProvider = this;
			}
			Tracker.getInstance().restorePurchases();
		}
		appirator.launched();
	}

	/**
	 * Called on activity that has delegate when it has been deleted
	 */
	public void disconnect() {
		delegate = null;
		if (advertisementManager != null) {
			advertisementManager.activityProvider = null;
		}
		if (toursManager != null) {
			toursManager.activityProvider = null;
		}
	}

	/**
	 * called on original activity when it is deactivated
	 */
	public void deactivated() {
		if (sDebug) {
			LogUtils.log("BaseApplication.deactivated()");
		}
		hasBeenDeactivated = true;
		UserDefaults.getInstance().setLong("lastTimeUsed", System.currentTimeMillis());
		getTracker().deactivated();
		if (advertisementManager != null) {
			advertisementManager.deactivated();
		}
	}

	/**
	 * called on original activity when it is reactivated
	 */
	public void activated() {
		if (sDebug) {
			LogUtils.log("BaseApplication.activated()");
		}
		getTracker().activated();
		setTrackerLanguage();
		if (advertisementManager != null) {
			setUpAdvertisements();
			advertisementManager.activated();
		}
		// hasBeenDeactivated is reset afterwards, so a second activation without a deactivation in
		// between does not show the screen again.
		if (hasBeenDeactivated && !FullScreenVideoActivity.isOrJustWasActive() && !WebViewActivity.isOrJustWasActive()) {
			// only redisplay welcome or launch page if we're not closing
			// some video or web activity that was launched via those pages
			showWelcomeOrLaunchScreen();
		}
		hasBeenDeactivated = false;
	}

	private AssetsManager getAssetsManager() {
		// Created lazily under a lock on this application, so concurrent callers share a single
		// AssetsManager.
		synchronized (this) {
			if (_assetsManager == null) {
				_assetsManager = new AssetsManager(this);
			}
			return _assetsManager;
		}
	}

	/**
	 * The first time, this optionally wipes the user defaults, starts the background asset copy
	 * with initializePartTwo as its completion, shows a splash hint and records the first install
	 * of this major version. Once the app is loaded, it only re-runs tourLoaded(true) for the
	 * current tour and skips the welcome screen.
	 */
	public void load() {
		if (!applicationLoaded) {
			// check app settings
			if (alwaysDeleteUserDefaults) {
				UserDefaults.getInstance().deleteAll();
			}

			// load start of settings
			getAssetsManager().copyAssetsInBackground(deleteDataFirstTime, alwaysCopyConfigAndExtras, replaceTourFiles,
					replaceTourFilesOnMajorReleases, new InitializePartTwoTask());

			// For example, with sayLoadingSeasonData set on the first launch of a major version,
			// the season-data message is shown; otherwise the generic loading message is shown, or
			// a spinner only on the very first launch when messages are off.
			if (showSplashMessages && sayLoadingSeasonData && (isFirstLaunchOfMajorVersion() || replaceTourFiles)) {
				showSplashMessage(R.string.downloading_season_data);
			} else if (showSplashMessages) {
				showSplashMessage(R.string.loading_tour_details);
			} else if (showSplashSpinner && getAssetsManager().isFirstLaunchEver()) {
				showSplashSpinner(true);
			}

			// Firebase notifications are forced on from Android 9 (API 28) upward, whatever the
			// field says.
			NotificationHelper.useFirebaseNotifications = useFirebaseNotifications || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

			if (alwaysShowWelcomePage) {
				// Resetting the per-major-version seen flag on each launch makes
				// showWelcomeOrLaunchScreen treat the welcome page as unseen.
				UserDefaults.getInstance().setBoolean(getUserHasSeenWelcomePageKey(), false);
			}
			// For major version 3, for example, the key is "Install_3"; the page view is reported
			// only the first time that key is found unset.
			String majorVersionInstallKey = "Install_" + getAssetsManager().getMajorVersion();
			if (! UserDefaults.getInstance().getBoolean(majorVersionInstallKey, false)) {
				UserDefaults.getInstance().setBoolean(majorVersionInstallKey, true);
				Analytics.reportPageView(majorVersionInstallKey);
			}

		} else {
			tourLoaded(true);
		}
	}

	/**
	 * Runs when the background asset copy completes, so the tours and config files are in place
	 * before initializePartTwo reads them.
	 */
	private class InitializePartTwoTask implements TaskUtils.ITask {
		@Override
		public void run() {
			initializePartTwo();
		}
	}

	private void initializePartTwo() {
		if (showSplashMessages) {
			showSplashMessage(R.string.loading_tour_details); // actually not done loading but what we go to next
		}
		Tracker tracker = getTracker();
		// start doing what we need to do
		loadingUserSelectedTour = false;
		if (!hasToursURL()) {
			// check for local file if need be
			String bundleFile = NetUtils.filePathForBundleFile("bundle://tours.xml");
			if (FileUtils.fileExistsAtPath(bundleFile)) {
				toursXmlRoot = "bundle://";
			}
		}

		// The order of precedence is: debug tour id, then the tours list, then the per-language
		// tour map, then the tracker's default load.
		if (debugTourID > 0) {
			tracker.loadWithConfigAndTourID(debugTourID);
			// A debug tour is loaded directly, but the list is still fetched so the events menu
			// has data.
			if (hasToursURL()) {
				// load tours in case user does events menu
				loadTours();
			}
		} else if (hasToursURL()) {
			loadTours();
		} else if (languageTourInfoString.length() > 0) {
			// special case where there is one config and tour for each language
			KeyValueDictionary languageDictionary = StringUtils
					.dictionaryFromInfoString(languageTourInfoString);
			String languageTourIDString = languageDictionary.valueForKey(tracker.getLanguage());
			if (languageTourIDString == null) {
				languageTourIDString = languageDictionary.valueForKey(defaultTourLanguage);
			}
			long languageTourID = 0;
			if (languageTourIDString != null && languageTourIDString.length() > 0) {
				languageTourID = StringUtils.parseLong(languageTourIDString, 0);
			}
			if (languageTourID > 0) {
				// load the appropriate config for the user's language
				tracker.loadWithConfigAndTourID(languageTourID);
			} else {
				//same as default
				loadTour();
			}
		} else {
			loadTour();
		}
		// These listeners are added here, after the asset copy, rather than in
		// performOneTimeSetup; the advertising listeners are new anonymous instances created on
		// each call.
		tracker.addEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionUpdatedHandler);
		tracker.addEventListener("Tracker_SubscriptionExpired", subscriptionExpiredHandler);
		tracker.addEventListener("Tracker_OutsideSubscriptionExpired", outsideExpiredListener);
		tracker.addEventListener("EnableAdvertising", new IEventListener() {
			@Override
			public void handleEvent(Event e) {
				disableImageAdverts(false);
			}
		});
		tracker.addEventListener("Tracker_DisableAdvertising", new IEventListener() {
			@Override
			public void handleEvent(Event e) {
				disableImageAdverts(true);
			}
		});
		tracker.addEventListener("UpdatesHaveStopped", updatesStoppedHandler);
		tracker.addEventListener("UpdatesHaveStarted", updatesStoppedHandler);
		tracker.addEventListener("Tracker_SuspendNotifications", suspendNotificationsHandler);
		tracker.addEventListener("Tracker_UnsuspendNotifications", suspendNotificationsHandler);
	}

	private void updatesStopped() {
		// showingUpdateAlert blocks a second toast until updateAlertDoneListener clears it. The
		// toast is shown only when the param allows it, and it shows the no-internet text instead
		// when the device is offline.
		if (showingUpdateAlert) {
			return;
		}
		if (getTracker().getParamBooleanForKey("show_updates_stopped_alert", false)) {
			showingUpdateAlert = true;
			if (isNetworkAvailable()) {
				showToast(getResourceString(R.string.updates_stopped_alert_message), 1, null, updateAlertDoneListener);
			} else {
				showToast(getResourceString(R.string.no_internet_alert_message), 1, null, updateAlertDoneListener);
			}
		}
	}

	private void updatesStarted() {
		// Mirrors updatesStopped, with the started message online and the internet-available
		// message offline.
		if (showingUpdateAlert) {
			return;
		}
		if (getTracker().getParamBooleanForKey("show_updates_started_alert", false)) {
			showingUpdateAlert = true;
			if (isNetworkAvailable()) {
				showToast(getResourceString(R.string.updates_started_alert_message), 1, null, updateAlertDoneListener);
			} else {
				showToast(getResourceString(R.string.yes_internet_alert_message), 1, null, updateAlertDoneListener);
			}
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
			= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False when there is no active network at all, as well as when one exists but is not
		// connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void screenRotated() {
		// called when user rotates screen on activity that has advertising
		if (advertisementManager != null) {
			advertisementManager.updateAdvertisingAfterRotation();
		}
	}

	protected void showSplashMessage(String message) {
		// Splash calls are dropped while no delegate is connected.
		if (delegate != null) {
			delegate.showSplashMessage(message);
		}
	}

	protected void showSplashSpinner(Boolean show) {
		if (delegate != null) {
			delegate.showSplashSpinner(show);
		}
	}

	protected void showSplashMessage(int resourceID) {
		// convenience
		String resourceString = getResourceString(resourceID);
		// An unresolved resource id shows nothing instead of a null message.
		if (resourceString != null) {
			showSplashMessage(resourceString);
		}
	}

	public void onLeftButtonTouched() {
		// Nothing happens for an empty URL. The URL goes to the external browser only when the
		// param enables it and the URL is http or https; everything else opens in the in-app about
		// view, which is ignored if one is already showing.
		String leftButtonTouchedURL = getLeftButtonTouchedURL();
		if (leftButtonTouchedURL != null && leftButtonTouchedURL.length() > 0) {
			if (getTracker().getParamBooleanForKey("left_button_load_external", false)
					&& StringUtils.isHttpOrHttps(leftButtonTouchedURL)) {
				navigateToURL(leftButtonTouchedURL);
			} else {
				// show in our own about view
				showAboutView(getLeftButtonTouchedTitle(), leftButtonTouchedURL);
			}
		}
	}

	public String getLeftButtonTouchedURL() {
		// Resolution order: the sponsor-info value, then the Android-specific param, then the
		// leftButtonTouchedURL field as the default.
		String url;
		// first check if available from sponsor info
		url = getTracker().getSponsorInfoValueForKey("leftButtonURL");
		if (url != null && url.length() > 0) {
			return url;
		}
		return getTracker().getParamStringForKey("left_button_url_android", leftButtonTouchedURL);
	}

	/**
	 * Same order as the URL: sponsor info, then param, then the field default of "Tour Tracker".
	 */
	public String getLeftButtonTouchedTitle() {
		String title;
		// first check if available from sponsor info
		title = getTracker().getSponsorInfoValueForKey("leftButtonTitle");
		if (title != null && title.length() > 0) {
			return title;
		}
		return getTracker().getParamStringForKey("left_button_title_android", leftButtonTouchedTitle);
	}

	/**
	 * Same rules as onLeftButtonTouched, using the right-button sponsor key and param.
	 */
	public void onRightButtonTouched() {
		String rightButtonTouchedURL = getRightButtonTouchedURL();
		if (rightButtonTouchedURL != null && rightButtonTouchedURL.length() > 0) {
			if (getTracker().getParamBooleanForKey("right_button_load_external", false)
					&& StringUtils.isHttpOrHttps(rightButtonTouchedURL)) {
				// load in web browser
				navigateToURL(rightButtonTouchedURL);
			} else {
				// show in our own about view
				showAboutView(getRightButtonTouchedTitle(), rightButtonTouchedURL);
			}
		}
	}

	/**
	 * Sponsor info first, then the right_button_url_android param, then the field.
	 */
	public String getRightButtonTouchedURL() {
		String url;
		// first check if available from sponsor info
		url = getTracker().getSponsorInfoValueForKey("rightButtonURL");
		if (url != null && url.length() > 0) {
			return url;
		}
		return getTracker().getParamStringForKey("right_button_url_android", rightButtonTouchedURL);
	}

	public String getRightButtonTouchedTitle() {
		String title;
		// first check if available from sponsor info
		title = getTracker().getSponsorInfoValueForKey("rightButtonTitle");
		if (title != null && title.length() > 0) {
			return title;
		}
		return getTracker().getParamStringForKey("right_button_title_android", rightButtonTouchedTitle);
	}

	/**
	 * Marks the load as user-initiated, so a failed load shows the tours-list-specific alert
	 * through errorSelectingRaceByUser.
	 */
	public void selectEvent() {
		if (hasToursURL()) {
			loadingUserSelectedTour = true;
			loadTours();
		}
	}

	public void selectEvent(Activity activity) {
		if (hasToursURL()) {
			loadingUserSelectedTour = true;
			loadTours(activity);
		}
	}

	/**
	 * Runs once, before the first tour loads: it sets languages, storage paths, store URLs and
	 * Tracker listeners, applies resource-driven URL overrides, optionally deletes the bundled
	 * tours.xml and reapplies the keep-screen-on preference.
	 */
	private void performOneTimeSetup() {
		Tracker tracker = getTracker();

		// set up languages
		String languagesString = Tracker.getInstance().appLanguagesString;
		// An empty language list becomes "en"; a value such as "en,fr" is split into two entries.
		if (languagesString.length() == 0) {
			languagesString = "en";
		}
		String[] languagesArray = languagesString.split(",");
		getTracker().setAppLanguages(languagesArray);
		setTrackerLanguage();

		NetUtils.PLATFORM_DOCUMENTS = getFilesDir().getAbsolutePath() + "/";
		NetUtils.PLATFORM_BUNDLE = getFilesDir().getAbsolutePath() + "/";

		// set up advertisements
		SponsorHelper.delegate = this;

		// Apps URLs
		packageName = getPackageName();
		// Both store URLs are derived from the package name; the market scheme opens the store app
		// directly for reviews.
		androidAppURL = "https://play.google.com/store/apps/details?id=" + packageName;
		reviewURL = "market://details?id=" + packageName;
		setupMetric();

		// listen for events
		tracker.addEventListener("Tracker_ParamsChanged", trackerListener);
		tracker.addEventListener("Tracker_VersionsUpdatingFile", trackerListener);
		tracker.addEventListener("Tracker_VersionsLoaded", trackerListener);
		tracker.addEventListener("Tracker_ConfigError", trackerListener);
		tracker.addEventListener("Tracker_ConfigLoaded", trackerListener);
		tracker.addEventListener("Tracker_TourError", trackerListener);
		tracker.addEventListener("Tracker_TourLoaded", trackerListener);
		tracker.addEventListener("Tracker_TourUnloading", trackerListener);
		tracker.addEventListener("Tracker_ReloadRequired", trackerListener);
		tracker.addEventListener("Tracker_LoadTourRequested", trackerListener);
		tracker.addEventListener("Tracker_GeoLoaded", trackerListener);
		tracker.addEventListener(Tracker.ReplayActiveChanged, trackerListener);

		// Overrides from resources
		String clusterName = getResourceString(R.string.clusterName);
		if (clusterName != null && clusterName.length() > 0) {
			Config.setClusterName(clusterName);
		}
		String appName = getResourceString(R.string.appName);
		if (appName != null && appName.length() > 0) {
			tracker.setAppName(appName);
			// The year resource must be exactly four characters; otherwise the current year is
			// used, since Date.getYear() counts from 1900.
			String appsYear = getResourceString(R.string.raceDataYear);
			if (appsYear == null || appsYear.length() != 4) {
				appsYear = (new Date().getYear() + 1900) + "";
			}
			// The derived root is Config.getAppsRoot() + "/" + appName + "/" + year; params, extra
			// tabs and fantasy categories come from its /xml folder, and sponsor images from its
			// /images folder.
			String appsRoot = Config.getAppsRoot() + "/" + appName + "/" + appsYear;
			// The tours list is taken from the app-name root only when this resource reads "true"
			// in any letter case.
			boolean setToursXmlRootFromAppName = (getResourceString(R.string.setToursXmlRootFromAppName).equalsIgnoreCase("true"));
			if (setToursXmlRootFromAppName) {
				toursXmlRoot = appsRoot + "/xml";
			}
			Config.sExtraTabsRoot = appsRoot + "/xml";
			Config.kDefaultAppParamsURL = appsRoot + "/xml/params.xml";
			sponsorImagesURL = appsRoot + "/images";
			tracker.setFantasySeasonStandingsURL(appsRoot + "/xml/fantasyCategories.xml");
		}

		String welneTraReplacement = getResourceString(R.string.welneTraReplacement);
		if (welneTraReplacement != null && welneTraReplacement.length() > 0) {
			// The replacement is applied only when it differs from the default "Tour Tracker"
			// text.
			if (!welneTraReplacement.equals("Tour Tracker")) {
				ResourceUtils.welneTraReplacement = welneTraReplacement;
			}
		}

		// This runs from initialize(), so in the usual initialize-then-load order it happens
		// before the asset copy and before initializePartTwo looks for the bundled file.
		if (deleteToursXML) {
			String filesDir = NetUtils.filePathForBundleFile("bundle://tours.xml");
			if (FileUtils.fileExistsAtPath(filesDir)) {
				FileUtils.deleteFileAtPath(filesDir);
			}
		}

		setKeepScreenOn(getKeepScreenOn());
	}

	private void setTrackerLanguage() {
		// read the language override each time since it can change
		String languageOverride = Tracker.getInstance().languageOverride;
		if (languageOverride.length() > 0) {
			getTracker().setLanguage(languageOverride);
		} else {
			getTracker().setLanguage(Locale.getDefault().getLanguage());
		}
	}

	private void geoLoaded() {
		// Re-evaluates the geo-blocked video alert once the geo check result has arrived.
		checkForGeoBlockedVideo();
	}

	private void setupMetric() {
		// Sets the tracker's metric default to true.
		getTracker().setMetricDefaultValue(true);
	}

	public void enterDebugMode() {
		// The 8760 hours only reach a ToursManager created after this call, because the value is
		// copied when the manager is constructed.
		hoursToRememberLastTourID = 365 * 24; // 1 year
		getTracker().forceGeoOkay = true;
		userEnteredDebugMode = true;
		// The debug tours URL comes from StringUtils.decode; if a cluster name is set, it replaces
		// the placeholder text before the URL is stored in debugToursURL.
		String debugCryptedURL = StringUtils.decode("tdde1--nRdROd:l7d7R3q/7nRdRO3:6-d:l7SOE6I");
		String clusterName = Config.getClusterName();
		if (clusterName != null && clusterName.length() > 0) {
			// Any "welnetra" in the debug URL is replaced with the configured cluster name.
			debugCryptedURL = debugCryptedURL.replace("welnetra", clusterName);
		}
		debugToursURL = debugCryptedURL;
		forceToursURL = true;
		NotificationHelper.addTestingTag = true;
		NotificationHelper.addAdminTag = true;

		// Debug mode also shows the languages menu, adds the testing and admin notification tags
		// and switches PurchaseManager to simulated purchases.
		StyleManager.instance.setBoolean("includeLanguagesMenu", true);

		PurchaseManager.sSimulated = true;
	}

	public boolean debugMode() {
		return userEnteredDebugMode;
	}

	//////////////////////////////////////
	// Used by tours activity tab
	//////////////////////////////////////
	public ArrayList<BaseArrayAdapterItem> getTours(Activity activity, Boolean showOnlyLiveTours) {
		// Returns an empty list, not null, before the tours list has been loaded.
		if (toursManager != null) {
			return toursManager.getTours(activity, showOnlyLiveTours);
		}
		return new ArrayList<BaseArrayAdapterItem>();
	}

	public int getActiveTourIndex() {
		// index in tours list of current race
		if (toursManager != null) {
			return toursManager.getActiveTourIndex();
		}
		return -1;
	}

	public void userSelectedTour(Tour tour) {
		// user selected a new tour
		if (tour.tour_id == getTracker().tour.tour_id) {
			return;
		}
		showCover(true);
		getTracker().loadWithConfigAndTourID(tour.tour_id);
	}

	private void loadTours() {
		loadTours(null);
	}

	private void loadTours(Activity activity) {
		// The manager is created once and the display options are copied at that point; the
		// live-only filter and the admin-name flag are refreshed on every call.
		if (toursManager == null) {
			toursManager = new ToursManager(this);
			toursManager.addEventListener(ToursManager.TourSelected, tourSelectedListener);
			toursManager.addEventListener(ToursManager.ToursError, toursErrorListener);
			toursManager.showToursInPerfectOrder = showToursInPerfectOrder;
			toursManager.showToursOldToNew = showToursOldToNew;
			toursManager.hideYearInToursList = hideYearInToursList;
			toursManager.hideFlagsInToursList = hideFlagsInToursList;
			toursManager.showToursInOriginalOrder = showToursInOriginalOrder;
			toursManager.hoursToRememberLastTourID = hoursToRememberLastTourID;
			toursManager.isFirstLaunchOfMajorVersion = isFirstLaunchOfMajorVersion();
			toursManager.showTeamOrPro = showTeamOrProInRaceList;
			toursManager.showLiveOrNot = showLiveOrNotInRaceList;
			toursManager.onlySelectLiveCoverageTours = onlySelectLiveCoverageTours;
			toursManager.addYearsAsSections = addYearsAsSections;
		}
		toursManager.showOnlyLiveTours = getTracker().getShowOnlyLiveTours();
		toursManager.useAdminNameInToursList = userEnteredDebugMode;
		// activity may be null, as in the no-argument overload used during startup.
		toursManager.loadTours(activity, toursXmlRoot, debugToursURL);
	}

	//////////////////////////////////////
	// Tracker events
	//////////////////////////////////////
	private void configErrorCheckForList() {
		tourErrorCheckForList();
	}

	private void tourErrorCheckForList() {
		// A failed user selection gets its own message. Otherwise the retry alert appears only
		// once a tours list exists; after dismissal it reloads the last remembered tour id, with 0
		// as the fallback.
		if (loadingUserSelectedTour) {
			errorSelectingRaceByUser();
		} else if (toursManager != null) {
			showCover(false);
			Alert.showAlert(getActivity(), R.string.unable_to_load_tour_alert, new IEventListener() {
				@Override
				public void handleEvent(Event e) {
					showCover(true);
					getTracker().loadWithConfigAndTourID(toursManager.getLastTourID(0));
				}
			});
		}
	}

	/**
	 * Hides the cover so the alert is visible, then raises it again while falling back to the last
	 * remembered tour.
	 */
	private void errorSelectingRaceByUser() {
		showCover(false);
		Alert.showAlert(getActivity(), R.string.unable_to_load_tour_from_tours_list_alert, new IEventListener() {
			@Override
			public void handleEvent(Event e) {
				showCover(true);
				getTracker().loadWithConfigAndTourID(toursManager.getLastTourID(0));
			}
		});
	}

	private void loadTour() {
		getTracker().load();
	}

	private void loadTourRequested(Event e) {
		// Only a Long in the event data triggers a load; any other payload is ignored.
		if (Long.class.isInstance(e.data)) {
			Long tourID = (Long) e.data;
			// first put up cover
			if (getTour() != null) {
				//only show if loading a new tour
				showCover(true);
			}
			getTracker().loadWithConfigAndTourID(tourID);
		}
	}

	private void versionsUpdating() {
		// The splash hint is shown only before any tour is loaded; while a tour is showing, the
		// update is silent.
		if (getTour() == null) {
			if (showSplashMessages) {
				showSplashMessage(R.string.downloading_new_details);
			} else if (showSplashSpinner) {
				showSplashSpinner(true);
			}
		}
	}

	private void versionsLoaded() {
		if (showSplashMessages) {
			showSplashMessage(R.string.loading_tour_details);
		}
	}

	private void configLoaded() {
		// Image lookup flags are taken from the freshly loaded config before NotificationHelper is
		// initialized.
		setServerImageBehaviorFromConfigAndParams();
		NotificationHelper.initialize();
	}

	private void setServerImageBehaviorFromConfigAndParams() {
		Tracker tracker = getTracker();
		// set values from params, falling back to config
		SponsorHelper.lookOnServerForIcons = tracker.getParamBooleanForKey("lookOnServerForIcons", tracker.config.lookOnServerForIcons);
		SponsorHelper.lookOnServerForSponsorImages = tracker.getParamBooleanForKey("lookOnServerForSponsorImages",
				tracker.config.lookOnServerForSponsorImages);
		SponsorHelper.lookOnServerForRaceJerseys = tracker.getParamBooleanForKey("lookOnServerForRaceJerseys", tracker.config.lookOnServerForRaceJerseys);
		ImageHelper.lookOnServerForTeamJerseys = tracker.getParamBooleanForKey("lookOnServerForTeamJerseys", tracker.config.lookOnServerForTeamJerseys);
		ImageHelper.lookOnServerForFlags = tracker.getParamBooleanForKey("LookOnServerForFlags", tracker.config.lookOnServerForFlags);
		ImageHelper.alwaysUseFlagsForJerseys = tracker.getParamBooleanForKey("alwaysUseFlagsForJerseys", false);
	}

	private void updateImageCache(Tour tour) {
		// updates images from server if new ones are available
		// and pre-caches images like jerseys for event
		if (tour == null) {
			ImageCache.setServerTimestamp(0);
			haveCachedTourImages = false;
			return;
		}
		// Returns early until params are loaded; paramsChanged calls this again once they arrive.
		if (!getTracker().getParamsHasLoaded()) {
			// need to wait till params are loaded
			return;
		}
		if (getTracker().getParamBooleanForKey("useServerImagesTimestamp", Tracker.UseServerImagesTimestamp_Default)) {
			// use timestamp param on server to determine when images change and must be reloaded
			String timestampTourKey = "serverImagesTimestampTour" + tour.tour_id;
			// read stored value and active param value if any
			long serverImagesTimestamp = Math.max(
					UserDefaults.getInstance().getLong(timestampTourKey, 0),
					getTracker().getParamLongForKey("serverImagesTimestamp", 0));

			// Example: a stored value of 100 and a param of 150 give 150, which is above the
			// cache's 0, so 150 is stored and the images are preloaded. A later call that still
			// sees 150 preloads nothing. If both values are 0, the images are preloaded once.
			if (serverImagesTimestamp > ImageCache.getServerTimestamp()) {
				ImageCache.setServerTimestamp(serverImagesTimestamp);
				UserDefaults.getInstance().setLong(timestampTourKey, serverImagesTimestamp);
				// re-preload after timestamp change
				ImageHelper.preloadTourImages(tour);
				SponsorHelper.preloadTourImages(tour);
				haveCachedTourImages = true;
			} else if (serverImagesTimestamp == 0 && !haveCachedTourImages) {
				ImageHelper.preloadTourImages(tour);
				SponsorHelper.preloadTourImages(tour);
				haveCachedTourImages = true;
			}
		} else if (!haveCachedTourImages) {
			// preload tour images
			ImageHelper.preloadTourImages(tour);
			SponsorHelper.preloadTourImages(tour);
			haveCachedTourImages = true;
		}
	}

	private void configError() {
		// The spinner is stopped before the error message so the two are not shown together.
		showSplashSpinner(false);
		showSplashMessage(R.string.unable_to_load_configuration_file);
		configErrorCheckForList();
	}

	private void tourError() {
		showSplashSpinner(false);
		showSplashMessage(R.string.unable_to_load_tour_file);
		tourErrorCheckForList();
	}

	private void tourUnloading() {
		// Resets the image cache state first, then detaches the stage listener from the outgoing
		// tour, then tells the delegate.
		updateImageCache(null);
		if (getTour() != null) {
			getTour().removeEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
		}
		if (delegate != null) {
			delegate.tourUnloading();
		}
	}

	private void tourLoaded() {
		tourLoaded(false);
	}

	/**
	 * loadingFromPause is true only when load() is called after the app has already loaded; it
	 * skips the welcome or launch screen and runs the final steps directly.
	 */
	private void tourLoaded(boolean loadingFromPause) {
		applicationLoaded = true;

		getTracker();
		// Saves the tour id as lastTourID, and reads getTour() without a null check, so a tour
		// must be present when this event fires.
		UserDefaults.getInstance().setLong("lastTourID", getTour().tour_id);
		SponsorHelper.setUpJerseyImages(getTour());
		SponsorHelper.setUpJerseyTitles(getTour());

		updateImageCache(getTour());

		if (updateVisibleNotificationsFromTour) {
			// The video-starting tag is offered only when the tour has stages and the first stage
			// has a positive videoStartTime.
			NotificationHelper.setIncludeTagInOptions("tag_video_starting",
					getTour().numStages > 0 && getTour().getStageByIndex(0).videoStartTime > 0);
			NotificationHelper.setIncludeTagInOptions("tag_registration_open",
					Tracker.getInstance().getFantasyCyclingEnabled());
			NotificationHelper.setIncludeTagInOptions("tag_photos_available",
					getTour().hasFeature("hasStagePhotos"));
			NotificationHelper.setIncludeTagInOptions("tag_videos_available",
					getTour().hasFeature("hasStageVideos"));
			NotificationHelper.setIncludeTagInOptions("tag_replay_available",
					getTour().hasFeature("hasVideoReplay"));
			NotificationHelper.setIncludeTagInOptions("tag_recap_available",
					getTour().hasFeature("hasStageSummaries"));
		}
		if (delegate != null) {
			delegate.tourLoaded();
		}

		showCover(false);
		if (showSplashSpinner) {
			showSplashSpinner(false);
		}

		// If a welcome or launch screen is shown, the final steps, the stage listener and the
		// pause check wait until welcomeScreenClosed; otherwise they run here.
		if (loadingFromPause || !showWelcomeOrLaunchScreen()) {
			doFinalThingsAfterWelcomeScreen();
			getTour().addEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
			checkForPauseStuff();
		}
	}

	private void checkForPauseStuff() {
		// called from tour.todaysStageChanged() and tourLoad()
		// to see if we need to pause live stuff as app passes start time
		if (getTour().getReplayActive()) {
			return; //already paused
		}
		// check the time machine only once at launch
		if (!haveCheckedForTimeMachineAtLaunch) {
			haveCheckedForTimeMachineAtLaunch = true;
			// If a time-machine restart happened at launch, the live-coverage pause is skipped.
			if (getTracker().restartTimeMachineAtLaunch()) {
				return;
			}
		}
		Stage stage = getTracker().tour.todaysStage;
		if (stage != null && getTracker().getPauseLiveStageOnLoad()) {
			// The key is per stage, for example UserStoppedPauseLiveCoverageAtStart_42, and
			// replayActiveChanged sets it when replay ends.
			String pauseLiveCoverageAtStartKey = "UserStoppedPauseLiveCoverageAtStart_" + stage.stage_id;
			if (UserDefaults.getInstance().getBoolean(pauseLiveCoverageAtStartKey, false)) {
				// user already stopped the pause for this stage
				return;
			}
			getTracker().pauseLiveCoverageAtStart();
		}
	}

	private void replayActiveChanged() {
		// called when time machine is set or gets to end
		Stage stage = getTracker().tour.todaysStage;
		// Only matters when pause-on-load is on and there is a stage today; leaving replay stores
		// a per-stage flag so checkForPauseStuff stops pausing that stage.
		if (stage != null && getTracker().getPauseLiveStageOnLoad()) {
			if (!getTracker().getReplayActive()) {
				// we are no longer in replay mode so save this so we don't pause again for this stage
				String pauseLiveCoverageAtStartKey = "UserStoppedPauseLiveCoverageAtStart_" + stage.stage_id;
				UserDefaults.getInstance().setBoolean(pauseLiveCoverageAtStartKey, true);
			}
		}
	}

	private void doFinalThingsAfterWelcomeScreen() {
		// called from welcome screen closed and from where we know
		// no welcome screen will be shown
		if (haveDonePostWelcomePageStuff) {
			return;
		}
		haveDonePostWelcomePageStuff = true;
		// Adverts are set up before paramsChanged so that AdvertisementManager exists when
		// paramsChanged forwards to it.
		setUpAdvertisements();
		paramsChanged();
		if (delegate != null) {
			delegate.appReady();
		}
		checkForUpdates();
		checkForGeoBlockedVideo();
		checkForSwitchToTabs();
		checkForShowRaceList();
	}

	private void checkForShowRaceList() {
		// Asks on the first launch ever or the first launch of a major version when the param,
		// defaulting to the field, allows it; Yes opens the tours list.
		if (getTracker().getParamBooleanForKey("showCalendarPromptAtFirstLaunch", showCalendarPromptAtLaunch)
				&& (isFirstLaunchEver() || isFirstLaunchOfMajorVersion())) {
			Alert.showYesNoAlert(getActivity(), R.string.show_race_list_confirmation, new IEventListener() {
				@Override
				public void handleEvent(Event e) {
					if (e.type.equals(Alert.YesClicked)) {
						selectEvent();
					}
				}
			});
		}
	}

	private void checkForSwitchToTabs() {
		// An empty version string turns the check off; otherwise the alert is shown only on the
		// first launch after updating to that version.
		if (showTabsAlertForUpdateToVersion.length() > 0) {
			if (getAssetsManager().isUpdateAndFirstLaunchOfVersion(showTabsAlertForUpdateToVersion)) {
				Alert.showAlert(getActivity(), R.string.new_tabs_layout_alert);
			}
		}
	}

	private void checkForGeoBlockedVideo() {
		Tracker tracker = getTracker();
		// The checks stop early for: no tour, tour over, geo result not ready, geo allowed, alert
		// param off, or no live video.
		if (getTour() == null || getTour().isOver || !tracker.geoOkayReady || tracker.geoOkay) {
			return;
		}
		if (!tracker.getParamBooleanForKey("video_geo_blocked_show_alert", false)) {
			return;
		}
		if (!getTour().hasFeature("hasLiveVideo")) {
			return;
		}
		// only if we haven't already announced for this tour
		String blockedAnnouncedKey = "blocked_announced_tour_id_" + getTour().tour_id;
		if (!UserDefaults.getInstance().getBoolean(blockedAnnouncedKey, false)) {
			UserDefaults.getInstance().setBoolean(blockedAnnouncedKey, true);
			String geoBlockedMessage = tracker.getParamStringForKey("video_geo_blocked_message",
					getResourceString(R.string.live_video_video_geo_blocked));
			Alert.showAlert(getActivity(), geoBlockedMessage);
		}
	}

	private void promptUserForNotificationsIfNeeded() {
		if (shouldPromptUserForNotifications()) {
			if (!UserDefaults.getInstance().getBoolean("promptedUserForNotifications", false)) {
				// delay before prompting; the prompt sets the flag once it is shown
				long delay = promptUserForNotificationsDelay * 1000;
				TaskUtils.runTaskInMainThread(new PromptUserForNotificationsTask(), delay);
			}
		}
	}

	/**
	 * Every condition must pass: notifications enabled by param and field, at least one tag, not
	 * yet prompted by either flag, and no about view showing.
	 */
	private boolean shouldPromptUserForNotifications() {
		if (!getTracker().getParamBooleanForKey("includeNotificationsAndroid", true)) {
			return false;
		}
		if (!promptUserForNotifications) {
			return false;
		}
		if (promptUserForNotificationsTags.size() == 0) {
			return false;
		}
		if (UserDefaults.getInstance().getBoolean("promptedUserForNotifications", false)) {
			// only do it the first time
			return false;
		}
		if (!getTracker().getParamBooleanForKey("promptUserForNotifications", true)) {
			return false;
		}
		if (NotificationHelper.havePromptedUserForNotifications()) {
			return false;
		}

		// don't prompt while an about view is showing
		return (currentAboutView == null);
	}

	public void promptUserForNotifications() {
		// Conditions are checked again because they may have changed during the scheduling delay,
		// for example when an about view opened.
		if (shouldPromptUserForNotifications()) {
			// build list of what we are prompting for
			String notificationTypes = "";
			int titleID;
			// Only tags with a title resource are included; two tags titled Results and Videos
			// give "Results, Videos" in place of $TYPES$.
			for (String tag : promptUserForNotificationsTags) {
				titleID = NotificationHelper.titleForTag(tag);
				if (titleID > 0) {
					notificationTypes = StringUtils.appendWithSeparator(notificationTypes, getResourceString(titleID), ", ");
				}
			}
			// If no tag has a title, no alert appears and the prompted flag stays unset, so a
			// later run can try again.
			if (notificationTypes.length() > 0) {
				String alertMessage = StringUtils.getResourceString(R.string.notification_prompt, "$TYPES$", notificationTypes);
				Alert.showYesNoAlert(getActivity(), alertMessage, new PromptUserForNotificationsAlertListener());
				UserDefaults.getInstance().setBoolean("promptedUserForNotifications", true);
			}
		}
	}

	private class PromptUserForNotificationsAlertListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			if (e.type.equals(Alert.YesClicked)) {
				// Only Yes subscribes the user to the default notifications for the configured
				// tags.
				NotificationHelper.promptUserForDefaultNotifications(promptUserForNotificationsTags);
			}
		}
	}

	private class PromptUserForNotificationsTask implements TaskUtils.ITask {
		@Override
		public void run() {
			promptUserForNotifications();
		}
	}

	private class ReloadTimerFiredTask implements TaskUtils.ITask {

		@Override
		public void run() {
			reloadTimerFired();
		}
	}

	private void reloadRequired() {
		// wait a bit before deciding whether to ask the user to reload
		long delay = 5000; //5s
		TaskUtils.runTaskInMainThread(new ReloadTimerFiredTask(), delay);
	}

	private void reloadTimerFired() {
		// Example: if the last alert was 10 minutes ago, it is within 1800000 ms, so the reload is
		// deferred to the next activation instead of asking again.
		long lastReloadAlertTime = UserDefaults.getInstance().getLong("lastReloadAlertTime", 0);
		long msIn30Minutes = 30 * 60 * 1000;
		// don't ask again within 30 minutes of the last alert
		if (lastReloadAlertTime > 0 && System.currentTimeMillis() < lastReloadAlertTime + msIn30Minutes) {
			// reload when the app is next activated instead
			reloadOnNextActivate = true;
			return;
		}
		// ask user if they want to restart app
		UserDefaults.getInstance().setLong("lastReloadAlertTime", System.currentTimeMillis());
		Alert.showYesNoAlert(getActivity(), R.string.restart_required, reloadAlertListener);
	}

	/**
	 * Returns true when a welcome or launch screen was opened, which tells tourLoaded to defer the
	 * final steps until welcomeScreenClosed.
	 */
	private boolean showWelcomeOrLaunchScreen() {
		if (currentAboutView != null) {
			return false;
		}
		if (!applicationLoaded)
			return false;
		Tracker tracker = getTracker();
		// Once the forced login has succeeded, the welcome and launch screens are skipped.
		boolean sbsLoggedIn = tracker.getParamBooleanForKey("SBSForceLoginSuccessful", false);
		if (sbsLoggedIn) {
			return false;
		}

		String url = "";
		String videoURL = "";
		boolean showingWelcome = false;
		// The welcome page is tried first and is marked seen as soon as either URL is configured,
		// so it shows once per major version.
		boolean hasSeenWelcome = Boolean.valueOf(UserDefaults.getInstance().getBoolean(getUserHasSeenWelcomePageKey(), false));
		if (!hasSeenWelcome) {
			//check for welcome screen first, so it always shows first
			url = tracker.getParamStringForKey("welcome_url", defaultWelcomePageURL);
			videoURL = tracker.getParamStringForKey("welcome_video_url", defaultWelcomeVideoURL);
			if (((url != null && url.length() > 0) || (videoURL != null && videoURL.length() > 0))) {
				showingWelcome = true;
				UserDefaults.getInstance().setBoolean(getUserHasSeenWelcomePageKey(), true);
			}
		}
		if (!showingWelcome) {
			if (!alwaysShowWelcomePage) {
				// In "stage" mode the launch screen shows once per tour and stage. In "hours" mode
				// it shows at most once per N hours, default 4 hours or 14400000 ms. Any other
				// value applies no throttle. alwaysShowWelcomePage skips both.
				String launchScreenDelayType = tracker.getParamStringForKey("launchScreenDelayType", "stage");
				if ("stage".equals(launchScreenDelayType)) {
					// need an open tour and stage
					if (getTour() == null || getTour().todaysStage == null) {
						return false;
					}
					String launchUrlShownKey = "launchUrlShown_tour_" + getTour().tour_id + "_stage_"
							+ getTour().todaysStage.getKeyNumber();
					if (UserDefaults.getInstance().getBoolean(launchUrlShownKey, false)) {
						return false;
					} else {
						UserDefaults.getInstance().setBoolean(launchUrlShownKey, true);
					}
				} else if ("hours".equals(launchScreenDelayType)) {
					long launchScreenDelayHours = tracker.getParamLongForKey("launchScreenDelayHours", 4);
					long timeNow = System.currentTimeMillis();
					long lastTime = UserDefaults.getInstance().getLong("lastTimeLaunchUrlShown", 0);
					if (lastTime > 0 && timeNow < lastTime + (launchScreenDelayHours * 60 * 60 * 1000)) {
						// occurred less than N hours ago so stop now
						return false;
					}
					UserDefaults.getInstance().setLong("lastTimeLaunchUrlShown", timeNow);
				}
			}
			// Launch URLs can be overridden per stage, unlike the welcome URLs.
			url = getParamWithOptionalStage("launch_url", defaultLaunchPageURL);
			videoURL = getParamWithOptionalStage("launch_video_url", defaultLaunchVideoURL);
		}

		if ((url == null || url.length() == 0) & (videoURL == null || videoURL.length() == 0)) {
			return false;
		}
		// this is our guard against re-entering this method while the screen is up
		currentAboutView = new Object();
		// When both are configured, the video wins over the web page; either one calls
		// welcomeScreenListener when it closes.
		if (videoURL != null && videoURL.length() > 0) {
			// load main view once video is done or cancelled
			FullScreenVideoActivity.playVideoClip(getActivity(), videoURL, true, welcomeScreenListener);
		} else {
			WebViewActivity.showWebView(getActivity(), url, welcomeScreenListener, getResourceString(R.string.webview_continue_button), true);
		}
		return true;
	}

	private String getUserHasSeenWelcomePageKey() {
		// Tied to the major version, for example userHasSeenWelcomePage_3, so a new major version
		// shows the welcome page again.
		return "userHasSeenWelcomePage_" + getAssetsManager().getMajorVersion();
	}

	/**
	 * Example: for key "launch_url" with today's stage key number 5, "launch_url_stage_5"
	 * overrides "launch_url", which in turn overrides defaultValue.
	 */
	private String getParamWithOptionalStage(String key, String defaultValue) {
		//get stage specific value if it exists
		Tracker tracker = getTracker();
		String result = tracker.getParamStringForKey(key, defaultValue);
		if (getTour() != null && getTour().todaysStage != null) {
			String resultKey = key + "_stage_" + getTour().todaysStage.getKeyNumber();
			return tracker.getParamStringForKey(resultKey, result);
		}
		return result;
	}

	private void welcomeScreenClosed() {
		// Clears the marker at once but delays the final steps by delayAfterWelcomePage seconds.
		currentAboutView = null;
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {

			@Override
			public void run() {
				doFinalThingsAfterWelcomeScreen();
			}
		}, 1000 * delayAfterWelcomePage);

	}

	//////////////////////////////////////
	// Rest of program
	//////////////////////////////////////
	public void disableImageAdverts(boolean imageAdvertsDisabled) {
		// Keeps the flag so that setUpAdvertisements can apply it to a manager created later.
		this.imageAdvertsDisabled = imageAdvertsDisabled;
		if (advertisementManager != null) {
			advertisementManager.setDisabled(imageAdvertsDisabled);
		}
	}

	private void setUpAdvertisements() {
		// needs a delegate for the advertisement views
		if (delegate == null) {
			return;
		}
		// first load if we have to
		if (advertisementManager == null) {
			advertisementManager = new AdvertisementManager(this);
			advertisementManager.addEventListener(AdvertisementManager.BrandingLoaded, brandingLoadedListener);
			// The close-button option is read only when the manager is created.
			advertisementManager.showCloseButtonOnAdverts = getTracker().getParamBooleanForKey("showCloseButtonOnAdverts",
					showCloseButtonOnAdverts);
		}
		advertisementManager.advertisementContainerView = getAdvertisementContainerView();
		advertisementManager.advertisementSeparator = getAdvertisementSeparator();
		advertisementManager.advertisementCloseButton = getAdvertisementCloseButton();
		advertisementManager.sponsorImagesURL = sponsorImagesURL;
		// Only a disabled state is pushed here; enabling again goes through
		// disableImageAdverts(false).
		if (imageAdvertsDisabled) {
			advertisementManager.setDisabled(true);
		}
		advertisementManager.setUpAdvertisements();
	}

	private void paramsChanged() {
		// Runs after every params update and when an about view closes: alerts, adverts, image
		// flags, conversion report, geo alert, then the image cache.
		checkForAlertMessage();
		if (advertisementManager != null) {
			advertisementManager.paramsChanged();
		}
		setServerImageBehaviorFromConfigAndParams();
		reportConversions();
		checkForGeoBlockedVideo();
		updateImageCache(getTour());
	}

	private void reportConversions() {
		try {
			// The once-only flag is set only after a successful report, so a failure or missing id
			// is retried on the next params change.
			if (haveCalledGoogle) {
				return;
			}
			// conversion value is reported as 0
			String conversionID = Tracker.getInstance().getParamStringForKey("googleAdServicesConversionID",
					getResourceString(R.string.googleAdServicesConversionID));
			String conversionLabel = Tracker.getInstance().getParamStringForKey("googleAdServicesConversionLabel",
					getResourceString(R.string.googleAdServicesConversionLabel));
			if (conversionID.length() > 0 && conversionLabel.length() > 0) {
				// The conversion is reported with value "0" and the final argument set to true.
				AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), conversionID, conversionLabel, "0", true);
				haveCalledGoogle = true;
			}
		} catch (Exception e) {
			// must make sure we don't crash here no matter what
		}
	}

	private void checkForAlertMessage() {
		// called at load and paramsChanged - see if user was notified of this before
		// if so, don't alert again
		if (getTour() == null) {
			return;
		}
		Tracker tracker = getTracker();
		String tempAlertMessage = tracker.getParamStringForKey("alert_android", "");
		// Alerts are stored per tour id and shown again only when the text changes, so the same
		// message is never repeated for that tour.
		if (tempAlertMessage.length() > 0) {
			String tourAlertKey = "alert_android_" + getTour().tour_id;
			String storedMessage = UserDefaults.getInstance().getString(tourAlertKey);
			if (tempAlertMessage.length() > 0 && !tempAlertMessage.equals(storedMessage)) {
				UserDefaults.getInstance().setDefault(tourAlertKey, tempAlertMessage);
				Alert.showAlert(getActivity(), tempAlertMessage);
			}
		}
		String infoAlertMessageString = tracker.getParamStringForKey("info_alert_android", "");
		if (infoAlertMessageString.length() > 0) {
			String tourInfoKey = "info_alert_android_" + getTour().tour_id;
			String storedInfo = UserDefaults.getInstance().getString(tourInfoKey);
			if (infoAlertMessageString.length() > 0 && !infoAlertMessageString.equals(storedInfo)) {
				// first store it so it doesn't re-appear
				UserDefaults.getInstance().setDefault(tourInfoKey, infoAlertMessageString);
				// info string keys:
				// message - alert text
				// url - page to show
				// type - optional, "confirmation" -> alert with Yes/No buttons, if Yes, load url
				KeyValueDictionary dictionary = StringUtils
						.dictionaryFromInfoString(infoAlertMessageString);
				// A message shows an alert, with or without a confirmation; a URL with no message
				// opens the about view directly.
				String messageString = dictionary.valueForKey("message");
				String buyURLString = dictionary.valueForKey("url");
				if (messageString != null) {
					showInfoStringAlert(dictionary);
				} else if (buyURLString != null) {
					showAboutView(getResourceString(R.string.alert_title), buyURLString);
				}
			}
		}
	}

	private void showInfoStringAlert(final KeyValueDictionary infoDictionary) {
		String messageString = infoDictionary.valueForKey("message");
		String typeString = infoDictionary.valueForKey("type");
		// Only a type of exactly "confirmation" gives Yes and No buttons. With Yes, or after a
		// plain alert is dismissed, the optional URL opens in the about view.
		boolean isConfirmation = typeString != null && typeString.equals("confirmation");
		if (isConfirmation) {
			Alert.showYesNoAlert(getActivity(), messageString, new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					if (event.type.equals(Alert.YesClicked)) {
						String buyURLString = infoDictionary.valueForKey("url");
						if (buyURLString != null) {
							showAboutView(getResourceString(R.string.alert_title), buyURLString);
						}
					}
				}
			});
		} else {
			Alert.showAlert(getActivity(), messageString, new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					String buyURLString = infoDictionary.valueForKey("url");
					if (buyURLString != null) {
						showAboutView(getResourceString(R.string.alert_title), buyURLString);
					}
				}
			});
		}
	}

	public String getAppVersion() {
		// the versionName for this build
		String result = "0.0";

		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Falls back to "0.0" if the package lookup fails.
			result = pInfo.versionName;
		} catch (NameNotFoundException e) {
			// result remains 0.0
		}
		return result;
	}

	public String getAppVersionCode() {
		// the versionCode for this build
		String result = "0";

		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Returns the versionCode as a string, or "0" if the package lookup fails.
			result = "" + pInfo.versionCode;
		} catch (NameNotFoundException e) {
			// result remains 0
		}
		return result;
	}

	public String getAppBuildNumber() {
		// last six digits of the versionCode
		String result = "0";

		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			result = "" + pInfo.versionCode;
			// Example: versionCode 20123456 becomes "123456"; 1000012 becomes "000012" and then
			// "12"; a tail of only zeros leaves an empty string.
			while (result.length() > 6) {
				result = result.substring(1);
			}
			while (result.startsWith("0")) {
				// remove leading zeros
				result = result.substring(1);
			}
		} catch (NameNotFoundException e) {
			// result remains 0
		}
		return result;
	}

	///////////////////////////////////////////
	// Delegate methods
	///////////////////////////////////////////
	protected ViewGroup getAdvertisementContainerView() {
		// These three getters return null while no delegate is connected, and setUpAdvertisements
		// checks for a delegate before using them.
		if (delegate != null) {
			return delegate.getAdvertisementContainerView();
		}
		return null;
	}

	protected View getAdvertisementSeparator() {
		if (delegate != null) {
			return delegate.getAdvertisementSeparator();
		}
		return null;
	}

	protected ImageButton getAdvertisementCloseButton() {
		if (delegate != null) {
			return delegate.getAdvertisementCloseButton();
		}
		return null;
	}

	public void showToast(String message) {
		showToast(message, null);
	}

	private ToastView getToastView() {
		ToastView result = null;
		if (delegate != null) {
			result = delegate.getToastView();
		}
		return result;
	}

	public void showToast(String message, IEventListener eventListener) {
		// Toasts are dropped silently when the delegate has no toast view or no delegate is
		// connected.
		if (getToastView() != null) {
			getToastView().showToast(message, eventListener);
		}
	}

	public void showToast(String message, long secondsToShow, IEventListener eventListener) {
		if (getToastView() != null) {
			getToastView().showToast(message, secondsToShow, eventListener);
		}
	}

	public void showToast(String message, long secondsToShow, IEventListener eventListener, IEventListener doneRunningDelegate) {
		if (getToastView() != null) {
			getToastView().showToast(message, secondsToShow, eventListener, doneRunningDelegate);
		}
	}

	protected void showAboutView(String title, String urlStringOrMessage) {
		showAboutView(title, urlStringOrMessage, null);
	}

	protected void showAboutView(String title, String urlStringOrMessage, String optionalURLStringForAndroid) {
		// Ignored while another about view or a welcome screen is up; the returned handle marks
		// this one as open until aboutViewClosed.
		if (currentAboutView != null) {
			return;
		}
		currentAboutView = Alert.showAboutView(getActivity(), title, urlStringOrMessage, optionalURLStringForAndroid, aboutViewListener);
	}

	protected void aboutViewClosed() {
		// Clears the marker, then runs paramsChanged again, which can show alerts that were
		// waiting.
		currentAboutView = null;
		// refresh params
		paramsChanged();
	}

	public void showRatingPage(Activity activity) {
		if (activity == null) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewURL));
		activity.startActivity(i);
	}

	public void shareTheApp(Activity activity) {
		if (activity == null) {
			return;
		}
		if (getTour() == null) {
			return;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/text");
		// Replaces $TOUR$ with the tour name, then appends the store, iPhone and web links that
		// are configured.
		String defaultMessage = getResourceString(R.string.share_text).replace("$TOUR$", getTour().name);
		if (androidAppURL != null) {
			defaultMessage += " Android: " + androidAppURL;
		}
		if (appleID != null && appleID.length() > 0) {
			defaultMessage += " iPhone: http://itunes.apple.com/app/id" + appleID;
		}
		if (webAppURL != null && webAppURL.length() > 0) {
			defaultMessage += " Web:" + webAppURL;
		}

		sendIntent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
		activity.startActivity(Intent.createChooser(sendIntent, getResourceString(R.string.share_chooser_title)));
	}

	public void shareCalendar(Activity activity) {
		if (activity == null) {
			return;
		}
		if (getTour() == null) {
			return;
		}

		// The event's begin and end are both set to the tour's start time and its title to the
		// tour name.
		Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, getTour().startTime)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, getTour().startTime)
				.putExtra(CalendarContract.Events.TITLE, getTour().name);
		activity.startActivity(intent);

		Iterator<Stage> iterator = getTour().stages.iterator();
		if (iterator.hasNext()) {
			Stage stage = iterator.next();
		}
	}

	public void sendSupportEmail(Activity activity) {
		if (activity == null) {
			return;
		}
		Tracker tracker = getTracker();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		String addresses = getResourceString(R.string.support_email_address);
		// A non-empty supportEmailAddress param replaces the resource address.
		String emailAddressParam = tracker.getParamStringForKey("supportEmailAddress", "");
		if (emailAddressParam.length() > 0) {
			addresses = emailAddressParam;
		}
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{addresses});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResourceString(R.string.support_email_subject));
		String emailBody = getResourceString(R.string.support_email_body)
				.replace("$APPNAME$", getResourceString(R.string.app_name))
				.replace("$VERSION$", getAppVersion());
		String buildVersion = getAppBuildNumber();
		// The chain is checked in this order: outside cover, then the TEAM, PRO and BASIC tiers,
		// else OTHER; the build then reads, for example, "123456, PRO".
		if (tracker.subscriptionRequired() && tracker.someSubscriptionPurchased()) {
			String type = tracker.subscriptionCoveredByOutside() ? "TEAM-PARTNER" : tracker.megaSubscriptionPurchased() ? "TEAM"
					: tracker.proSubscriptionPurchased() ? "PRO" : tracker.basicSubscriptionPurchased() ? "BASIC" : "OTHER";
			buildVersion += ", " + type;
		}
		emailBody = emailBody.replace("$BUILD$", buildVersion);
		emailBody = emailBody
				.replace("$DEVICE$", Build.MANUFACTURER + " - " + Build.MODEL)
				.replace("$OSVERSION$", "Android " + android.os.Build.VERSION.RELEASE);
		// Reads the Tracker tour without a null check, so a tour must be loaded; the fantasy team
		// is appended only when it has a non-empty name.
		emailBody += " (" + Tracker.getInstance().tour.name + ")";
		Team fantasyTeam = Tracker.getInstance().tour.fantasyTeam;
		if (fantasyTeam != null && fantasyTeam.name.length() > 0)
			emailBody = emailBody + " (" + fantasyTeam.name + ", " + fantasyTeam.fantasyRegistrationTime + ")";
		sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

		activity.startActivity(Intent.createChooser(sendIntent, getResourceString(R.string.support_email_prompt)));
	}

	public void navigateToURL(String urlString) {
		Activity activity = getActivity();
		// Does nothing without an activity to launch the view intent from.
		if (activity == null) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		activity.startActivity(i);
	}

	private void ensureSponsorImageCache() {
		// No cache is built until sponsorImagesURL is set, which happens only when an app name
		// resource exists.
		if (sponsorImagesURL == null) {
			return;
		}
		if (sponsorImageCache == null) {
			sponsorImageCache = new ImageCache();
			sponsorImageCache.resizeImages = true;
			sponsorImageCache.localDirectory = "images";
			sponsorImageCache.remoteDirectory = sponsorImagesURL;
		}
	}

	/**
	 * Adapts ImageCache callbacks to the sponsor update delegate and never offers a backup URL.
	 */
	private class SponsorImageCacheDelegate implements ImageCache.ImageCacheDelegate {
		public SponsorHelper.ImageUpdateDelegate delegate;

		// delegate may be null if the caller doesn't need updates
		public SponsorImageCacheDelegate(SponsorHelper.ImageUpdateDelegate delegate) {
			super();
			this.delegate = delegate;
		}

		@Override
		public void imageCacheUpdated(Drawable result) {
			if (delegate != null) {
				delegate.imageUpdated(result);
			}
		}

		@Override
		public void imageCacheUpdateFailed() {
			if (delegate != null) {
				delegate.imageUpdateFailed();
			}
		}

		@Override
		public String backupUrlForName(String name, String subDirectory, boolean findingImage) {
			// none
			return null;
		}

		@Override
		public boolean useBackupUrlOnly() {
			// No
			return false;
		}

	}

	/**
	 * Looks up name + ".png" under subDirectory in the sponsor cache first, then a bundled
	 * drawable with that name, and otherwise returns null.
	 */
	private Drawable getImage(String subDirectory, String name, ImageCache.ImageCacheDelegate imageCacheDelegate,
							  boolean loadCachedBackground) {
		ensureSponsorImageCache();
		Drawable image = null;
		if (sponsorImageCache != null) {
			image = sponsorImageCache.cachedFile(name + ".png", subDirectory, false, false, true,
					true, false, null, null, null, imageCacheDelegate, loadCachedBackground);
			if (image != null) {
				return image;
			}
		}
		// try to find in our app
		int id = ResourceUtils.getDrawableResourceIdentifier(name);
		if (id != 0) {
			return ResourceUtils.getResourceDrawable(id);
		}

		return null;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Drawable imageForUpperLeft(SponsorHelper.ImageUpdateDelegate delegate) {
		Drawable result = null;
		String name = "left_icon";
		// subfolder to avoid collisions with other images in the cache
		String imagePath = "titlebar";
		// An icon is looked up only when a region is set; region "US", for example, gives
		// titlebar/left_icon_us.
		String region = getTracker().getRegion();
		if (region != null && region.length() > 0) {
			name = "left_icon" + "_" + region.toLowerCase();
			SponsorImageCacheDelegate imageCacheDelegate = new SponsorImageCacheDelegate(delegate);
			result = getImage(imagePath, name, imageCacheDelegate, true);
		}

		return result;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Drawable imageForUpperRight(SponsorHelper.ImageUpdateDelegate delegate) {
		Drawable result = null;
		String name = "right_icon";
		String imagePath = "titlebar";
		String region = getTracker().getRegion();
		if (region != null && region.length() > 0) {
			// Unlike the left icon, the name carries an @2x suffix, for example right_icon_us@2x.
			name = "right_icon" + "_" + region.toLowerCase() + "@2x";
			SponsorImageCacheDelegate imageCacheDelegate = new SponsorImageCacheDelegate(delegate);
			result = getImage(imagePath, name, imageCacheDelegate, true);
		}

		return result;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Drawable imageForSplash(boolean landscape, SponsorHelper.ImageUpdateDelegate delegate) {
		// first try to load from sponsor folder, then from app
		Drawable result = null;
		String name = "launch_sponsor";
		// subfolder to avoid collisions with other images in the cache
		String imagePath = "launch";
		// Example: region "US" looks for launch/launch_sponsor_us; unlike the title-bar icons,
		// loadCachedBackground is false here.
		String region = getTracker().getRegion();
		if (region != null && region.length() > 0) {
			name = name + "_" + region.toLowerCase();
			ImageCache.ImageCacheDelegate imageCacheDelegate = new SponsorImageCacheDelegate(delegate);
			result = getImage(imagePath, name, imageCacheDelegate, false);
		}

		return result;
	}

	@Override
	public Drawable sponsorImageForStage(Stage stage, IDrawableClient client) {
		// not used
		return null;
	}

	@Override
	public String sponsorNameForStage(Stage stage) {
		// Taken straight from the stage without a tour lookup, unlike the URL, which reads a tour
		// property.
		return stage.sponsorName;
	}

	@Override
	public String sponsorURLForStage(Stage stage) {
		// see sponsorNameForStage, but this is in form of URL
		String result = null;
		if (getTour() != null) {
			// The tour property key uses the stage key number, for example stage_sponsor_url_5;
			// the result is null when no tour is loaded.
			String propertyKey = "stage_sponsor_url_" + stage.getKeyNumber();
			result = getTour().getProperty(propertyKey);
		}
		return result;
	}

	@Override
	public Drawable sponsorImageForPage(String pageName, IDrawableClient client) {
		// not used
		return null;
	}

	@Override
	public String sponsorNameForPage(String pageName) {
		String result = null;
		if (getTour() != null) {
			// Page and jersey sponsors are tour properties keyed by name; the result is null when
			// no tour is loaded or the property is missing.
			String propertyKey = "page_sponsor_" + pageName;
			result = getTour().getProperty(propertyKey);
		}
		return result;
	}

	@Override
	public String sponsorURLForPage(String pageName) {
		// see sponsorNameForPage, but this is in form of URL
		String result = null;
		if (getTour() != null) {
			String propertyKey = "page_sponsor_url_" + pageName;
			result = getTour().getProperty(propertyKey);
		}
		return result;
	}

	@Override
	public Drawable sponsorImageForJersey(String jerseyName, IDrawableClient client) {
		// not used
		return null;
	}

	@Override
	public String sponsorNameForJersey(String jerseyName) {
		String result = null;
		if (getTour() != null) {
			String propertyKey = "jersey_sponsor_" + jerseyName;
			result = getTour().getProperty(propertyKey);
		}
		return result;
	}

	@Override
	public String sponsorURLForJersey(String jerseyName) {
		// see sponsorNameForJersey, but this is in form of URL
		String result = null;
		if (getTour() != null) {
			String propertyKey = "jersey_sponsor_url_" + jerseyName;
			result = getTour().getProperty(propertyKey);
		}
		return result;
	}

	@Override
	public String titleForTracker() {
		return null;
	}

	private void updateSubscriptionStatus() {
		// called when branding is loaded and every time a purchase is reported
		if (!brandingImagesDone) {
			return;
		}
		Tracker tracker = getTracker();
		if (!tracker.haveInitializedSubscriptionPurchase) {
			return;
		}
		if (!tracker.subscriptionRequired()) {
			return;
		}
		if (tracker.loginRequired) {
			tracker.getLoginSuccessful();
			return;
		}
		// The branches are checked in this order: purchased, sponsor-covered, free trial, and
		// status 1.
		if (tracker.someSubscriptionPurchased()) {
			if (disableAdvertisingWithPurchase) {
				disableImageAdverts(true);
			}
		} else if (tracker.subscriptionCoveredBySponsor()) {
			showAlertOnce(getString(R.string.subscription_alert_free_subscription), "freeSubscription");
		} else if (tracker.userUsingFreeTrial()) {
			int trialDaysLeft = tracker.daysOfFreeCoverageLeft();
			// Acts only when the days left differ from the last reported count; the message text
			// is shown at most once per day, but the new count is always recorded.
			if (tracker.daysOfFreeCoverageReported() != trialDaysLeft) {
				// days of trial have elapsed
				String date = StringUtils.formatDate(new Date(), "d/M/yy");
				if (!date.equals(dayTrialStatusReported)) {
					// only tell them of the status once a day
					dayTrialStatusReported = date;
					// A reported count of 0 means this is the first report, so the trial-started
					// text with the offered day count is shown once.
					if (tracker.daysOfFreeCoverageReported() == 0) {
						String message = getString(R.string.subscription_alert_trial_started).replace("$COUNT$", tracker.daysOfFreeCoverageOffered() + "");
						message = StringHelper.appendSeeWelneTraUpgrades(message);
						showAlertOnce(message, "trialStarted");
					} else if (trialDaysLeft == 0) {
						String message = getString(R.string.subscription_trial_ending);
						message = StringHelper.appendSeeWelneTraUpgrades(message);
						showAlertOnce(message, "trialFinalDay");
					} else if (trialDaysLeft == 1) {
						String message = getString(R.string.subscription_trial_1_day_left);
						message = StringHelper.appendSeeWelneTraUpgrades(message);
						Alert.showAlert(getActivity(), message);
					} else {
						String message = getString(R.string.subscription_trial_days_left).replace("$COUNT$", trialDaysLeft + "");
						message = StringHelper.appendSeeWelneTraUpgrades(message);
						Alert.showAlert(getActivity(), message);
					}
				}
				tracker.setDaysOfFreeCoverageReported(trialDaysLeft);
				if (disableAdvertisingDuringTrial) {
					disableImageAdverts(true);
				}
			}
		} else if (tracker.getSubscriptionPurchaseStatus() == 1) {
			if (tracker.daysOfFreeCoverageOffered() > 0 && !tracker.purchaseHasBeenMadeAtSomePoint()) {
				// free trial expired and they haven't paid
				long minFreeloadersTrialDays = tracker.getParamLongForKey("giveFreeloadersOneMoreTrialAfterHowManyDays", 14);
				if (getGiveFreeloadersOneMoreTrial() && tracker.daysSinceFreeTrialExpired() > minFreeloadersTrialDays
						&& !tracker.getHaveOfferedSecondTrial()) {
					Alert.showAlert(getActivity(), R.string.subscription_alert_extending_trial, new IEventListener() {

						@Override
						public void handleEvent(Event e) {
							// only extend one more time
							getTracker().restartFreeTrial();
						}
					});
					// mark this so we don't do it a second time
					tracker.setHaveOfferedSecondTrial(true);
					return;
				}
				String message = StringHelper.getTrialReallyExpiredMessage();
				// Repeats every N hours, default 2. Once a second trial has been offered,
				// dismissing the alert also removes the free results, riders and routes access
				// before opening the upgrades page.
				int hoursBetweenMainActivityAlerts = tracker.getParamIntForKey("hoursBetweenTrialExpiredAlert", 2);
				showAlertOncePerHours(message, "trialExpiredAlert", hoursBetweenMainActivityAlerts, new IEventListener() {

					@Override
					public void handleEvent(Event e) {
						if (tracker.getHaveOfferedSecondTrial()) {
							tracker.userCanSeeResultsFree = false;
							tracker.userCanSeeRidersFree = false;
							tracker.userCanSeeRoutesFree = false;
						}
						//take user straight to the upgrades
						navigateToPath("more/upgrades");
					}
				});
			} else if (pendingExpiredAlert) {
				pendingExpiredAlert = false;
				showAlertOnce(getString(R.string.subscription_alert_suscription_expired), "subscriptionExpired", new IEventListener() {
					@Override
					public void handleEvent(Event e) {
						reload();
					}
				});
			} else {
				showAlertOncePerDay(getString(R.string.subscription_alert_required), "noTrial", new IEventListener() {
					@Override
					public void handleEvent(Event e) {
						reload();
					}
				});
			}
			// In the status 1 branch, adverts are turned back on after the alert is chosen, except
			// on the early return above.
			disableImageAdverts(false);
		}
	}

	private boolean getGiveFreeloadersOneMoreTrial() {
		// The server param overrides the field default.
		return getTracker().getParamBooleanForKey("giveFreeloadersOneMoreTrial", giveFreeloadersOneMoreTrial);
	}


	private void showAlertOncePerDay(String message, String alertTypeName) {
		showAlertOncePerDay(message, alertTypeName, null);
	}

	private void showAlertOncePerDay(String message, String alertTypeName, IEventListener eventListener) {
		// The key is alertTypeName + "_daily", for example noTrial_daily, and the stored value is
		// the M/d/yy date of the last alert; a different date shows the alert again.
		String key = alertTypeName + "_daily";
		String nowString = StringUtils.formatDate(System.currentTimeMillis(), "M/d/yy");

		String storedString = UserDefaults.getInstance().getString(key);
		if (storedString == null || !storedString.equals(nowString)) {
			UserDefaults.getInstance().setString(key, nowString);
			Alert.showAlert(getActivity(), message, eventListener);
		}
	}

	private void showAlertOncePerHours(String message, String alertTypeName, int hoursToWait) {
		showAlertOncePerHours(message, alertTypeName, hoursToWait, null);
	}

	private void showAlertOncePerHours(String message, String alertTypeName, int hoursToWait, IEventListener eventListener) {
		// The hour count is part of the key, for example trialExpiredAlert_hours_2, so changing
		// the interval starts a new history and the alert shows at once.
		String userSettingName = alertTypeName + "_hours_" + hoursToWait;
		long lastTimeOccured = UserDefaults.getInstance().getLong(userSettingName, 0);
		if (lastTimeOccured == 0 || System.currentTimeMillis() > lastTimeOccured + Conversions.hoursToMilliseconds(hoursToWait)) {
			UserDefaults.getInstance().setLong(userSettingName, System.currentTimeMillis());
			Alert.showAlert(getActivity(), message, eventListener);
		}
	}

	private void showAlertOncePerTour(String message, String keyBaseName, Tour tour) {
		// Makes the key per tour, for example basename_tour_7, so each tour gets its own single
		// showing.
		String key = keyBaseName + "_tour_" + tour.tour_id;
		showAlertOnce(message, key);
	}

	private void showAlertOnce(String message, String key) {
		showAlertOnce(message, key, null);
	}

	private void showAlertOnce(String message, String key, IEventListener eventListener) {
		// The flag is stored before the alert is shown and is never cleared here, so each key
		// alerts once for the life of the stored defaults.
		boolean alertShown = UserDefaults.getInstance().getBoolean(key, false);
		if (! alertShown) {
			UserDefaults.getInstance().setBoolean(key, true);
			Alert.showAlert(getActivity(), message, eventListener);
		}
	}

	class SuspendNotificationsHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			// Suspension follows the two Tracker events; any other type leaves the current state
			// unchanged.
			if (e.type.equals("Tracker_SuspendNotifications")) {
				NotificationHelper.setNotificationsSuspended(true);
			} else if (e.type.equals("Tracker_UnsuspendNotifications")) {
				NotificationHelper.setNotificationsSuspended(false);
			}
		}
	}

	class UpdatesStoppedHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			if (e.type.equals("UpdatesHaveStopped")) {
				updatesStopped();
			} else if (e.type.equals("UpdatesHaveStarted")) {
				updatesStarted();
			}
		}
	}

	class SubscriptionExpiredHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			// Only sets a flag; the alert itself appears on the next updateSubscriptionStatus
			// pass.
			pendingExpiredAlert = true;
		}
	}

	class SubscriptionUpdatedHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			// Each reported purchase change re-runs the full subscription decision chain.
			updateSubscriptionStatus();
		}
	}

	class BuySubscriptionNewAlertHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			e.type.equals(Alert.YesClicked);
		}
	}

	private void checkForUpdates() {
		// read the current version from the store page in the background,
		// then alert once if a newer version is available
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			@Override
			public void run() {
				try {
					// The first task fetches the Google Play store page on a background task; the
					// second task then compares the scraped version with the installed one.
					String viewURL = "https://play.google.com/store/apps/details?id=" + getPackageName();
					URL realURL = new URL(viewURL);

					// open connection
					URLConnection conn = realURL.openConnection();

					// A desktop browser User-Agent is sent with the request.
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");

					// read from the URL
					final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
					} finally {
						reader.close();
					}
					String html = sb.toString();

					// The first pattern isolates the section after "Current Version", and its
					// first group is passed to the second pattern, which captures the text after
					// htlgb"> up to the next tag.
					String pattern = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
					html = getAppVersionFromCrazyString(pattern, html);
					if (html != null) {
						pattern = "htlgb\">([^<]*)</s";
						appStoreVersion = getAppVersionFromCrazyString(pattern, html);
					}
				} catch (Throwable t) {
					// doesn't crash out if html changes
				}
			}
		}, new TaskUtils.ITask() {

			@Override
			public void run() {
				// A result of -1 from compareVersions is treated as the installed version being
				// lower; the alert key includes the store version, so each newer version alerts
				// once.
				if (StringUtils.compareVersions(getAppVersion(), appStoreVersion) == -1) {
					showAlertOnce(getString(R.string.new_version_available_message), "update_alert_" + appStoreVersion);
				}
			}
		}, true);
	}

	/**
	 * Written by the background fetch and read by the completion task; it keeps its previous value
	 * when scraping fails.
	 */
	private String appStoreVersion = "0";

	/**
	 * Returns the first capture group of the first match, or null when nothing matches or the
	 * pattern does not compile.
	 */
	private static String getAppVersionFromCrazyString(String patternString, String incomingString) {
		try {
			Pattern pattern = Pattern.compile(patternString);
			if (pattern == null) {
				return null;
			}
			Matcher matcher = pattern.matcher(incomingString);
			if (matcher.find()) {
				return matcher.group(1);
			}
		} catch (PatternSyntaxException ex) {
			// Syntax error in the regular expression
		}
		return null;
	}
}
