package com.welnetra.mobile.model;

import android.content.Context;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.Timer;

/**
 * Holds app-wide flags and state, plus string constants for settings keys, their defaults and
 * event type names.
 */
public class Tracker extends EventDispatcher {
    /**
     * Each template holds the literal token KEYNUMBER, not a stage number, and it must be replaced
     * before the text names one stage's value. The Pattern-suffixed names below use the same
     * token.
     */
    public static final String ReportedStartTimeTemplate = "startTime_stage_KEYNUMBER";
    public static final String StageCancelledTemplate = "stage_KEYNUMBER_cancelled";
    public static final String StagePausedTemplate = "stage_KEYNUMBER_paused";
    public static final String StageMapImageUrlPattern = "stage_KEYNUMBER_map_image_url";
    public static final String StageProfileImageUrlPattern = "stage_KEYNUMBER_profile_image_url";
    public static final String TimeMachineFinishTimeTemplate = "finishTime_stage_KEYNUMBER";
    public boolean adjustUpdateRateForLive = true;
    boolean appParamsStarted;

    /**
     * Inner, non-static class, so each instance holds a reference to its Tracker and refreshes
     * that Tracker's rules.
     */
    class GeoForVideoPurchaseHandler implements IEventListener {

        /**
         * Only the exact, case-sensitive "GeoChecker_Loaded" type triggers a refresh, and every
         * other event reaching this listener is ignored. A null event.type would throw
         * NullPointerException, since equals is called on it.
         */
        @Override
        public void handleEvent(Event event) {
            // Refresh the video purchase rules once the geo checker has loaded the user's location
            
            if (event.type.equals("GeoChecker_Loaded")) { updateVideoPurchaseRules(); }
        }

    }
    
    /**
     * Entries are bare names with no path or separator. The array is public, static and not final,
     * so it is shared by all callers and can be reassigned or edited by any code.
     */
    public static String[] dirsToDelete = { "gps", "live", "params", "photos", "plays", "reports", "results", "videos" };
    
    /**
     * Same form as dirsToDelete; versions.xml is the only file listed.
     */
    public static String[] filesToDelete = { "versions.xml" };
    public static boolean sDebug;
    public static boolean sDebugLoad;
    
    public Context context;
    /**
     * Starts null while configLoaded starts false. Both are public and set independently, so
     * reading one does not guarantee the other.
     */
    public Config config = null;
    public boolean configLoaded = false;
    public String countryCode;

    public boolean disableDataReplay = false;
    /**
     * These three geo flags are public and all start false.
     */
    public boolean forceGeoOkay = false;
    public boolean geoOkay = false;
    public boolean geoOkayReady = false;

    private GeoForVideoPurchaseHandler geoForVideoPurchaseHandler;
    boolean geoHadError;
    boolean geoHasLoaded;
    boolean hasBeenDeactivated;
    public boolean haveInitializedSubscriptionPurchase;

    public boolean haveInitializedTipPurchase;
    /**
     * Private, unlike the tip and subscription counterparts above, so only Tracker code can read
     * it.
     */
    private boolean haveInitializedVideoPurchase;
    public boolean hideUseEnglishMenus = false;
    public boolean hideUseTranslatedLanguages = false;
    public boolean ignoreSubscriptions = false;

    public String stateCode;
    public boolean includeTourInAnalyticsReports = false;
    public boolean simulateTrialDays = false;
    public boolean simulateTrialExpired = false;

    public Tour tour = null;

    Timer updateTimer;
    boolean versionsHasLoaded;

    boolean waitForParamsAtLaunch;

    boolean reloadHasBeenRequested;
    boolean stageOverride;
    private boolean analyticsSetUp;

    private Config uciConfig;
    private UciTeams uciTeams;
    private TourLoader uciTourLoader;
    private VersionsManager uciVersionsManager;

    /**
     * One static reference shared by all code in the process.
     */
    private static Tracker instance;

    public String languageOverride = "";

    public String appLanguagesString = "";

    private String region;

    private String fantasyNationalityCode;

    private boolean regionLoaded;

    public boolean userCanSeeOldTours = true;

    /**
     * Null by default, unlike languageOverride and appLanguagesString, which start as empty
     * strings; code reading these must handle both forms.
     */
    public String geoOverride = null;

    public boolean fantasyCyclingEnabled = true;

    public boolean replayEnabled;

    private Timer replayTimer;

    /**
     * These four are static but not final, so they are not compile-time constants. They cannot be
     * case labels in a switch, and any code may reassign them at run time.
     */
    public static String UserReplayEnabledKey = "userReplayEnabled";
    public static String ReplayActiveChanged = "replayActiveChanged";
    public static String ReplayTimeChanged = "replayTimeChanged";
    public static String ReplayPausedChanged = "replayPaused";

    /**
     * Below, a key with a _Default twin is paired with the value typed as boolean, int, long or
     * Boolean. Values starting with Tracker_ are event types, not settings keys.
     */
    public static final String UpdateMainTabs = "UpdateMainTabs";
    public static final String SelectSecondStageOfDayMinutesBefore = "SelectSecondStageOfDayMinutesBefore";
    /**
     * Minutes, stored as long; 60 means one hour.
     */
    public static final long SelectSecondStageOfDayMinutesBefore_Default = 60L;
    public static final String ShowGeneralChatInMore = "show_general_chat_in_more";
    public static final boolean ShowGeneralChatInMore_Default = false;

    public static final String ShowVideosInLiveTabs = "showVideosInLiveTabs";
    public static final boolean ShowVideosInLiveTabs_Default = false;

    public static final String SimulateGpsOnClient = "simulateGpsOnClient";
    public static final boolean SimulateGpsOnClient_Default = true;

    public static final String WelcomeUrlKey = "welcome_url";
    public static final String WelcomeVideoUrlKey = "welcome_video_url";
    public static final String SocialURLKey = "social_url";
    public static final String SupportEmailAddressKey = "supportEmailAddress";

    public static final String RightButtonLoadExternal = "right_button_load_external";
    public static final String RightButtonTitle = "right_button_title_android";
    public static final String RightButtonURL = "right_button_url_android";

    public static final String ToursLoaded = "Tracker_ToursLoaded";
    public static final String TourCancelled = "tour_cancelled";
    public static final String TourError = "Tracker_TourError";
    public static final String TourLoaded = "Tracker_TourLoaded";
    public static final String TourMapImageUrl = "tour_map_image_url";
    /**
     * LANGUAGE is a literal placeholder token, like KEYNUMBER in the stage templates.
     */
    public static final String TourPreview = "tour_preview_LANGUAGE";
    public static final String TourUnloaded = "Tracker_TourUnloaded";
    public static final String TourUnloading = "Tracker_TourUnloading";
    public static final String TweetsLoaded = "Tracker_TweetsLoaded";

    public static final String VersionsLoaded = "Tracker_VersionsLoaded";
    public static final String VersionsManagerDelay = "versions_manager_delay";
    public static final String VersionsUpdatingFile = "Tracker_VersionsUpdatingFile";
    public static final String XMLLoaderVersionsManagerUpdatedDelay = "xmlLoaderVersionsManagerUpdatedDelay";

    public static final String SuspendNotifications = "Tracker_SuspendNotifications";
    public static final String UnsuspendNotifications = "Tracker_UnsuspendNotifications";

    public static final String StageResultsIncludesFantasyPointsStartTimeUTC = "stageResultsIncludesFantasyPointsStartTimeUTC";
    /**
     * A UTC instant in epoch milliseconds. The L suffix is required because 1692541424000 is far
     * above Integer.MAX_VALUE (2147483647).
     */
    public static final long StageResultsIncludesFantasyPointsStartTimeUTC_Default = 1692541424000l;

    /**
     * Boxed Boolean rather than boolean, like the other News defaults. Unboxing null would throw,
     * but each of these starts non-null.
     */
    public static final Boolean UseTableViewForNews_Default = false;
    public static final String UseTableViewForNews = "useTableViewForNews";
    /**
     * Not an independent value: it is UseTableViewForNews_Default, and
     * UseServerImagesTimestamp_Default below copies this one in turn.
     */
    public static final Boolean NewsHasThumbnails_Default = UseTableViewForNews_Default;
    public static final String ShowNewsInExternalBrowser = "showNewsInExternalBrowser";
    public static final Boolean ShowNewsInExternalBrowser_Default = true;

    public static final String ShowBibInResultsChanged = "Tracker_ShowBibInResultsChanged";
    public static final String ShowBibInResultsKey = "show_bib_in_results";
    public static final boolean ShowBibInResultsKey_Default = true;

    public static final String ShowEstimatedArrivalsChanged = "Tracker_ShowEstimatedArrivalsChanged";
    public static final String ShowEstimatedArrivalsKey = "show_estimated_arrivals";
    public static final boolean ShowEstimatedArrivalsKey_Default = true;

    public static final String ShowWeatherKey = "show_weather";
    public static final boolean ShowWeatherKey_Default = true;

    public static final String ShowWeatherConditionsChanged = "Tracker_ShowWeatherConditionsChanged";
    public static final String ShowWeatherConditionsKey = "show_weather_conditions";
    public static final boolean ShowWeatherConditionsKey_Default = true;

    public static final String ShowSameTimeIndicatorChanged = "Tracker_ShowSameTimeIndicatorChanged";
    public static final String ShowSameTimeIndicatorKey = "show_same_time_indicator";
    public static final boolean ShowSameTimeIndicatorKey_Default = true;

    public static final String ShowVirtualStandingsChanged = "Tracker_ShowVirtualStandingsChanged";
    public static final String ShowVirtualStandingsKey = "show_virtual_standings";
    public static final boolean ShowVirtualStandingsKey_Default = true;

    public static final String ShowSocialInLiveKey = "show_social_in_live";
    public static final boolean ShowSocialInLiveKey_Default = true;

    public static final String SortRiderGroupsByTeamChanged = "Tracker_SortRiderGroupsByTeamChanged";
    public static final String SortRiderGroupsByTeamKey = "sort_rider_groups_by_team";
    public static final boolean SortRiderGroupsByTeamKey_Default = true;

    public static final String ShowUpdateStartedAlert = "show_updates_started_alert";
    public static final boolean ShowUpdateStartedAlert_Default = false;

    public static final String ShowUpdateStoppedAlert = "show_updates_stopped_alert";
    public static final boolean ShowUpdateStoppedAlert_Default = false;
    public static final String ShowUpdateStoppedMaxDelaySeconds = "show_updates_stopped_max_delay_seconds";
    /**
     * Seconds; 600 is ten minutes.
     */
    public static final int ShowUpdateStoppedMaxDelaySeconds_Default = 600;

    public static final String UpdatesHaveStarted = "UpdatesHaveStarted";
    public static final String UpdatesHaveStopped = "UpdatesHaveStopped";

    public static final String TimeMachineVcrKey = "time_machine_vcr";
    public static final boolean TimeMachineVcrKey_Default = false;
    /**
     * Event types are compared with equals, as in the handler above, and this value carries the
     * Tracker_ prefix twice. Use the constant rather than retyping the string.
     */
    public static final String TimeMachineVCRChanged = "Tracker_Tracker_TimeMachineVCRChanged";
    public static final String TimeMachineUseOldFinishTimeCode = "timeMachineUseOldFinishTimeCode";
    public static final boolean TimeMachineUseOldFinishTimeCode_Default = false;

    public static final String ShowGeneralChatTab = "show_general_chat";
    public static final boolean ShowGeneralChatTab_Default = false;

    public static final String ShowToGoInRaceSituation = "showToGoInRaceSituation";
    public static final boolean ShowToGoInRaceSituation_Default = true;
    public static final String ShowMarkerNamesInNewLiveViewProfile = "showMarkerNamesInNewLiveViewProfile";
    public static final boolean ShowMarkerNamesInNewLiveViewProfile_Default = true;
    public static final String ShowEtaOnProfile = "showEtaOnProfile";
    public static final boolean ShowEtaOnProfile_Default = false;
    /**
     * Unlike the other keys, this value carries a dotted "ProfileFragment." prefix, and the prefix
     * is part of the key.
     */
    public static final String ShowMaximumGradientsKey = "ProfileFragment.showMaximumGradients";
    public static final boolean ShowMaximumGradientsKey_Default = false;

    public static final String UseAsoGradientColorsKey = "use_aso_gradient_colors";
    public static final boolean UseAsoGradientColorsKey_Default = false;

    public static final String UseBearingForMapIcons = "useBearingForMapIcons";
    public static final boolean UseBearingForMapIcons_Default = true;

    public static final String UseNewLivePageChanged = "Tracker_UseNewLivePageChanged";
    public static final String UseNewLivePageKey = "use_new_live_page";
    public static final boolean UseNewLivePageKey_Default = true;
    public static final String UseNewLivePageLayoutApps = "useNewLivePageLayoutApps";
    public static final boolean UseNewLivePageLayoutApps_Default = true;

    public static final String UseTranslatedLanguagesKey = "use_translated_languages";
    public static final boolean UseTranslatedLanguagesKey_Default = true;

    public static final String ShowCalendarPromptAtFirstLaunch = "showCalendarPromptAtFirstLaunch";
    public static final String ShowCloseButtonOnAdverts = "showCloseButtonOnAdverts";
    public static final String ShowCountdownIfPausedAtStart = "showCountdownIfPausedAtStart";
    public static final boolean ShowCountdownIfPausedAtStart_Default = false;
    public static final String ShowCustomizeTabsButton = "showCustomizeTabsButton";
    public static final boolean ShowCustomizeTabsButton_Default = false;
    public static final String ShowHilightsInVideoTab = "showHighlightsInVideoTab";
    public static final String ShowReplayInVideoTab = "showReplayInVideoTab";
    public static final String ShowReversedDistancesInIntermediateList = "showReversedDistancesInIntermediateList";
    public static final boolean ShowReversedDistancesInIntermediateList_Default = false;
    public static final String ShowStartTimes = "show_start_times";
    public static final String ShowTipButton = "showTipButton";
    public static final boolean ShowTipButton_Default = false;
    public static final String ShowTourVideosInExtras = "show_tour_videos_in_extras";
    public static final boolean ShowTourVideosInExtras_Default = false;
    public static final String ShowTourVideosInVideosTab = "show_tour_videos_in_videos_tab";
    public static final boolean ShowTourVideosInVideosTab_Default = false;
    public static final String ShowVideosTab = "show_videos_tab";
    public static final boolean ShowVideosTab_Default = false;

    public static final String TimeTrialLastRidersCount = "timeTrialLastRidersCount";
    public static final int TimeTrialLastRidersCount_Default = 3;

    public static final String UciTeamHasAllCategories = "uciTeamHasAllCategories";
    public static final boolean UciTeamHasAllCategories_Default = true;
    public static final String UciTeamsID = "uciTeamsID";
    public static final String UciTeamsLoaded = "Tracker_UciTeamsLoaded";

    /**
     * The value is just "banner", without the sponsor_ prefix the other sponsor keys use.
     */
    public static final String SponsorHasBanner = "banner";
    public static final String SponsorImageHideOnClick = "sponsor_image_hide_on_click";
    public static final String SponsorImageHideOnClickTimeSeconds = "sponsor_image_hide_on_click_time_seconds";
    public static final String SponsorImageHideOnTimerTimeSeconds = "sponsor_image_hide_on_timer_time_seconds";
    public static final String SponsorImageShowTimeSeconds = "sponsor_image_show_time_seconds";
    /**
     * $SIZE$ and $REGION$ are literal tokens to replace, and the dollar signs belong to each
     * token. The key below uses $REGION$ the same way.
     */
    public static final String SponsorImageTemplate = "sponsor_$SIZE$_$REGION$@2x.png";
    public static final String SponsorInfoKey = "sponsor_info_$REGION$";
    public static final String SponsorsInfoKey = "sponsors_info";

    /**
     * Not final, unlike most keys here, so the same switch and reassignment limits apply as for
     * the replay keys above.
     */
    public static String SubscriptionYear = "subscriptionYear";

    public static final String ShowOnlyLiveToursKey = "show_only_live_tours";
    public static final boolean ShowOnlyLiveToursKey_Default = false;

    public static final String ShowNotificationContentKey = "show_notification_content";
    public static final boolean ShowNotificationContentKey_Default = true;

    public static final String ShowTimeMachineIconInHeader = "showTimeMachineIconInHeader";
    public static final boolean ShowTimeMachineIconInHeader_Default = true;

    public static final String ShowForegroundNotificationsAsToast = "showForegroundNotificationsAsToast";
    public static final boolean ShowForegroundNotificationsAsToast_Default = false;

    public static final String ShowSimulateGpsOnClient = "showSimulateGpsOnClient";
    public static final boolean ShowSimulateGpsOnClient_Default = true;

    public static final String SuperTipProductIDKey = "super_tip_productid_android";
    public static final String TipProductIDKey = "tip_productid_android";
    public static final String TipTransactionCompleted = "Tracker_TipTransactionCompleted";

    public static final String ServerImagesTimestamp = "serverImagesTimestamp";
    public static final String UseServerImagesTimestamp = "useServerImagesTimestamp";
    /**
     * Same object as NewsHasThumbnails_Default, which is itself UseTableViewForNews_Default, so
     * all three are false and move together; editing the first default silently changes both
     * others.
     */
    public static final Boolean UseServerImagesTimestamp_Default = NewsHasThumbnails_Default;
    /**
     * Same object as ShowNewsInExternalBrowser_Default (true); changing that default changes this
     * one too.
     */
    public static final Boolean CheckForSharedJerseyImagesAtLaunch_Default = ShowNewsInExternalBrowser_Default;

    public static final String SubscriptionAuthorizedWithoutPurchaseKey = "SubscriptionAuthorizedWithoutPurchase";
    public static final String SBSForceLoginSuccessful = "SBSForceLoginSuccessful";

    public static final String SubscriptionDetailsAvailable = "Tracker_SubscriptionDetailsAvailable";
    public static final String SubscriptionExpired = "Tracker_SubscriptionExpired";
    public static final String SubscriptionPurchaseFailed = "Tracker_SubscriptionPurchaseFailed";
    public static final String SubscriptionPurchaseSuccessful = "Tracker_SubscriptionPurchaseSuccessful";
    public static final String SubscriptionPurchaseUpdated = "Tracker_SubscriptionPurchaseUpdated";
    public static final String SubscriptionRestoreFailed = "Tracker_SubscriptionRestoreFailed";
    public static final String SubscriptionRestoreSuccessful = "Tracker_SubscriptionRestoreSuccessful";
    public static final String SubscriptionReturned = "Tracker_SubscriptionReturned";
    public static final String SubscriptionTransactionCompleted = "Tracker_SubscriptionTransactionCompleted";
    public static final String SubscriptionUpgradeNotAvailable = "Tracker_SubscriptionUpgradeNotAvailable";

    public static final String Subscription_BonusButtonTitle = "subscription_bonus_button_title";
    public static final String Subscription_BonusButtonURL = "subscription_bonus_button_url";
    public static final String Subscription_BonusImageClickURL = "subscription_bonus_image_click_url";
    public static final String Subscription_BonusImageURL = "subscription_bonus_image_url";
    public static final String Subscription_BonusText = "subscription_bonus_text";
    public static final String Subscription_MegaBonusRequiresMega = "megaBonusRequiresMega";
    public static final String Subscription_ShowMegaBonus = "showMegaBonus";
    public static final String Subscription_ShowOutsideButton = "showOutsideButton";
    public static final String Subscription_ShowProDuringTeamAlert = "showProDuringTeamAlert";
    public static final boolean Subscription_ShowProDuringTeamAlert_Default = true;
    public static final String Subscription_ShowRedeemButton = "showRedeemButton";

    /**
     * Private and not final. The two values differ in form: only the second ends in "Key". Copy
     * them exactly when reusing them.
     */
    private static String SubscriptionCoveredByOutsideExpirationTimeKey = "subscriptionCoveredByOutsideExpirationTime";
    private static String SubscriptionCoveredByOutsideLastTimeKey = "subscriptionCoveredByOutsideLastTimeKey";

    public static final String UserCanSeeAnalysisFree = "userCanSeeAnalysisFree";
    public static final String UserCanSeeCalendarFree = "userCanSeeCalendarFree";
    public static final String UserCanSeeCommentaryFree = "userCanSeeCommentaryFree";
    public static final String UserCanSeeDataReplayFree = "userCanSeeDataReplayFree";
    public static final String UserCanSeeFantasyFree = "userCanSeeFantasyFree";
    public static final String UserCanSeeFavoritesFree = "userCanSeeFavoritesFree";
    public static final String UserCanSeeGpsFree = "userCanSeeGpsFree";
    public static final String UserCanSeeGradientsFree = "userCanSeeGradientsFree";
    public static final String UserCanSeeInterviewsFree = "userCanSeeInterviewsFree";
    public static final String UserCanSeeLiveDataChanged = "Tracker_UserCanSeeLiveDataChanged";
    public static final String UserCanSeeLiveVideoFree = "userCanSeeLiveVideoFree";
    public static final String UserCanSeeNewsFree = "userCanSeeNewsFree";
    public static final String UserCanSeeNotificationsFree = "userCanSeeNotificationsFree";
    public static final String UserCanSeePhotosFree = "userCanSeePhotosFree";
    public static final String UserCanSeeProvisionalResultsFree = "userCanSeeProvisionalResultsFree";
    public static final String UserCanSeeResultsFree = "userCanSeeResultsFree";
    public static final String UserCanSeeRiderDataFree = "userCanSeeRiderDataFree";
    public static final String UserCanSeeRidersFree = "userCanSeeRidersFree";
    public static final String UserCanSeeRouteAnimationFree = "userCanSeeRouteAnimationFree";
    public static final String UserCanSeeRoutesFree = "userCanSeeRoutesFree";
    public static final String UserCanSeeStageWinsFree = "userCanSeeStageWinsFree";
    public static final String UserCanSeeSummaryFree = "userCanSeeSummaryFree";
    public static final String UserCanSeeTimeInBreaksFree = "userCanSeeTimeInBreaksFree";
    public static final String UserCanSeeTimeTrialResultsFree = "userCanSeeTimeTrialResultsFree";
    public static final String UserCanSeeTourVideosFree = "userCanSeeTourVideosFree";
    public static final String UserCanSeeVideoReplayFree = "userCanSeeVideoReplayFree";
    public static final String UserCanSeeVideosFree = "userCanSeeVideosFree";
    public static final String UserCanSeeVirtualStandingsFree = "userCanSeeVirtualStandingsFree";

    public static final String VideoAllowedCountriesKey = "video_allowed_countries";
    public static final String VideoAuthorizedWithoutPurchaseKey = "VideoAuthorizedWithoutPurchase";
    public static final String VideoBlockedCountriesKey = "video_blocked_countries";
    public static final String VideoBlockedMessageKey = "video_geo_blocked_message";
    public static final String VideoBlockedShowAlertKey = "video_geo_blocked_show_alert";
    public static final boolean VideoBlockedShowAlert_Default = false;
    public static final String VideoBlockedShowTabKey = "video_geo_blocked_show_tab";
    public static final boolean VideoBlockedShowTab_Default = false;
    public static final String VideoFreeCountriesKey = "video_free_countries";
    public static final String VideoProductIDKey = "video_productid_android";
    public static final String VideoPurchaseCompleted = "Tracker_VideoPurchaseCompleted";
    public static final String VideoPurchaseCountriesKey = "video_purchase_countries";
    public static final String VideoPurchaseUpdated = "Tracker_VideoPurchaseUpdated";
    /**
     * These three durations are in minutes, as their keys say. Fudge defaults to 15, and both
     * paddings default to 0.
     */
    public static final String VideoStartTimeFudge = "videoStartTimeFudgeMinutes";
    public static final long VideoStartTimeFudge_Default = 15L;
    public static final String VideoStartTimePadding = "videoStartTimePaddingMinutes";
    public static final long VideoStartTimePadding_Default = 0L;
    public static final String VideoStopTimePadding = "videoStopTimePaddingMinutes";
    public static final long VideoStopTimePadding_Default = 0L;
    public static final String VideoUrlKey_HLS = "video_url_android_hls";
    public static final String VideoUrlKey_RTSP = "video_url_android_rtsp";

    /**
     * Package-private, unlike the public event names, so only code in this package can reference
     * it.
     */
    static final String TickTock = "Tracker_TickTock";

    /**
     * Free-access defaults: news, routes, riders and results start true, while summary,
     * interviews, videos, tour videos and photos start false.
     */
    public boolean userCanSeeNewsFree = true;
    public boolean userCanSeeRoutesFree = true;
    public boolean userCanSeeRidersFree = true;
    public boolean userCanSeeResultsFree = true;
    public boolean userCanSeeSummaryFree = false;
    public boolean userCanSeeInterviewsFree = false;
    public boolean userCanSeeVideosFree = false;
    public boolean userCanSeeTourVideosFree = false;
    public boolean userCanSeePhotosFree = false;
    
    /**
     * Created at construction, so chatInfo is non-null from the start unless reassigned.
     */
    public ChatInfo chatInfo = new ChatInfo();

	public boolean castMediaReceiverSupportsDAI = false;

	public String castMediaReceiverApplicationID = null;
}
