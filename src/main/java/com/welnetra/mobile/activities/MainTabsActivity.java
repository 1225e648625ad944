/*
 * Hosts the app's root tab screen. It shows a launch splash until a tour loads and the timing and
 * sponsor-image conditions allow, then builds a tab bar. The set of tabs comes from the current
 * tour, tracker params and style flags, and the bar is rebuilt only when that set changes. Deep
 * links from notification intents and URLs arrive as path strings. They are parked in pending
 * fields until a tour is loaded and the activity has resumed, may first start a tour switch, and
 * are then routed to a tab and passed down to that tab's activity. Lifecycle methods keep the
 * shared BaseApplication and Tracker informed, attach Cast listeners only while resumed, and walk
 * back navigation through each tab's fragment stack.
 */
package com.welnetra.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.IStackHandler;
import com.welnetra.mobile.fragments.SocialMediaFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NotificationHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.MyTabHost;
import com.welnetra.mobile.views.ReplayBarView;
import com.welnetra.mobile.views.ReportResizeView;
import com.welnetra.mobile.views.TitleBarView;
import com.welnetra.mobile.views.ToastView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the IApplicationDelegate and the ResourceUtils.Delegate, and in onCreate registers
 * itself as ResourceUtils.delegate and as the application's root activity.
 */
public class MainTabsActivity extends MyTabActivity implements BaseApplication.IApplicationDelegate, ResourceUtils.Delegate
{
    /**
     * Logging switches: sDebug traces lifecycle calls and sDebugLoad traces splash and
     * tab-building steps; both only gate LogUtils calls.
     */
    public static boolean sDebug = false;
    public static boolean sDebugLoad = false;
    /**
     * Read by exitTheApp: when true, quitting launches the home screen instead of running the
     * default back handling.
     */
    static boolean useHomeForQuit = true;
    /**
     * Duration value passed to showToast for a notification that arrives while the app is in the
     * foreground.
     */
    private static final long notificationToastDuration = 5000L;

    /**
     * Tab tags: each is the TabHost tag of one tab, the value setCurrentTab matches against, and
     * what pathHeadToTabName maps known path words to.
     */
    private static final String Tag_Live = "live";
    private static final String Tag_Home = "home";
    private static final String Tag_AtomNews = "atom_news";
    private static final String Tag_HtmlNews = "html_news";
    private static final String Tag_Stages = "stages";
    private static final String Tag_Riders = "riders";
    private static final String Tag_Standings = "standings";
    private static final String Tag_OneDayStandings = "one_day_standings";
    private static final String Tag_Results = "results";
    private static final String Tag_Details = "details";
    private static final String Tag_Videos = "videos";
    private static final String Tag_TourVideos = "tour_videos";
    private static final String Tag_Chat = "chat";
    private static final String Tag_Social = "social";
    private static final String Tag_Uci = "uci";
    private static final String Tag_TourMap = "tour_map";
    private static final String Tag_Fantasy = "fantasy";
    private static final String Tag_Subscriptions = "subscriptions";
    private static final String Tag_More = "more";

    /**
     * Becomes true at the end of the first onResume; until then, and while no tour is loaded,
     * navigation requests are stored in the two pending fields instead of being run.
     */
    private boolean readyForNavigateToPath = false;
    /**
     * Pending deep-link target. A non-null path is replayed by reportReadyToNavigateToPath and
     * reportTourLoadedForNavigation. A tour ID of 0 means no tour switch is wanted, which is also
     * how a path is kept waiting after a switch was already requested.
     */
    private String pendingNavigateToPathPath = null;
    private long pendingNavigateToPathTourID = 0;

    protected BaseApplication application;

    /**
     * Bundle given to onCreate, kept so createUserInterface can restore the saved tab index once
     * tabs exist.
     */
    protected Bundle savedInstanceState;
    /**
     * Splash timing, in System.currentTimeMillis() values: timeToHideSplash is the earliest moment
     * the splash may go and maxTimeToHideSplash the moment it must go. The flags record whether
     * the sponsor image and region have arrived, whether the image failed and whether the splash
     * is already dismissed.
     */
    protected long timeAppStarted;
    protected long timeToHideSplash;
    protected boolean splashDismissed;
    protected boolean splashImageLoaded;
    protected boolean splashImageFailed;
    protected long maxTimeToHideSplash;
    protected boolean regionLoaded;
    /**
     * Configuration.uiMode seen in onCreate; any later change to it ends the process in
     * onConfigurationChanged.
     */
    private int uiModeAtLaunch;

    /**
     * Activity class for the home tab, set by subclasses in onInitializeApplication; null means no
     * home tab can be shown.
     */
    protected Class homeActivityClass;
    protected boolean useCalendarButton = true;

    /**
     * Splash settings subclasses may change in onInitializeApplication. The two times are seconds
     * and are multiplied by 1000 in onCreate; a nonzero gravity is applied once to the splash
     * message.
     */
    protected boolean showSplashBackgroundImage = false;
    protected long minimumSplashTime = 2;
    protected long maximumSplashTime = 8;
    protected int splashMessageGravity = 0;
    protected boolean sbs = false;

    /**
     * Tab index saved by tourUnloading. It is -1 until a tour is unloaded, so the first tourLoaded
     * treats the user as not having been on tab 0.
     */
    private int activeTabDuringUnload = -1;

    /**
     * Set on the cover view while it shows, so taps land here and do not reach the views beneath
     * it.
     */
    private View.OnClickListener coverListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // don't do anything. just absorbs the event.
        }
    };

    /**
     * Created once by createUserInterface; the null check stops a second instance from being
     * scheduled when the UI is built again.
     */
    private ConnectionDetector connectionDetector = null;

    /**
     * Set when onCreate finishes this activity because it is not the task root. onPause, onResume
     * and onDestroy then skip their own work, because application and the views were never set up.
     */
    private boolean finishedInOnCreate = false;

    /**
     * Shows the replay bar and its spacer while a global replay runs; the paired listener below
     * hides both when it stops.
     */
    private IEventListener replayStartedListener = new IEventListener()
    {
        @Override
        public void handleEvent(Event event)
        {
            getReplayMessageViewSpacer().setVisibility(View.VISIBLE);
            getReplayMessageBar().setVisibility(View.VISIBLE);
        }
    };

    private IEventListener replayStoppedListener = new IEventListener()
    {
        @Override
        public void handleEvent(Event event)
        {
            getReplayMessageViewSpacer().setVisibility(View.GONE);
            getReplayMessageBar().setVisibility(View.GONE);
        }
    };

    private CastContext mCastContext;
    private CastSession mCastSession;
    private final MyCastStateListener mCastStateListener = new MyCastStateListener();
    private final MySessionManagerListener mSessionManagerListener = new MySessionManagerListener();

    /**
     * Relays Tracker_ParamsChanged to paramsChanged, which subclasses may override.
     */
    private IEventListener paramsChangedListener = new IEventListener()
    {
        @Override
        public void handleEvent(Event event)
        {
            paramsChanged();
        }
    };

    /**
     * Tracker_RegionReady handler. Setting splashImageLoaded to false before refreshSponsorImages
     * means tryToSwitchToMainView keeps waiting unless the regional splash image is returned at
     * once or later arrives through SplashDelegate.
     */
    private IEventListener regionReadyListener = new IEventListener()
    {
        @Override
        public void handleEvent(Event event)
        {
            if (sDebugLoad)
                LogUtils.log("MainTabsActivity.regionReady: " + ((getTracker().getRegion() != null) ? getTracker().getRegion() : ""));
            regionLoaded = true;
            if (getTracker().getRegion() != null)
            {
                splashImageLoaded = false; //to make splash image load update its logic to start waiting for minimumum time to elapse
                refreshSponsorImages();
            }
        }
    };

    /**
     * Counts taps on the splash container; the third tap, and only that one, turns on debug mode.
     */
    private int debugClickCount = 0;
    private IEventListener resizedListener = new ResizedListener();
    /**
     * Tab set of the last build. updateTabs compares freshly computed values against these so tabs
     * are rebuilt only when something changed.
     */
    private boolean newsIsBlocked = false;
    private boolean hasAtomNews = false;
    private boolean hasHtmlNews = false;
    private boolean hasStages = false;
    private boolean hasResults = false;
    private boolean hasStandings = false;
    private boolean hasOneDayStandings = false;
    private boolean hasRiders = false;
    private boolean hasFantasy = false;
    private boolean hasVideos = false;
    private boolean hasUci = false;
    private boolean hasSocial = false;
    private boolean hasTourMap = false;
    private boolean hasLive = false;
    private boolean hasHome = false;
    private boolean hasMore = false;
    private boolean hasChat = false;
    /**
     * Tour ID and user language of the last tab build; a change in either forces a rebuild even
     * when every tab flag stays the same.
     */
    private long lastTourID = 0l;
    private String lastUserSelectedLanguage = "";
    /**
     * True while updateTabs clears and re-adds tabs, so currentListener ignores tap callbacks
     * during the rebuild.
     */
    private boolean rebuildingTabs = false;
    
    /**
     * Called when the user taps the tab that is already selected. The current tab's activity first
     * has its whole fragment stack popped, and only if nothing was popped is it told through
     * selectedWhenSelected.
     */
    MyTabHost.OnCurrentTabTappedListener currentListener = new MyTabHost.OnCurrentTabTappedListener()
    {
        @Override
        public void onCurrentTabTapped(String tabTag)
        {
            if (rebuildingTabs)
                return;

            //selected current tab
            Activity activeActivity = application.getCurrentActivity();
            if (activeActivity != null)
            {
                boolean popped = popAll(activeActivity);
                if (!popped && IStackHandler.class.isInstance(activeActivity))
                {
                    ((IStackHandler) activeActivity).selectedWhenSelected();
                }
            }
        }
    };

    /**
     * Forwards every tab change to setTabColors, which is empty here so subclasses can restyle
     * tabs.
     */
    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener()
    {
        @Override
        public void onTabChanged(String arg0)
        {
            setTabColors(getTabHost());
        }
    };

    /**
     * Mirror of the tab bar, one NavDrawerItem per added tab in the same order; replaced with a
     * new list on each rebuild.
     */
    private ArrayList<NavDrawerItem> tabItems = new ArrayList<NavDrawerItem>();

    /**
     * Builds the analytics event name from a fixed prefix, the category mapped by
     * NotificationHelper, and an optional label. A label of stage5 appends :stage5 after the
     * mapped category; a null or empty label appends nothing.
     */
    void reportUserInteraction(String category, String label)
    {
        String analyticsCategory = NotificationHelper.notificationTagToCategory(category);
        analyticsCategory = ("TDF:PushNotification:Click:" + analyticsCategory);
        if (label != null && label.length() > 0)
            analyticsCategory += (":" + label);
        Analytics.reportUserInteraction(analyticsCategory);
    }

    /**
     * Entry point for a notification. If it was shown while the app was active, it becomes a toast
     * only when the param showForegroundNotificationsAsToast is set and there is a message, and
     * navigation waits for a tap on that toast. Otherwise the user opened it and it is acted on at
     * once. In both cases nothing is reported or navigated unless getShowNotificationContent is
     * true.
     */
    public void notificationReceived(String message, String category, String path, String label, long tourID, boolean wasShownWhenActive)
    {
        if (wasShownWhenActive)
        {
            if (message != null)
            {
                if (getTracker().getParamBooleanForKey("showForegroundNotificationsAsToast", false))
                {
                    BaseApplication.getInstance().showToast(message, notificationToastDuration, new IEventListener()
                    {
                        @Override
                        public void handleEvent(Event event)
                        {
                            if (getTracker().getShowNotificationContent())
                            {
                                reportUserInteraction(category, label);
                                promptUserToSwitchToTourAndOrNavigateToPath(tourID, path);
                            }
                        }
                    });
                }
            }
        }
        else
        {
            if (getTracker().getShowNotificationContent())
            {
                reportUserInteraction(category, label);
                promptUserToSwitchToTourAndOrNavigateToPath(tourID, path);
            }
        }
    }

    /**
     * Runs or defers a notification's target. With no tour yet, or before the first onResume, both
     * values are parked and replayed later. Otherwise a tour switch may be started instead, and
     * the path then stays pending until the new tour loads. If no switch is needed, a non-empty
     * path is navigated and the pending values are cleared.
     */
    private void promptUserToSwitchToTourAndOrNavigateToPath(long tourID, final String path)
    {
        if (getTour() == null || !readyForNavigateToPath)
        {
            pendingNavigateToPathTourID = tourID;
            pendingNavigateToPathPath = path;
            return;
        }

        if (promptUserToSwitchToursFromNotification(tourID, path))
        {
            //do nothing yet
        }
        else
        {
            if (path != null && path.length() > 0)
            {
                // Navigation is queued on the main thread through TaskUtils rather than run inside
                // this call.
                TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
                {
                    @Override
                    public void run()
                    {
                        MainTabsActivity.this.navigateToPath(path);
                    }
                }, 1);
            }
            pendingNavigateToPathTourID = 0;
            pendingNavigateToPathPath = null;
        }
    }

    /**
     * Returns true when the tour switch is being handled, either by waiting for any tour to load,
     * by showing a yes/no prompt or by loading the tour outright. False means the caller should
     * navigate in the current tour. False also covers both params off, a tour ID of 0, the tour
     * already loaded, an empty tour list and an ID not in that list.
     */
    private boolean promptUserToSwitchToursFromNotification(long pendingTourID, String pendingPath)
    {
        boolean promptUserToSwitchTourFromNotification = getTracker().getParamBooleanForKey("promptUserToSwitchTourFromNotification", true);
        boolean forceUserToSwitchTourFromNotification = getTracker().getParamBooleanForKey("forceUserToSwitchTourFromNotification", false);
        if (!promptUserToSwitchTourFromNotification && !forceUserToSwitchTourFromNotification)
        {
            return false;
        }

        if (pendingTourID == 0)
        {
            return false;
        }

        if (getTracker().tour == null)
        {
            // we will request a change if we ever get a tour loaded
            pendingNavigateToPathTourID = pendingTourID;
            pendingNavigateToPathPath = pendingPath;
            return true;
        }
        if (pendingTourID == getTracker().tour.tour_id)
        {
            // we already have the correct tour, so nothing to prompt the user for
            return false;
        }

        if (getTracker().toursOldToNew.size() == 0)
        {
            return false;
        }
        Tour foundTour = null;
        // Linear search of the known tours by ID; the first match wins.
        for (Tour candidate : getTracker().toursOldToNew)
        {
            if (candidate.tour_id == pendingTourID)
            {
                foundTour = candidate;
                break;
            }
        }
        if (foundTour == null)
        {
            return false;
        }

        //here we know the tour, and that it is a different one than the current
        pendingNavigateToPathTourID = pendingTourID;
        pendingNavigateToPathPath = pendingPath;

        // Prompting takes precedence when both params are true; the force param alone loads the
        // tour without asking.
        if (promptUserToSwitchTourFromNotification)
        {
            final String title = StringUtils.getResourceString(R.string.load_tour_confirmation, "$TOUR$", foundTour.name);

            Alert.showYesNoAlert(this, title, new IEventListener()
            {
                @Override
                public void handleEvent(Event event)
                {
                    // On yes only the tour ID is cleared and the path stays pending. When the new
                    // tour loads, reportTourLoadedForNavigation calls back in with ID 0, this
                    // method returns false and the path is navigated. On no both values are
                    // cleared and nothing more happens.
                    if (event.type.equals(Alert.YesClicked))
                    {
                        Tracker.getInstance().requestTourLoad(pendingNavigateToPathTourID);
                        pendingNavigateToPathTourID = 0;
                    }
                    else
                    {
                        pendingNavigateToPathTourID = 0;
                        pendingNavigateToPathPath = null;
                    }
                }
            });
        }
        else
        {
            Tracker.getInstance().requestTourLoad(pendingNavigateToPathTourID);
            pendingNavigateToPathTourID = 0;
        }

        return true;
    }

    /**
     * Variant without any prompt. It returns false only for a tour ID of 0. For the current tour
     * it navigates now; otherwise it stores the path and requests the load, so the path runs
     * through reportTourLoadedForNavigation after tourLoaded.
     */
    public boolean switchToTourAndNavigateToPath(long tourID, String path)
    {
        if (tourID == 0)
        {
            return false;
        }
        if (tourID == getTracker().tour.tour_id)
        {
            // we already have the correct tour, so just go there
            navigateToPath(path);
            return true;
        }
        pendingNavigateToPathPath = path;
        Tracker.getInstance().requestTourLoad(tourID);
        return true;
    }

    /**
     * Called at the end of tourLoaded to replay a parked path against the newly loaded tour.
     */
    private void reportTourLoadedForNavigation()
    {
        if (pendingNavigateToPathPath == null)
            return;

        promptUserToSwitchToTourAndOrNavigateToPath(pendingNavigateToPathTourID, pendingNavigateToPathPath);
    }

    /**
     * Called from onResume. It marks the activity ready and replays any parked path, so a
     * notification that arrived during onCreate is handled once the activity has resumed.
     */
    private void reportReadyToNavigateToPath()
    {
        readyForNavigateToPath = true;
        if (pendingNavigateToPathPath == null)
            return;

        promptUserToSwitchToTourAndOrNavigateToPath(pendingNavigateToPathTourID, pendingNavigateToPathPath);
    }

    /**
     * Routes a path by its first segment. A timemachine path changes the replay position instead
     * of the tab. Any other head selects a tab and hands the rest of the path to the current
     * activity, if that activity implements INavigateToPathHandler. A null head does nothing.
     */
    public void navigateToPath(String path)
    {
        String head = StringUtils.navigateToPathHead(path);
        if (head == null)
            return;

        // Accepted shapes are timemachine, stage, a stage number, km, a distance in kilometres; or
        // timemachine, time, then a number. Anything that does not match, including an exception
        // thrown while walking the path, leaves the replay untouched because the catch below
        // ignores it.
        if (head.equals("timemachine"))
        {
            // go deeper to find what to do
            try
            {
                path = StringUtils.navigateToPathTail(path);
                head = StringUtils.navigateToPathHead(path);
                if (head.equals("stage"))
                {
                    // the next head should be a stage number
                    path = StringUtils.navigateToPathTail(path);
                    head = StringUtils.navigateToPathHead(path);
                    Stage stage = Tracker.getInstance().tour.getStageByNumber(head);
                    if (stage != null)
                    {
                        path = StringUtils.navigateToPathTail(path);
                        head = StringUtils.navigateToPathHead(path);
                        if (head.equals("km"))
                        {
                            // the next head should be the kilometers to start at
                            path = StringUtils.navigateToPathTail(path);
                            head = StringUtils.navigateToPathHead(path);
                            // A head that does not parse gives -1, so only zero or positive
                            // distances are used. The tracker receives the value in miles; 10 km
                            // is passed as about 6.2 miles.
                            double km = StringUtils.parseDouble(head, -1);
                            if (km >= 0)
                            {
                                double miles = Conversions.kilometersToMiles(km);
                                Tracker.getInstance().userEnteredDistance(miles, stage);
                            }
                        }
                    }
                }
                else if (head.equals("time"))
                {
                    // the rest should be the time to start at
                    path = StringUtils.navigateToPathTail(path);
                    // The whole remaining path is parsed as the time; a parse failure gives 0,
                    // which, like any non-positive value, is ignored.
                    long time = StringUtils.parseLong(path, 0);
                    if (time > 0)
                    {
                        Tracker.getInstance().setReplayTimeFromUserAction(time);
                    }
                }
            }
            catch (Exception ex)
            {
            }

        }
        else
        {
            // The tab is switched before the tail is delivered, and the tail goes to whatever
            // application.getCurrentActivity returns afterwards.
            String tabName = pathHeadToTabName(head);
            setCurrentTab(tabName);
            // a tab-bound page, the rest of the path should be for the activity or fragment for the tab

            String tail = StringUtils.navigateToPathTail(path);
            if (tail != null)
            {
                if (head.equals("stages") && tabName.equals("details"))
                {
                    // handle special case for single-stage tours where stages does not appear, and we instead go to details. For a path here, we probably wanted details, not stages 1
                    String stageNumber = StringUtils.navigateToPathHead(tail);
                    if (stageNumber.equals("1"))
                    {
                        tail = StringUtils.navigateToPathTail(tail);
                    }
                }
                Activity activity = application.getCurrentActivity();
                if (activity instanceof INavigateToPathHandler)
                {
                    INavigateToPathHandler target = (INavigateToPathHandler) activity;
                    target.navigateToPath(tail);
                }
            }
        }
    }

    /**
     * Maps path words to tab tags, choosing among alternatives by the current tab flags. standings
     * prefers the one-day tab, then standings, then results, and gives null when none exists.
     * stages falls back to details on single-stage tours, and news prefers HTML news over Atom
     * news. Unknown heads are returned unchanged and treated as a tag.
     */
    private String pathHeadToTabName(String head)
    {
        if (head.equals("home"))
            return Tag_Home;
        if (head.equals("live"))
            return Tag_Live;
        if (head.equals("standings"))
            return (hasOneDayStandings) ? Tag_OneDayStandings : ((hasStandings) ? Tag_Standings : ((hasResults) ? Tag_Results : null));
        if (head.equals("stages"))
            return (hasStages) ? Tag_Stages : Tag_Details;
        if (head.equals("details"))
            return Tag_Details;
        if (head.equals("riders"))
            return Tag_Riders;
        if (head.equals("videos"))
            return Tag_Videos;
        if (head.equals("tour_videos"))
            return Tag_TourVideos;
        if (head.equals("fantasy"))
            return Tag_Fantasy;
        if (head.equals("news"))
        {
            return (hasHtmlNews) ? (Tag_HtmlNews) : ((hasAtomNews) ? (Tag_AtomNews) : null);
        }
        if (head.equals("more"))
            return Tag_More;

        // assume the head is the tab name instead of one of our known words (already handled cases are included here though)
        return head;
    }

    /**
     * Order matters here. The non-root check runs before any shared state is touched, and
     * StringUtils and ResourceUtils get this activity before the resource reads below.
     * onInitializeApplication runs before the home-tab flag and splash times are derived from
     * subclass fields, and the layout and listeners are set up before application.load().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (sDebug)
            LogUtils.log("MainActivity.onCreate()");
        super.onCreate(savedInstanceState);
        if (!isTaskRoot())
        {
            // another instance is already the root of this task
            finishedInOnCreate = true;
            finish();
            return;
        }
        StringUtils.context = this;
        ResourceUtils.delegate = this;
        this.savedInstanceState = savedInstanceState;
        timeAppStarted = System.currentTimeMillis();
        application = BaseApplication.getInstance(this);
        // Read before initialize is called, so it tells whether this process had already set up
        // the application, as when the activity is created again. Several steps below apply only
        // when it is false.
        boolean initialized = application.initialized();
        application.setRootActivity(this);
        application.leftButtonTouchedTitle = getResourceString(R.string.leftButtonTouchedTitle);
        application.leftButtonTouchedURL = getResourceString(R.string.leftButtonTouchedURL);
        application.rightButtonTouchedTitle = getResourceString(R.string.rightButtonTouchedTitle);
        application.rightButtonTouchedURL = getResourceString(R.string.rightButtonTouchedURL);
        application.appleID = getResourceString(R.string.appleID);
        application.defaultWelcomePageURL = getResourceString(R.string.defaultWelcomePageURL);
        application.defaultWelcomeVideoURL = getResourceString(R.string.defaultWelcomeVideoURL);
        application.defaultLaunchPageURL = getResourceString(R.string.defaultLaunchPageURL);
        application.defaultLaunchVideoURL = getResourceString(R.string.defaultLaunchVideoURL);
        // Resource overrides for config URLs apply only on the first initialization, and each only
        // when its string resource is non-empty; otherwise the existing defaults stay.
        if (!initialized)
        {
            if (getResourceString(R.string.appParamsURL).length() > 0)
                Config.kDefaultAppParamsURL = getResourceString(R.string.appParamsURL);
            if (getResourceString(R.string.extraTabsRoot).length() > 0)
                Config.sExtraTabsRoot = getResourceString(R.string.extraTabsRoot, Config.sExtraTabsRoot);
            if (getResourceString(R.string.regionalSponsorImageRoot).length() > 0)
                application.sponsorImagesURL = getResourceString(R.string.regionalSponsorImageRoot);
            if (getResourceString(R.string.toursXmlRoot).length() > 0)
                application.toursXmlRoot = getResourceString(R.string.toursXmlRoot);
        }

        // The advertising ID lookup blocks and is not allowed on the main thread by the Play
        // services client, so it runs in the background.
        TaskUtils.runTaskInBackground(new GetAdvertIdTask());

        // right-to-left layouts are forced back to left-to-right
        Configuration configuration = new Configuration(getResources().getConfiguration());
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
        {
            configuration.setLayoutDirection(null);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            // Alongside the layout direction, StringUtils formatting is given the US locale and
            // Alert dialogs are forced left to right.
            StringUtils.localeOverride = Locale.US;
            Alert.forceLeftToRight = true;
        }

        onInitializeApplication();
        // Derived only from whether the subclass supplied a home activity; paramsChanged later
        // also applies the includeHomeTab param.
        Tracker.getInstance().hasHomeTab = homeActivityClass != null;
        if (BaseFragmentActivity.updateResourcesForForcedLanguage(getResources()))
            application.setContext(this);

        // On a cold start the splash stays at least minimumSplashTime and at most
        // maximumSplashTime seconds. With the defaults 2 and 8, a start at time T gives T+2000 and
        // T+8000 ms. When the application was already initialized both equal T, so the splash is
        // not held.
        timeToHideSplash = initialized ? timeAppStarted : timeAppStarted + minimumSplashTime * 1000L;
        maxTimeToHideSplash = initialized ? timeAppStarted : timeAppStarted + maximumSplashTime * 1000L;
        // Starts true, so the splash does not wait for a sponsor image unless regionReadyListener
        // resets it.
        splashImageLoaded = true;

        application.initialize(this);
        // A string resource equal to true, ignoring case, turns on debug mode at launch.
        if (getResourceString(R.string.adminMode).equalsIgnoreCase("true"))
            application.enterDebugMode();

        setMainContentView();

        getTracker().addEventListener("Tracker_ParamsChanged", paramsChangedListener);
        getTracker().addEventListener("Tracker_RegionReady", regionReadyListener);

        // The params and region listeners above are registered before load starts, so events
        // raised by loading reach them.
        application.load();

        if (Config.sCastEnabled)
        {
            try
            {
                // getSharedInstance can throw when Cast is unavailable on the device. The failure
                // is ignored and mCastContext stays null, which each later Cast step checks.
                mCastContext = CastContext.getSharedInstance(this);
            }
            catch (Exception ex)
            {
            }
        }

        // Each NotificationAdded event asks for notification permission; askNotificationPermission
        // acts only on Android 13 and later and only when the permission is not yet granted.
        NotificationHelper.eventDispatcher.addEventListener("NotificationAdded", new IEventListener()
        {
            @Override
            public void handleEvent(Event event)
            {
                askNotificationPermission();
            }
        });

        // Tracker is a singleton that outlives this activity, so the replay bar listeners are
        // added only in the run that initializes the application, not again each time the activity
        // is created.
        if (!initialized)
        {
            Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", replayStartedListener);
            Tracker.getInstance().addEventListener("Tracker_GlobalReplayStopped", replayStoppedListener);
        }

        // A launch intent may carry a notification or a deep link; isLaunch is true here and false
        // from onNewIntent.
        processNotificationsFromIntent(getIntent(), true);
        // Taken from the copy made above, which differs from the resources only in layout
        // direction, so uiMode matches the real configuration.
        uiModeAtLaunch = configuration.uiMode;
    }

    /**
     * Called when the device configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.uiMode != uiModeAtLaunch) //we ignore all changes except for dark/light because we can support all others automatically but our styling does not support automatically going back and forth between light and dark mode
        {
            // Ends the whole process, not just this activity, and nothing is saved first.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions skip the
     * request; 101 is the request code passed to the system.
     */
    private void askNotificationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    public View getReplayMessageBar()
    {
        return findViewById(R.id.main_tabs_layout_replay_bar);
    }

    public View getReplayMessageViewSpacer()
    {
        return findViewById(R.id.main_tabs_layout_replay_message_spacer);
    }

    /**
     * Saves the selected tab index; createUserInterface restores it only after the tabs are
     * rebuilt, since an index means nothing before tabs exist.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (getTabHost() != null)
        {
            outState.putInt("currentTabIndex", getTabHost().getCurrentTab());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        if (sDebug)
            LogUtils.log("MainActivity.onStart()");
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        if (sDebug)
            LogUtils.log("MainActivity.onPause()");
        if (finishedInOnCreate)
        {
            super.onPause();
            return;
        }
        // deactivate unless a full-screen video or web page is showing, or the params ask to deactivate during video anyway
        if (getTracker().getParamBooleanForKey("deactivate_app_during_video", false)
                || !FullScreenVideoActivity.isOrJustWasActive() && !WebViewActivity.isOrJustWasActive())
        {
            application.deactivated();
        }

        // Cast listeners are attached only between onResume and onPause, so session and state
        // callbacks reach the activity only while it is resumed.
        if (Config.sCastEnabled)
        {
            if (mCastContext != null)
            {
                mCastContext.removeCastStateListener(mCastStateListener);
                mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (sDebug)
            LogUtils.log("MainActivity.onResume()");
        if (finishedInOnCreate)
        {
            super.onResume();
            return;
        }
        // Tells the application it is active again; a reload it asked for is queued on the main
        // thread with a delay of 500.
        application.activated();
        if (application.reloadOnNextActivate)
        {
            TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
            {
                @Override
                public void run()
                {
                    application.reload();
                }
            }, 500L);
        }

        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
            titleBar.refreshIcons();

        if (Config.sCastEnabled)
        {
            if (mCastContext != null)
            {
                mCastContext.addCastStateListener(mCastStateListener);
                mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
                // Picks up a session already in progress when the activity resumes, so
                // mCastSession is set even without a new session event.
                if (mCastSession == null)
                {
                    mCastSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
                }
                updateMediaRouteButton();
            }
        }

        super.onResume();

        // Runs last, after the base class has resumed, so a parked deep link is handled only once
        // the activity is fully resumed.
        reportReadyToNavigateToPath();
    }

    @Override
    protected void onDestroy()
    {
        if (sDebug)
            LogUtils.log("MainActivity.onDestroy");
        if (finishedInOnCreate)
        {
            super.onDestroy();
            return;
        }

        // Teardown: the resize view drops its listeners, the params listener is removed from the
        // long-lived Tracker, and the application forgets this root activity and disconnects.
        ReportResizeView reportView = (ReportResizeView) findViewById(R.id.main_tabs_layout_resize_view);
        if (reportView != null)
        {
            reportView.removeAllListeners();
        }
        getTracker().removeEventListener("Tracker_ParamsChanged", paramsChangedListener);

        application.clearRootActivity(MainTabsActivity.this);
        application.disconnect();

        super.onDestroy();
    }



    @Override
    public void onLowMemory()
    {
        getTracker().memoryLow();
        super.onLowMemory();
    }

    /**
     * Subclass hook run in onCreate before the splash times and home-tab flag are read, so changes
     * to minimumSplashTime, maximumSplashTime or homeActivityClass made here take effect.
     */
    protected void onInitializeApplication()
    {

    }

    protected void onDebugApplication()
    {

    }

    /**
     * Last advertising ID stored by ReportAdvertIdTask under the key iiad.
     */
    protected String getAdvertisingID()
    {
        return UserDefaults.getInstance().getString("iiad", "");
    }

    private void setAdvertisingID(String id)
    {
        UserDefaults.getInstance().setString("iiad", id);
    }

    /**
     * Subclass hook run on the main thread after a new advertising ID is stored.
     */
    protected void advertIdUpdated()
    {

    }

    /**
     * Reapplies everything that depends on tracker params: title bar button handlers, the tab set
     * (with fragment stacks popped, More's stack spared when the tracker flag asks), StringUtils
     * time formatting flags and the home-tab flag.
     */
    protected void paramsChanged()
    {
        updateLeftButtonURL();
        updateRightButtonURL();

        updateTabs(true, getTracker().hackToPreventResettingMoreTabDuringReload);
        StringUtils.use24HourTimeAdjustment = getTracker().getParamBooleanForKey("use24HourTimeAdjustment", true);
        StringUtils.stripTimeZoneFromFormats = getTracker().getParamBooleanForKey("stripTimeZoneFromFormats", false);
        getTracker().hasHomeTab = (homeActivityClass != null && (getTracker().getParamBooleanForKey("includeHomeTab", true)));
    }

    /**
     * Called when the region becomes known. It refreshes the splash sponsor image, which is
     * skipped once the splash is dismissed, and the title bar icons.
     */
    private void refreshSponsorImages()
    {
        updateSplashForSponsor();

        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
            titleBar.refreshIcons();
    }

    /**
     * Chooses the left button's click handler from three cases. A configured URL is handled by
     * application.onLeftButtonTouched; debug mode without a URL calls selectEvent when a tours URL
     * exists; otherwise the handler is removed.
     */
    private void updateLeftButtonURL()
    {
        TitleBarView titleBar = getTitleBarView();
        View leftButton = (titleBar != null) ? (titleBar.getLeftButton()) : (null);
        if (leftButton != null)
        {
            String leftButtonTouchedURL = application.getLeftButtonTouchedURL();
            if (leftButtonTouchedURL != null && leftButtonTouchedURL.length() > 0)
            {
                leftButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        application.onLeftButtonTouched();
                    }
                });
            }
            else
            {
                if (application.debugMode())
                {
                    leftButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (application.hasToursURL())
                                application.selectEvent();
                        }
                    });
                }
                else
                {
                    leftButton.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Same as the left button but with only two cases: a configured URL, or no handler.
     */
    private void updateRightButtonURL()
    {
        TitleBarView titleBar = getTitleBarView();
        View rightButton = (titleBar != null) ? (titleBar.getRightButton()) : (null);
        if (rightButton != null)
        {
            String rightButtonTouchedURL = application.getRightButtonTouchedURL();
            if (rightButtonTouchedURL != null && rightButtonTouchedURL.length() > 0)
            {
                rightButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        application.onRightButtonTouched();
                    }
                });
            }
            else
            {
                rightButton.setOnClickListener(null);
            }
        }
    }

    public void appReady()
    {

    }

    /**
     * Back is tried in steps: pop one fragment from the current tab's stack, else return to the
     * first tab, else confirm exit or exit directly, depending on the application settings. If
     * neither setting is on, back does nothing on the first tab.
     */
    @Override
    public void onBackPressed()
    {
        if (sDebug)
            LogUtils.log("MainTabsActivity.onBackPressed()");
        Activity activeActivity = application.getCurrentActivity();
        IStackHandler stackHandler = (activeActivity != null && IStackHandler.class.isInstance(activeActivity)) ? ((IStackHandler) activeActivity) : (null);
        if (stackHandler != null && stackHandler.canGoBack())
        {
            stackHandler.popFragment();
        }
        else if (getTabHost().getCurrentTab() != 0)
        {
            getTabHost().setCurrentTab(0);
        }
        else if (application.getAskOnBack())
        {
            Alert.showYesNoAlert(this, R.string.exit_the_app_confirmation, new AlertListener());
        }
        else if (application.getExitOnBack())
        {
            exitTheApp();
        }
    }

    /**
     * With useHomeForQuit the home screen is launched and this activity stays alive in the
     * background; otherwise the default back handling runs.
     */
    private void exitTheApp()
    {
        if (useHomeForQuit)
        {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Inflates the main layout and wires the splash, replay bar, title bar buttons and resize
     * reporting. It runs once from onCreate, before any tabs exist.
     */
    private void setMainContentView()
    {
        if (sDebugLoad)
            LogUtils.log("MainActivity.setMainContentView");
        setContentView(R.layout.main_tabs_layout);

        if (showSplashBackgroundImage)
        {
            ImageView imageView = (ImageView) findViewById(R.id.main_tabs_layout_splash_background_image);
            if (imageView != null)
            {
                imageView.setImageResource(R.drawable.launch_background);

                imageView.setVisibility(View.VISIBLE);
            }
        }

        // Must come after setContentView, because it looks up the splash image view in the
        // inflated layout.
        updateSplashForSponsor();

        ((ReplayBarView) findViewById(R.id.main_tabs_layout_replay_bar)).setActivity(this);

        View container = findViewById(R.id.main_tabs_layout_splash_container);
        if (container != null)
        {
            // The tap counter works only while the splash is visible, since hideSplash makes the
            // container gone.
            container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    debugClickCount++;
                    if (debugClickCount == 3)
                    {
                        application.enterDebugMode();
                    }
                }
            });
        }

        final TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
        {
            titleBar.setUseRacesButton(application.hasToursURL() && useCalendarButton);
            // The back frame pops one fragment from the activity returned by
            // application.getActivity, and only when the title bar reports going back as enabled.
            titleBar.getBackFrame().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (titleBar.getGoBackEnabled())
                    {
                        Activity activeActivity = application.getActivity();
                        if (IStackHandler.class.isInstance(activeActivity))
                        {
                            ((IStackHandler) activeActivity).popFragment();
                        }
                    }
                }
            });
            titleBar.getRacesButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (application.hasToursURL())
                        application.selectEvent();
                }
            });
            updateLeftButtonURL();
            updateRightButtonURL();
        }

        ReportResizeView reportView = (ReportResizeView) findViewById(R.id.main_tabs_layout_resize_view);

        if (reportView != null)
        {
            reportView.addEventListener(ReportResizeView.Resized, resizedListener);
        }

        // Tabs are measured individually rather than all at the width of the largest one.
        getTabWidget().setMeasureWithLargestChildEnabled(false);
    }

    public TitleBarView getTitleBarView()
    {
        return (TitleBarView) findViewById(R.id.sponsored_fragment_layout_title_bar_view);
    }



    /**
     * A custom gravity is applied on the first message only and then reset to 0, so later messages
     * keep the layout set here.
     */
    public void showSplashMessage(String message)
    {
        TextView messageView = (TextView) findViewById(R.id.main_tabs_layout_splash_message);

        if (messageView != null)
        {
            if (splashMessageGravity != 0)
            {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                param.gravity = splashMessageGravity;
                messageView.setLayoutParams(param);
                splashMessageGravity = 0;
            }
            messageView.setText(message);
        }
    }

    public void showSplashSpinner(boolean spin)
    {
        ProgressBar progress = (ProgressBar) findViewById(R.id.main_tabs_layout_launch_progress);
        if (progress != null)
        {
            progress.setVisibility(spin ? View.VISIBLE : View.GONE);
        }
    }

    public ToastView getToastView()
    {
        return (ToastView) findViewById(R.id.main_tabs_layout_toast_view);
    }

    public ViewGroup getAdvertisementContainerView()
    {
        return (ViewGroup) findViewById(R.id.main_tabs_layout_advertisement_container);
    }

    public View getAdvertisementSeparator()
    {
        return findViewById(R.id.main_tabs_layout_advertisement_spacer);
    }

    public ImageButton getAdvertisementCloseButton()
    {
        return (ImageButton) findViewById(R.id.main_tabs_layout_advertisement_close_button);
    }

    /**
     * Replaces the splash with the real UI: builds tabs, hides the splash, restores the saved tab
     * index, starts the connection check, tells the application, and subscribes to replay and tab
     * events. It runs whenever tryToSwitchToMainView decides the splash may go.
     */
    private void createUserInterface()
    {
        if (sDebugLoad)
            LogUtils.log("MainActivity.createUserInterface");

        // Opaque white window background, in ARGB, once the splash is gone.
        getWindow().getDecorView().setBackgroundColor(0xffffffff);

        updateTabs(true, getTracker().hackToPreventResettingMoreTabDuringReload);

        hideSplash();

        if (savedInstanceState != null)
        {
            int currentTabIndex = savedInstanceState.getInt("currentTabIndex");
            // getInt returns 0 when the key is absent, which selects the first tab.
            getTabHost().setCurrentTab(currentTabIndex);
        }

        if (connectionDetector == null)
        {
            connectionDetector = new ConnectionDetector(this);
            // Handed to TaskUtils with the values 60000 and 180000; each run is the check in
            // ConnectionDetector.run.
            TaskUtils.runTaskInMainThread(connectionDetector, 60000, 180000);
        }

        application.userInterfaceIsReady();

        // A replay starting, or being adjusted, brings the live tab forward.
        Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", new IEventListener()
        {
            @Override
            public void handleEvent(Event event)
            {
                setCurrentTab("live");
            }
        });

        Tracker.getInstance().addEventListener("Tracker_GlobalReplayAdjusted", new IEventListener()
        {
            @Override
            public void handleEvent(Event event)
            {
                setCurrentTab("live");
            }
        });

        // UpdateMainTabs rebuilds without popping any fragment stacks and selects More; a
        // successful subscription purchase rebuilds with popping, still sparing More's stack, and
        // also selects More.
        Tracker.getInstance().addEventListener("UpdateMainTabs", new IEventListener()
        {
            @Override
            public void handleEvent(Event event)
            {
                updateTabs(false, true);
                setCurrentTab("more");
            }
        });

        Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseSuccessful", new IEventListener()
        {
            @Override
            public void handleEvent(Event event)
            {
                updateTabs(true, true);
                setCurrentTab("more");
            }
        });

        // The Cast button stays in the title bar only when Cast is enabled and a CastContext was
        // obtained; otherwise it is removed.
        if (Config.sCastEnabled && mCastContext != null)
        {
            setupMediaRouteButton();
            updateMediaRouteButton();
        }
        else
        {
            removeMediaRouteButton();
        }
    }

    /**
     * Hides every splash layer and drops the splash image drawable; setting splashDismissed makes
     * later updateSplashForSponsor calls leave the splash alone.
     */
    @SuppressLint("SuspiciousIndentation")
    private void hideSplash()
    {
        View splashTextView = findViewById(R.id.main_tabs_layout_splash_message);
        if (splashTextView != null)
            splashTextView.setVisibility(View.GONE);

        View splashBackgroundView = findViewById(R.id.main_tabs_layout_splash_background);
        if (splashBackgroundView != null)
            splashBackgroundView.setVisibility(View.GONE);
        ImageView imageView = (ImageView) findViewById(R.id.main_tabs_layout_splash_background_image);

        if (imageView != null)
        {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }
        View container = findViewById(R.id.main_tabs_layout_splash_container);

        if (container != null)
            container.setVisibility(View.GONE);
        splashDismissed = true;
    }

    /**
     * Computes which tabs the current state calls for and, only if that differs from the last
     * build, clears and rebuilds the tab host. popFragments pops every known activity's fragment
     * stack, and keepMoreTab spares MoreActivity's stack.
     */
    private void updateTabs(boolean popFragments, boolean keepMoreTab)
    {
        if (sDebugLoad)
            LogUtils.log("MainActivity.updateTabs");
        Tour tour = application.getTour();
        boolean aUseTableViewForNews = Tracker.getInstance().getParamBooleanForKey("useTableViewForNews", Tracker.UseTableViewForNews_Default);
        boolean aNewsIsBlocked = false;
        boolean aHasAtomNews = false;
        boolean aHasHtmlNews = false;
        // A null tour counts as multi-stage, so before any tour is loaded the stages, standings
        // and riders tabs are assumed.
        boolean aHasStages = (tour == null || tour.numStages > 1);
        boolean aHasStandings = (tour == null || tour.getPropertyBoolean("hasResults") == true) ? aHasStages : false;
        // Of the three result tabs at most one is on: standings for multi-stage tours, otherwise
        // one-day standings when the tour has intermediate jerseys and plain results when it has
        // none. When tour is null aHasStages is true, so the && stops before tour is dereferenced.
        // A one-stage tour with hasResults and intermediate jerseys gets only the one-day
        // standings tab.
        boolean aHasOneDayResults = (tour == null || tour.getPropertyBoolean("hasResults") == true) ? !aHasStages && tour.hasIntermediateJerseys() : false;
        boolean aHasResults = (tour == null || tour.getPropertyBoolean("hasResults") == true) ? !aHasStages && !tour.hasIntermediateJerseys() : false;
        boolean aHasRiders = (tour == null || tour.getPropertyBoolean("hasRiders") == true);
        boolean aHasFantasy = (Tracker.getInstance().getIncludeFantasyTab() && Tracker.getInstance().getFantasyCyclingEnabled());
        boolean aHasVideos = getTracker().getParamBooleanForKey("show_videos_tab", false) || StyleManager.instance.booleanForKeyWithDefault("show_videos_tab", false);
        boolean aHasUci = getTracker().getIncludeUciTab() && getTracker().supportsUciTeams();
        boolean aHasSocial = false;
        boolean aHasTourMap = false;
        boolean aHasHome = getTracker().hasHomeTab && getTracker().getIncludeHomeTab();
        boolean aHasLive = true;
        boolean aHasMore = true;
        boolean aHasChat = false;
        long tourID = (getTour() != null) ? getTour().tour_id : 0l;
        String userSelectedLanguage = (getTracker().getUserSelectedLanguage() != null) ? getTracker().getUserSelectedLanguage() : "";

        // Atom news wins: HTML news is looked at only when no Atom URL exists, and the Atom check
        // uses the list or the single-page activity depending on useTableViewForNews.
        if (Tracker.getInstance().getIncludeNewsTab())
        {
            aHasAtomNews = aUseTableViewForNews ? NewsAtomListActivity.hasURL() : NewsAtomActivity.hasURL();
            if (!aHasAtomNews && Tracker.getInstance().getIncludeNewsTab())
                aHasHtmlNews = NewsActivity.hasURL();
        }

        if (getTracker().getIncludeSocialTab() && SocialMediaFragment.hasURL())
            aHasSocial = true;
        if (getTracker().getIncludeTourMapTab())
            aHasTourMap = true;
        
        // A loaded tour whose userCanSeeNews is false blocks news, and the blocked tab then
        // replaces whichever news tab would show.
        aNewsIsBlocked = tour != null && false == tour.userCanSeeNews;

        if (GeneralChatActivity.chatIsAvailableInTabs() && Tracker.getInstance().getIncludeChatTab())
            aHasChat = true;

        // nothing to rebuild if the tour, language and set of tabs are unchanged
        if (tourID == lastTourID && userSelectedLanguage.equals(lastUserSelectedLanguage)
                && aHasHome == hasHome && aHasLive == hasLive && aHasStages == hasStages
                && aHasResults == hasResults && aHasStandings == hasStandings && aHasOneDayResults == hasOneDayStandings
                && aHasRiders == hasRiders && aHasFantasy == hasFantasy && aHasAtomNews == hasAtomNews
                && aHasHtmlNews == hasHtmlNews && aHasVideos == hasVideos && aHasUci == hasUci
                && aHasSocial == hasSocial && aHasTourMap == hasTourMap && aHasMore == hasMore
                && aHasChat == hasChat && aNewsIsBlocked == newsIsBlocked)
            return;

        // The cached flags are updated before building, so the next call compares against this
        // build; rebuildingTabs stays true until the last tab is added.
        rebuildingTabs = true;
        lastTourID = tourID;
        lastUserSelectedLanguage = userSelectedLanguage;
        hasHome = aHasHome;
        hasLive = aHasLive;
        hasStages = aHasStages;
        hasResults = aHasResults;
        hasStandings = aHasStandings;
        hasOneDayStandings = aHasOneDayResults;
        hasRiders = aHasRiders;
        hasFantasy = aHasFantasy;
        newsIsBlocked = aNewsIsBlocked;
        hasAtomNews = aHasAtomNews;
        hasHtmlNews = aHasHtmlNews;
        hasVideos = aHasVideos;
        hasUci = aHasUci;
        hasTourMap = aHasTourMap;
        hasSocial = aHasSocial;
        hasMore = aHasMore;
        hasChat = aHasChat;

        // Used only for the tab text size: more than six tabs switches to the long-text font. The
        // constant 1 is the live tab. Home, live, standings, stages, riders, Atom news and more
        // give 7, so the long-text size is used.
        int tabCount = (aHasHome ? 1 : 0)
                + 1
                + (aHasResults ? 1 : 0)
                + (aHasStandings ? 1 : 0)
                + (aHasOneDayResults ? 1 : 0)
                + (aHasStages ? 1 : 0)
                + (aHasRiders ? 1 : 0)
                + (aHasFantasy ? 1 : 0)
                + (aHasAtomNews ? 1 : 0)
                + (aHasHtmlNews ? 1 : 0)
                + (aHasVideos ? 1 : 0)
                + (aHasUci ? 1 : 0)
                + (aHasSocial ? 1 : 0)
                + (aHasTourMap ? 1 : 0)
                + (aHasMore ? 1 : 0)
                + (aHasChat ? 1 : 0);

        String homeTag = Tag_Home;
        String liveTag = Tag_Live;
        String stagesTag = Tag_Stages;
        String standingsTag = Tag_Standings;
        String oneDayTag = Tag_OneDayStandings;
        String resultsTag = Tag_Results;
        String ridersTag = Tag_Riders;
        String fantasyTag = Tag_Fantasy;
        // Atom and HTML news never both show, so one tag serves whichever is added.
        String newsTag = aHasAtomNews ? Tag_AtomNews : Tag_HtmlNews;
        String moreTag = Tag_More;
        
        MyTabHost tabHost = getTabHost();

        tabHost.setOnCurrentTabTappedListener(currentListener);
        tabHost.setOnTabChangedListener(listener);
        // Listeners are reattached on each build, and the host is moved to tab 0 and emptied
        // before any new tab is added.
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();

        if (popFragments)
        {
            for (Activity act : BaseApplication.getInstance().getKnownActivities())
            {
                if (keepMoreTab && (act instanceof MoreActivity))
                    continue;
                
                popAll(act);
            }
        }

        // When set, the videos tab opens TourVideosActivity under the tour_videos tag instead of
        // VideosActivity under videos.
        boolean showTourVideos = getTracker().getParamBooleanForKey("show_tour_videos_in_videos_tab", false);
        tabItems = new ArrayList<>();
        if (aHasHome)
            addTab(tabHost, homeTag, R.string.main_tab_title_home, R.string.main_page_title_home, R.drawable.drawer_home, homeActivityClass, tabCount);
        if (aHasLive)
            addTab(tabHost, liveTag, R.string.main_tab_title_live, R.string.main_page_title_live, R.drawable.drawer_live, LiveTabActivity.class, tabCount);
        // The videos tab goes either right after live or, further down, after riders, depending on
        // the putVideosAtTop style key; exactly one of the two blocks adds it.
        if (aHasVideos)
            if (StyleManager.instance.booleanForKeyWithDefault("putVideosAtTop", false))
            {
                addTab(tabHost, showTourVideos ? "tour_videos" : "videos", R.string.main_tab_title_videos, R.string.main_page_title_videos, R.drawable.drawer_videos, showTourVideos ? TourVideosActivity.class : VideosActivity.class, tabCount);
            }
        
        if (aHasStandings)
            addTab(tabHost, standingsTag, R.string.main_tab_title_standings, R.string.main_page_title_standings, R.drawable.drawer_standings, StandingsActivity.class, tabCount);
        else if (aHasOneDayResults)
            addTab(tabHost, oneDayTag, R.string.main_tab_title_results, R.string.main_page_title_results, R.drawable.drawer_standings, OneDayStandingsActivity.class, tabCount);
        else if (aHasResults)
            addTab(tabHost, resultsTag, R.string.main_tab_title_results, R.string.main_page_title_results, R.drawable.drawer_standings, SimpleStandingsActivity.class, tabCount);
        // Exactly one of stages or details is always added, so a single-stage tour shows race
        // details in the stages position.
        if (aHasStages)
            addTab(tabHost, stagesTag, R.string.main_tab_title_stages, R.string.main_page_title_stages, R.drawable.drawer_stages, StagesActivity.class, tabCount);
        else
            addTab(tabHost, "details", R.string.main_tab_title_details, R.string.main_page_title_details, R.drawable.drawer_stages, RaceDetailsActivity.class, tabCount);
        if (aHasRiders)
            addTab(tabHost, ridersTag, R.string.main_tab_title_riders, R.string.main_page_title_riders, R.drawable.drawer_riders, RidersActivity.class, tabCount);


        if (aHasVideos)
            if (!StyleManager.instance.booleanForKeyWithDefault("putVideosAtTop", false))
            {
                addTab(tabHost, showTourVideos ? "tour_videos" : "videos", R.string.main_tab_title_videos, R.string.main_page_title_videos, R.drawable.drawer_videos, showTourVideos ? TourVideosActivity.class : VideosActivity.class, tabCount);
            }

        if (aHasChat)
        {
            // Chat passes a literal page title, which overrides the page title resource for its
            // drawer entry.
            addTabEx(tabHost, Tag_Chat, R.string.main_tab_title_chat, R.string.main_page_title_chat, R.drawable.drawer_chat, GeneralChatActivity.class, null, "Tour Tracker Chat", tabCount);
        }
        if (aHasFantasy)
            addTab(tabHost, fantasyTag, R.string.main_tab_title_fantasy, R.string.main_page_title_fantasy, R.drawable.drawer_fantasy, FantasyActivity.class, tabCount);

        // News tabs may take their titles from params, and empty params fall back to the resources
        // in addTabEx. The blocked variant keeps the Atom news tag.
        if (aNewsIsBlocked)
            addTabEx(tabHost, Tag_AtomNews, R.string.main_tab_title_news, R.string.main_page_title_news, R.drawable.drawer_news, NewsBlockedActivity.class,
                    Tracker.getInstance().getParamStringForKey("main_tab_news_tab_title", ""),
                    Tracker.getInstance().getParamStringForKey("main_tab_news_page_title", ""),
                    tabCount);
        else if (aHasAtomNews)
            addTabEx(tabHost, newsTag, R.string.main_tab_title_news, R.string.main_page_title_news, R.drawable.drawer_news, aUseTableViewForNews ? NewsAtomListActivity.class : NewsAtomActivity.class,
                    Tracker.getInstance().getParamStringForKey("main_tab_news_tab_title", ""),
                    Tracker.getInstance().getParamStringForKey("main_tab_news_page_title", ""),
                    tabCount);
        else if (aHasHtmlNews)
            addTabEx(tabHost, newsTag, R.string.main_tab_title_news, R.string.main_page_title_news, R.drawable.drawer_news, NewsActivity.class,
                    Tracker.getInstance().getParamStringForKey("main_tab_news_tab_title", ""),
                    Tracker.getInstance().getParamStringForKey("main_tab_news_page_title", ""),
                    tabCount);

        if (aHasSocial)
            addTab(tabHost, Tag_Social, R.string.main_tab_title_social, R.string.main_page_title_social, R.drawable.drawer_social, SocialMediaActivity.class, tabCount);

        if (aHasUci)
            addTab(tabHost, Tag_Uci, R.string.main_tab_title_uci, R.string.main_page_title_uci, R.drawable.drawer_riders, UciTeamsActivity.class, tabCount);

        if (aHasTourMap)
            addTab(tabHost, Tag_TourMap, R.string.main_tab_title_tour_map, R.string.main_page_title_tour_map, R.drawable.drawer_map, TourMapActivity.class, tabCount);

        if (aHasMore)
            addTab(tabHost, moreTag, R.string.main_tab_title_more, R.string.main_page_title_more, R.drawable.drawer_more, MoreActivity.class, tabCount);

        
        rebuildingTabs = false;
    }

    private void addTab(TabHost host, String tag, int tabTitleResID, int pageTitleResID, int iconResID, Class<?> activityClass, int tabCount)
    {
        addTabEx(host, tag, tabTitleResID, pageTitleResID, iconResID, activityClass, null, null, tabCount);
    }

    /**
     * Adds one tab whose content is an Intent for activityClass and records a matching
     * NavDrawerItem. Non-empty tabTitle and pageTitle strings override the resource IDs.
     */
    private void addTabEx(TabHost host, String tag, int tabTitleResID, int pageTitleResID, int iconResID, Class<?> activityClass, String tabTitle, String pageTitle, int tabCount)
    {
        tabTitle = (tabTitle != null && tabTitle.length() > 0) ? tabTitle : getResourceString(tabTitleResID);
        Intent intent = new Intent().setClass(this, activityClass);
        TabHost.TabSpec spec = host.newTabSpec(tag).setIndicator(createTabView(host.getContext(), tabTitle, iconResID, tabCount)).setContent(intent);
        host.addTab(spec);
        // Called after every addition, so the widget's minimum width tracks the host as tabs
        // accumulate.
        forceTabWidgetUpdate();
        
        pageTitle = (pageTitle != null && pageTitle.length() > 0) ? pageTitle : getResourceString(pageTitleResID);
        tabItems.add(new NavDrawerItem(pageTitle, iconResID, null, tag, null));
    }

    /**
     * Inflates the tab indicator. With more than six tabs the text uses the long-text font
     * dimension; a zero icon ID leaves the image view as inflated.
     */
    private View createTabView(final Context context, final String text, final int iconID, int tabCount)
    {
        final View view = LayoutInflater.from(context).inflate(R.layout.main_tabs_tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        if (tv != null && text != null)
        {
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension((tabCount > 6) ? (R.dimen.main_tab_long_text_font_size) : (R.dimen.main_tab_font_size)));
        }
        ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
        if (iv != null && iconID != 0)
        {
            iv.setImageResource(iconID);
        }
        return view;
    }

    /**
     * Empty hook run on every tab change; subclasses override it to restyle tabs.
     */
    public void setTabColors(final TabHost host)
    {
        
    }

    /**
     * Pops an activity's entire fragment stack if it is an IStackHandler with something to pop,
     * and returns true only then. A null activity, a non-handler, an empty stack or any exception
     * gives false.
     */
    private boolean popAll(Activity activity)
    {
        try
        {
            if (activity != null && IStackHandler.class.isInstance(activity))
            {
                IStackHandler stackHandler = (IStackHandler) activity;
                if (stackHandler.canGoBack())
                {
                    stackHandler.popAllFragments();
                    return true;
                }
            }
        }
        catch (Exception ex)
        {

        }
        return false;
    }

    /**
     * Connectivity check. It stays silent while the show_updates_stopped_alert param is on, and
     * otherwise shows the no-internet toast once per outage: showedInternetToast is set with the
     * toast and reset only after a run sees a connection again.
     */
    class ConnectionDetector implements TaskUtils.ITask
    {
        private boolean showedInternetToast = false;
        private Context context = null;

        ConnectionDetector(Context context)
        {
            this.context = context;
        }

        @Override
        public void run()
        {
            if (Tracker.getInstance().getParamBooleanForKey("show_updates_stopped_alert", false))
                return;

            if (connectedToInternet())
            {
                showedInternetToast = false;
            }
            else
            {
                if (!(showedInternetToast))
                {
                    Toast.makeText(context, R.string.no_internet_alert_message, Toast.LENGTH_LONG).show();
                    showedInternetToast = true;
                }
            }
        }

        /**
         * Connected means at least one network reported by ConnectivityManager is in state
         * CONNECTED; a missing service or list counts as offline.
         */
        private boolean connectedToInternet()
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
                if (networkInfo != null)
                {
                    for (int i = 0; i < networkInfo.length; i++)
                    {
                        if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sets the tab widget's minimum width to the host's current width so the tabs fill it, then
     * asks both the widget and its horizontal scroll view for layout. Before the host is laid out
     * its width is 0, which sets no minimum.
     */
    private void forceTabWidgetUpdate()
    {
        if (getTabWidget() != null)
        {
            getTabWidget().setMinimumWidth(getTabHost().getWidth());
            getTabWidget().requestLayout();
        }
        if (getTabWidgetScrollView() != null)
        {
            getTabWidgetScrollView().requestLayout();
        }
    }

    public HorizontalScrollView getTabWidgetScrollView()
    {
        return (HorizontalScrollView) findViewById(R.id.tabwidgetscrollview);
    }

    protected Tracker getTracker()
    {
        return Tracker.getInstance();
    }

    protected Tour getTour()
    {
        return getTracker().tour;
    }


    /**
     * Does nothing when there is no host or the named tab is already selected.
     */
    private void setCurrentTab(String tabName)
    {
        if (getTabHost() == null)
        {
            return;
        }
        if (getTabHost().getCurrentTabTag().equals(tabName))
        {
            return; //we are already there
        }

        getTabHost().setCurrentTabByTag(tabName);
    }

    /**
     * Intents delivered to the running activity arrive here and are processed with isLaunch false.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        processNotificationsFromIntent(intent, false);
    }

    /**
     * Two sources: a data URI and notification extras. A URI containing /app/ is cut after it. A
     * rest beginning with tour/ yields a tour ID and path that go through the switch-or-navigate
     * logic, with IDs of 0 or less ignored; any other rest is navigated in the current tour.
     * Without a data URI, the extras are read and, if message, tag or path was present, forwarded
     * to the application as a notification the user opened.
     */
    protected void processNotificationsFromIntent(Intent intent, boolean isLaunch)
    {
        String dataString = intent.getDataString();
        if (dataString != null)
        {
            if (dataString.indexOf("/app/") >= 0)
            {
                String pathAndDeeper = dataString.substring(dataString.indexOf("/app/") + "/app/".length());
                if (pathAndDeeper.startsWith("tour/"))
                {
                    String deeper = StringUtils.navigateToPathTail(pathAndDeeper);
                    String tourIDString = StringUtils.navigateToPathHead(deeper);
                    long tourID = StringUtils.parseLong(tourIDString, 0);
                    if (tourID > 0)
                    {
                        String path = StringUtils.navigateToPathTail(deeper);
                        promptUserToSwitchToTourAndOrNavigateToPath(tourID, path);
                    }
                }
                else
                {
                    navigateToPath(pathAndDeeper);
                }
            }
        }
        else
        {
            final String label = intent.getStringExtra("message");
            // Each extra is removed after reading, so another pass over this same Intent finds no
            // notification.
            intent.removeExtra("message");
            final String category = intent.getStringExtra("tag");
            intent.removeExtra("tag");
            final String path = intent.getStringExtra("path");
            intent.removeExtra("path");
            final String sheetName = intent.getStringExtra("detail");
            intent.removeExtra("detail");
            final String tour_idString = intent.getStringExtra("tour_id");
            intent.removeExtra("tour_id");
            final long tour_id = (tour_idString != null && tour_idString.length() > 0) ? Long.parseLong(tour_idString) : (0l);

            if ((label != null) || (category != null) || (path != null))
                BaseApplication.getInstance().notificationReceived(label, category, path, sheetName, tour_id, false);
        }
    }

    /**
     * Every Cast state change calls updateMediaRouteButton, which is empty here.
     */
    public class MyCastStateListener implements CastStateListener
    {
        @Override
        public void onCastStateChanged(int newState)
        {
            updateMediaRouteButton();
        }
    }

    /**
     * Tracks the current Cast session: started and resumed sessions replace mCastSession, and an
     * ended session clears it only if it is the one held. Each of those three refreshes the
     * options menu; the other callbacks do nothing.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession>
    {
        @Override
        public void onSessionEnding(CastSession session)
        {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended)
        {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error)
        {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId)
        {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId)
        {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error)
        {
        }

        @Override
        public void onSessionStarting(CastSession session)
        {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason)
        {
        }

        @Override
        public void onSessionEnded(CastSession session, int error)
        {
            if (session == mCastSession)
            {
                mCastSession = null;
            }
            invalidateOptionsMenu();
        }
    }

    public void updateMediaRouteButton()
    {
        
    }

    /**
     * Drawer entry for one tab. addTabEx fills title, icon and tabName and passes null for
     * fragmentClass and task; the constructor leaves fragment unset.
     */
    protected class NavDrawerItem
    {
        public String title;
        public int icon;
        public Class<?> fragmentClass;
        public String tabName;
        public Fragment fragment;
        public TaskUtils.ITask task;

        public NavDrawerItem(String title, int icon, Class<?> fragmentClass, String tabName, TaskUtils.ITask task)
        {
            this.title = title;
            this.icon = icon;
            this.fragmentClass = fragmentClass;
            this.tabName = tabName;
            this.task = task;
        }
    }

    /**
     * Lets the Cast library bind the title bar's media route button, when the title bar has one.
     */
    public void setupMediaRouteButton()
    {
        if (getMediaRouteButton() != null)
        {
            CastButtonFactory.setUpMediaRouteButton(this, getMediaRouteButton());
        }
    }

    public void removeMediaRouteButton()
    {
        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
        {
            titleBar.removeMediaRouteButton();
        }
    }

    public void setSearchEventListener(IEventListener listener)
    {
        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
        {
            titleBar.setSearchEventListener(listener);
        }
    }

    public MediaRouteButton getMediaRouteButton()
    {
        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
        {
            return titleBar.getMediaRouteButton();
        }
        return null;
    }

    public Toolbar getToolbar()
    {
        return findViewById(R.id.toolbar);
    }

    /**
     * These delegate to StringUtils, whose context field onCreate sets to this activity.
     */
    public String getResourceString(int resID, String defaultValue)
    {
        return StringUtils.getResourceString(resID, defaultValue);
    }

    public String getResourceString(int resID)
    {
        return StringUtils.getResourceString(resID);
    }

    public String getResourceString(String key)
    {
        return StringUtils.getResourceString(key);
    }

    /**
     * Also mirrors the title into the custom title bar when it exists.
     */
    @Override
    public void setTitle(String title)
    {
        super.setTitle(title);
        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
        {
            titleBar.setTitle(title.toString());
        }
    }

    public void setGoBackEnabled(boolean goBackEnabled)
    {
        TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
        {
            titleBar.setGoBackEnabled(goBackEnabled);
        }
    }

    /**
     * Looks up a param override for a string key: a string_android_ entry wins over a string_
     * entry, and null means neither exists.
     */
    public String localizedStringForKey(String key)
    {
        String s = Tracker.getInstance().getParamStringForKey("string_" + key, null);
        s = Tracker.getInstance().getParamStringForKey("string_android_" + key, s);
        if (s != null)
            s = s.replaceAll("\\n", "\n");
        return s;
    }

    /**
     * On a resize from ReportResizeView the tab widget is fitted to the new width and the
     * application is told the screen rotated.
     */
    private class ResizedListener implements IEventListener
    {
        @Override
        public void handleEvent(Event event)
        {
            forceTabWidgetUpdate();
            application.screenRotated();
        }
    }

    /**
     * Callbacks from SponsorHelper when a splash image resolves later. A new image is shown and
     * restarts the minimum splash time from now, so minimumSplashTime 2 gives now plus 2000 ms. A
     * failure sets splashImageFailed, which stops tryToSwitchToMainView from waiting for the
     * image.
     */
    private class SplashDelegate implements SponsorHelper.ImageUpdateDelegate
    {
        @Override
        public void imageUpdated(Drawable updatedImage)
        {
            if (sDebugLoad)
                LogUtils.log("MainActivity.SplashImageUpdated()");
            updateSplashForSponsor();
            timeToHideSplash = System.currentTimeMillis() + minimumSplashTime * 1000;
        }

        @Override
        public void imageUpdateFailed()
        {
            splashImageFailed = true;
            if (sDebugLoad)
                LogUtils.log("MainActivity.SplashImageUpdateFailed()");
        }
    }

    /**
     * Asks SponsorHelper for the splash image, passing whether orientation is undefined and a
     * delegate for a later update. Only a non-null result is shown and marks the image loaded;
     * nothing is done once the splash is dismissed.
     */
    private void updateSplashForSponsor()
    {
        ImageView splashImageView = (ImageView) findViewById(R.id.main_tabs_layout_splash_sponsor);

        if (splashImageView != null && !splashDismissed)
        {
            boolean orientationUndefined = getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED;
            Drawable updatedImage = SponsorHelper.imageForSplash(orientationUndefined, new SplashDelegate());
            if (updatedImage != null)
            {
                splashImageView.setImageDrawable(updatedImage);
                splashImageLoaded = true;
            }
        }
    }

    /**
     * Remembers which tab was showing when a loaded tour unloads, so tourLoaded can tell whether
     * the user was on the first tab.
     */
    public void tourUnloading()
    {
        if (getTabHost() != null)
        {
            if (getTracker().tour != null)
                activeTabDuringUnload = getTabHost().getCurrentTab();
        }
    }

    /**
     * After splash handling, picks the starting tab. It selects More when a reload asked to keep
     * it, clearing that flag here. Otherwise it picks index 1 when there is a home tab,
     * live-opening is on, the tour has a stage today or a rest day, and the user was not on tab 0;
     * else index 0. With home first, index 1 is the live tab.
     */
    public void tourLoaded()
    {
        tryToSwitchToMainView();
        if (getTabHost() != null)
        {
            if (Tracker.getInstance().hackToPreventResettingMoreTabDuringReload)
            {
                Tracker.getInstance().hackToPreventResettingMoreTabDuringReload = false;
                setCurrentTab(Tag_More);
            }
            else if (Tracker.getInstance().hasHomeTab && Tracker.getInstance().getIncludeHomeTab() && Tracker.getInstance().getOpenLiveWhenLive() && (Tracker.getInstance().tour.todaysStage != null || Tracker.getInstance().tour.isRestDay) && activeTabDuringUnload != 0)
            {
                getTabHost().setCurrentTab(1);
            }
            else
            {
                getTabHost().setCurrentTab(0);
            }
        }

        reportTourLoadedForNavigation();
    }

    /**
     * Decides when the splash may give way to the UI, re-polling after a delay of 500. Past
     * maxTimeToHideSplash the UI is built at once. Otherwise it waits while the region or sponsor
     * image is still pending, unless the image failed, and then until timeToHideSplash. A cold
     * start at T with the defaults and an image that never arrives builds the UI at about T+8000
     * ms.
     */
    private void tryToSwitchToMainView()
    {
        if (System.currentTimeMillis() > maxTimeToHideSplash)
        {
            if (sDebugLoad)
                LogUtils.log("MainActivity.tryToSwitchToMainView max time reached");
            createUserInterface();
        }
        else if (!splashImageFailed && (!regionLoaded || !splashImageLoaded))
        {
            if (sDebugLoad)
                LogUtils.log("MainActivity.tryToSwitchToMainView waiting for splash image");
            TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
            {
                @Override
                public void run()
                {
                    tryToSwitchToMainView();
                }
            }, 500L);

        }
        else if (System.currentTimeMillis() < timeToHideSplash)
        {
            if (sDebugLoad)
                LogUtils.log("MainActivity.tryToSwitchToMainView waiting for minimumum time");
            TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
            {
                @Override
                public void run()
                {
                    tryToSwitchToMainView();
                }
            }, 500L);

        }
        else
        {
            createUserInterface();
        }
    }

    /**
     * Shows or hides a click-absorbing cover and its progress bar; INVISIBLE keeps their layout
     * space while hidden.
     */
    public void showCover(boolean show)
    {
        View view = findViewById(R.id.main_tabs_layout_coverview);
        if (view != null)
        {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            view.setOnClickListener(show ? coverListener : null);
        }
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_tabs_layout_progress);
        if (progressBar != null)
        {
            progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Fetches the advertising ID in the background and hands it to ReportAdvertIdTask on the main
     * thread. Any exception, such as Play services being unavailable, schedules a fresh attempt
     * with a delay of 1000, so attempts repeat until one succeeds.
     */
    private class GetAdvertIdTask implements TaskUtils.ITask
    {
        @Override
        public void run()
        {
            try
            {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainTabsActivity.this);
                ReportAdvertIdTask reportTask = new ReportAdvertIdTask();
                reportTask.iiad = idInfo.getId();
                TaskUtils.runTaskInMainThread(reportTask);
            }
            catch (Exception ex)
            {
                TaskUtils.runTaskInBackground(new GetAdvertIdTask(), 1000L);
            }
        }
    }

    private class ReportAdvertIdTask implements TaskUtils.ITask
    {
        public String iiad = "";

        @Override
        public void run()
        {
            setAdvertisingID(iiad);
            advertIdUpdated();
        }
    }

    /**
     * Exits only on Yes; any other response leaves the app open.
     */
    private class AlertListener implements IEventListener
    {
        @Override
        public void handleEvent(Event event)
        {
            if (event.type.equals(Alert.YesClicked))
            {
                exitTheApp();
            }
        }
    }

    /**
     * The tracker gets the result first, and the base class sees it only when the tracker does not
     * handle it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!Tracker.getInstance().handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
