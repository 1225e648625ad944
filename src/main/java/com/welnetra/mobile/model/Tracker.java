/*
 * Runs one tour at a time through a chained load: config first, then geo and the versions manager,
 * then params and the tour file in parallel, and it announces the tour only once tour, params and
 * app params have all arrived. Loader events are routed to the tour or stage they belong to, and
 * model request events are routed back to loaders. Every param read goes through
 * getParamStringForKey, where more specific keys and higher-priority dictionaries win.
 * Subscription, trial, sponsor and login state decide liveUpdatesEnabled, which in turn sets the
 * tour's visibility flags and which loaders run. A separate replay clock, persisted to settings,
 * moves the tour back in time.
 */
package com.welnetra.mobile.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Central model that drives config, loaders, params, geo check and purchase managers for one tour
 * at a time. Other parts observe it through Tracker_* events.
 * <p>
 * Singleton (getInstance(); the constructor is private) that owns the data loaders, parameter
 * dictionaries, geo checker and purchase managers. It connects the loaders to the model objects:
 * model requests are turned into loader calls, loader results are handed back to the tour or
 * stage, and purchase and geo events are re-announced under Tracker_ names.
 * <p>
 * It holds app-wide flags, state and settings. Settings are kept in UserDefaults; most setters
 * persist the value and then dispatch a named event for listeners. It also holds the string
 * constants for settings keys, their defaults and event type names: most are string keys, and by
 * this file's pattern a key X has its fallback
 * in X_Default, typed boolean, int, long or String to match what reading X yields. The string
 * value, not the field name, is what gets matched. Renaming a field is harmless, but editing a
 * value stops it matching anything already stored or sent under the old string.
 */
public class Tracker extends EventDispatcher {
    /**
     * Values starting with Tracker_ are event types this class dispatches. The dispatch and
     * addEventListener calls below pass the literal strings rather than these constants, so a
     * changed constant value would no longer match what is actually sent.
     */
    public static final String DisableAdvertising = "Tracker_DisableAdvertising";
    public static final String EnableAdvertising = "EnableAdvertising";
    public static final String GeoLoaded = "Tracker_GeoLoaded";
    public static final String RegionReady = "Tracker_RegionReady";

    public static final String LastTimeLaunchUrlShown = "lastTimeLaunchUrlShown";

    //Shared Preference key names
    public static final String LoginRequested = "LoginRequested";
    public static final String LogoutRequested = "LogoutRequested";
    public static final String LoginChanged = "LoginChanged";
    public static final String AlertUserAboutNewFeatures = "alertUserAboutNewFeatures";
    public static final boolean AlertUserAboutNewFeatures_Default = false;
    public static final String AlertUserAboutHomePage = "alert_user_about_home_page";
    public static final boolean AlertUserAboutHomePage_Default = false;
    public static final String AlertUserAboutNoLiveData = "alert_user_about_no_live_data";
    public static final boolean AlertUserAboutNoLiveData_Default = false;
    public static final String AlertUserAboutTimeMachine = "alertUserAboutTimeMachine";
    public static final boolean AlertUserAboutTimeMachine_Default = false;
    public static final String IgnoreGeoKey = "ignoreGeo";

    public static final String LeftButtonTitle = "left_button_title_android";
    public static final String LeftButtonURL = "left_button_url_android";
    public static final String LeftButtonLoadExternal = "left_button_load_external";

    //Shared Preference key names
    public static final String GoogleAdServicesConversionID = "googleAdServicesConversionID";
    public static final String GoogleAdServicesConversionLabel = "googleAdServicesConversionLabel";
    public static final String AlertUserAboutAndroidPricing = "alertUserAboutAndroidPricing";
    public static final boolean AlertUserAboutAndroidPricing_Default = false;


    //Shared Preference key names
    public static final String AlwaysUseFlagsForJerseys = "alwaysUseFlagsForJerseys";
    public static final boolean AlwaysUseFlagsForJerseys_Default = false;

    public static final String MetricChanged = "Tracker_MetricChanged";


    public static final String LookOnServerForRaceJerseys = "lookOnServerForRaceJerseys";

    public static final String LookOnServerForIcons = "lookOnServerForIcons";
    public static final String LookOnServerForFlags = "LookOnServerForFlags";


    //Shared Preference key names
    public static final String IncludeNotifications = "includeNotificationsAndroid";
    public static final boolean IncludeNotifications_Default = true;

    public static final String IncludeVirtualStandings = "includeVirtualStandings";
    public static final boolean IncludeVirtualStandings_Default = true;

    public static final String RaceSituationMessageOverride = "race_situation_message";
    public static final String RaceSituationShowRidersMinutesBeforeRace = "race_situation_show_riders_minutes_before_race";
    public static final long RaceSituationShowRidersMinutesBeforeRace_Default = 30;

    public static final String RaceSituationShowTimeTrialCountdown = "race_situation_show_time_trial_countdown";
    public static final String RaceSituationShowWelcomeBeforeStageStart = "race_situation_show_welcome_before_stage_start";
    public static final boolean RaceSituationShowWelcomeBeforeStageStart_Default = false;

    // the key for the English language override
    public static final String ForceEnglishKey = "force_english";
    public static final boolean ForceEnglishKey_Default = false;
    public static final String IncludeLanguagesMenu = "includeLanguagesMenu";
    public static final boolean IncludeLanguagesMenu_Default = false;

    // the key for getting the optional explanation in English when teams or countries are translated
    public static final String AlertUserAboutTranslatedEnglish = "alert_user_about_translated_english";
    public static final String AlertUserAboutTranslatedEnglishMessage = "alert_user_about_translated_english_message";
    public static final boolean AlertUserAboutTranslatedEnglish_Default = false;

    public static final String IncludeTourOverviewInStages = "include_tour_overview_in_stages";
    public static final boolean IncludeTourOverviewInStages_Default = true;

    /**
     * Delays in seconds: DeactivatedDelay is sixty times sixty and ConserveBatteryDelay is marked
     * as three minutes. In updateVersionsDelay each one is a floor that can raise the versions
     * check interval while its condition holds.
     */
    private static final long NotRacingDelay = 120;
    private static final long NotLiveDelay = 300;
    private static final long NoLiveDataDelay = 300;
    private static final long DeactivatedDelay = 60 * 60;
    private static final long ConserveBatteryDelay = 180;

    private static final long PARAMS_TIMEOUT = 0;
    private static final long APP_PARAMS_TIMEOUT = 0;

    private static final long PARAMS_INITIAL_TIMEOUT = 15;
    private static final long APP_PARAMS_INITIAL_TIMEOUT = 15;


    //purchase status values
    public static final int PurchaseStatus_Investigating = 0;
    public static final int PurchaseStatus_NeedsPurchasing = 1;
    public static final int PurchaseStatus_Purchased = 3;
    public static final int PurchaseStatus_FreeTrial = 4;
    public static final String OutsideSubscriptionExpired = "Tracker_OutsideSubscriptionExpired";
    public static final String ParamsChanged = "Tracker_ParamsChanged";
    public static final String ReloadRequired = "Tracker_ReloadRequired";
    public static final String Activated = "Tracker_Activated";
    public static final String Deactivated = "Tracker_Deactivated";
    public static final String AlertKey = "alert_android";
    public static final String InfoAlertKey = "info_alert_android";
    public static final String HideMaps = "hide_maps";
    public static final boolean HideMaps_Default = false;
    public static final String PrerollInfoKey = "preroll_info_mobile";
    public static final String PrerollUrlKey = "preroll_url_mobile";
    public static final String GoogleVastUrlKey = "google_ima_url";
    public static final String GoogleVastUrlVideoClipsKey = "video_clips_google_ima_url";
    public static final String PrerollFrequencyKey = "preroll_frequency_mobile";
    public static final String PrerollFrequencyVideoClipsKey = "preroll_frequency_video_clips_mobile";
    public static final String MobileImageAdvertInfoKey = "mobile_image_advert_info";
    public static final String MobileImageAdvertDoubleClickURLKey = "mobile_image_advert_doubleclick_url";
    public static final String MobileImageAdvertWaitAfterLaunchKey = "mobile_image_advert_wait_after_launch";
    public static final String MobileImageAdvertWaitForRepeatKey = "mobile_image_advert_wait_for_repeat";
    public static final String MobileImageAdvertShowOnActivate = "mobile_image_advert_show_on_activate";
    public static final String MobileImageAdvertWaitToShowKey = "mobile_image_advert_wait_to_show";
    public static final String MobileImageAdvertWaitToHideKey = "mobile_image_advert_wait_to_hide";
    public static final String MobileImageAdvertWaitToShowOnClickKey = "mobile_image_advert_wait_to_show_after_click";
    public static final String MobileImageAdvertHideOnClick = "mobile_image_advert_hide_on_click";
    public static final String LaunchUrlKey = "launch_url";
    public static final String LaunchVideoUrlKey = "launch_video_url";
    public static final String JustShowVideoKey = "justShowVideo";
    public static final String KillVideoKey = "killVideo";
    public static final String KillVideoMessageKey = "killVideoMessage";
    public static final String LaunchUrlDelayHoursKey = "launchScreenDelayHours";
    public static final long LaunchUrlDelayHours_Default = 4;
    public static final String LaunchUrlDelayTypeKey = "launchScreenDelayType";
    public static final String LaunchUrlDelayType_Default = "stage";
    public static final String DfpAdContentURL = "dfpAdContentURL";
    public static final String DfpAdDurationKey = "dfpAdDuration";
    public static final String DfpAdKeywords = "dfpAdKeywords";
    public static final String DfpAdUnitKey = "dfpAdUnit";
    public static final String DfpHideOnClick = "dfpHideOnClick";
    public static final String DfpShowOnActivate = "dfpShowOnActivate";
    public static final String DfpWaitAfterClick = "dfpWaitAfterClick";
    public static final String DfpWaitAfterFailKey = "dfpWaitAfterFail";
    public static final String DfpWaitBetweenAdsKey = "dfpWaitBetweenAds";
    public static final String GoogleDaiCmsID = "google_dai_cms_id";
    public static final String GoogleDaiIuValue = "google_dai_iu_value";
    /**
     * Pattern key in which KEYNUMBER is replaced by the stage's key number. In
     * getGoogleDaiLiveAssetKey, a stage with key number 4 is read from the key ending _stage_4.
     */
    public static final String GoogleDaiLiveAssetKey_Pattern = "google_dai_live_asset_key_stage_KEYNUMBER";
    public static final String GoogleDaiLiveAssetKey = "google_dai_live_asset_key";
    public static final String GoogleDaiLiveIuValue = "google_dai_live_iu_value";
    public static final String HighlightFavoriteRidersKey = "highlight_favorite_riders";
    public static final boolean HighlightFavoriteRidersKey_Default = true;

    public static final String GeneralChatURL = "general_chat_url";
    public static final String Fantasy_ChatURL = "fantasy_chat_url";
    public static final String Fantasy_Terms_URL = "fantasy_terms_url";

    public static final String ForceEnglishChanged = "FoceEnglishChanged";
    public static final String DeactivateAppDuringVideo = "deactivate_app_during_video";
    public static final boolean DeactivateAppDuringVideo_Default = false;
    public static final String ForceReloadTimestampKey = "forceReloadTimestamp";
    public static final String AdjustUpdateRateForLive = "adjustUpdateRateForLive";


    public static final String DrawDistanceBackwardsKey = "ProfileFragment.drawDistanceBackwards";
    public static final boolean DrawDistanceBackwardsKey_Default = true;
    public static final String DrawGradientsKey = "ProfileFragment.drawGradients";
    public static final boolean DrawGradientsKey_Default = true;
    public static final String DrawSegmentsKey = "ProfileFragment.drawSegments";
    public static final boolean DrawSegmentsKey_Default = true;
    public static final String IncludeDistanceOnProfileLabels = "includeDistanceOnProfileLabels";
    public static final boolean IncludeDistanceOnProfileLabels_Default = true;

    public static final String IncludePauseRaceWhenLoaded = "includePauseRaceWhenLoaded";
    public static final boolean IncludePauseRaceWhenLoaded_Default = true;

    public static final String DefineTodayInUserTimeZoneKey = "define_today_in_user_timezone";
    public static final boolean DefineTodayInUserTimeZoneKey_Default = false;


    public static final String IncludeSwitchStageAtMidnight = "includeSwitchStageAtMidnight";
    public static final boolean IncludeSwitchStageAtMidnight_Default = true;

    public static final String ConserveBatteryKey = "conserve_battery";
    public static final boolean ConserveBatteryKey_Default = false;

    public static final String ReportUpgradeStatusFormat = "reportUpgradeStatusFormat";
    public static final String ReportUpgradeStatusFormat_Default = "M/d/yy";
    public static final String ReportUpgradeStatus = "reportUpgradeStatus";
    public static final boolean ReportUpgradeStatus_Default = false;


    public static final String PromptUserToSwitchTourFromNotification = "promptUserToSwitchTourFromNotification";
    public static final boolean PromptUserToSwitchTourFromNotification_Default = true;

    public static final String ForceUserToSwitchTourFromNotification = "forceUserToSwitchTourFromNotification";
    public static final boolean ForceUserToSwitchTourFromNotification_Default = false;

    public static final String AdjustRiderGroupsFromTimestamp = "adjustRiderGroupsFromTimestamp";
    public static final boolean AdjustRiderGroupsFromTimestamp_Default = true;

    public static final String GeneralChatBanned = "chat_banned_USERID";


    public static final String DropGroupNameBeforeGap = "dropGroupNameBeforeGap";
    public static final boolean DropGroupNameBeforeGap_Default = false;

    public static final String HighlightFavoriteRidersChanged = "HighlightFavoriteRidersChanged";
    public static final String HomeSettingsChanged = "HomeSettingsChanged";
    public static final String HideStartersChanged = "HideStartersChanged";
    public static final String HideStartersKey = "hide_starters";
    public static final boolean HideStartersKey_Default = true;
    public static final String IncludeHideStarters = "includeHideStarters";
    public static final boolean IncludeHideStarters_Default = true;

    public static final String NavigateToPath = "navigateToPath";
    public static final String NavigateToPath_PathKey = "path";

    /**
     * These keys are not final, so assigning them elsewhere changes which params key each product
     * id is read from. Each getter passes one of them to getParamStringForKey, with the matching
     * config field as the fallback.
     */
    public static String BasicSubscriptionProductID = "basicSubscriptionPurchaseID";
    public static String ProSubscriptionProductID = "subscriptionPurchaseID";
    public static String MegaSubscriptionProductID = "megaSubscriptionPurchaseID";

    // ---------------------- trial keys ------------------------
    public static final String BonusRacesCountTowardTrial = "bonusRacesCountTowardTrial";
    public static final boolean BonusRacesCountTowardTrial_Default = true;
    public static final String CompleteDayCountsTowardTrial = "completeDayCountsTowardTrial";
    public static final boolean CompleteDayCountsTowardTrial_Default = false;
    public static final String FinalDayCountsTowardTrial = "finalDayCountsTowardTrial";
    public static final boolean FinalDayCountsTowardTrial_Default = false;
    public static final String BasicTurnsOffRouteRidersAndResults = "basicTurnsOffRouteRidersAndResults";
    public static final boolean BasicTurnsOffRouteRidersAndResults_Default = false;

    /**
     * Also not final. daysOfFreeCoverageOffered reads the trial length from params under this key
     * and falls back to config.subscriptionNumFreeDays.
     */
    public static String FreeTrialLength = "freeTrialLength";
    public static final String FreeHoursOnFirstDay = "freeHoursOnFirstDay";
    public static final long FreeHoursOnFirstDay_Default = 0;

    public static final String GiveFreeloadersOneMoreTrial = "giveFreeloadersOneMoreTrial";
    public static final String GiveFreeloadersOneMoreTrialAfterHowManyDays = "giveFreeloadersOneMoreTrialAfterHowManyDays";
    public static final boolean GiveFreeloadersOneMoreTrial_Default = false;
    public static final long GiveFreeloadersOneMoreTrialAfterHowManyDays_Default = 14;
    public static final String MaxDaysOfFreeloading = "maxDaysOfFreeloading";
    public static final long MaxDaysOfFreeloading_Default = 14;
    public static final String HoursBetweenTrialExpiredAlert = "hoursBetweenTrialExpiredAlert";
    public static final int HoursBetweenTrialExpiredAlert_Default = 2;

    public static final String ProUserCanSeeResultsFree = "proUserCanSeeResultsFree";
    public static final String ProUserCanSeeRidersFree = "proUserCanSeeRidersFree";
    public static final String ProUserCanSeeRoutesFree = "proUserCanSeeRoutesFree";

    public static final String ProTeamTrialEnabled = "proTeamTrialEnabled";
    public static final boolean ProTeamTrialEnabled_Default = false;
    public static final String ProTeamTrialDays = "proTeamTrialDays";
    public static final int ProTeamTrialDays_Default = 14;

    /**
     * KEYNUMBER templates are filled in with Stage.getKeyNumber(). For a stage with key number 2,
     * checkForStageFinishTimes reads a long from reportedFinishTime_stage_2 and keeps the stage's
     * current value when that key is absent.
     */
    public static final String ReportedFinishTimeTemplate = "reportedFinishTime_stage_KEYNUMBER";
    public static final String CurrentWeatherTemplate = "current_weather_stage_KEYNUMBER";

    public static final String NewsHasThumbnails = "newsHasThumbnails";
    public static final String GlobalReplayAdjusted = "Tracker_GlobalReplayAdjusted";
    public static final String GlobalReplayStarted = "Tracker_GlobalReplayStarted";
    public static final String GlobalReplayStopped = "Tracker_GlobalReplayStopped";

    public static final String CheckForSharedJerseyImagesAtLaunch = "checkForSharedJerseyImagesAtLaunch";
    public static final String LookOnServerForSponsorImages = "lookOnServerForSponsorImages";

    public static final String LookOnServerForTeamJerseys = "lookOnServerForTeamJerseys";


    public static final String HideRiderPhotos = "hideRiderPhotos";
    public static final boolean HideRiderPhotos_Default = false;


    public static final String ExtrasNewsItemURL = "extras_atom_url";
    public static final String ExtrasNewsItemDelay = "extras_tab_atom_delay";
    public static final int ExtrasNewsItemDelay_Default = 300;

    public static final String MainTabNewsItemURL = "main_tab_atom_url";
    public static final String MainTabNewsItemDelay = "main_tab_atom_delay";
    public static final int MainTabNewsItemDelay_Default = 300;
    public static final String MainTabNewsItemQueryString = "main_tab_atom_query_string";

    public static final String MainTabNewsURL = "main_tab_news_url";
    public static final String MainTabNewsTabTitle = "main_tab_news_tab_title";
    public static final String MainTabNewsPageTitle = "main_tab_news_page_title";

    public static final String LastReloadTimestampKey = "lastReloadTimestamp";

    public static final String Fantasy_Season_Enabled = "fantasy_season_enabled";
    public static final boolean Fantasy_Season_Enabled_Default = true;
    public static final String Fantasy_SeasonStandingsTimestamp = "fantasy_season_standings_timestamp";

    public static final String Fantasy_RequiresEmail = "fantasy_requires_email";
    public static final boolean Fantasy_RequiresEmail_Default = true;
    public static final String Fantasy_AllowRegistrationBeforeUpgrade = "fantasy_allow_registration_before_upgrade";
    public static final boolean Fantasy_AllowRegistrationBeforeUpgrade_Default = true;
    public static final String Fantasy_ShowChat = "fantasy_show_chat";
    public static final boolean Fantasy_ShowChat_Default = true;
    public static final String Fantasy_AllowChatWithLastNameUsed = "fantasy_allow_chat_with_last_name_used";
    public static final boolean Fantasy_AllowChatWithLastNameUsed_Default = false;

    public static final String Fantasy_ChatAddCountryCode = "fantasy_chat_add_country_code";
    public static final boolean Fantasy_ChatAddCountryCode_Default = false;
    public static final String Fantasy_Enabled_For_Tour = "fantasy_enabled_for_tour";
    public static final boolean Fantasy_Enabled_For_Tour_Default = true;
    public static final String Fantasy_Enabled = "fantasy_enabled";
    public static final String Fantasy_ForceOpen = "fantasy_open";
    public static final boolean Fantasy_ForceOpen_Default = false;
    public static final String Fantasy_ForceClosed = "fantasy_closed";
    public static final boolean Fantasy_ForceClosed_Default = false;
    public static final String Fantasy_OfficialHours = "fantasy_official_hours";
    public static final long Fantasy_OfficialHours_Default = 1;
    public static final String Fantasy_RemoveRiderLimitsWhenRaceStarts = "fantasy_remove_limits_when_race_starts";
    public static final boolean Fantasy_RemoveRiderLimitsWhenRaceStarts_Default = true;
    public static final String Fantasy_ShowPickRiders = "fantasy_show_pick_riders";
    public static final boolean Fantasy_ShowPickRiders_Default = false;
    public static final String Fantasy_RequiresSpecialties = "fantasy_requires_specialities";
    public static final boolean Fantasy_RequiresSpecialties_Default = true;

    public static final String Fantasy_Debug_Teams = "fantasy_debug_teams";
    public static final boolean Fantasy_Debug_Teams_Default = false;
    public static final String Fantasy_TeamSize = "fantasy_team_size";
    public static final int Fantasy_TeamSize_Default = 7;
    public static final String Fantasy_UseBibsForSelection = "fantasy_use_bibs_for_selection";
    public static final boolean Fantasy_UseBibsForSelection_Default = false;
    public static final String Fantasy_UseHashForSelection = "fantasy_use_hash_for_selection";
    public static final boolean Fantasy_UseHashForSelection_Default = false;
    public static final String Fantasy_MaxGeneralRiders = "fantasy_max_gc_riders";
    public static final String Fantasy_MaxMountainsRiders = "fantasy_max_kom_riders";
    public static final String Fantasy_MaxSprintRiders = "fantasy_max_sprint_riders";
    public static final String Fantasy_TeamBanned = "fantasy_banned_TEAMID";
    public static final String Fantasy_SeasonAverageMinRaces = "fantasy_season_average_min_races";
    public static final int Fantasy_SeasonAverageMinRaces_Default = 5;

    /**
     * VALUE stands for a category name. The five constants below are this template with the name
     * already filled in.
     */
    public static final String Fantasy_IncludeCategoryTemplate = "fantasy_include_category_VALUE";
    public static final String Fantasy_IncludeCategoryGrandTour = "fantasy_include_category_GrandTour";
    public static final String Fantasy_IncludeCategoryMonument = "fantasy_include_category_Monument";
    public static final String Fantasy_IncludeCategorySpringClassic = "fantasy_include_category_SpringClassic";
    public static final String Fantasy_IncludeCategoryCobbledClassic = "fantasy_include_category_CobbledClassic";
    public static final String Fantasy_IncludeCategoryWorldTour = "fantasy_include_category_WorldTour";

    public static final String LoadTourRequested = "Tracker_LoadTourRequested";

    public static final String LoadLatestToursAtLaunch = "loadLatestToursAtLaunch";
    public static final boolean LoadLatestToursAtLaunch_Default = false;

    public static final String MapSettingsChanged = "Tracker_MapSettingsChanged";

    public static final String ProfileSettingsChanged = "Tracker_ProfileSettingsChanged";
    public static final String ConfigLoaded = "Tracker_ConfigLoaded";
    public static final String ConfigError = "Tracker_ConfigError";
    public static final String PauseLiveStageOnLoadKey = "pauseLiveStageOnLoad";
    public static final boolean PauseLiveStageOnLoadKey_Default = false;
    public static final String OverrideVideoTimesKey = "overrideVideoTimes";


    public static final String ReplayEnabled = "replayEnabled";
    public static final String EnableVideoWithoutStage = "enableVideoWithoutStage";
    public static final String IncludeNewLiveRaceView = "includeNewLiveRaceView";
    public static final boolean IncludeNewLiveRaceView_Default = true;

    public static final String ReplayMessageTypeKey = "replay_message_type";
    public static final int ReplayMessageTypeKey_Default = 0;
    /**
     * Count of the replay message types, which are numbered 0 to 3 below.
     */
    public static final int ReplayMessageType_NumValues = 4;
    public static final int ReplayMessageType_DistanceToGo = 0;
    public static final int ReplayMessageType_Distance = 1;
    public static final int ReplayMessageType_TimeElapsed = 2;
    public static final int ReplayMessageType_TimeOfDay = 3;
    public static final String ReplayMessageTypeChanged = "Tracker_ReplayMessageTypeChanged";

    private static final long ReplayMinimumTimeChange = 30000; //30 seconds
    public static final String PrerollBlackoutDistanceToGo = "prerollBlackoutDistanceToGo";
    public static final long PrerollBlackoutDistanceToGo_Default = 2;

    /**
     * The start-time template is read in checkForStageFinishTimes. The cancelled and paused
     * templates are read in checkForCancellations, with KEYNUMBER replaced in the same way.
     */
    public static final String ReportedStartTimeTemplate = "startTime_stage_KEYNUMBER";
    public static final String StageCancelledTemplate = "stage_KEYNUMBER_cancelled";
    public static final String StagePausedTemplate = "stage_KEYNUMBER_paused";
    public static final String StageMapImageUrlPattern = "stage_KEYNUMBER_map_image_url";
    public static final String StageProfileImageUrlPattern = "stage_KEYNUMBER_profile_image_url";
    public static final String TimeMachineFinishTimeTemplate = "finishTime_stage_KEYNUMBER";
    /**
     * Fallback for the adjustUpdateRateForLive param in updateVersionsDelay. When the resolved
     * value is false, the tuning based on today's stage is skipped and only the base floors apply.
     */
    public boolean adjustUpdateRateForLive = true;
    /**
     * Set once the app params load has been started. It is never cleared, so app params are
     * requested only once per process, even across tour reloads.
     */
    boolean appParamsStarted;

    /**
     * Registered on the geo checker only when initVideoPurchasing runs before a country code is
     * known. The country purchase rules are then applied as soon as geo reports a result.
     */
    class GeoForVideoPurchaseHandler implements IEventListener {

        @Override
        public void handleEvent(Event event) {
            // Refresh the video purchase rules once the geo checker has loaded the user's location
            
            if (event.type.equals("GeoChecker_Loaded")) { updateVideoPurchaseRules(); }
        }

    }
    
    /**
     * Subdirectories and files under the versions manager's local root. reloadRaceData deletes
     * them before forcing a fresh reload.
     */
    public static String[] dirsToDelete = { "gps", "live", "params", "photos", "plays", "reports", "results", "videos" };
    
    public static String[] filesToDelete = { "versions.xml" };
    /**
     * Static debug switches: sDebug gates the error logs and sDebugLoad gates the trace of the
     * load sequence.
     */
    public static boolean sDebug;
    public static boolean sDebugLoad;
    
    /**
     * Android context handed to each purchase manager's init. It is read only after params and a
     * geo result are in, because that is when purchases initialize.
     */
    public Context context;
    /**
     * Starts null while configLoaded starts false. Both are public and set independently, so
     * reading one does not guarantee the other.
     * Stays null until the config has loaded. The code below reads config.* without a null check.
     */
    public Config config = null;
    public boolean configLoaded = false;
    /**
     * Copied from geoChecker.countryCode once geo loads. It feeds the _country_ level of
     * getParamStringForKey, sponsor region matching and upgrade reporting.
     */
    public String countryCode;

    /**
     * When true, paramsChanged forces replayEnabled to false, whatever the replayEnabled param
     * says.
     */
    public boolean disableDataReplay = false;
    /**
     * forceGeoOkay turns a failed country check into success in checkGeoChecker. geoOkay starts
     * true and is set back to true on each unload, and geoOkayReady becomes true at the first geo
     * announcement.
     */
    public boolean forceGeoOkay = false;
    public boolean geoOkay = false;
    public boolean geoOkayReady = false;

    private GeoForVideoPurchaseHandler geoForVideoPurchaseHandler;
    /**
     * Each of these flags is set once and is not cleared in unloadTour. After the first load,
     * later tours skip geoLoaded and rely on the result that was already recorded.
     */
    boolean geoHadError;
    boolean geoHasLoaded;
    /**
     * Set by deactivated and cleared by activated. While it is set, updateVersionsDelay applies
     * the hour-long floor and lookForServerIssues returns at once.
     */
    boolean hasBeenDeactivated;
    /**
     * Lets initSubscriptionPurchasing set up the store only once per tour load. unloadTour and
     * deletePurchases clear it; it also decides whether updateFantasyRegistration treats each call
     * as a change.
     */
    public boolean haveInitializedSubscriptionPurchase;

    /**
     * Unlike the video and subscription flags, tip initialization is never cleared, so the tip
     * products are set up at most once per process.
     */
    public boolean haveInitializedTipPurchase;
    private boolean haveInitializedVideoPurchase;
    public boolean hideUseEnglishMenus = false;
    public boolean hideUseTranslatedLanguages = false;
    // ignore subscriptions
    public boolean ignoreSubscriptions = false;

    /**
     * Region code from the geo checker, used for the _state_ level of param lookup.
     */
    public String stateCode;
    /**
     * When true, tryToAnnounceTourLoaded copies the tour id into Analytics.tour_id.
     */
    public boolean includeTourInAnalyticsReports = false;
    // simulate multi day free trials
    public boolean simulateTrialDays = false;
    public boolean simulateTrialExpired = false;

    /**
     * Set only in tryToAnnounceTourLoaded, once tour, params and app params are all in, and set
     * back to null in unloadTour. Several methods, such as getNextTour and getTourLanguages, read
     * it directly and expect a loaded tour.
     */
    public Tour tour = null;

    /**
     * Minute timer that posts Tracker_TickTock. It is cancelled on deactivate and on unload, and
     * recreated by startUpdateTimer.
     */
    Timer updateTimer;
    /**
     * Set when the versions manager reports that it has loaded, or that it failed, since both go
     * through versionsManagerLoaded.
     */
    boolean versionsHasLoaded;

    boolean waitForParamsAtLaunch;

    /**
     * Keeps Tracker_ReloadRequired to one dispatch per load. loadCommonCode clears it, and both
     * reload checks set it before dispatching.
     */
    boolean reloadHasBeenRequested;
    boolean stageOverride;
    /**
     * Analytics initializers run on the first config load only.
     */
    private boolean analyticsSetUp;

    /**
     * Second, independent load pipeline for the Uci data. getUciTeams builds it lazily with its
     * own config, versions manager and tour loader, separate from the main ones.
     */
    private Config uciConfig;
    private UciTeams uciTeams;
    private TourLoader uciTourLoader;
    private VersionsManager uciVersionsManager;

    private static Tracker instance;

    public String languageOverride = "";

    public String appLanguagesString = "";

    /**
     * Sponsor region, null until one is chosen. setRegion also pushes it into config and the plays
     * loader, and getParamStringForKey uses it for the _region_ level.
     */
    private String region;

    private String fantasyNationalityCode;

    private boolean regionLoaded;

    /**
     * When true, a tour that is already over in real time gets live updates regardless of
     * subscription status.
     */
    public boolean userCanSeeOldTours = true;

    /**
     * When non-null, replaces the geo checker's country code at the moment geo loads, before any
     * country rule reads it.
     */
    public String geoOverride = null;

    /**
     * Fallback for the fantasy_enabled param in getFantasyCyclingEnabled.
     */
    public boolean fantasyCyclingEnabled = true;

    /**
     * Recomputed on every params change. While it is false, every replay entry point below returns
     * without moving the clock.
     */
    public boolean replayEnabled;

    /**
     * Repeating main-thread task that advances the replay clock. It exists only while replay is
     * active and the last move asked for the timer.
     */
    private Timer replayTimer;

    /**
     * UserReplayEnabledKey is a params key; the other three are event types dispatched by the
     * replay methods. None of them is final, so reassigning one changes what listeners must
     * subscribe to.
     */
    public static String UserReplayEnabledKey = "userReplayEnabled";
    public static String ReplayActiveChanged = "replayActiveChanged";
    public static String ReplayTimeChanged = "replayTimeChanged";
    public static String ReplayPausedChanged = "replayPaused";

    public static final String UpdateMainTabs = "UpdateMainTabs";
    public static final String SelectSecondStageOfDayMinutesBefore = "SelectSecondStageOfDayMinutesBefore";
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
    public static final long StageResultsIncludesFantasyPointsStartTimeUTC_Default = 1692541424000l;

    /**
     * These Boolean defaults are chained. NewsHasThumbnails_Default and
     * UseServerImagesTimestamp_Default resolve to false through UseTableViewForNews_Default, and
     * CheckForSharedJerseyImagesAtLaunch_Default resolves to true through
     * ShowNewsInExternalBrowser_Default, so changing a source value changes its aliases too.
     */
    public static final Boolean UseTableViewForNews_Default = false;
    public static final String UseTableViewForNews = "useTableViewForNews";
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
    public static final int ShowUpdateStoppedMaxDelaySeconds_Default = 600;

    public static final String UpdatesHaveStarted = "UpdatesHaveStarted";
    public static final String UpdatesHaveStopped = "UpdatesHaveStopped";

    public static final String TimeMachineVcrKey = "time_machine_vcr";
    public static final boolean TimeMachineVcrKey_Default = false;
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
    public static final String ShowHighlightsInVideoTab = "showHighlightsInVideoTab";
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

    public static final String SponsorHasBanner = "banner";
    public static final String SponsorImageHideOnClick = "sponsor_image_hide_on_click";
    public static final String SponsorImageHideOnClickTimeSeconds = "sponsor_image_hide_on_click_time_seconds";
    public static final String SponsorImageHideOnTimerTimeSeconds = "sponsor_image_hide_on_timer_time_seconds";
    public static final String SponsorImageShowTimeSeconds = "sponsor_image_show_time_seconds";
    public static final String SponsorImageTemplate = "sponsor_$SIZE$_$REGION$@2x.png";
    /**
     * $REGION$ is replaced by the current region in getSponsorInfo, so region Europe reads the
     * sponsor_info_Europe param.
     */
    public static final String SponsorInfoKey = "sponsor_info_$REGION$";
    public static final String SponsorsInfoKey = "sponsors_info";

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
    public static final Boolean UseServerImagesTimestamp_Default = NewsHasThumbnails_Default;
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
     * Private settings keys for the outside-subscription expiry time and for the active state last
     * recorded, which recordThatOutsideIsActive compares against.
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
    public static final String VideoStartTimeFudge = "videoStartTimeFudgeMinutes";
    public static final long VideoStartTimeFudge_Default = 15L;
    public static final String VideoStartTimePadding = "videoStartTimePaddingMinutes";
    public static final long VideoStartTimePadding_Default = 0L;
    public static final String VideoStopTimePadding = "videoStopTimePaddingMinutes";
    public static final long VideoStopTimePadding_Default = 0L;
    public static final String VideoUrlKey_HLS = "video_url_android_hls";
    public static final String VideoUrlKey_RTSP = "video_url_android_rtsp";

    /**
     * Event type posted by the minute timer and on activation. tickTockHandler handles it and is
     * registered on this object in addListeners.
     */
    static final String TickTock = "Tracker_TickTock";

    /**
     * Defaults for the matching userCanSee*Free params read in updateLiveUpdatesEnabled.
     * initSubscriptionPurchasing can clear the results, riders and routes flags, and nothing in
     * this class sets them back to true.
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
    
    public ChatInfo chatInfo = new ChatInfo();

	public boolean castMediaReceiverSupportsDAI = false;

	public String castMediaReceiverApplicationID = null;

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
	//Makes it so you can see a fantasy team progress/ranking, view and start notifications even if you don't have an active subscription
	public boolean userCanSeeFantasyFree = false;
	public boolean userCanSeeStageWinsFree = false;
	public boolean userCanSeeGradientsFree = false;
	public boolean userCanSeeRouteAnimationFree = false;
	public boolean userCanSeeFavoritesFree = false;
	public boolean userCanSeeNotificationsFree = false;
	/**
	 * A pro user sees routes, riders and results through these only when a pro purchase holds and
	 * the matching proUserCanSee param, with this field as fallback, resolves to true.
	 */
	public boolean proUserCanSeeRoutesFree = true;
	public boolean proUserCanSeeRidersFree = true;
	public boolean proUserCanSeeResultsFree = true;
	/**
	 * The RequiresMega flags are copied onto the tour in updateLiveUpdatesEnabled. When one is
	 * set, the feature also needs userCanSeeMegaFeature in addition to live access.
	 */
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
	/**
	 * Set by reloadKeepMoreTabActive just before a reload. This class never clears it.
	 */
	public boolean hackToPreventResettingMoreTabDuringReload = false;
	public boolean hasHomeTab = false;
	/**
	 * Refilled in place by toursLoaded. getNextTour scans it in stored order.
	 */
	public ArrayList<Tour> toursOldToNew = new ArrayList<Tour>();
	public boolean loginRequired = false;
	public boolean loginRequiredForVideos = false;
	public boolean loginRequiredForVideoReplay = false;
	public boolean liveUpdatesRequireLogin = false;
	/**
	 * Number of course markers the stage had passed at the last intermediate-results pass during
	 * replay. It is reset whenever replay starts or stops, so the first pass after a switch always
	 * runs.
	 */
	int numMarkersPassedDuringReplay = 0;
	public int videoPurchaseStatus = 0;
	// 0 = not bought, 1 = buying, 3 = bought, 4 = free trial
	private int subscriptionPurchaseStatus = 0;
	/**
	 * One listener object per kind of event. addListeners and removeListeners pass the same
	 * instances, so each removal matches its registration.
	 */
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
	/**
	 * Preferred app languages in order. getLanguageToUseEnglishRequired uses only the first entry,
	 * and only when the tour offers it.
	 */
	private String[] appLanguages = {};
	private String language = "en";
	private boolean geoLoadedAnnounced = false;
	private String appName = "";
	/**
	 * getMetric reads metric from settings on its first call; metricLoaded records that read, and
	 * metricDefaultValue is the fallback when nothing is stored.
	 */
	private boolean metric = true;
	private boolean metricLoaded = false;
	private boolean metricDefaultValue = true;
	private String forcedLanguage = "";
	/**
	 * Captured from config.versionsDelay on the first updateVersionsDelay call after config loads.
	 * Later calls change config.versionsDelay but always start again from this base.
	 */
	private long originalVersionsDelay = 0;
	/**
	 * Registration-open values last reported by updateFantasyRegistration, compared on each tick
	 * to detect a change.
	 */
	private boolean lastFantasyRegistrationValue = false;
	private boolean lastOfficialFantasyRegistrationValue = false;
	private boolean haveInitializedFantasyRegistrationValue = false;
	/**
	 * Highest-priority layer at every level of getParamStringForKey. It starts empty and is
	 * exposed through getDebugParams so entries can be added.
	 */
	private KeyValueDictionary debugParams = new KeyValueDictionary();
	/**
	 * updatesStoppedReported makes UpdatesHaveStopped and UpdatesHaveStarted alternate.
	 * lastUpdateTime stays zero until resetServerIssues first runs, and lookForServerIssues does
	 * nothing while it is zero.
	 */
	private boolean updatesStoppedReported = false;
	private long lastUpdateTime = 0;
	/**
	 * Set when the video or subscription store is initialized. reportUpgradeStatus does nothing
	 * until it is true.
	 */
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
	/**
	 * Central permission flag. setLiveUpdatesEnabled writes it, and updateLiveUpdatesEnabled
	 * derives every tour visibility flag and loader switch from it.
	 */
	private boolean liveUpdatesEnabled = true;
	private long minimumReplayLiveWindow = 5 * 1000; // This is the time before NOW that we will simply switch back to live data
	/**
	 * A replay jump of less than this many milliseconds (15 seconds) is refused unless it is
	 * forced or is the return to live.
	 */
	private long minimumReplayTimeChange = 15 * 1000;
	/**
	 * replayTime is 0 while following live data; otherwise it is the replay clock in epoch
	 * milliseconds. replayActive mirrors replayTime > 0 after each accepted move.
	 */
	private long replayTime = 0;
	private boolean replayActive = false;
	private boolean userReplayActive = false;
	/**
	 * Accessor that last moved the replay clock. While it is "video", timer ticks are refused
	 * unless forced.
	 */
	private String whatIsInControlOfReplay = "";
	/**
	 * Replay clock speed multiplier. It is reset to 1.0 whenever replay ends.
	 */
	private double replaySpeed = 1.0;
	/**
	 * Wall-clock time from which the next tick measures elapsed time. It is reset after each
	 * accepted tick and when replay is unpaused.
	 */
	private long replayTimerStartTime = 0;
	/**
	 * Tick period in milliseconds: 5000 at normal speed and 250 otherwise, as chosen by
	 * setReplaySpeed.
	 */
	private long replayTimerDelay = 1000 * 5;
	/**
	 * A distance click waiting for its stage to learn whether replay is available. Only one click
	 * is kept; a newer click overwrites it.
	 */
	private double _userClickedAtDistanceReplayAvailablePendingDistance = 0;
	private Stage _userClickedAtDistanceReplayAvailablePendingStage = null;
	private boolean _replayPaused = false;
	// Repeats a pending click once the stage has found out whether replay is available
	IEventListener replayAvailableListener = new IEventListener() {
		public void handleEvent(Event e) {
			// Removes itself first, so it fires once for each parked click.
			_userClickedAtDistanceReplayAvailablePendingStage.removeEventListener("Stage_ReplayAvailableChanged",
					replayAvailableListener);
			userClickedAtDistance(_userClickedAtDistanceReplayAvailablePendingDistance,
					_userClickedAtDistanceReplayAvailablePendingStage);
			_userClickedAtDistanceReplayAvailablePendingStage = null;
			_userClickedAtDistanceReplayAvailablePendingDistance = 0;
		};
	};
	/**
	 * Created lazily by getNewsAtomLoader and then kept for the life of the singleton.
	 */
	private AtomLoader atomLoader;
	/**
	 * Main pipeline loaders. Each is reset in unloadTour and configured from config in
	 * configLoaded before it is asked to load.
	 */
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
	/**
	 * params holds the per-tour key/value file and appParams the app-wide one. Both are read only
	 * through getParamStringForKey, where params outrank appParams at each level.
	 */
	KeyValueDictionary params;
	KeyValueLoader paramsLoader;
	KeyValueDictionary appParams;
	KeyValueLoader appParamsLoader;
	GeoChecker geoChecker;
	/**
	 * Starts true. setNetworkConnected acts only when the value changes.
	 */
	boolean networkConnected;
	boolean useVersionManager;
	/**
	 * Copied onto the tour only after Tracker_TourLoaded has been dispatched; preloading stays off
	 * while listeners handle that event.
	 */
	boolean shouldPreloadData;
	/**
	 * Load gates. tourHasLoaded and paramsHasLoaded are set once per load and cleared by
	 * unloadTour; everythingHasLoaded is set when all three inputs are in.
	 */
	boolean tourHasLoaded;
	boolean everythingHasLoaded;
	boolean paramsHasLoaded;
	/**
	 * True from loadCommonCode until the tour announces or an error arrives. In between, it blocks
	 * new loads, unloads and the handling of versions updates.
	 */
	boolean tourLoading;
	private PurchaseManager videoPurchaseManager;
	private PurchaseManager subscriptionPurchaseManager;
	private PurchaseManager tipPurchaseManager;
	/**
	 * Starts true, so a config without an app params URL never holds back the tour announcement.
	 * configLoaded sets it false only when it actually starts that load.
	 */
	boolean appParamsHasLoaded;

	/**
	 * Lazily creates the single instance while holding a lock on the class, so concurrent first
	 * calls still receive the same object.
	 */
	public static Tracker getInstance() {
		synchronized (Tracker.class) {
			if (instance == null)
				instance = new Tracker();
			return instance;
		}
	}

	/**
	 * Builds every loader up front. The app params listeners are attached here rather than in
	 * addListeners, so removeListeners on unload leaves them in place.
	 */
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
		appParams.addEventListener("KeyValueDictionary_Changed", appParamsListener);
		appParamsLoader = new KeyValueLoader();
		appParamsLoader.addEventListener("KeyValueLoader_Loaded", appParamsListener);
		appParamsLoader.addEventListener("KeyValueLoader_Error", appParamsListener);
		appParamsLoader.localCacheDirectory = "app_params";
		geoChecker = new GeoChecker();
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
		tipPurchaseManager.multiplePurchasesOkay = true;
		// Stays true unless configLoaded starts an app params load, so tours can announce without
		// one.
		appParamsHasLoaded = true;
		// Records the first-use time only when none is stored yet.
		if (getTimeFirstUsed() == 0)
			setTimeFirstUsed(System.currentTimeMillis());
	}

	/**
	 * Refills the existing list instead of replacing it, so code that holds toursOldToNew sees the
	 * new contents.
	 */
	public void toursLoaded(ArrayList<Tour> list) {
		toursOldToNew.clear();
		toursOldToNew.addAll(list);
		dispatchEvent("Tracker_ToursLoaded");
	}

	/**
	 * Persisted login flag. setLoginSuccessful writes it, and initSubscriptionPurchasing and
	 * userCanSeeMegaFeature read it when loginRequired is set.
	 */
	public boolean getLoginSuccessful() {
		return UserDefaults.getInstance().getBoolean("loginSuccessful", false);
	}

	/**
	 * A successful login maps to status 3 and a failed one to status 1. The status call then
	 * derives live updates again from the tour, and LoginChanged fires after both have been
	 * applied.
	 */
	public void setLoginSuccessful(boolean b) {
		UserDefaults.getInstance().setBoolean("loginSuccessful", b);
		setLiveUpdatesEnabled(b);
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
	 * Wires the main pipeline listeners. loadCommonCode calls it on every load, after unloadTour
	 * has removed the previous set.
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
		fantasySeasonStandingsLoader.addEventListener("FantasyStandingsLoader_StandingsLoaded", fantasySeasonStandingsLoaderHandler);
		resultsLoader.addEventListener("ResultsLoader_ResultsLoaded", stageLoaderHandler);
		playsLoader.addEventListener("PlaysLoader_PlaysLoaded", stageLoaderHandler);
		reportsLoader.addEventListener("ReportsLoader_ReportsLoaded", stageLoaderHandler);
		photosLoader.addEventListener("PhotosLoader_PhotosLoaded", stageLoaderHandler);
		videosLoader.addEventListener("VideosLoader_VideosLoaded", stageLoaderHandler);
		breakInfosLoader.addEventListener("BreakInfosLoader_BreakInfosLoaded", stageLoaderHandler);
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
		// The tracker listens to its own tick event, so the timer thread only has to post it.
		addEventListener("Tracker_TickTock", tickTockHandler);
	}

	/**
	 * Hands tour standings to the tour, and stage standings to the stage carried by the
	 * StageEvent. The tour must still be loaded when the event arrives.
	 */
	class StandingsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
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
	
	/**
	 * Both fantasy loaders dispatch the same event type. Each handler is attached to only one
	 * loader, which is how tour standings and season standings are kept apart.
	 */
	class FantasySeasonStandingsLoaderHandler implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("FantasyStandingsLoader_StandingsLoaded"))
				tour.fantasySeasonStandingsLoaded((FantasyStandings) e.data);
		}
	}

	/**
	 * Maps the three params events to their handlers. paramsError goes through paramsLoaded, so a
	 * failed params load still lets the announcement happen.
	 */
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

	/**
	 * Same mapping for the app-wide params. Errors also count as loaded, and changes trigger a
	 * refresh only once the tour is up.
	 */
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

	/**
	 * Passes route points to the stage's course, or marks the course as loaded with no route when
	 * the route turned out empty.
	 */
	class RouteLoaderHandler implements  IEventListener {
		public void handleEvent(Event e) {
			Stage s = ((StageEvent)e).stage;

			if (e.type.equals("TourLoader_RouteLoaded"))
				s.course.setRoute((CoursePoint[])e.data);
			else if (e.type.equals("TourLoader_RouteEmpty"))
				s.course.setRouteLoadedButEmpty();
		}
	}

	/**
	 * Error and success both end in geoLoaded, so the country-based steps run either way.
	 */
	class GeoListener implements IEventListener {
		public void handleEvent(Event e) {
			if (e.type.equals("GeoChecker_Error"))
				geoError();
			else if (e.type.equals("GeoChecker_Loaded"))
				geoLoaded();
		}
	}

	/**
	 * Minute-tick work runs in a fixed order: today's stage first, so that the update interval,
	 * fantasy registration and stalled-update check all see the current stage.
	 */
	class TickTockHandler implements IEventListener {
		public void handleEvent(Event e) {
			updateTodaysStage();
			updateVersionsDelay();
			updateFantasyRegistration();
			lookForServerIssues();
		}
	}
	
	/**
	 * Only a valid purchase changes the status; a completed transaction without one leaves the
	 * status as it was.
	 */
	class VideoPurchaseListener implements IEventListener {
		public void handleEvent(Event e) {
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

	// Not to be confused with the subscription stuff
	class TipPurchaseListener implements IEventListener {
		/**
		 * Re-announces every completed tip transaction without checking its outcome and without
		 * changing any state.
		 */
		public void handleEvent(Event e) {
			dispatchEvent("Tracker_TipTransactionCompleted");
		}
	}

	/**
	 * Forwards the tour's live-data permission change under the Tracker_ name, so listeners need
	 * not track the current tour.
	 */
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
			// Successful purchases and successful restores both set this flag. Failures never
			// clear it.
			setPurchaseHasBeenMadeAtSomePoint(true);
			dispatchEvent("Tracker_SubscriptionPurchaseSuccessful");
		}
	}

    /**
     * Counterpart of addListeners, called from unloadTour before the loaders are reset.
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
        fantasySeasonStandingsLoader.removeEventListener("FantasyStandingsLoader_StandingsLoaded", fantasySeasonStandingsLoaderHandler);

        resultsLoader.removeEventListener("ResultsLoader_ResultsLoaded", stageLoaderHandler);
        playsLoader.removeEventListener("PlaysLoader_PlaysLoaded", stageLoaderHandler);
        reportsLoader.removeEventListener("ReportsLoader_ReportsLoaded", stageLoaderHandler);
        photosLoader.removeEventListener("PhotosLoader_PhotosLoaded", stageLoaderHandler);
        videosLoader.removeEventListener("VideosLoader_VideosLoaded", stageLoaderHandler);
        breakInfosLoader.removeEventListener("BreakInfosLoader_BreakInfosLoaded", stageLoaderHandler);
        tourVideosLoader.removeEventListener("VideosLoader_VideosLoaded", tourVideosLoaderHandler);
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
        removeEventListener("Tracker_TickTock", tickTockHandler);
    }

    /**
     * Returns the first tour in list order, other than the current one, that has live coverage and
     * is either live now or starts from now on; returns null when there is none. Example: current
     * tour B, list A (finished), B, C (starts tomorrow), D (live) gives C, because C comes before
     * D.
     */
    public Tour getNextTour() {
        long now = System.currentTimeMillis();

        for (int i = 0; i < toursOldToNew.size(); i++) {
            Tour t = toursOldToNew.get(i);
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
     * Once the tour has started, or with no tour, start times always show. Before the start, the
     * show_start_times param decides, and when it is absent the tour's own judgement of whether
     * its stage times look right decides.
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

    /**
     * Only posts the request as an event on the main thread; whoever handles
     * Tracker_LoadTourRequested decides how the load is done.
     */
    public void requestTourLoad(long tour_id) {
        dispatchEventOnMainThread("Tracker_LoadTourRequested", new Long(tour_id));
    }

    /**
     * Sets the More-tab flag before reloading, and does nothing when no tour is loaded.
     */
    private void reloadKeepMoreTabActive() {
        if (tour != null) {
            hackToPreventResettingMoreTabDuringReload = true;
            load();
        }
    }

    /**
     * Reloads from the bundled config only when a tour is loaded; with none, it does nothing.
     */
    public void reload() {
        if (tour != null) load();
    }

    /**
     * Entry point of the load chain: config, then geo and versions, then params and tour, ending
     * in Tracker_TourLoaded or in an error event.
     */
    public void load() {
        if (sDebugLoad) LogUtils.log("Tracker.load");
        if (!loadCommonCode()) return;

        if (sDebugLoad) LogUtils.log("Tracker.loadConfig");
        config.loadString(getConfigURL());
    }

    /**
     * A null config URL is passed straight through to Config.loadWithTourID.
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
     * Turns config.useVersions off after the config load starts and calls configLoaded directly
     * rather than waiting for Config_Loaded. As a result the loaders are not given the versions
     * manager.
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
     * Shared start of every load. It refuses while a load is running and unloads the old tour
     * first; unloadTour returns at once if tourLoading is true, so the flag must be set after it.
     * It then stores the reload time that checkForReloadRequest compares with the server's
     * forceReloadTimestamp.
     */
    private boolean loadCommonCode() {
        if (tourLoading) return false;

        unloadTour();
        addListeners();

        tourLoading = true;
        UserDefaults.getInstance().setLong("lastReloadTimestamp", System.currentTimeMillis());
        reloadHasBeenRequested = false;
        return true;
    }

    /**
     * Tears down the current tour: stops replay, warns listeners, detaches, resets every loader,
     * waits briefly for XML loads in flight, clears the load and purchase flags, and finally
     * announces Tracker_TourUnloaded with the old tour.
     */
    public void unloadTour() {
        if (tourLoading) return;

        // Forced, so the filters in setReplayTime cannot block the return to live data before the
        // tour goes away.
        setReplayTime(0, "user", true, false);

        // Dispatched while the tour is still set and before listeners are removed, so listeners
        // can still read the old state.
        dispatchEvent("Tracker_TourUnloading");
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

        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // wait up to three seconds for running loads to finish
        long max_wait_time_millis = 3000;
        // Polls in 5 ms steps for at most 3000 ms of budget, which is 600 sleeps. Interruptions
        // are swallowed and the loop simply continues.
        while (XMLLoader.loadingCount > 0 && max_wait_time_millis > 0) {
            long wait_time_millis = 5;
            max_wait_time_millis -= wait_time_millis;
            try {
                Thread.sleep(wait_time_millis);
            } catch (Exception e) {
            }
        }
        // Cleared a second time because the params loader writes into this same dictionary, and a
        // load that finished during the wait could have refilled it.
        params.reset();

        paramsHasLoaded = false;
        tourHasLoaded = false;
        everythingHasLoaded = false;
        tourLoading = false;
        geoOkay = true;

        versionsHasLoaded = false;
        haveInitializedVideoPurchase = false;
        videoPurchaseStatus = 0;
        haveInitializedSubscriptionPurchase = false;
        subscriptionPurchaseStatus = 0;

        // Reset to open permissions, so the next tour starts enabled until its own status is
        // decided.
        setLiveUpdatesEnabled(true);

        // Detaches from the outgoing tour and from each of its stages, matching the registrations
        // made in tryToAnnounceTourLoaded.
        if (tour != null) {
            tour.removeEventListener("Tour_StandingsRequested", tourDataHandler);
            tour.removeEventListener("Tour_StandingsRequestedForStage", tourDataHandler);
            tour.removeEventListener("Tour_StandingsUnloaded", tourDataHandler);
            tour.removeEventListener("Tour_ProvisionalResultsRequested", tourDataHandler);
            tour.removeEventListener("Tour_FantasyStandingsRequested", tourDataHandler);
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

        // tour is cleared before the event, so listeners of Tracker_TourUnloaded see no current
        // tour and get the old one from the event.
        Tour oldTour = tour;
        tour = null;

        if (oldTour != null) {
            dispatchEvent(new TourEvent(oldTour, "Tracker_TourUnloaded"));
            oldTour.unloading();
            System.out.println("Tracker.TourUnloaded");
        }
    }

    /**
     * Ends the load attempt so a new load can start, then reports the failure.
     */
    private void configError() {
        if (sDebug) LogUtils.log("config error");
        tourLoading = false;
        dispatchEvent("Tracker_ConfigError");
    }

    /**
     * Second step of the chain. Every loader is configured from config here before any of them is
     * asked to load.
     */
    private void configLoaded() {
        if (sDebugLoad) LogUtils.log("Tracker.configLoaded");
        configLoaded = true;

        if (sDebugLoad) LogUtils.log("Tracker.loadGeo");

        if (sDebug) LogUtils.log("loading geo");

        // Geo runs in parallel with the versions and params loads; geoLoaded and the checks it
        // calls work whichever of them finishes first.
        geoChecker.loadCountryCode();

        updateVersionsDelay();

// set some general settings according to the config file
        ImageCache.sLocalDirectory = config.localImagesRoot + "images";
        ImageCache.sRemoteDirectory = config.remoteImagesURL;

        // Loaders get the versions manager only when config asks for versions.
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
        // Stage standings, set just above, reuse the results template, while tour standings use
        // their own template.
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

        // A language the user chose wins over the device language, and choosing one also turns on
        // translated content.
        tourLoader.setLanguage(getUserSelectedLanguage() != null ? getUserSelectedLanguage() : language);
        tourLoader.useTranslatedLanguages = getUseTranslatedLanguages() || getUserSelectedLanguage() != null;

        // Analytics setup runs once per process, on the first config that loads.
        if (!analyticsSetUp) {
            Analytics.initNielsen(config.nielsenServer, config.nielsenAccount, config.nielsenBaseURL);
            Analytics.initAdobeMobile();
            Analytics.initGoogleProfile(config.analyticsProfile);
            Analytics.initFirebase(config.useFirebaseAnalytics);
            analyticsSetUp = true;
        }

        // Starts the app params load once per process, and only if config names a URL. Until that
        // load finishes, appParamsHasLoaded holds back the tour announcement.
        if (config.appParamsURL.length() > 0 && !appParamsStarted) {
            if (sDebugLoad) LogUtils.log("Tracker.loadAppParams");
            appParamsStarted = true;
            appParamsHasLoaded = false;

            XMLLoader loader = appParamsLoader;
            loader.loadString(config.appParamsURL, appParams, XMLLoader.RetryForever, config.appParamsDelay, config.appParamsDelay, null, APP_PARAMS_TIMEOUT, config.appParamsDelay, APP_PARAMS_INITIAL_TIMEOUT);
        }

        useVersionManager = true;
        loadVersions();
        // Dispatched after the versions load has been started, so listeners cannot run ahead of
        // it.
        dispatchEvent("Tracker_ConfigLoaded");
        if (!useVersionManager) {
            versionsManagerLoaded();
        }
    }

    public String getAppName() { return appName; }
    public void setAppName(String value) { appName = value; }

    /**
     * The fantasy_enabled param, resolved through every layer, overrides the field.
     */
    public boolean getFantasyCyclingEnabled()
    {
        return getParamBooleanForKey("fantasy_enabled", fantasyCyclingEnabled);
    }

    public void setFantasySeasonStandingsURL(String value)
    {
        fantasySeasonStandingsLoader.template = value;
    }

    public String getFantasyNationalityCode()
    {
        return fantasyNationalityCode ;
    }

    /**
     * Both fantasy loaders receive the code directly, so a change applies to their next request.
     */
    public void setFantasyNationalityCode(String value)
    {
        fantasyNationalityCode = value;
        fantasyStandingsLoader.nationalityCode = fantasyNationalityCode;
        fantasySeasonStandingsLoader.nationalityCode = fantasyNationalityCode;
    }

    /**
     * Reads the setting once and caches it. StringUtils.metric is kept in step for formatting code
     * that reads the static.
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
     * Does nothing when the value is unchanged, so Tracker_MetricChanged fires only on real
     * changes.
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
     * Sets the fallback and triggers the lazy read. Once metricLoaded is true, a later default no
     * longer changes the cached value.
     */
    public void setMetricDefaultValue(boolean value) { metricDefaultValue = value; getMetric(); }

    public String getRegion() { return region; }

    /**
     * Also pushes the region into config and the plays loader. It does not dispatch
     * Tracker_RegionReady; the callers in checkForSponsorRegion do that.
     */
    public void setRegion(String value)
    {
        region = value;
        config.setRegion(region);
        ((BaseLoader) playsLoader).region = region;
    }

    /**
     * Deletes cached race data under the documents root plus the versions root, then resets
     * versions and reloads. Directory delete failures are ignored one at a time, so one failure
     * does not stop the rest.
     */
    public void reloadRaceData()
    {
        String xmlRoot = NetUtils.PLATFORM_DOCUMENTS.concat(versionsManager.localRoot);

        for (String file : filesToDelete)
        {
            // The root ends with a slash, as set in loadVersions, so plain concatenation forms the
            // path.
            new File(xmlRoot.concat(file)).delete();
        }

        for (String dir : dirsToDelete)
        {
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
     * Records the error first, then runs the success path, so the country-based steps still run
     * with whatever code the checker holds.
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
     * Runs once per process, because geoHasLoaded is never cleared; later tour loads reuse this
     * result.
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

        // The override is written into the checker itself, so later checkGeoChecker calls see it
        // too.
        if (geoOverride != null)
        {
            geoChecker.countryCode = geoOverride;
        }

        // Chained assignment: the resolved code goes both into config and into this object's
        // countryCode.
        countryCode = config.countryCode = geoChecker.countryCode;

        stateCode = geoChecker.regionCode;

        // Order matters: the geo decision first, then the sponsor region, then purchases, because
        // purchase setup reads both the geo flags and the sponsor region.
        checkGeoChecker();
        checkForSponsorRegion();
        initPurchases();
    }

    /**
     * Decides whether video is allowed in the user's country. It needs both a geo result and
     * params, so it is called from geoLoaded and again around the tour announcement.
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

        // The country lists come from params and fall back to config, so a params change is picked
        // up on the next call.
        geoChecker.allowedCountries = getParamStringForKey("video_allowed_countries", config.allowedCountries);
        geoChecker.blockedCountries = getParamStringForKey("video_blocked_countries", config.blockedCountries);

        geoChecker.checkGeoOkay();

        boolean newGeoOkay = geoChecker.geoOkay;

        if (forceGeoOkay)
        {
            newGeoOkay = true;
        }

        // After the first announcement, Tracker_GeoLoaded fires again only when the result flips.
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

    /**
     * Video replay is allowed on every stage only when geo is okay; the flag is a static on Stage.
     */
    private void applyGeoOkay()
    {
        Stage.includeVideoReplay = geoOkay;
    }

    /**
     * A region the user saved wins at once. Otherwise, once params, app params and geo are all in,
     * the first matching sponsor region is stored and applied.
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
        // Always written, so the stored region is replaced by the geo-derived one, or deleted when
        // there is none, even when a saved region was applied above.
        setRegionToDefaults(newRegion);

        if (region == null)
        {
            // User has not selected a region in app;
            setRegion(newRegion);
            dispatchEvent(new Event("Tracker_RegionReady"));
        }
    }

    /**
     * Each init checks its own preconditions and once-only flag, so repeated calls from geoLoaded
     * and around the announcement start each store at most once.
     */
    private void initPurchases()
    {
        initVideoPurchasing();
        initSubscriptionPurchasing();
        initTipPurchasing();
    }

    /**
     * Points the versions manager at config's roots and versions file. load() reports back through
     * VersionsManager_Loaded or VersionsManager_Error.
     */
    private void loadVersions()
    {
        if (sDebugLoad)
        {
            LogUtils.log("Tracker.loadVersions");
        }

        versionsManager.localRoot = config.localRoot + "xml/";
        versionsManager.remoteRoot = config.dataRoot;
        versionsManager.setDelay(config.versionsDelay);
        versionsManager.fileName = config.getRelativePathForPath(config.versionsTemplate);

        versionsManager.load();
    }

    /**
     * A versions failure does not stop the load; the chain continues as if versions had loaded.
     */
    private void versionsManagerError()
    {
        if (sDebug)
        {
            LogUtils.log("Tracker.versionsError");
        }

        versionsManagerLoaded();
    }

    /**
     * Third step: starts params, retrying forever, and the tour file at the same time.
     * tryToAnnounceTourLoaded waits for both of them.
     */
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

        paramsLoader.loadString(config.paramsURL, params, XMLLoader.RetryForever, config.paramsDelay, config.paramsDelay, null, PARAMS_TIMEOUT, config.paramsDelay, PARAMS_INITIAL_TIMEOUT);

        if (sDebugLoad)
        {
            LogUtils.log("Tracker.loadTour");
        }

        tourLoader.loadWithTourID(config.tour_id);
    }

    /**
     * Periodic versions update. It is ignored during a load; otherwise it restarts the
     * stalled-update clock and checks whether the loaded tour files are out of date.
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

    /**
     * Asks for a reload once, when the tour loader's in-memory files no longer match the latest
     * versions.
     */
    private void checkForReloadRequests()
    {
        if (tourLoader.memoryVersionsCurrent())
        {
            return;
        }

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

    /**
     * Clears tourLoading so a retry can start; the tour is not announced.
     */
    private void tourError()
    {
        if (sDebug)
        {
            LogUtils.log("Tracker.tourError");
        }

        tourLoading = false;
        dispatchEvent("Tracker_TourError");
    }

    /**
     * Records that the tour file arrived; the announcement itself waits in
     * tryToAnnounceTourLoaded.
     */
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
     * Announcement gate, called whenever the tour, params or app params arrive; only the call that
     * finds all three in runs the body. Example: the tour arrives and the call returns; params
     * arrive and it returns because app params are still out; app params arrive and the tour is
     * announced. From the second load on, app params are already in.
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

        // Tracker.tour is set only here, so nothing sees a tour whose params are not yet
        // available.
        tour = tourLoader.tour;

        // Nationality names are resolved from codes for every rider and team before listeners see
        // the tour.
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

        updateRiderPhotosURLs(tour, config);

        ((BaseLoader) resultsLoader).tour = tour;
        // These assignments, together with the cast just above, give every loader the tour so it
        // can build per-tour requests.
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

        // Paired with the removals in unloadTour. From here on, the tour and its stages request
        // data through these handlers.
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

        // Stage display settings are applied from the saved preferences.
        for (Stage stage : tour.stages)
        {
            stage.setHideTimeTrialStarters(getHideTimeTrialStarters());
            stage.setSortRiderGroupsByTeam(getSortRiderGroupsByTeam());
        }

        // Live-update permissions are decided before the announcement, so listeners see final
        // visibility flags.
        initializeLiveUpdateStatus();
        updateLiveUpdatesEnabled();

        // Preloading stays off while Tracker_TourLoaded is handled; it is restored from
        // shouldPreloadData afterwards and started with an explicit preloadData call.
        tour.shouldPreloadData = false;

        updateTodaysStage();

        recordFirstLiveTourID();
        updateVersionsDelay();
        // Called once before the announcement, so cancellations, geo, sponsor region and purchases
        // are already applied, and again at the end, after tourLoading is cleared and the
        // today's-stage listener is attached.
        thingsThatOriginalParamsLoadedDid();

        dispatchEvent(new TourEvent(tour, "Tracker_TourLoaded"));

        tour.shouldPreloadData = shouldPreloadData;
        tour.preloadData();

        // Fantasy standings are fetched at load only when fantasy is enabled, the fantasy tab is
        // on and an email has been registered.
        if (getFantasyCyclingEnabled()
                && getIncludeFantasyTab()
                && tour.fantasyInfo.getLastFantasyEmail().length() > 0)
        {
            // fantasy cycling enabled; email address registered
            tour.getFantasyStandings();
        }

        gpsLoader.start();

        Analytics.reportPageView("Launch");

        startUpdateTimer();

        tourLoading = false;

        tour.addEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
        checkGeoChecker();
        thingsThatOriginalParamsLoadedDid();

        resetServerIssues();
    }

    /**
     * Fills photo URLs for riders that have none: the placeholders are replaced and the result is
     * split on "||" into alternatives. Example: template a/$RIDER_UCI$.jpg||b/$RIDER_BIB$.jpg with
     * uci 123 and bib 7 gives a/123.jpg and b/7.jpg. For women's tours, config's template path is
     * switched from riders_men to riders_women first.
     */
    private static void updateRiderPhotosURLs(Tour tour, Config config)
    {
        if (tour.gender.equalsIgnoreCase("women"))
        {
            config.riderPhotoURL = config.riderPhotoURL.replaceAll("riders_men", "riders_women");
        }

        for (Rider rider : tour.riders)
        {
            if (rider.photosURLs.length == 0)
            {
                rider.photosURLs = Config.getInstance().riderPhotoURL
                        .replace("$RIDER_UCI$", rider.uci)
                        .replace("$RIDER_BIB$", rider.bib)
                        .replace("$RIDER_UCI_DATARIDE$", rider.uciDataRide).split("\\|\\|");
            }
        }
    }

    /**
     * The first tick comes one minute after the start and then every minute. A timer that is
     * already running is kept.
     */
    private void startUpdateTimer()
    {
        if (updateTimer == null)
        {
            updateTimer = new Timer();
            updateTimer.schedule(new TickTockTask(), 60000L, 60000L); // 60 seconds
        }
    }

    private void stopUpdateTimer()
    {

        if (updateTimer != null)
        {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Runs on the timer thread and only posts the tick to the main thread, where the handlers do
     * the work.
     */
    class TickTockTask extends TimerTask
    {
        @Override
        public void run()
        {
            dispatchEventOnMainThread(new Event("Tracker_TickTock"));
        }
    }

    /**
     * Acts only on a change; reconnecting asks the versions manager to check for updates right
     * away.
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

    /**
     * Asks the tour to free its loaded data; the tour itself stays loaded.
     */
    public void memoryLow()
    {
        if (tour != null)
        {
            tour.unloadData();
        }
    }

    /**
     * Going to the background raises the versions interval to the deactivated floor, slows app
     * params, records the last-use time and stops the minute timer, all before announcing.
     */
    public void deactivated()
    {
        hasBeenDeactivated = true;
        updateVersionsDelay();
        // Background app params interval; activated restores config.appParamsDelay.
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
     * Acts only after a deactivate: it restores the delays, restarts the timer, runs one tick at
     * once and forces immediate versions and app params checks before reporting upgrade status.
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
     * Clears the stored first live tour for this subscription year, then records the current tour
     * if it qualifies.
     */
    public void replaceFirstLiveTourID()
    {
        UserDefaults.getInstance().setLong(getLiveTourKey(), 0L);
        recordFirstLiveTourID();
    }

    /**
     * Stores the current tour as the year's first live tour once it has a today's stage, and never
     * overwrites a stored value. The live-update rules let a pro-only buyer follow a bonus race
     * only when it is this tour.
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
     * Keyed by subscription year, so each new year starts without a first live tour.
     */
    String getLiveTourKey()
    {
        return "first_live_tour_" + getSubscriptionYear();
    }

    public String getRegionFromDefaults()
    {
        return UserDefaults.getInstance().getString("region", null);
    }

    /**
     * An empty or null value deletes the key, so getRegionFromDefaults returns null rather than an
     * empty string.
     */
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
     * Stores the params-supplied versions delay as a settings floor and applies it; a positive
     * xmlLoaderVersionsManagerUpdatedDelay also sets XMLLoader's static delay. A non-numeric value
     * makes the parse throw, which is caught here and leaves the remaining steps undone.
     */
    private void updateVersionsManagerDelayFromParams()
    {
        try
        {
            long versionsManagerDelay = getParamLongForKey("versions_manager_delay", 0L);
            UserDefaults.getInstance().setLong("versions_manager_delay", versionsManagerDelay);
            updateVersionsDelay();

            long updatedDelay = getParamLongForKey("xmlLoaderVersionsManagerUpdatedDelay", 0L);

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

    /**
     * The home settings setters save and announce HomeSettingsChanged without checking whether the
     * value actually changed.
     */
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

	public void setIncludeFeaturedContentInHome(boolean value) {
		UserDefaults.getInstance().setBoolean("includeFeaturedContentInHome", value);
		dispatchEvent("HomeSettingsChanged");
	}
	
	public boolean getIncludeFantasyCyclingInHome() {
		return UserDefaults.getInstance().getBoolean("includeFantasyCyclingInHome", true);
	}
	
	public void setIncludeFantasyCyclingInHome(boolean value) {
		UserDefaults.getInstance().setBoolean("includeFantasyCyclingInHome", value);
		dispatchEvent("HomeSettingsChanged");
	}
	
	public boolean getIncludeCyclingNewsInHome() {
	    return UserDefaults.getInstance().getBoolean("includeCyclingNewsInHome", true);
	}
	
	public void setIncludeCyclingNewsInHome(boolean value) {
		UserDefaults.getInstance().setBoolean("includeCyclingNewsInHome", value);
		dispatchEvent("HomeSettingsChanged");
	}
	
	public boolean getIncludeVideosInHome() {
		return UserDefaults.getInstance().getBoolean("includeVideosInHome", true);
	}
	
	public void setIncludeVideosInHome(boolean value) {
		UserDefaults.getInstance().setBoolean("includeVideosInHome", value);
		dispatchEvent("HomeSettingsChanged");
	}

	public boolean getIncludeHomeTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_home", true);
	}
	
	/**
	 * The tab setters return early when the value is unchanged, so UpdateMainTabs fires only on
	 * real changes.
	 */
	public void setIncludeHomeTab(boolean value) {
		if (getIncludeHomeTab() == value) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_home", value);
		dispatchEvent("UpdateMainTabs");
	}
    
    public boolean getIncludeFantasyTab() {
        return UserDefaults.getInstance().getBoolean("show_tab_fantasy", true);
    }

    public void setIncludeFantasyTab(boolean value) {
        if (getIncludeFantasyTab() == value) {
            return;
        }

        UserDefaults.getInstance().setBoolean("show_tab_fantasy", value);
        dispatchEvent("UpdateMainTabs");
    }
	
	public boolean getIncludeChatTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_chat", true);
	}
	
	public void setIncludeChatTab(boolean value) {
		if (getIncludeChatTab() == value) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_chat", value);
		dispatchEvent("UpdateMainTabs");
	}
	
	public boolean getIncludeNewsTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_news", true);
	}
	
	public void setIncludeNewsTab(boolean value) {
		if (getIncludeNewsTab() == value) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_news", value);
		dispatchEvent("UpdateMainTabs");
	}
	
	public boolean getIncludeTourMapTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_tour_map", false);
	}
	
	public void setIncludeTourMapTab(boolean value) {
		if (getIncludeTourMapTab() == value) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_tour_map", value);
		dispatchEvent("UpdateMainTabs");
	}
	
	public boolean getIncludeSocialTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_social", false);
	}
	
	public void setIncludeSocialTab(boolean value) {
		if (getIncludeSocialTab() == value) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_social", value);
		dispatchEvent("UpdateMainTabs");
	}
	
	public boolean getIncludeUciTab() {
		return UserDefaults.getInstance().getBoolean("show_tab_uci", false);
	}
	
	public void setIncludeUciTab(boolean value) {
		if (getIncludeUciTab() == value) {
			return;
		}
		
		UserDefaults.getInstance().setBoolean("show_tab_uci", value);
		dispatchEvent("UpdateMainTabs");
	}

	/**
	 * Saved under the same string that is also read as a params key below.
	 */
	public boolean getAnimateRiderGroups() {
		return UserDefaults.getInstance().getBoolean("simulateGpsOnClient", true);
	}
	
	/**
	 * Stage.animateRiderGroups needs both the user setting and the param; paramsChanged recomputes
	 * it the same way.
	 */
	public void setAnimateRiderGroups(boolean value) {
		UserDefaults.getInstance().setBoolean("simulateGpsOnClient", value);
		Stage.animateRiderGroups = value && getParamBooleanForKey("simulateGpsOnClient", true);
	}

    public boolean getHideTimeTrialStarters() {
        return UserDefaults.getInstance().getBoolean("hide_starters", true);
    }

    /**
     * Saved and announced first, then applied to every stage when a tour is loaded.
     */
    public void setHideTimeTrialStarters(boolean value) {
        UserDefaults.getInstance().setBoolean("hide_starters", value);
        dispatchEvent("HideStartersChanged");

        if (tour == null) {
            return;
        }
        for (Stage stage : tour.stages) {
            stage.setHideTimeTrialStarters(value);
        }
    }
	
	public boolean getTimeMachineVCR() {
		return UserDefaults.getInstance().getBoolean("time_machine_vcr", false);
	}
	
	/**
	 * Switching the VCR mode also resets replay speed to normal, which restores the 5-second tick.
	 */
	public void setTimeMachineVCR(boolean value) {
		UserDefaults.getInstance().setBoolean("time_machine_vcr", value);
		setReplaySpeed(1.0);
		dispatchEvent("Tracker_Tracker_TimeMachineVCRChanged");
	}
	
	public boolean getShowEstimatedArrivals() {
		return UserDefaults.getInstance().getBoolean("show_estimated_arrivals", true);
	}
	
	public void setShowEstimatedArrivals(boolean value) {
		UserDefaults.getInstance().setBoolean("show_estimated_arrivals", value);
		dispatchEvent("Tracker_ShowEstimatedArrivalsChanged");
	}
	
	public boolean getShowVirtualStandings() {
		return UserDefaults.getInstance().getBoolean("show_virtual_standings", true);
	}
	
	public void setShowVirtualStandings(boolean value) {
		UserDefaults.getInstance().setBoolean("show_virtual_standings", value);
		dispatchEvent("Tracker_ShowVirtualStandingsChanged");
	}
	
	
	public int getReplayMessageType() {
		return UserDefaults.getInstance().getInt("replay_message_type", 0);
	}
	
	public void setReplayMessageType(int value) {
		UserDefaults.getInstance().setInt("replay_message_type", value);
		dispatchEvent("Tracker_ReplayMessageTypeChanged");
	}

	
	public boolean getShowWeatherConditions() {
		return UserDefaults.getInstance().getBoolean("show_weather_conditions", true);
	}
	
	public void setShowWeatherConditions(boolean value) {
		UserDefaults.getInstance().setBoolean("show_weather_conditions", value);
		dispatchEvent("Tracker_ShowWeatherConditionsChanged");
	}
	
	public boolean getShowSameTimeIndicator() {
		return UserDefaults.getInstance().getBoolean("show_same_time_indicator", true);
	}
	
	public void setShowSameTimeIndicator(boolean value) {
		UserDefaults.getInstance().setBoolean("show_same_time_indicator", value);
		dispatchEvent("Tracker_ShowSameTimeIndicatorChanged");
	}
	
	public boolean getShowBibInResults() {
		return UserDefaults.getInstance().getBoolean("show_bib_in_results", true);
	}
	
	public void setShowBibInResults(boolean value) {
		UserDefaults.getInstance().setBoolean("show_bib_in_results", value);
		dispatchEvent("Tracker_ShowBibInResultsChanged");
	}
	
	public boolean getHighlightFavoriteRiders() {
		return UserDefaults.getInstance().getBoolean("highlight_favorite_riders", true);
	}
	
	public void setHighlightFavoriteRiders(boolean value) {
		UserDefaults.getInstance().setBoolean("highlight_favorite_riders", value);
		dispatchEvent("HighlightFavoriteRidersChanged");
	}

    public boolean getSortRiderGroupsByTeam() {
        return UserDefaults.getInstance().getBoolean("sort_rider_groups_by_team", true);
    }

    /**
     * Applied to the stages before the event, so listeners already see the new grouping.
     */
    public void setSortRiderGroupsByTeam(boolean value) {
        UserDefaults.getInstance().setBoolean("sort_rider_groups_by_team", value);
        if (tour != null) {
            for (Stage stage : tour.stages) {
                stage.setSortRiderGroupsByTeam(value);
            }
        }
        dispatchEvent("Tracker_SortRiderGroupsByTeamChanged");
    }

	public boolean getUseAsoGradientColors() {
		return UserDefaults.getInstance().getBoolean("use_aso_gradient_colors", false);
	}
	
	/**
	 * This colour choice affects both the profile and the map, so both events fire.
	 */
	public void setUseAsoGradientColors(boolean value) {
		UserDefaults.getInstance().setBoolean("use_aso_gradient_colors", value);
		dispatchEvent("Tracker_ProfileSettingsChanged");
		dispatchEvent("Tracker_MapSettingsChanged");
	}
	
	public boolean getDrawSegments() {
		return UserDefaults.getInstance().getBoolean("ProfileFragment.drawSegments", true);
	}
	
	public void setDrawSegments(boolean value) {
		UserDefaults.getInstance().setBoolean("ProfileFragment.drawSegments", value);
		dispatchEvent("Tracker_ProfileSettingsChanged");
	}
	
	public boolean getDrawGradients() {
		return UserDefaults.getInstance().getBoolean("ProfileFragment.drawGradients", true);
	}
	
	public void setDrawGradients(boolean value) {
		UserDefaults.getInstance().setBoolean("ProfileFragment.drawGradients", value);
		dispatchEvent("Tracker_ProfileSettingsChanged");
	}
	
	public boolean getShowMaximumGradients() {
		return UserDefaults.getInstance().getBoolean("ProfileFragment.showMaximumGradients", false);
	}
	
	public void setShowMaximumGradients(boolean value) {
		UserDefaults.getInstance().setBoolean("ProfileFragment.showMaximumGradients", value);
		dispatchEvent("Tracker_ProfileSettingsChanged");
	}
	
	public boolean getDrawDistanceBackwards() {
		return UserDefaults.getInstance().getBoolean("ProfileFragment.drawDistanceBackwards", true);
	}
	
	public void setDrawDistanceBackwards(boolean value) {
		UserDefaults.getInstance().setBoolean("ProfileFragment.drawDistanceBackwards", value);
		dispatchEvent("Tracker_ProfileSettingsChanged");
	}
	
	public boolean getShowEtaOnProfile() {
		return UserDefaults.getInstance().getBoolean("showEtaOnProfile", false);
	}
	
	public void setShowEtaOnProfile(boolean value) {
		UserDefaults.getInstance().setBoolean("showEtaOnProfile", value);
		dispatchEvent("Tracker_ProfileSettingsChanged");
	}
	
	public boolean getShowNotificationContent() {
		return UserDefaults.getInstance().getBoolean("show_notification_content", true);
	}
	
	public void setShowNotificationContent(boolean value) {
		UserDefaults.getInstance().setBoolean("show_notification_content", value);
	}
	
	/**
	 * A saved choice wins; with none, the useNewLivePageLayoutApps param supplies the default,
	 * resolved afresh on each call.
	 */
	public boolean getUseNewLivePage() {
		return UserDefaults.getInstance().getBoolean("use_new_live_page", Tracker.getInstance().getParamBooleanForKey("useNewLivePageLayoutApps", true));
	}
	
	public void setUseNewLivePage(boolean value) {
		UserDefaults.getInstance().setBoolean("use_new_live_page", value);
		dispatchEvent("Tracker_UseNewLivePageChanged");
	}
	
	public boolean getPauseLiveStageOnLoad() {
		return UserDefaults.getInstance().getBoolean("pauseLiveStageOnLoad", false);
	}
	
	public void setPauseLiveStageOnLoad(boolean value) {
		UserDefaults.getInstance().setBoolean("pauseLiveStageOnLoad", value);
	}
	
	public boolean getShowOnlyLiveTours() {
		return UserDefaults.getInstance().getBoolean("show_only_live_tours", false);
	}
	
	public void setShowOnlyLiveTours(boolean value) {
		UserDefaults.getInstance().setBoolean("show_only_live_tours", value);
	}
	
	/**
	 * Force English wins over any forced language.
	 */
	public String getForcedLanguage() {
		return getForceEnglish() ? "en" : forcedLanguage;
	}

	public void setForcedLanguage(String value) {
		forcedLanguage = value;
	}

	public boolean getForceEnglish() {
		return UserDefaults.getInstance().getBoolean("force_english", false);
	}
	
	public void setForceEnglish(boolean value) {
		UserDefaults.getInstance().setBoolean("force_english", value);
		dispatchEvent("FoceEnglishChanged");
	}
	
	public boolean getConserveBattery() {
		return UserDefaults.getInstance().getBoolean("conserve_battery", false);
	}
	
	/**
	 * Recomputes the versions interval at once; turning it on adds the 180-second floor.
	 */
	public void setConserveBattery(boolean value) {
		UserDefaults.getInstance().setBoolean("conserve_battery", value);
		updateVersionsDelay();
	}
	
	public boolean getDefineTodayInUserTimeZone() {
		return UserDefaults.getInstance().getBoolean("define_today_in_user_timezone", false);
	}
	
	/**
	 * Updates the static on Tour and recomputes today's stage, so the change shows without a
	 * reload.
	 */
	public void setDefineTodayInUserTimeZone(boolean value) {
		UserDefaults.getInstance().setBoolean("define_today_in_user_timezone", value);
		Tour.sDefineTodayInUserTimeZone = value;
		if(tour!=null) {
			tour.updateTodaysStage();
		}
	}
    
    /**
     * An empty stored value means no choice and is reported as null.
     */
    public String getUserSelectedLanguage() {
        String explicitLanguage = UserDefaults.getInstance().getString("userSelectedLanguage", "");

        if (explicitLanguage.length() <= 0) {
            return null;
        }
        return explicitLanguage;
    }

    /**
     * Saving or clearing the choice reloads the tour with the More-tab flag set.
     */
    public void setUserSelectedLanguage(String value) {
        if (value == null || value.length() == 0) {
            UserDefaults.getInstance().deleteKey("userSelectedLanguage");
        } else {
            UserDefaults.getInstance().setString("userSelectedLanguage", value);
        }
        reloadKeepMoreTabActive();
    }
	
	public boolean getUseTranslatedLanguages() {
		return UserDefaults.getInstance().getBoolean("use_translated_languages", true);
	}
	
	/**
	 * Reloads only when the resolved language differs from the one the plays loader uses. The
	 * comparison ignores case, and a null on one side counts as a difference unless both are null.
	 */
	public void setUseTranslatedLanguages(boolean value) {
		UserDefaults.getInstance().setBoolean("use_translated_languages", value);
		if (tour == null) {
			return;
		}
		
		String languageToUse = getLanguageToUse();
		if ((playsLoader.language != null && languageToUse == null) ||
			(playsLoader.language == null && languageToUse != null) ||
			(playsLoader.language != null && languageToUse != null && !playsLoader.language.equalsIgnoreCase(languageToUse))) {
			reloadKeepMoreTabActive();
		}
	}
    
	public String getLanguageToUse() {
		return getLanguageToUseEnglishRequired();

	}

	/**
	 * Returns the tour's own spelling of the device language when the tour offers a translation
	 * for it, and null for English, for no tour or for no match.
	 */
	public String getTranslatedLanguage() {
		if (tour != null && language != null && !language.equalsIgnoreCase("en")) {
			for (String languageInArray : tour.translatedLanguages) {
				if (languageInArray.equalsIgnoreCase(language)) {
					return languageInArray;
				}
			}
		}
		return null;
	}

	public String getReporterLanguage() {
		if (tour != null && language != null && !language.equalsIgnoreCase("en")) {
			for (String languageInArray : tour.reporterLanguages) {
				if (languageInArray.equalsIgnoreCase(language)) {
					return languageInArray;
				}
			}
		}
		return null;
	}

	/**
	 * Reporter languages come first, then translated ones. It needs a loaded tour.
	 */
	private String[] getTourLanguages() {
		String[] allLanguages = new String[tour.reporterLanguages.length + tour.translatedLanguages.length];
		for (int i = 0; i < tour.reporterLanguages.length; i++) {
			allLanguages[i] = tour.reporterLanguages[i];
		}
		for (int j = 0; j < tour.translatedLanguages.length; j++) {
			allLanguages[tour.reporterLanguages.length + j] = tour.translatedLanguages[j];
		}
		return allLanguages;
	}

	/**
	 * Fallback order: a user choice the tour offers; the device language if reporters cover it;
	 * the device language if translations are allowed and offered; the first app language if the
	 * tour offers it; the first reporter language; "en". Example: device de, no user choice,
	 * reporters en and fr, translated de gives de; with translations off and app languages
	 * starting fr, it gives fr. Every match is case-sensitive.
	 */
	public String getLanguageToUseEnglishRequired() {
		String[] tourLanguages = getTourLanguages();

		if (getUserSelectedLanguage() != null && Arrays.asList(tourLanguages).contains(getUserSelectedLanguage())) {
			return getUserSelectedLanguage();
		}

		if (Arrays.asList(tour.reporterLanguages).contains(language)) {
			return language;
		}

		if (getUseTranslatedLanguages() && Arrays.asList(tour.translatedLanguages).contains(language)) {
			return language;
		}

		// no devices languages available for this tour, use first app language (preferred language)
		if (appLanguages.length > 0 && Arrays.asList(tourLanguages).contains(appLanguages[0])) {
			return appLanguages[0];
		}

		// no devices languages or app preferred language available, use first reporter language
		if (tour.reporterLanguages.length > 0) {
			return tour.reporterLanguages[0];
		}

		return "en";
	}
	
	/**
	 * Chooses the versions interval as the largest of the config base, the params floor, the
	 * battery floor and the deactivated floor; with live tuning on and a tour loaded it also
	 * weighs the not-live, pre-start and no-access floors. Example: base 30 and no today's stage
	 * gives max(30, 300, 120, 0) = 300; a stage starting within the hour with live data visible
	 * gives 30.
	 */
	private void updateVersionsDelay() {
		if (!configLoaded) {
			return;
		}
		
		if (originalVersionsDelay == 0) {
			originalVersionsDelay = config.versionsDelay;
		}
		
		long tokenDelay = UserDefaults.getInstance().getLong("versions_manager_delay", 0);
		long conserveBatteryDelay = getConserveBattery() ? ConserveBatteryDelay : 0;						/*	3 minutes	*/
		long hasBeenDeactivatedDelay = hasBeenDeactivated ? DeactivatedDelay : 0;					/*	If we've been deactivated then 60min delay/retry loop */

		long delay = Math.max(originalVersionsDelay, Math.max(Math.max(tokenDelay, conserveBatteryDelay), hasBeenDeactivatedDelay));
		boolean adjustForLive = getParamBooleanForKey("adjustUpdateRateForLive", adjustUpdateRateForLive);
		if (tour != null && adjustForLive) {
			long initialLoadDelay = (tour.todaysStage != null) ? 0 : NotLiveDelay;

			long now = System.currentTimeMillis();
			// True from one hour before the stage start until it has results, including after the
			// start.
			boolean inOneHourPriorToStageStart = (tour.todaysStage != null && now > (tour.todaysStage.startTime - 3600000) && !tour.todaysStage.hasResults()) ? true : false;
			long oneHourPriorToStageLoadDelay = NotRacingDelay;
			if (inOneHourPriorToStageStart) {
				oneHourPriorToStageLoadDelay = 0;
			}

			long liveLoadDelay = userCanSeeLiveData() ? 0 : NoLiveDataDelay;
		
			long maxDelay = Math.max(delay, Math.max(initialLoadDelay, Math.max(oneHourPriorToStageLoadDelay, liveLoadDelay)));
			// In that window, with between 0 and 5 exclusive of distance to go, the chosen
			// interval is halved: 30 becomes 15.
			if (inOneHourPriorToStageStart && tour.todaysStage.distanceToGo < 5.0 && tour.todaysStage.distanceToGo > 0) {
				maxDelay = (maxDelay / 2);
			}
			delay = maxDelay;
		}
		
		// A zero result falls back to the base taken from config.
		if (delay == 0) {
			delay = originalVersionsDelay;
		}
		
		// The versions manager is updated only when the interval actually changes.
		if (delay != config.versionsDelay) {
			config.versionsDelay = delay;
			versionsManager.setDelay(delay);
		}
	}
	
	/**
	 * An app params failure counts as loaded, so the tour can still announce.
	 */
	private void appParamsError() {
		if (sDebug) LogUtils.log("Tracker.appParamsError");
		appParamsLoaded();
	}
	
	private void appParamsLoaded() {
		if (sDebugLoad) LogUtils.log("Tracker.appParamsLoaded");
		
		if (appParamsHasLoaded) {
			return;
		}
		
		appParamsHasLoaded = true;
		tryToAnnounceTourLoaded();
	}
	
	/**
	 * App params changes use the same refresh as params, but only once the tour is up.
	 */
	private void appParamsChanged() {
		if (!everythingHasLoaded) {
			return;
		}
		paramsChanged();
	}
	
	private void paramsError() {
		if (sDebug) LogUtils.log("paramsError");
		paramsLoaded();
	}
	
	private void paramsLoaded() {
		if (sDebugLoad) LogUtils.log("Tracker.paramsLoaded");
		
		if (paramsHasLoaded) {
			return;
		}
		
		paramsHasLoaded = true;
		tryToAnnounceTourLoaded();
	}
	
	/**
	 * Startup pass of the param-driven checks; paramsChanged at the end runs the full refresh.
	 */
	private void thingsThatOriginalParamsLoadedDid() {
		checkForCancellations();
		checkGeoChecker();
		checkForSponsorRegion();
		initPurchases();
		paramsChanged();
	}
	
	/**
	 * Full refresh on every params change after the announcement, when the tour is sure to be set.
	 * It ends with Tracker_ParamsChanged, so listeners see every derived value already applied.
	 */
	private void paramsChanged() {
		if (!everythingHasLoaded) {
			return;
		}
		
		checkForCancellations();
		copyConfigParamsToDefaults();
		checkForStageFinishTimes();
		updateVersionsManagerDelayFromParams();
		checkParamsForDNF();
		replayEnabled = !disableDataReplay && getParamBooleanForKey("replayEnabled", true);
		tour.fantasyCyclingEnabled = getParamBooleanForKey("fantasy_enabled_for_tour", true);
		tour.fantasySeasonAverageMinRaces = getParamIntForKey("fantasy_season_average_min_races", 5);
		// The preview key is tour_preview_ followed by the language in use, for example
		// tour_preview_fr.
		tour.setPreview(getParamStringForKey("tour_preview_" + "LANGUAGE".replace("LANGUAGE", getLanguageToUse()), ""));
		updateSbsStreamID();
		lookForIntermediateResults();
		updateLiveUpdatesEnabled();
		updateFantasyRegistration();
		Stage.animateRiderGroups = getAnimateRiderGroups() && getParamBooleanForKey("simulateGpsOnClient", true);
		Stage.adjustRiderGroupsFromTimestamp = getParamBooleanForKey("adjustRiderGroupsFromTimestamp",true);
		Stage.timeMachineUseOldFinishTimeCode = getParamBooleanForKey("timeMachineUseOldFinishTimeCode",false);
		// These are statics on Stage and Tour, so a params change affects every stage at once.
		Tour.selectSecondStageOfDayMinutesBefore = getParamLongForKey("SelectSecondStageOfDayMinutesBefore",60);
		checkForReloadRequest();
		checkForUpdatedSeasonStandings();
		dispatchEvent("Tracker_ParamsChanged");
	}

	/**
	 * Passes the server's season standings timestamp to the season loader, or 0 when it is absent.
	 */
	private void checkForUpdatedSeasonStandings() {
		if (fantasySeasonStandingsLoader != null) {
			fantasySeasonStandingsLoader.setSeasonStandingsTimestamp(
					getParamLongForKey("fantasy_season_standings_timestamp", 0));
		}
	}

	/**
	 * A stage-specific key wins when today's stage has a non-empty value for it. Otherwise the
	 * tour-wide key is used, with an empty string as the last fallback.
	 */
	public String getGoogleDaiLiveAssetKey() {
		String result = getParamStringForKey("google_dai_live_asset_key", "");

		if (tour != null && tour.todaysStage != null) {
			String stageKey = "google_dai_live_asset_key_stage_KEYNUMBER"
					.replace("KEYNUMBER", "" + tour.todaysStage.getKeyNumber());
			String stageResult = getParamStringForKey(stageKey, null);
			if (stageResult != null && stageResult.length() > 0) {
				result = stageResult;
			}
		}

		return result;
	}

	/**
	 * Stream analytics are set up only when a key is found.
	 */
	private void updateSbsStreamID() {
		String streamID = getGoogleDaiLiveAssetKey();
		if (streamID != null && streamID.length() > 0) {
			Analytics.initSBS(streamID);
		}
	}

	public KeyValueDictionary getDebugParams() {
		return debugParams;
	}

	/**
	 * A missing or empty value gives the default; a non-numeric value throws NumberFormatException
	 * to the caller.
	 */
	public long getParamLongForKey(String key, long defaultValue) {
		String resultString = getParamStringForKey(key, null);
		long resultValue = defaultValue;
		if (resultString != null && resultString.length() != 0) {
			resultValue = Long.parseLong(resultString);
		}
		return resultValue;
	}

	public int getParamIntForKey(String key, int defaultValue) {
		String resultString = getParamStringForKey(key, null);
		int resultValue = defaultValue;
		if (resultString != null && resultString.length() != 0) {
			resultValue = Integer.parseInt(resultString);
		}
		return resultValue;
	}

	/**
	 * Only "true", in any letter case, reads as true; any other non-empty text, such as "yes" or
	 * "1", reads as false.
	 */
	public boolean getParamBooleanForKey(String key, boolean defaultValue) {
		String resultString = getParamStringForKey(key, null);
		boolean resultValue = defaultValue;
		if (resultString != null && resultString.length() != 0) {
			resultValue = resultString.equalsIgnoreCase("true") ? true : false;
		}
		return resultValue;
	}

	// More specific keys (app name, region, country, state, language, platform)
	// override the plain key. At each level, debugParams override params, which
	// override appParams.

	public String getParamStringForKey(String key, String defaultValue) {
		// Example for key show_weather with appName A and country IT: the plain key is read from
		// appParams, params and then debugParams; then show_weather_appname_A, the region and
		// country forms (show_weather_country_IT), the state and language forms; and last
		// show_weather_platform_android. Each value found replaces the one before, so the platform
		// key in debugParams beats everything else.
		String result = defaultValue;
		result = appParams.valueForKeyWithDefault(key, result);
		result = params.valueForKeyWithDefault(key, result);
		result = debugParams.valueForKeyWithDefault(key, result);

		// Use each level of specificity

		if (appName != null && appName.length() > 0) { // e.g. "foo_baz_appname_2022TdF"
			String nameKey = key + "_appname_" + appName;
			result = appParams.valueForKeyWithDefault(nameKey, result);
			result = params.valueForKeyWithDefault(nameKey, result);
			result = debugParams.valueForKeyWithDefault(nameKey, result);
		}

		if (region != null && region.length() > 0) { // e.g. "foo_bar_region_Europe"
			String regionKey = key + "_region_" + region;
			result = appParams.valueForKeyWithDefault(regionKey, result);
			result = params.valueForKeyWithDefault(regionKey, result);
			result = debugParams.valueForKeyWithDefault(regionKey, result);
		}

		if (countryCode != null && countryCode.length() > 0) { // e.g. "foo_country_IT"
			String countryKey = key + "_country_" + countryCode;
			result = appParams.valueForKeyWithDefault(countryKey, result);
			result = params.valueForKeyWithDefault(countryKey, result);
			result = debugParams.valueForKeyWithDefault(countryKey, result);
		}

		if (stateCode != null && stateCode.length() > 0) { // e.g. "foo_state_CA"
			String stateKey = key + "_state_" + stateCode;
			result = appParams.valueForKeyWithDefault(stateKey, result);
			result = params.valueForKeyWithDefault(stateKey, result);
			result = debugParams.valueForKeyWithDefault(stateKey, result);
		}

		if (language != null && language.length() > 0) { // e.g. "foo_language_de"
			String langKey = key + "_language_" + language;
			result = appParams.valueForKeyWithDefault(langKey, result);
			result = params.valueForKeyWithDefault(langKey, result);
			result = debugParams.valueForKeyWithDefault(langKey, result);
		}

		String platformKey = key + "_platform_android";
		result = appParams.valueForKeyWithDefault(platformKey, result);
		result = params.valueForKeyWithDefault(platformKey, result);
		result = debugParams.valueForKeyWithDefault(platformKey, result);

		return result;
	}

	private void updateTodaysStage() {
		if (tour != null) {
			tour.updateTodaysStage();
		}
	}

	/**
	 * Builds keys such as stage_3_kom_0 for the first climb of the stage with key number 3.
	 */
	private String getIntermediateKey(Stage stage, String climbOrSprint, int number) {
		return "stage_" + stage.getKeyNumber() + "_" + climbOrSprint + "_" + number;
	}

	/**
	 * Reads provisional points for climbs, sprints (the finish counts as a sprint) and points
	 * markers from params and writes them into each marker's results, then refreshes the tour's
	 * virtual standings. It does nothing without live-data access or once the stage has results.
	 */
	private void lookForIntermediateResults() {
		if (!userCanSeeLiveData()) {
			return;
		}

		Stage stage = (tour == null ? null : tour.todaysStage);
		if (stage == null || stage.hasResults()) {
			return;
		}

		// Look for provisional results for the climbs, sprints and points markers,
		// in the format bib=points,bib=points,...

		boolean foundProvisionalResults = false;

		// During a replay, only recompute when the number of markers passed changes

		if (replayTime > 0) {
			// During replay only markers already passed are counted, so results appear as the
			// replay reaches them.
			int numMarkersPassed = 0;
			for (CourseMarker marker : stage.course.markers) {
				if (stage.distanceCovered >= marker.location.distance) {
					++numMarkersPassed;
				}
			}

			if (numMarkersPassed == numMarkersPassedDuringReplay) {
				return;
			}

			numMarkersPassedDuringReplay = numMarkersPassed;
		}

		int climbNumber = 0;
		int sprintNumber = 0;
		int pointsNumber = 0;

		// Each marker kind has its own counter, so the second climb reads kom_1 even if sprints
		// come in between.
		for (CourseMarker marker : stage.course.markers) {
			if (replayTime > 0 && stage.distanceCovered < marker.location.distance) {
				marker.results.clear();
				continue;
			}

			String key = null;
			if (marker.isClimb()) {
				key = getIntermediateKey(stage, "kom", climbNumber++);
			} else if (marker.isSprint() || marker.isFinish()) {
				key = getIntermediateKey(stage, "sprint", sprintNumber++);
			} else if (marker.isPoints()) {
				key = getIntermediateKey(stage, "points", pointsNumber++);
			}

			if (key == null) {
				continue;
			}

			String resultsString = params.valueForKey(key);
			if (resultsString != null && resultsString.length() > 0) {
				ArrayList<Integer> pointsDistribution = new ArrayList<Integer>();
				if (marker.pointsAvailable != null && marker.pointsAvailable.length() > 0) {
					String[] pointsArray = marker.pointsAvailable.split(",");
					for (String value : pointsArray) {
						pointsDistribution.add(Integer.parseInt(value));
					}
				}

				// Entries are a bib or bib=points, separated by commas.
				String[] resultsArray = resultsString.split(",");

				int position = 1;
				for (String pair : resultsArray) {
					String[] bibTime = pair.split("=");
					String bib = bibTime[0];
					// Unknown bibs are skipped and do not take a position.
					Rider rider = tour.getRiderByBib(bib);
					if (rider == null) {
						continue;
					}

					// Clear the existing results on the first known rider
					if (position == 1) {
						marker.results.clear();
					}

					// Without an explicit value, use the points available for the position
					long score = 0;
					if (bibTime.length == 2) {
						score = Long.parseLong(bibTime[1]);
					}

					// An explicit 0 or a missing value takes the points available for the
					// position. Example: "12=10,7" with points available "20,15,10" gives bib 12
					// the value 10 at position 1, and bib 7, which has no value, 15 at position 2.
					if (score == 0 && position - 1 < pointsDistribution.size()) {
						score = pointsDistribution.get(position - 1);
					}

					Result result = new Result();
					result.type = Result.Type_Points;
					result.rider = rider;
					result.position = position++;
					result.value = score;

					marker.results.add(result);
					foundProvisionalResults = true;
				}
			}
		}

		if (foundProvisionalResults) {
			tour.dispatchEvent("Tour_ProvisionalResultsLoaded");
			tour.updateVirtualStandings();
		}
	}

	/**
	 * Syncs each rider's DNF flag with the dnf_reported_bib_ param keyed by rider.bibWithoutZeros.
	 * Only a change triggers the recount of riders still racing and of virtual standings.
	 */
	private void checkParamsForDNF() {
		if (tour == null) {
			return;
		}

		// See if there are DNF reports for riders who are still racing and vice-versa.

		boolean changed = false;

		for (Rider rider : tour.riders) {
			String key = "dnf_reported_bib_" + rider.bibWithoutZeros;
			boolean dnfReported = getParamBooleanForKey(key, false);
			if (rider.dnfReported != dnfReported) {
				rider.dnfReported = dnfReported;
				changed = true;
			}
		}

		if (changed) {
			tour.updateRidersStillRacing();
			tour.updateVirtualStandings();
		}
	}

	/**
	 * A missing param means not cancelled and not paused, so removing a key undoes the flag on the
	 * next params change.
	 */
	private void checkForCancellations() {
		if (tour == null) {
			return;
		}

		boolean cancelled = getParamBooleanForKey("tour_cancelled", false);
		tour.setCancelled(cancelled);

		for (Stage stage : tour.stages) {
			String key = "stage_KEYNUMBER_cancelled".replace("KEYNUMBER", "" + stage.getKeyNumber());
			cancelled = getParamBooleanForKey(key, false);
			stage.setCancelled(cancelled);

			key = "stage_KEYNUMBER_paused".replace("KEYNUMBER", "" + stage.getKeyNumber());
			boolean paused = getParamBooleanForKey(key, false);
			stage.setPaused(paused);
		}
	}

	/**
	 * Each stage time keeps its current value when its param is absent, so params can only
	 * override.
	 */
	private void checkForStageFinishTimes() {
		if (tour == null) {
			return;
		}

		for (Stage stage : tour.stages) {
			String key = "finishTime_stage_KEYNUMBER".replace("KEYNUMBER", "" + stage.getKeyNumber());
			stage.timeMachineFinishTime = getParamLongForKey(key, stage.timeMachineFinishTime);

			key = "reportedFinishTime_stage_KEYNUMBER".replace("KEYNUMBER", "" + stage.getKeyNumber());
			stage.reportedFinishTime = getParamLongForKey(key, stage.reportedFinishTime);

			key = "startTime_stage_KEYNUMBER".replace("KEYNUMBER", "" + stage.getKeyNumber());
			stage.reportedStartTime = getParamLongForKey(key, stage.reportedStartTime);
		}
	}

	/**
	 * Requests a reload once when the server's forceReloadTimestamp is newer than the last load,
	 * and both must be positive. Example: last load at 1000 and param 2000 gives a reload request,
	 * and the stored time moves to now so it does not repeat.
	 */
	private void checkForReloadRequest() {
		long forceReloadTimestamp = getParamLongForKey("forceReloadTimestamp", 0);
		long lastReloadTimestamp = UserDefaults.getInstance().getLong("lastReloadTimestamp", 0);

		if (forceReloadTimestamp > 0 && lastReloadTimestamp > 0 && forceReloadTimestamp > lastReloadTimestamp) {

			UserDefaults.getInstance().setLong("lastReloadTimestamp", System.currentTimeMillis());

			if (reloadHasBeenRequested) {
				return;
			}

			reloadHasBeenRequested = true;
			dispatchEvent(new Event("Tracker_ReloadRequired"));
		}
	}

	/**
	 * Sends Tour_FantasyRegistrationChanged on the main thread when either registration-open value
	 * flips. Until subscription purchasing is initialized, every call counts as a change and sends
	 * it.
	 */
	private void updateFantasyRegistration() {
		if (tour == null) {
			return;
		}

		boolean changed = false;
		if (!haveInitializedSubscriptionPurchase) {
			changed = true;
		} else {
			if (tour.fantasyInfo.getRegistrationIsOpen() != lastFantasyRegistrationValue) {
				changed = true;
			}

			if (tour.fantasyInfo.getOfficialRegistrationIsOpen() != lastOfficialFantasyRegistrationValue) {
				changed = true;
			}
		}

		if (changed) {
			lastFantasyRegistrationValue = tour.fantasyInfo.getRegistrationIsOpen();
			lastOfficialFantasyRegistrationValue = tour.fantasyInfo.getOfficialRegistrationIsOpen();
			tour.dispatchEventOnMainThread("Tour_FantasyRegistrationChanged");
			haveInitializedFantasyRegistrationValue = true;
		}
	}

	// Copy "Config_" values to UserDefaults

	private void copyConfigParamsToDefaults() {
		// Start with the Config_ defaults already stored

		ArrayList<String> badKeys = new ArrayList<String>();
		// Every stored key containing Config_ starts out on the removal list.
		for (String key : UserDefaults.getInstance().keysInOrderAdded()) {
			if (key.contains("Config_")) {
				badKeys.add(key);
			}
		}

		// Remove ones for which we now have current parameter values

		for (String key : params.keysInOrderAdded()) {
			// Params keys containing Config_ are copied and spared, and whatever remains is
			// deleted, so the settings mirror the current params. Example: stored Config_a and
			// Config_b with params holding Config_a leaves Config_a updated and Config_b deleted.
			if (key.contains("Config_")) {
				UserDefaults.getInstance().setString(key, params.valueForKey(key));
				badKeys.remove(key);
			}
		}

		// Remove the rest

		for (String key : badKeys) {
			UserDefaults.getInstance().deleteKey(key);
		}
	}

	/**
	 * An empty param deletes the setting rather than storing an empty string.
	 */
	public void setNonEmptyDefaultFromParam(String key) {
		String value = getParamStringForKey(key, "");
		if (value.length() > 0) {
			UserDefaults.getInstance().setDefault(key, value);
		} else {
			UserDefaults.getInstance().deleteKey(key);
		}
	}

	/**
	 * An empty stored string counts as absent.
	 */
	public String getNonEmptyUserDefault(String key, String defaultValue) {
		String value = UserDefaults.getInstance().getString(key, "");
		if (value.length() > 0) {
			return value;
		}
		return defaultValue;
	}

	/**
	 * Tours dated 2025 or later use the category-based fantasy standings template.
	 */
	private boolean usingNewFantasyStandings() {
		int tourYear = DateUtils.getYear(tour.date);
		return (tourYear >= 2025);
	}

	private void resetServerIssues() {
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Detects stalled live data. While today's stage has started and still has racing left, a
	 * versions update older than show_updates_stopped_max_delay_seconds (600 by default, so 600000
	 * ms) fires UpdatesHaveStopped once; UpdatesHaveStarted then fires once when updates resume.
	 */
	private void lookForServerIssues() {
		if (hasBeenDeactivated) {
			return;
		}

		if (lastUpdateTime == 0) {
			return;
		}

		long now = System.currentTimeMillis();

		boolean shouldCheckForUpdates = false;
		// Time trials count until results exist; road stages count while more than 1.0 of distance
		// remains.
		if (tour != null && tour.todaysStage != null && now > tour.todaysStage.startTime) {
			if (tour.todaysStage.isTimeTrial() && !tour.todaysStage.hasResults()) {
				shouldCheckForUpdates = true;
			} else if (!tour.todaysStage.isTimeTrial() && tour.todaysStage.distanceToGo > 1.0) {
				shouldCheckForUpdates = true;
			}
		}

		if (!shouldCheckForUpdates) {
			return;
		}

		// Report that updates have stopped if the last update is older than the
		// allowed delay

		long maxDelayMillis = getParamLongForKey("show_updates_stopped_max_delay_seconds", ShowUpdateStoppedMaxDelaySeconds_Default) * 1000;

		if (now > versionsManager.lastUpdateTime + maxDelayMillis) {
			if (!updatesStoppedReported) {
				dispatchEvent("UpdatesHaveStopped");
				updatesStoppedReported = true;
			}
		}
		// Report once that updates have started again
		else if (updatesStoppedReported) {
			dispatchEvent("UpdatesHaveStarted");
			updatesStoppedReported = false;
		}
	}

	public long getTimeFirstUsed() {
		return UserDefaults.getInstance().getLong("timeFirstUsed", 0);
	}

	public void setTimeFirstUsed(long timeFirstUsed) {
		UserDefaults.getInstance().setLong("timeFirstUsed", timeFirstUsed);
	}

	public long getTimeLastUsed() {
		return UserDefaults.getInstance().getLong("timeLastUsed", 0);
	}

	public void setTimeLastUsed(long timeLastUsed) {
		UserDefaults.getInstance().setLong("timeLastUsed", timeLastUsed);
	}

	// Video purchases /////////////////////////////////////////////////////////////////////////

	public void videoAuthorizedWithoutPurchase() {
		// The authorization is saved, so initVideoPurchasing grants status 3 on later launches as
		// well.
		UserDefaults.getInstance().setBoolean("VideoAuthorizedWithoutPurchase", true);
		setVideoPurchaseStatus(3);
		dispatchEvent(new Event("Tracker_VideoPurchaseCompleted"));
	}

	public boolean hasPurchases() {
		return hasInAppPurchases;
	}

	/**
	 * Restores both video and subscription purchases; the outcomes arrive later as manager events.
	 */
	public void restorePurchases() {
		videoPurchaseManager.restorePurchases();
		subscriptionPurchaseManager.restorePurchases();
	}

	/**
	 * Every call dispatches Tracker_VideoPurchaseUpdated, even when the value is unchanged.
	 */
	public void setVideoPurchaseStatus(int videoPurchaseStatus) {
		if (sDebug) {
			LogUtils.log("Tracker.videoPurchaseStatus: " + videoPurchaseStatus);
		}

		this.videoPurchaseStatus = videoPurchaseStatus;
		dispatchEvent(new Event("Tracker_VideoPurchaseUpdated"));
	}

	/**
	 * Does nothing when video is already bought or no product id is configured; otherwise it opens
	 * the store flow from the root activity.
	 */
	public void purchaseVideo() {
		if (videoPurchaseStatus == 3) {
			return;
		}

		String videoProductID = getParamStringForKey("video_productid_android", config.videoProductID);
		if (videoProductID == null || videoProductID.length() == 0)
			return;

		Activity activity = BaseApplication.getInstance().getRootActivity();
		videoPurchaseManager.makePurchaseForProductID(activity, videoProductID);
	}

	/**
	 * Decides video access once per tour load, after params and a geo result. Geo not okay, no
	 * purchase check, no product, an existing purchase or a saved authorization each give status
	 * 3; otherwise the country lists decide, and with no lists at all a purchase is needed.
	 */
	private void initVideoPurchasing() {

		// Wait for the parameters to load

		if (!paramsHasLoaded) {
			return;
		}

		if (!geoHasLoaded && !geoHadError) {
			return;
		}

		// Only do this once

		if (haveInitializedVideoPurchase)
			return;
		haveInitializedVideoPurchase = true;

		if (!geoOkay) {
			setVideoPurchaseStatus(3);
			return;
		}

		if (!config.checkForVideoPurchase) {
			setVideoPurchaseStatus(3);
			return;
		}

		String videoProductID = getParamStringForKey("video_productid_android", config.videoProductID);
		if (videoProductID.length() == 0) {
			setVideoPurchaseStatus(3);
			return;
		}

		ArrayList<String> productIDs = new ArrayList<String>();
		productIDs.add(videoProductID);
		videoPurchaseManager.init(context, productIDs);

		// Marks the app as having in-app purchases, which enables upgrade reporting.
		hasInAppPurchases = true;

		// If we're already authorized, skip the rest

		if (videoPurchaseManager.purchaseOkay()) {
			setVideoPurchaseStatus(3);
		} else {
			if (UserDefaults.getInstance().getBoolean("VideoAuthorizedWithoutPurchase", false)) {
				setVideoPurchaseStatus(3);
				return;
			}

			String videoPurchaseCountries = getParamStringForKey("video_purchase_countries",
					this.config.videoPurchaseCountries);
			String videoFreeCountries = getParamStringForKey("video_free_countries", this.config.videoFreeCountries);

			if (videoPurchaseCountries.length() <= 0 && videoFreeCountries.length() <= 0) {
				setVideoPurchaseStatus(1);
			} else {
				// If the country code is known, apply the rules now; otherwise wait for the geo check
				if (geoChecker.countryCode != null) {
					updateVideoPurchaseRules();
				} else {
					if (geoForVideoPurchaseHandler == null) {
						geoForVideoPurchaseHandler = new GeoForVideoPurchaseHandler();
						geoChecker.addEventListener("GeoChecker_Loaded", geoForVideoPurchaseHandler);
					}

					// The geo check failed, so no country code will arrive
					if (geoHadError) {
						setVideoPurchaseStatus(3);
					}
				}
			}
		}
	}

	/**
	 * The free list is checked first: a listed country gets 3 and any other 1. Without a free
	 * list, the purchase list applies: listed countries get 1 and others 3; with both lists empty
	 * nothing changes. Entries are compared exactly, so "IT,FR" matches FR but "IT, FR" does not.
	 */
	private void updateVideoPurchaseRules() {
		String videoPurchaseCountries = getParamStringForKey("video_purchase_countries",
				config.videoPurchaseCountries);

		String videoFreeCountries = getParamStringForKey("video_free_countries", config.videoFreeCountries);

		if (videoFreeCountries.length() > 0) {
			// Countries in the free list can watch without purchasing

			String[] splitItems = videoFreeCountries.split(",");
			for (int i = 0; i < splitItems.length; ++i) {
				if (splitItems[i].equals(geoChecker.countryCode)) {
					setVideoPurchaseStatus(3);
					return;
				}
			}

			// for loop didn't break out, so no match
			setVideoPurchaseStatus(1);
		} else if (videoPurchaseCountries.length() > 0) {
			// Countries in the purchase list must purchase

			String[] splitItems = videoPurchaseCountries.split(",");
			for (int i = 0; i < splitItems.length; ++i) {
				if (splitItems[i].equals(geoChecker.countryCode)) {
					setVideoPurchaseStatus(1);
					return;
				}
			}

			setVideoPurchaseStatus(3);
		}
	}

	// Sponsors ////////////////////////////////////////////////////////////////////

	public String getSponsorInfoValueForKey(String key) {
		KeyValueDictionary info = getSponsorInfo();
		if (info != null) {
			return info.valueForKey(key);
		}
		return null;
	}

	/**
	 * Parses the sponsor_info_ param for the current region into a dictionary; returns null when
	 * no region is set.
	 */
	public KeyValueDictionary getSponsorInfo() {
		if (region == null) {
			return null;
		}

		String keyBase = "sponsor_info_$REGION$";
		String key = keyBase.replace("$REGION$", region);

		String data = getParamStringForKey(key, "");

		return StringUtils.dictionaryFromInfoString(data);
	}

	/**
	 * Returns the first region, in order, whose comma-separated codes contain the country code,
	 * ignoring case, or "*". A "*" region listed early therefore matches before any later region.
	 */
	public KeyValueDictionary getSponsorForRegion() {
		ArrayList<KeyValueDictionary> regions = getSponsorRegions();
		if (regions == null) {
			return null;
		}

		for (KeyValueDictionary regionDict : regions) {
			String codes = regionDict.valueForKey("codes");
			if (codes == null) {
				continue;
			}

			String[] splitCodes = codes.split(",");
			for (String code : splitCodes) {
				if (code.equalsIgnoreCase(countryCode)) {
					return regionDict;
				}

				// "*" matches every country
				if (code.equalsIgnoreCase("*")) {
					return regionDict;
				}
			}
		}

		return null;
	}

    public boolean userCanSeeLiveData() {

        return liveUpdatesEnabled;
    }

    /**
     * The params value wins, and config.regions is used only when the key is missing; an empty
     * result gives null.
     */
    public ArrayList<KeyValueDictionary> getSponsorRegions() {
        String sponsorsInfo = getParamStringForKey("sponsors_info", null);
        if (sponsorsInfo == null) {
            sponsorsInfo = config.regions;
        }
        if ((sponsorsInfo != null) && (sponsorsInfo.length() != 0)) {
            return StringUtils.arrayOfDictionariesFromInfoString(sponsorsInfo);
        }
        return null;
    }


    public String getTipProductID() {
        return getParamStringForKey("tip_productid_android", config.tipProductID);
    }

    public boolean canPurchaseSuperTip() {
        return tipPurchaseManager.canMakePurchasesForProductID(getSuperTipProductID());
    }

    public boolean purchaseSuperTip(Activity activity) {
        return tipPurchaseManager.makePurchaseForProductID(activity, getSuperTipProductID());
    }

    public String getSuperTipProductID() {
        return getParamStringForKey("super_tip_productid_android", config.superTipProductID);
    }

    public boolean canPurchaseTip() {
        return tipPurchaseManager.canMakePurchasesForProductID(getTipProductID());
    }

    public boolean purchaseTip(Activity activity) {
        return tipPurchaseManager.makePurchaseForProductID(activity, getTipProductID());
    }

    /**
     * Runs once per process after params load. The super tip is added only when it has a product
     * id.
     */
    private void initTipPurchasing() {
        if (!paramsHasLoaded) {
            return;
        }
        if (haveInitializedTipPurchase) {
            return;
        }
        haveInitializedTipPurchase = true;
        String tipProductID = getTipProductID();
        if (tipProductID.length() == 0) {
            return;
        }
        ArrayList<String> productIDs = new ArrayList<>();
        productIDs.add(tipProductID);
        if (getSuperTipProductID().length() > 0) {
            productIDs.add(getSuperTipProductID());
        }
        tipPurchaseManager.init(context, productIDs);
    }


    /**
     * Date.getYear counts from 1900, hence the addition in the current-year fallback.
     */
    public int getSubscriptionYear() {
        int subscriptionYear = config.subscriptionYear;
        // fall back to the current year when the config has none
        return getParamIntForKey(SubscriptionYear, (subscriptionYear <= 0) ? (new Date().getYear() + 1900) : subscriptionYear);
    }



    /**
     * Empty unless a pro id is configured; with one, pro comes first, followed by mega and basic
     * when they are present.
     */
    public ArrayList<String> subscriptionProductIDs() {

        ArrayList<String> res = new ArrayList<>();
        if (proSubscriptionProductID().length() > 0) {
            res.add(proSubscriptionProductID());
            if (megaSubscriptionProductID().length() > 0) {
                res.add(megaSubscriptionProductID());
            }
            if (basicSubscriptionProductID().length() > 0) {
                res.add(basicSubscriptionProductID());
            }

        }
        return res;
    }


    /**
     * A subscription is required when simulating expiry, when config checks purchases and a pro
     * product exists, or when login is required.
     */
    public boolean subscriptionRequired() {
        if (simulateTrialExpired) {
            return true;
        }

        if (config.checkForSubscriptionPurchase && (proSubscriptionProductID().length() > 0)) {
            return true;
        }
        if (loginRequired) {
            return true;
        }
        return false;
    }



    /**
     * Outside coverage counts as a purchase.
     */
    public boolean someSubscriptionPurchased() {
        if (simulateTrialExpired) {
            return false;
        }
        if (subscriptionCoveredByOutside()) {
            return true;
        }
        return megaSubscriptionPurchased() || proSubscriptionPurchased() || basicSubscriptionPurchased();

    }


    public String basicSubscriptionProductID() {
        return getParamStringForKey(BasicSubscriptionProductID, config.basicSubscriptionProductID);
    }
    public boolean basicSubscriptionEnabled() {
        return subscriptionEnabledProductID(basicSubscriptionProductID());
    }
    private boolean subscriptionEnabledProductID(String productID) {
        return ((productID != null) && (productID.length() > 0));
    }
    public boolean basicSubscriptionPurchased() {
        return subscriptionPurchaseManager.purchaseOkayForProductID(basicSubscriptionProductID());
    }
    public boolean canPurchaseBasicSubscription() {
        return canPurchaseSubscriptionForProductID(basicSubscriptionProductID());
    }
    public boolean purchaseBasicSubscription() {
        return purchaseSubscriptionForProductID(basicSubscriptionProductID());
    }



    public String proSubscriptionProductID() {
        return getParamStringForKey(ProSubscriptionProductID, config.proSubscriptionProductID);
    }

    public boolean proSubscriptionEnbaled() {
        return (proSubscriptionProductID() != null) && (proSubscriptionProductID().length() > 0);
    }


    public boolean proSubscriptionPurchased() {
        if (subscriptionCoveredByOutside()) {
            return !megaSubscriptionEnabled(); //if we have a pro covered by external subscription, the megasubscription is not covered
        }
        return subscriptionPurchaseManager.purchaseOkayForProductID(proSubscriptionProductID());
    }





    public boolean subscriptionCoveredBySponsor() {
        if (simulateTrialExpired) {
            return false;
        }

        return subscriptionAuthorizedWithoutPurchase();
    }


    public boolean canPurchaseSubscriptions() {
        return subscriptionPurchaseManager.canMakePurchases();
    }
    public boolean canPurchaseSubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.canMakePurchasesForProductID(productID);
    }

    public boolean canPurchaseProSubscription() {
        return canPurchaseSubscriptionForProductID(proSubscriptionProductID());
    }

    public boolean purchaseProSubscription() {
        return purchaseSubscriptionForProductID(proSubscriptionProductID());
    }

    public boolean purchaseSubscriptionForProductID(String productID) {
        return purchaseSubscriptionForProductID(productID, null);
    }

    /**
     * Returns false without opening the store when that product is already owned.
     */
    public boolean purchaseSubscriptionForProductID(String productID, String offer) {

        if (subscriptionPurchaseManager.purchaseOkayForProductID(productID)) { //already bought that one
            return false;
        }

        Activity activity = BaseApplication.getInstance().getRootActivity();
        return subscriptionPurchaseManager.makePurchaseForProductID(activity, productID, offer);

    }


    public boolean restorePurchase() {
        boolean res = subscriptionPurchaseManager.restorePurchases();
        return res;
    }


    /**
     * Redeems against the mega product when one exists, and otherwise against pro. Status 3 and
     * the success event follow straight after the call.
     */
    public void redeemCode() {
        if (megaSubscriptionEnabled()) {
            subscriptionPurchaseManager.redeemCodeForProductID(megaSubscriptionProductID());
        }
        else {
            subscriptionPurchaseManager.redeemCodeForProductID(proSubscriptionProductID());
        }
        setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }


    /**
     * Saved flag; subscriptionAuthorizedWithoutPurchase and subscriptionCoveredBySponsor read it
     * back.
     */
    public void authorizeSubscriptionWithoutPurchase() {
        UserDefaults.getInstance().setBoolean("SubscriptionAuthorizedWithoutPurchase", true);
        setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }

    public boolean subscriptionAuthorizedWithoutPurchase() {
        return UserDefaults.getInstance().getBoolean("SubscriptionAuthorizedWithoutPurchase", false);
    }



    public int getSubscriptionPurchaseStatus() {
        return subscriptionPurchaseStatus;
    }



    /**
     * Stores the status and derives live updates from it and the tour. Free races, finished tours
     * when old tours are visible, and ignoreSubscriptions always enable. Status 3 enables when the
     * tier held covers this tour, 4 enables, and 1 and 0 disable. Example: a mega product exists,
     * only pro is bought, and this is a bonus race that is not the year's first live tour, so
     * updates are off.
     */
    public void setSubscriptionPurchaseStatus(int subscriptionPurchaseStatus) {

        this.subscriptionPurchaseStatus = subscriptionPurchaseStatus;

        if (tour == null) {
            setLiveUpdatesEnabled(true);
        }
        else {
            if (tour.isFreeRace()) {
                setLiveUpdatesEnabled(true);
            }
            else if (tour.isOverInRealTime && userCanSeeOldTours) {
                setLiveUpdatesEnabled(true);
            }
            else if (ignoreSubscriptions) {
                setLiveUpdatesEnabled(true);
            }
            else if (this.subscriptionPurchaseStatus == 3) {
                if (megaSubscriptionEnabled()) {

                    if (megaSubscriptionPurchased()) {
                        setLiveUpdatesEnabled(true);
                    }
                    else if (proSubscriptionPurchased() && !tour.isBonusRace()) { //pro subscription also unlocks any non-bonus race
                        setLiveUpdatesEnabled(true);
                    }
                    else if (proSubscriptionPurchased() && tour.isBonusRace() && (tour.tour_id == getFirstLiveTourID())) {
                        setLiveUpdatesEnabled(true);
                    }

                    else {
                        setLiveUpdatesEnabled(false);
                    }

                }
                else {
                    if (proSubscriptionPurchased()) {
                        setLiveUpdatesEnabled(true);
                    }
                    else {
                        setLiveUpdatesEnabled(false);
                    }
                }

                // With status 3, a fantasy team suspended earlier is restored when the tier held
                // covers fantasy.
                if ((tour != null) && (!userCanSeeFantasyFree)) {
                    if (fantasyRequiresMega) {
                        if (megaSubscriptionPurchased()) {
                            tour.fantasyInfo.unsuspendTeam();
                        }
                    }
                    else {
                        if (proOrMegaSubscriptionPurchased()) {
                            tour.fantasyInfo.unsuspendTeam();
                        }
                    }
                }

                if (!userCanSeeNotificationsFree) {
                    dispatchEvent("Tracker_UnsuspendNotifications");
                }

            }
            else if (this.subscriptionPurchaseStatus == 4) {
                setLiveUpdatesEnabled(true);
            }
            else if (this.subscriptionPurchaseStatus == 1) {
                if ((tour != null) && tour.isOverInRealTime && userCanSeeOldTours) {
                    setLiveUpdatesEnabled(true);
                }
                else {
                    setLiveUpdatesEnabled(false);
                }
            }
            else if (this.subscriptionPurchaseStatus == 0) {
                if ((tour != null) && tour.isOverInRealTime && userCanSeeOldTours) {
                    setLiveUpdatesEnabled(true);
                }
                else {
                    setLiveUpdatesEnabled(false);
                }
            }
        }
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseUpdated"));
    }


    /**
     * Wipes purchases from both stores and the local records, then runs subscription setup again.
     * Clearing the outside expiry also sets status 1 and sends Tracker_SubscriptionExpired along
     * the way.
     */
    public void deletePurchases() {

        subscriptionPurchaseManager.deletePurchases();
        videoPurchaseManager.deletePurchases();

        haveInitializedSubscriptionPurchase = false;
        setPurchaseHasBeenMadeAtSomePoint(false);
        setSubscriptionCoveredByOutsideExpirationTime(0);
        initSubscriptionPurchasing();
        dispatchEventOnMainThread("Tracker_SubscriptionTransactionCompleted");
    }



    /**
     * When a subscription is required, any status other than 3, including a free trial, counts as
     * needing to buy.
     */
    public boolean userNeedsToBuySubscription() {

        if (simulateTrialExpired) {
            return true;
        }

        if (!subscriptionRequired()) {
            return false;
        }


        if (subscriptionPurchaseStatus == 3) {
            return false;
        }




        return true;
    }

    /**
     * Needs mega only when a mega product is configured and not yet held.
     */
    public boolean userNeedsToBuyMegaSubscription() {

        if (simulateTrialExpired) {
            return true;
        }

        if (!subscriptionRequired()) {
            return false;
        }
        if (!megaSubscriptionEnabled()) {
            return false;
        }


        if (megaSubscriptionPurchased()) {
            return false;
        }




        return true;
    }


    /**
     * The settings key is fixed, so this flag does not change with the subscription year.
     */
    public void setHaveOfferedSecondTrial(boolean haveOffered) {
        UserDefaults.getInstance().setBoolean("haveOfferedSecondTrial2025", haveOffered);
    }

    public boolean getHaveOfferedSecondTrial() {
        return UserDefaults.getInstance().getBoolean("haveOfferedSecondTrial2025", false);
    }

    public boolean userUsingFreeTrial() {
        if (simulateTrialExpired) {
            return false;
        }
        return subscriptionPurchaseStatus == 4;
    }

    /**
     * Expired means a trial was offered and none is left. Example: 3 offered and 1 used leaves 2,
     * so not expired.
     */
    public boolean freeTrialExpired() {
        if (simulateTrialExpired) {
            return true;
        }
        return (daysOfFreeCoverageOffered() > 0) && (daysOfFreeCoverageLeft() <= 0);
    }

    /**
     * Whole days since the expiry time was stored, or 0 if none was stored. A fixed value is
     * returned while simulating.
     */
    public long daysSinceFreeTrialExpired() {
        if (simulateTrialExpired) {
            return 666L;
        }
        if (getTimeFreeTrialExpired() == 0L) {
            return 0L;
        }
        return Conversions.millisecondsToDays(System.currentTimeMillis() - getTimeFreeTrialExpired());
    }

    public long getTimeFreeTrialExpired() {
        return UserDefaults.getInstance().getLong("timeTrialExpired", 0L);
    }

    public void setTimeFreeTrialExpired(long time) {
        UserDefaults.getInstance().setLong("timeTrialExpired", time);
    }

    public boolean proOrMegaSubscriptionPurchased() {
        return proSubscriptionPurchased() || megaSubscriptionPurchased();
    }

    public boolean canPurchaseMegaSubscription() {
        return canPurchaseSubscriptionForProductID(megaSubscriptionProductID());
    }

    public boolean purchaseMegaSubscription() {
        if (!megaSubscriptionEnabled()) {
            return false;
        }
        if (megaSubscriptionPurchased()) {
            return false;
        }
        return purchaseSubscriptionForProductID(megaSubscriptionProductID());
    }

    public boolean megaSubscriptionEnabled() {
        return subscriptionEnabledProductID(megaSubscriptionProductID());
    }

    public boolean megaSubscriptionPurchased() {
        if (subscriptionCoveredByOutside()) {
            return megaSubscriptionEnabled();
        }
        return megaSubscriptionEnabled() && subscriptionPurchaseManager.megaPurchaseOkay();
    }

    public String megaSubscriptionProductID() {
        return getParamStringForKey(MegaSubscriptionProductID, config.megaSubscriptionProductID);
    }

    public boolean userCanSeeMegaFeature() {
        if (loginRequired) {
            return getLoginSuccessful();
        }
        if (!subscriptionRequired()) {
            return true;
        }
        if (subscriptionCoveredBySponsor()) {
            return true;
        }
        if (subscriptionCoveredByOutside()) {
            return true;
        }
        if (userUsingFreeTrial()) {
            return true;
        }
        if (proTeamTrialActive()) {
            return true;
        }
        if ((tour != null) && tour.isOverInRealTime && userCanSeeOldTours) {
            return true;
        }
        if (megaSubscriptionEnabled()) {
            return megaSubscriptionPurchased();
        }
        if (proSubscriptionPurchased()) {
            return true;
        }
        return false;
    }

    // stored per subscription year
    private String purchaseHasBeenMadeAtSomePointKey() {
        return "purchaseHasBeenMadeAtSomePoint" + getSubscriptionYear();
    }

    public boolean purchaseHasBeenMadeAtSomePoint() {
        if (simulateTrialExpired) {
            return false;
        }
        return UserDefaults.getInstance().getBoolean(purchaseHasBeenMadeAtSomePointKey(), false);
    }

    private void setPurchaseHasBeenMadeAtSomePoint(boolean purchaseMade) {
        UserDefaults.getInstance().setBoolean(purchaseHasBeenMadeAtSomePointKey(), purchaseMade);
    }

    public int daysOfProTeamTrialOffered() {
        return UserDefaults.getInstance().getInt("daysOfProTeamTrialOffered", 0);
    }

    public void setDaysOfProTeamTrialOffered(int days) {
        UserDefaults.getInstance().setInt("daysOfProTeamTrialOffered", days);
    }

    public long timeProTeamTrialOffered() {
        return UserDefaults.getInstance().getLong("timeProTeamTrialOffered", 0L);
    }

    public void setTimeProTeamTrialOffered(long time) {
        UserDefaults.getInstance().setLong("timeProTeamTrialOffered", time);
    }

    /**
     * Active while the days since the offer stay within the days offered. Example: 14 days offered
     * 10 days ago is active; 15 days ago is not.
     */
    public Boolean proTeamTrialActive() {
        return daysOfProTeamTrialOffered() > 0 && timeProTeamTrialOffered() > 0L
                && Conversions.millisecondsToDays(System.currentTimeMillis() - timeProTeamTrialOffered())
                <= daysOfProTeamTrialOffered();
    }

    /**
     * today's count is taken before the lists are cleared, so a day already counted today stays
     * used after the restart.
     */
    public void restartFreeTrial() {
        setTimeFreeTrialExpired(0L);
        setDaysOfFreeCoverageUsed(todaysStageCountsTowardTrial() ? 1 : 0);
        clearDatesCountedList();
        clearStageCountedList();
        reload();
    }

    /**
     * No trial is offered once outside coverage has ever been recorded, while simulating expiry,
     * or once any purchase was made this subscription year; otherwise the FreeTrialLength param or
     * config decides.
     */
    public int daysOfFreeCoverageOffered() {
        if (subscriptionCoveredByOutsideExpirationTime() > 0L) {
            return 0;
        }
        if (simulateTrialExpired) {
            return 0;
        }
        if (purchaseHasBeenMadeAtSomePoint()) {
            return 0;
        }
        return getParamIntForKey(FreeTrialLength, config.subscriptionNumFreeDays);
    }

    public int daysOfFreeCoverageUsed() {
        if (simulateTrialExpired) {
            return 0;
        }
        // Counted per pro product id, so a new product id starts a fresh count.
        String key = "FreeTrial_DaysUsed_" + proSubscriptionProductID();
        return UserDefaults.getInstance().getInt(key, 0);
    }

    void setDaysOfFreeCoverageUsed(int days) {
        String key = "FreeTrial_DaysUsed_" + proSubscriptionProductID();
        UserDefaults.getInstance().setInt(key, days);
    }

    /**
     * Never below zero: 3 offered with 5 used gives 0.
     */
    public int daysOfFreeCoverageLeft() {
        if (simulateTrialExpired) {
            return 0;
        }
        return Math.max(0, daysOfFreeCoverageOffered() - daysOfFreeCoverageUsed());
    }

    public int daysOfFreeCoverageReported() {
        String key = "FreeTrial_DaysReported_" + proSubscriptionProductID();
        return UserDefaults.getInstance().getInt(key, 0);
    }

    public void setDaysOfFreeCoverageReported(int days) {
        String key = "FreeTrial_DaysReported_" + proSubscriptionProductID();
        UserDefaults.getInstance().setInt(key, days);
    }

    public boolean isSeasonUpgradeForProductID(String productID) {
        return subscriptionPurchaseManager.isSeasonUpgradeForProductID(productID);
    }

    public int subscriptionYearForProductID(String productID) {
        return subscriptionPurchaseManager.subscriptionYearForProductID(productID);
    }

    public boolean isRecurringSubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.isRecurringSubscriptionForProductID(productID);
    }

    public boolean isMonthlySubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.isMonthlySubscriptionForProductID(productID);
    }

    public boolean isYearlySubscriptionForProductID(String productID) {
        return subscriptionPurchaseManager.isYearlySubscriptionForProductID(productID);
    }

    public boolean isTeamUpgrade(String productID) {
        return subscriptionPurchaseManager.isTeamUpgrade(productID);
    }

    public boolean isProUpgrade(String productID) {
        return subscriptionPurchaseManager.isProUpgrade(productID);
    }

    // looks the price up in the subscription, video and tip stores in turn
    public String getPriceForProductID(String productID) {
        String price = subscriptionPurchaseManager.getPriceForProductID(productID);
        if (price == null) {
            price = videoPurchaseManager.getPriceForProductID(productID);
        }
        return (price == null) ? tipPurchaseManager.getPriceForProductID(productID) : price;
    }

    public String getIntroductoryPriceForProductID(String productID) {
        return subscriptionPurchaseManager.getIntroductoryPriceForProductID(productID);
    }

    public String getTitleForProductID(String productID) {
        return subscriptionPurchaseManager.getTitleForProductID(productID);
    }

    public String getDescriptionForProductID(String productID) {
        return subscriptionPurchaseManager.getDescriptionForProductID(productID);
    }

    /**
     * Runs when the tour's today's stage changes: it records the first live tour, counts a trial
     * day if one is due, refreshes the stream key and recomputes provisional results.
     */
    private void todaysStageChanged() {
        recordFirstLiveTourID();
        updateTrialStatus();
        updateSbsStreamID();
        lookForIntermediateResults();
    }


    /**
     * Adds one used day and reloads, so the new status applies.
     */
    public void consumeTrialDay() {
        setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
        reload();
    }

    /**
     * Sets used days one past offered, so updateTrialStatus reports expiry: 3 offered becomes 4
     * used.
     */
    public void endFreeTrial() {
        setDaysOfFreeCoverageUsed(daysOfFreeCoverageOffered() + 1);
        reload();
    }





    /**
     * Forgets today's counted stage and date, so today can count again; the total of used days is
     * unchanged.
     */
    public void clearTodayAsUsedForTrial() {


        clearStageCountedList();
        clearDatesCountedList();


    }

	/**
	 * Sets live updates at announcement from what is known so far: login rules; no change when
	 * purchases are not checked, are ignored, or the tour is over; on for free races; after store
	 * setup, the bonus-race and need-to-buy rules; before it, the stored purchases, but once
	 * params are in only if a pro product exists.
	 */
	private void initializeLiveUpdateStatus() {
		if (loginRequired) {
			boolean enabled = !liveUpdatesRequireLogin || getLoginSuccessful();
			setLiveUpdatesEnabled(enabled);
		}
		else if (!config.checkForSubscriptionPurchase)
			{ } // left unchanged
		else if (ignoreSubscriptions)
			{ } // left unchanged
		else if (userCanSeeOldTours && tour != null && tour.isOverInRealTime)
			{ } // old tours don't have live data
		else if (tour != null && tour.isFreeRace())
			setLiveUpdatesEnabled(true);
		else if (haveInitializedSubscriptionPurchase) {
			if (tour != null && !tour.isOverInRealTime && tour.isBonusRace() && someSubscriptionPurchased() && megaSubscriptionEnabled() && !megaSubscriptionPurchased()) {
				// bonus race without a mega subscription: only trials and the first live tour get live updates
				boolean enabled = 
						proTeamTrialActive()
						|| userUsingFreeTrial()
						|| tour.tour_id == getFirstLiveTourID();
				setLiveUpdatesEnabled(enabled);
			}
			else if (userNeedsToBuySubscription()) {
				setLiveUpdatesEnabled(false);
			}
		}
		else { // before we've initialized in-app purchases
			if (paramsHasLoaded && appParamsHasLoaded) {
				// only decide here when a pro product is configured
				if (proSubscriptionProductID().length()>0) {
					boolean enabled = proSubscriptionPurchased() || megaSubscriptionPurchased();
					setLiveUpdatesEnabled(enabled);
				}
			}
			else {
				boolean enabled = proSubscriptionPurchased() || megaSubscriptionPurchased();
				setLiveUpdatesEnabled(enabled);
			}
		}
	}

	/**
	 * Every permission change recomputes tour visibility, the versions interval and provisional
	 * results; when access is off, tour.unloadSubscriptionData is also called.
	 */
	private void setLiveUpdatesEnabled(boolean enabled) {
		liveUpdatesEnabled = enabled;
		updateLiveUpdatesEnabled();
		updateVersionsDelay();
		lookForIntermediateResults();
		if (tour != null && !liveUpdatesEnabled) {
			// drop data the user isn't allowed to see
			tour.unloadSubscriptionData();
		}
	}
	
	/**
	 * Derives each tour visibility flag from live access, the matching free param and the tiers
	 * purchased, then enables each loader only when the tour can show its data. With no tour,
	 * every loader stays enabled.
	 */
	private void updateLiveUpdatesEnabled() {
		if (tour != null) {
			tour.userCanSeeNews = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeNewsFree", userCanSeeNewsFree) || proOrMegaSubscriptionPurchased();
			tour.userCanSeeRoutes = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeRoutesFree", userCanSeeRoutesFree) || (proSubscriptionPurchased() && getParamBooleanForKey("proUserCanSeeRoutesFree", proUserCanSeeRoutesFree)) || basicSubscriptionPurchased();
			tour.userCanSeeRiders = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeRidersFree", userCanSeeRidersFree) || (proSubscriptionPurchased() && getParamBooleanForKey("proUserCanSeeRidersFree", proUserCanSeeRidersFree)) || basicSubscriptionPurchased();
			tour.userCanSeeResults = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeResultsFree", userCanSeeResultsFree) || (proSubscriptionPurchased() && getParamBooleanForKey("proUserCanSeeResultsFree", proUserCanSeeResultsFree) || basicSubscriptionPurchased());
			tour.userCanSeeSummary = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeSummaryFree", userCanSeeSummaryFree);
			tour.userCanSeeInterviews = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeInterviewsFree", userCanSeeInterviewsFree);
			tour.userCanSeeVideos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeVideosFree", userCanSeeVideosFree);
			tour.userCanSeeTourVideos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeTourVideosFree", userCanSeeTourVideosFree);
			tour.userCanSeePhotos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeePhotosFree", userCanSeePhotosFree);
			tour.userCanSeeCommentary = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeCommentaryFree", userCanSeeCommentaryFree);
			tour.userCanSeeVideoReplay = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeVideoReplayFree", userCanSeeVideoReplayFree);
			tour.userCanSeeLiveVideo = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeLiveVideoFree", userCanSeeLiveVideoFree);
			tour.userCanSeeTimeTrialResults = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeTimeTrialResultsFree", userCanSeeTimeTrialResultsFree);
			tour.userCanSeeGps = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeGpsFree", userCanSeeGpsFree);
			// Mega-gated features need live access plus, when the RequiresMega flag is set,
			// userCanSeeMegaFeature; the free param bypasses both.
			tour.userCanSeeProvisionalResults = getParamBooleanForKey("userCanSeeProvisionalResultsFree", userCanSeeProvisionalResultsFree) || (liveUpdatesEnabled && (!provisionalResultsRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeRiderData = getParamBooleanForKey("userCanSeeRiderDataFree", userCanSeeRiderDataFree) || (liveUpdatesEnabled && (!riderDataRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeTimeInBreaks = getParamBooleanForKey("userCanSeeTimeInBreaksFree", userCanSeeTimeInBreaksFree) || (liveUpdatesEnabled && (!timeInBreaksRequiresMega || userCanSeeMegaFeature())) || basicSubscriptionPurchased();
			tour.userCanSeeDataReplay = getParamBooleanForKey("userCanSeeDataReplayFree", userCanSeeDataReplayFree) || (liveUpdatesEnabled && (!dataReplayRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeVirtualStandings = getParamBooleanForKey("userCanSeeVirtualStandingsFree", userCanSeeVirtualStandingsFree) || (liveUpdatesEnabled && (!virtualStandingsRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeAnalysis = getParamBooleanForKey("userCanSeeAnalysisFree", userCanSeeAnalysisFree) || (liveUpdatesEnabled && (!analysisRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeFantasy = getParamBooleanForKey("userCanSeeFantasyFree", userCanSeeFantasyFree) || (liveUpdatesEnabled && (!fantasyRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeStageWins = getParamBooleanForKey("userCanSeeStageWinsFree", userCanSeeStageWinsFree) || (liveUpdatesEnabled && (!stageWinsRequiresMega || userCanSeeMegaFeature())) || basicSubscriptionPurchased();
			// Gradients, route animation and favorites have no mega check: the free param, live
			// access or a basic purchase each suffices.
			tour.userCanSeeGradients = getParamBooleanForKey("userCanSeeGradientsFree", userCanSeeGradientsFree) || liveUpdatesEnabled || basicSubscriptionPurchased();
			tour.userCanSeeRouteAnimation = getParamBooleanForKey("userCanSeeRouteAnimationFree", userCanSeeRouteAnimationFree) || liveUpdatesEnabled || basicSubscriptionPurchased();
			tour.userCanSeeFavorites = getParamBooleanForKey("userCanSeeFavoritesFree", userCanSeeFavoritesFree) || liveUpdatesEnabled || basicSubscriptionPurchased();
			tour.analysisRequiresMega = analysisRequiresMega;
			tour.dataReplayRequiresMega = dataReplayRequiresMega;
			tour.virtualStandingsRequiresMega = virtualStandingsRequiresMega;
			tour.provisionalResultsRequiresMega = provisionalResultsRequiresMega;
			tour.riderDataRequiresMega = riderDataRequiresMega;
			tour.timeInBreaksRequiresMega = timeInBreaksRequiresMega;
			tour.fantasyRequiresMega = fantasyRequiresMega;
			tour.stageWinsRequiresMega = stageWinsRequiresMega;
			tour.megaSubscriptionEnabled = megaSubscriptionEnabled();
			tour.userCanSeeMegaFeature = userCanSeeMegaFeature();
			tour.setUserCanSeeLiveData(userCanSeeLiveData());
		}
		resultsLoader.setEnabled(tour == null || tour.userCanSeeResults || tour.userCanSeeTimeInBreaks);
		standingsLoader.setEnabled(tour == null || tour.userCanSeeResults || tour.userCanSeeTimeInBreaks);
		provisionalResultsLoader.setEnabled(tour == null || tour.userCanSeeProvisionalResults);
		fantasyStandingsLoader.setEnabled(tour == null || tour.userCanSeeFantasy);
		reportsLoader.setEnabled(tour == null || tour.userCanSeeSummary || tour.userCanSeeInterviews);
		playsLoader.setEnabled(tour == null || tour.userCanSeeCommentary || tour.userCanSeeDataReplay);
		photosLoader.setEnabled(tour == null || tour.userCanSeePhotos);
		videosLoader.setEnabled(tour == null || tour.userCanSeeVideos || tour.userCanSeeVideoReplay);
		tourVideosLoader.setEnabled(tour == null || tour.userCanSeeTourVideos);
		timeTrialResultsLoader.setEnabled(tour == null || tour.userCanSeeTimeTrialResults);
		gpsLoader.setEnabled(tour == null || tour.userCanSeeGps);
	}
	
	// purchase status values: 3 = all features, 1 = no features
	private void initSubscriptionPurchasing() {
		// Runs once per tour load. Login, no purchase check or ignoreSubscriptions decide at once;
		// otherwise ads are disabled and setup waits for the announcement and a geo result, then
		// the store is initialized and the status is chosen from purchases, sponsor, outside
		// coverage, trial or payment.
		if (haveInitializedSubscriptionPurchase) return;
		
		if (loginRequired) {
			int status = getLoginSuccessful() ? 3 : 1;
			setSubscriptionPurchaseStatus(status);
			haveInitializedSubscriptionPurchase = true;
			return;
		}
		else if (!config.checkForSubscriptionPurchase) {
			setSubscriptionPurchaseStatus(3);
			haveInitializedSubscriptionPurchase = true;
			return;
		}
		else if (ignoreSubscriptions) {
			setSubscriptionPurchaseStatus(3);
			haveInitializedSubscriptionPurchase = true;
			return;
		}
		
		// Ads are switched off while the decision is pending; the no-products, payment and
		// banner-sponsor outcomes, and trial expiry, turn them back on.
		dispatchEvent("Tracker_DisableAdvertising");

		// wait until everything has loaded
		if (!everythingHasLoaded) {
			return;
		}
		// and geo has loaded or failed
		if (!(geoHasLoaded || geoHadError)) {
			return;
		}
		
		haveInitializedSubscriptionPurchase = true;
		
		// load the subscription info for this tour
		ArrayList<String> productIDs = subscriptionProductIDs();
		if (productIDs.size()==0) {
			// nothing to buy
			setSubscriptionPurchaseStatus(3);
			dispatchEvent("EnableAdvertising");
			return;
		}
		subscriptionPurchaseManager.init(context, productIDs);
		
		hasInAppPurchases = true;
		
		// These restrictions change the shared free flags for the rest of the process.
		if (basicSubscriptionEnabled() && getParamBooleanForKey("basicTurnsOffRouteRidersAndResults", false)) {
			userCanSeeResultsFree = false;
			userCanSeeRidersFree = false;
			userCanSeeRoutesFree = false;
		}
		// once they are free for too long, they have to pay
		if (getParamLongForKey("maxDaysOfFreeloading", 14) > 0 
				&& daysSinceFreeTrialExpired() > getParamLongForKey("maxDaysOfFreeloading", 14)) {
			// Example with the default 14: a trial that expired 20 days ago reaches this point,
			// while one that expired 10 days ago does not.
			userCanSeeResultsFree = false;
			userCanSeeRidersFree = false;
			userCanSeeRoutesFree = false;
		}
		// second trial
		if (getHaveOfferedSecondTrial() && freeTrialExpired()) {
			userCanSeeResultsFree = false;
			userCanSeeRidersFree = false;
			userCanSeeRoutesFree = false;
		}

		
		// geo lookup failed but sponsor regions exist: grant all features
		if (geoHadError && getSponsorRegions()!=null) {
			setSubscriptionPurchaseStatus(3);
			return;
		}
		// if a subscription has already been purchased, hey, all good!
		if (someSubscriptionPurchased()) {
			setSubscriptionPurchaseStatus(3);
		}
		else if (subscriptionAuthorizedWithoutPurchase()) {
			setSubscriptionPurchaseStatus(3);
		}
		// if we are being paid by somebody outside, all good!
		else if (subscriptionCoveredByOutside()) {
			setSubscriptionPurchaseStatus(3);
			recordThatOutsideIsActive(true);
		}
		else {
			// The sponsor's free flag is true only for "true", in any letter case.
			Boolean free = false; // charge by default
			KeyValueDictionary sponsor = getSponsorForRegion();
			if (sponsor!=null) {
				String str = sponsor.valueForKey("free");
				free = (str != null && str.equalsIgnoreCase("true"));
			}
			
			// if the sponsor for this region marks it free, we won't charge them
			if (free) {
				authorizeSubscriptionWithoutPurchase();
			}
			else if (daysOfFreeCoverageOffered() > 0) {
				// With a trial on offer, updateTrialStatus chooses status 4 or 1 from the days
				// used.
				updateTrialStatus();
				recordThatOutsideIsActive(false);
			}
			else {
				// make them pay
				setSubscriptionPurchaseStatus(1);
				dispatchEvent("EnableAdvertising");
				recordThatOutsideIsActive(false);
			}
			
		}
		// A banner sponsor re-enables ads whatever the status is.
		if (getSponsorInfoValueForKey("banner")!=null && getSponsorInfoValueForKey("banner").equalsIgnoreCase("true")) {
			dispatchEvent("EnableAdvertising");
		}
		
		reportUpgradeStatus();
	}
	
	/**
	 * Reports the upgrade tier at most once per formatted day; a day is the string produced by
	 * reportUpgradeStatusFormat, M/d/yy by default, so a format without the day reports less
	 * often. Tiers are checked as team, then pro, then trial, else none. Any exception is
	 * swallowed.
	 */
	void reportUpgradeStatus() {
		try {
			if (!hasInAppPurchases) return;
			if (!getParamBooleanForKey("reportUpgradeStatus", false)) return;
			
			String format = getParamStringForKey("reportUpgradeStatusFormat", "M/d/yy");
			String today = StringUtils.formatDate(new Date(), format);
			String lastDate = UserDefaults.getInstance().getString("lastReportStatusUpdateDate");
			if (lastDate!=null && lastDate.equals(today)) return;
			UserDefaults.getInstance().setString("lastReportStatusUpdateDate", today);
			
			String upgrade = "none";
			if (megaSubscriptionPurchased()) upgrade = "team";
			else if (proSubscriptionPurchased()) upgrade = "pro";
			else if (userUsingFreeTrial()) upgrade = "trial";
			
			// The request goes to config's reporting URL with the upgrade tier and country as
			// query values.
			String url = instance.config.reportingURL + "/report_upgrade?upgrade="+upgrade
					+ "&country=" + countryCode;
			
			NetUtils.slurpURLInBackground(url, 10L, null);
			
		}
		catch (Exception e) {
			
		}
		
	}

	/**
	 * Today counts when simulating, or when today's date or today's stage is already on the
	 * counted lists. It needs a loaded tour.
	 */
	public boolean todaysStageCountsTowardTrial() {
		if (simulateTrialDays)
			return true;
		if (isDateInCountedList(new Date()))
			return true;
		// otherwise check today's stage
		Stage stage = tour.todaysStage;
		if (stage!=null && isStageInCountedList(stage))
			return true;
		return false;
	}
	
	void addStageAndDateToCountedList(Stage stage) {
		addStageToCountedList(stage);
		addDateToCountedList(new Date());
	}
	
	void clearStageCountedList() {
		UserDefaults.getInstance().setString("stage_ids_counted", "");
	}
	
	/**
	 * Stored as a string of stage ids separated by ", ".
	 */
	void addStageToCountedList(Stage stage) {
		String countedString = UserDefaults.getInstance().getString("stage_ids_counted", "");
		countedString = StringUtils.appendWithSeparator(countedString, stage.stage_id+"", ", ");
		UserDefaults.getInstance().setString("stage_ids_counted", countedString);
	}
	
	boolean isStageInCountedList(Stage stage) {
		String countedString = UserDefaults.getInstance().getString("stage_ids_counted", "");
		long[] ids = StringUtils.csvToLongArray(countedString);
		for (int i=0; i<ids.length; i++)
			if (ids[i]==stage.stage_id)
				return true;
		return false;
	}
	
	void clearDatesCountedList() {
		UserDefaults.getInstance().setString("dates_counted", "");
	}
	
	/**
	 * Dates are stored as d/M/yy strings in the same comma list format.
	 */
	void addDateToCountedList(Date date) {
		String d = StringUtils.formatDate(date, "d/M/yy");
		String countedString = UserDefaults.getInstance().getString("dates_counted", "");
		countedString = StringUtils.appendWithSeparator(countedString, d, ", ");
		UserDefaults.getInstance().setString("dates_counted", countedString);
	}
	
	/**
	 * Exact string comparison of the formatted date against each stored entry.
	 */
	boolean isDateInCountedList(Date date) {
		String d = StringUtils.formatDate(date, "d/M/yy");
		String countedString = UserDefaults.getInstance().getString("dates_counted", "");
		String[] ids = StringUtils.csvToStringArray(countedString);
		for (int i=0; i<ids.length; i++)
			if (ids[i].equals(d))
				return true;
		return false;
	}

	/**
	 * Counts at most one trial day per stage and per date, then sets status 4 while used days are
	 * at most those offered; otherwise it records the expiry, sets 1, suspends fantasy and
	 * notifications as configured and enables ads. Example: 2 offered and a new stage take used
	 * from 1 to 2, still status 4; the next stage day makes 3, and the status becomes 1.
	 */
	void updateTrialStatus()
	{
		if (!haveInitializedSubscriptionPurchase)
			return;
		
		if (!subscriptionRequired())
			return;
		
		if (ignoreSubscriptions)
			return;
		
		int daysFree = daysOfFreeCoverageOffered();
		
		if (daysFree == 0)
			return;
		
		boolean purchased = someSubscriptionPurchased();
		if (purchased)
			return;
		
		if (subscriptionCoveredBySponsor())
			return;

		if (subscriptionCoveredByOutside())
			return;
		
		if (simulateTrialDays)
		{
			setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
		}
		else
		{
			Stage todaysStage = tour.todaysStage;
			
			if (todaysStage != null)
			{
				// A stage or date already counted, a cancelled stage or tour, a free race, an
				// active replay, or a bonus race when bonus races do not count, each leave the
				// count alone.
				if (isStageInCountedList(todaysStage))
					todaysStage = null;
				else if (isDateInCountedList(new Date()))
					todaysStage = null;
				else if (todaysStage.getCancelled())
					todaysStage = null;
				else if (todaysStage.tour.getCancelled())	
					todaysStage = null;
				else if (todaysStage.tour.isFreeRace())
					todaysStage = null;						
				else if (todaysStage.replayActive)
					todaysStage = null;
				else if (!getParamBooleanForKey("bonusRacesCountTowardTrial", true) && todaysStage.tour.isBonusRace())
					todaysStage = null;
				else if (daysOfFreeCoverageUsed() == 0)
				{
					// On the first day only, a completed stage, a start more than
					// freeHoursOnFirstDay ago, or the final stage of a multi-stage tour is marked
					// counted without using a day, as the params allow.
					if (!getParamBooleanForKey("completeDayCountsTowardTrial", false) && todaysStage.hasResults()) 
					{
						addStageAndDateToCountedList(todaysStage);
						todaysStage = null;
					}
					else if (getParamLongForKey("freeHoursOnFirstDay", 0) > 0 && System.currentTimeMillis() > todaysStage.startTime + Conversions.hoursToMilliseconds(getParamLongForKey("freeHoursOnFirstDay", 0)))
					{
						addStageAndDateToCountedList(todaysStage);
						todaysStage = null;						
					}
					else if (!getParamBooleanForKey("finalDayCountsTowardTrial", false) && tour.numStages > 1 && todaysStage == tour.getFinalStage())
					{
						addStageAndDateToCountedList(todaysStage);
						todaysStage = null;						
					}
				}
				
				if (todaysStage != null)
				{
					addStageAndDateToCountedList(todaysStage);
					setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
				}
			}
		}
		
		// Equality still counts as free: 3 offered and 3 used gives status 4.
		if (daysOfFreeCoverageUsed() <= daysOfFreeCoverageOffered())
		{
			// still free
            setSubscriptionPurchaseStatus(4);
		}
		else
		{
			// Not free anymore
            if (getTimeFreeTrialExpired() == 0)
            	setTimeFreeTrialExpired(System.currentTimeMillis());
            
			setSubscriptionPurchaseStatus(1);
			
            if (tour != null && !userCanSeeFantasyFree)
            {
            	if (fantasyRequiresMega && !megaSubscriptionPurchased())
            		tour.fantasyInfo.suspendTeam();
            	
            	if (!fantasyRequiresMega && !someSubscriptionPurchased())
            		tour.fantasyInfo.suspendTeam();
            }
            
			if (!userCanSeeNotificationsFree)
				dispatchEvent("Tracker_SuspendNotifications");

			dispatchEvent("EnableAdvertising");
		}		
		
		
	}
	
	
	




    /**
     * Returns the id of the tour that had an active replay at the last save, or 0.
     */
    public long tourInReplayAtExit()
    {
        long replaytourID = UserDefaults.getInstance().getLong("replayTourID", 0);
        long replaytime =  UserDefaults.getInstance().getLong("replayTime", 0);
        
        if (replaytourID > 0 && replaytime > 0)
            return replaytourID;
        
        return 0;
    }
    /**
     * Resumes a saved replay of this tour. A paused replay resumes at the saved time; a running
     * one advances by the time since the save, unless more than five hours passed. Example: replay
     * at T saved 10 minutes ago, not paused, resumes at T plus 10 minutes.
     */
    public boolean restartTimeMachineAtLaunch()
    {
        long replaytourID = UserDefaults.getInstance().getLong("replayTourID", 0);
        long replayTime = UserDefaults.getInstance().getLong("replayTime", 0);
        
        if (replaytourID != tour.tour_id || replayTime <= 0)
            return false;
        
        Boolean paused = UserDefaults.getInstance().getBoolean("replayPaused", false);
        setReplayPaused(paused);
        if (!paused)
        {
            long time = UserDefaults.getInstance().getLong("replayTimeTime", 0);
            
            long delta = System.currentTimeMillis() - time;
            
            if (delta > Conversions.hoursToMilliseconds(5.0))
                return false; // Don't restart things that were active more than 5 hours ago.
            
            replayTime += delta;
        }

        
        setReplayTimeFromUserAction(replayTime, true);
        
        return true;
    }
    
    
    /**
     * Only a live stage that is not a replay stage can be paused at its start.
     */
    public boolean canPauseLiveCoverageAtStart()
    {
        if (tour != null && tour.todaysStage != null && tour.todaysStage.getIsLive() && !tour.todaysStage.isReplayStage)
            return true;
        return false;
    }
    /**
     * Pauses and jumps back to the stage start, forced so the jump passes the filters.
     */
    public boolean pauseLiveCoverageAtStart()
    {
        if (canPauseLiveCoverageAtStart())
        {
            setReplayPaused(true);
            setReplayTimeFromUserAction(tour.todaysStage.startTime, true);
            return true;
        }
        return false;
    }

    
    /**
     * Pausing needs a stage without results whose tour is not already replaying.
     */
    public boolean canPauseLiveCoverageForStage(Stage stage)
    {
        if (stage != null && !stage.hasResults()) 
        {
            if (stage.tour.getReplayActive())
                return false;
            
            return true;
        }
        return false;
    }

    public boolean canPauseLiveCoverage()
    {
    	if (tour != null)
    		return canPauseLiveCoverageForStage(tour.todaysStage);
    	return false;
    }
    public boolean pauseLiveCoverage()
    {
        return pauseLiveCoverageForStage(tour.todaysStage);
    }

    /**
     * Pauses at now, or at the stage start if that is later, so a future stage is held at its
     * start.
     */
    public boolean pauseLiveCoverageForStage(Stage stage)
    {
        if (canPauseLiveCoverageForStage(stage))
        {
            long startTime = Math.max(System.currentTimeMillis(), stage.startTime);
            setReplayPaused(true);
            setReplayTimeFromUserAction(startTime, true);
            return true;
        }
        return false;
    }
    public boolean getReplayPaused()
    {
        return _replayPaused;
    }
    /**
     * Unpausing resets the tick start, so the paused interval is not added to the replay clock.
     */
    public void setReplayPaused(boolean value)
    {
        if (_replayPaused == value)
            return;
        
        _replayPaused = value;

        if (!value)
            replayTimerStartTime = System.currentTimeMillis();
        
        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);
        
        dispatchEvent(ReplayPausedChanged);
    }
    
    public boolean getReplayActive()
    {
        return replayActive;
    }
    public void stopReplay()
    {
        setReplayTime(0, "user", true, false);
    }
    /**
     * 0 means live, so callers that follow live data get the current time.
     */
    public long getReplayTimeOrNow()
    {
        if (replayTime <= 0)
            return System.currentTimeMillis();
        return replayTime;
    }
    public long getReplayTime()
    {
        return replayTime;
    }

    public void setReplayTimeFromUserAction(long time)
    {
        setReplayTimeFromUserAction(time, false);
    }

    /**
     * Refused unless replay is enabled and the user replay param, with config as fallback, allows
     * it. userReplayActive is raised during the call and is left equal to replayActive afterwards.
     */
    public void setReplayTimeFromUserAction(long time, boolean force)
    {
        if (!replayEnabled)
            return;
        
        if (!getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay))
            return;
        
        userReplayActive = true;
        setReplayTime(time, "user", force, true);
        userReplayActive = replayActive;
    }

    /**
     * Video-driven moves are not forced, so they obey the live-window and minimum-change rules.
     */
    public void setReplayTimeFromUserVideoPlayer(long time)
    {
        if (!replayEnabled)
            return;

        if (!config.videoReplayCanStartDataReplay)
            return;
        
        setReplayTime(time, "user", false, true);
    }
    /**
     * Moves the replay clock and returns true when the move is applied. Unless forced, timer ticks
     * are refused while "video" holds control, a time within 5 s of now becomes 0 (back to live),
     * and an unchanged time or a jump under 15 s other than to live is refused.
     */
    boolean setReplayTime(long time, String accessor, boolean force, boolean startTimer)
    {
        if (!replayEnabled)
            return false;
        
        if (!force && whatIsInControlOfReplay.equalsIgnoreCase("video") && accessor.equalsIgnoreCase("timer"))
            return false;
        
        long now = System.currentTimeMillis();
        
        // Example: now 100000 and time 97000 are within 5000 ms, so time becomes 0.
        if (!force && time >= now - minimumReplayLiveWindow)
        {
            time = 0;
        }
        
        if (!force && replayTime == time)
            return false;
        
        // Example: replay at 500000 and request 510000 are 10000 ms apart, so the request is
        // refused; 520000 is accepted.
        if (!force && time != 0 && Math.abs(replayTime - time) < minimumReplayTimeChange)
            return false;
        
        
        whatIsInControlOfReplay = accessor;
        
        // Both flags test for 0, the live value; activeChanged is true only when moving between
        // live and replay.
        boolean wasActive = (replayTime == 0), isActive = (time == 0);
        boolean activeChanged = (wasActive != isActive);
        
        replayTime = time;
        
        if (tour != null)
            tour.setReplayTime(time);
        
        // Saves the time, its wall-clock stamp, the tour id and the pause state for
        // restartTimeMachineAtLaunch.
        UserDefaults.getInstance().setLong("replayTimeTime", System.currentTimeMillis());
        UserDefaults.getInstance().setLong("replayTime", replayTime);
        UserDefaults.getInstance().setLong("replayTourID", tour != null ? tour.tour_id : 0);
        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);
        replayActive = (replayTime > 0);
        
        if (!replayActive)
        {
            replaySpeed = 1.0;
            userReplayActive = false;
        }
        
        if (replayTime == 0)
            _replayPaused = false;
        
        if (activeChanged)
            numMarkersPassedDuringReplay = 0;
        
        lookForIntermediateResults();
        
        if (activeChanged)
        {
            dispatchEvent(ReplayActiveChanged);
            
            if (replayActive)
                dispatchEvent("Tracker_GlobalReplayStarted");
            else
                dispatchEvent("Tracker_GlobalReplayStopped");
        }
        
        dispatchEvent(ReplayTimeChanged);
        
        // The timer starts on the first move into replay and stops on the return to live; a move
        // without startTimer stops any running timer.
        if (startTimer)
        {
            if (replayTime > 0 && replayTimer == null)
            {
                replayTimerStartTime = System.currentTimeMillis();
                
            	replayTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
            		 {		  
            		  public void run() 
            		  {
            			  replayTickTock();      
            		  }

            		 }, replayTimerDelay, replayTimerDelay);
            }
            else if (replayTime <= 0 && replayTimer != null)
            {
                replayTimer.cancel();
                replayTimer = null;
            }
        }
        else if (replayTimer != null)
        {
            replayTimer.cancel();
            replayTimer = null;
        }
        
        return true;
    }

    /**
     * Advances by elapsed wall time times speed, and resets the start point only when the move is
     * accepted. At speed 1 with 5 s ticks, moves of 5 s and 10 s fall under the 15 s minimum and
     * are refused, so the clock steps 15 s on every third tick.
     */
    private void replayTickTock()
    {
    	if (_replayPaused)
            return;
        
        long delta = (long)(replaySpeed * (System.currentTimeMillis() - replayTimerStartTime));
        
        if (setReplayTime(this.replayTime + delta, "timer", false, true))
            replayTimerStartTime = System.currentTimeMillis();
    }

    public double getReplaySpeed()
    {
    	return replaySpeed;
    }
    /**
     * Rounding picks the tick period: 1.4 and 0.5 round to 1 and keep 5000 ms, while 2.0 gives 250
     * ms.
     */
    public void setReplaySpeed(double value)
    {
        if (value == replaySpeed)
            return;
        
        replaySpeed = value;
        setReplayTimerDelay(Math.round(value) == 1 ? 5000 : 250);
    }

    /**
     * A running timer is cancelled and restarted with the new period.
     */
    public void setReplayTimerDelay(long value)
    {
        if (value == replayTimerDelay)
            return;
        
        replayTimerDelay = value;
        
        if (replayTimer != null)
        {
            replayTimer.cancel();

        	replayTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
       		 {		  
       		  public void run() 
       		  {
       			  replayTickTock();      
       		  }

       		 }, replayTimerDelay, replayTimerDelay);
            
        }
    }

    
    /**
     * Tracker_GlobalReplayAdjusted fires only when replay was already active before the click.
     */
    public void userEnteredDistance(double miles, Stage stage)
    {
        boolean wasActive = replayActive;
        
        userClickedAtDistance(miles, stage);

        if (wasActive)
            dispatchEvent("Tracker_GlobalReplayAdjusted");
        
    }	
    
    /**
     * If the stage does not yet know whether replay is available, the click is parked and retried
     * when Stage_ReplayAvailableChanged fires; removing before adding keeps a single registration.
     * A non-positive time for the distance is ignored.
     */
    public void userClickedAtDistance(double distance, Stage stage)
    {
        if (!replayEnabled)
            return;

        if (!getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay))
            return;
        
        if (!stage.getReplayAvailable())
        {
            stage.removeEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
        
            _userClickedAtDistanceReplayAvailablePendingDistance = distance;
            _userClickedAtDistanceReplayAvailablePendingStage = stage;
            
            stage.addEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);

            return;
        }
        
        
        
        long time = stage.getReplayTimeForDistance(distance);
        if (time > 0)
        {
            setReplayTimeFromUserAction(time);
        }	

    }		
	
    
    
    
    
    
    /**
     * Read from the uciTeamsID param; 0 or absent means unsupported.
     */
    private int getUciTeamsID()
    {
        return getParamIntForKey("uciTeamsID", 0);
    }
    public boolean supportsUciTeams()
    {
        return getUciTeamsID() > 0;
    }
    /**
     * Builds the Uci teams once. It returns an empty object when unsupported; otherwise it loads a
     * separate config, a versions manager checking hourly and a tour loader, then fills and sorts
     * the lists and fires Tracker_UciTeamsLoaded. Callers get the object at once and must wait for
     * that event before reading its contents.
     */
    public UciTeams getUciTeams()
    {
        if (uciTeams == null)
        {
            uciTeams = new UciTeams();

            if (!supportsUciTeams())
                return uciTeams;
            
            uciConfig = new Config();
            uciConfig.loadWithTourID(getUciTeamsID());

            uciConfig.setUseLocalHostForData(useLocalHostForData);
            uciVersionsManager = new VersionsManager();

            
            uciVersionsManager.localRoot = uciConfig.localRoot + "xml/";
            uciVersionsManager.remoteRoot = uciConfig.dataRoot;
            uciVersionsManager.setDelay(3600);
            uciVersionsManager.fileName = uciConfig.getRelativePathForPath(uciConfig.versionsTemplate);
            uciVersionsManager.isFirstLaunch = false;
            
            uciVersionsManager.addEventListener("VersionsManager_Loaded", new IEventListener() {
                public void handleEvent(Event event) {

                	uciTourLoader = new TourLoader();
                	uciTourLoader.setVersionsManager(uciVersionsManager);
                	uciTourLoader.tourTemplate = uciConfig.tourTemplate;
                	uciTourLoader.teamsTemplate = uciConfig.teamsTemplate;
                    uciTourLoader.addEventListener("TourLoader_Loaded", new IEventListener(){

						@Override
						public void handleEvent(Event event) {

		                    updateRiderPhotosURLs(uciTourLoader.tour, uciConfig);
		                        
	                        uciTeams.allRiders.addAll(uciTourLoader.tour.riders);
	                        // Every rider collected so far is flagged with hideTourData.
	                        for (Rider rider : uciTeams.allRiders)
	                            rider.hideTourData = true;
	                        
	                        uciTeams.allTeams.addAll(uciTourLoader.tour.teams);
	                        
	                        for (Team team : uciTourLoader.tour.teams)
	                        {
	                            // Teams are grouped by category code WT, PT and CT, ignoring case;
	                            // teams with other codes appear only in the all lists.
	                            if (team.category.equalsIgnoreCase("WT"))
	                            {
	                                uciTeams.worldTourTeams.add(team);
	                                
	                                for (Rider rider: team.riders)
	                                    uciTeams.worldTourRiders.add(rider);
	                            }
	                            if (team.category.equalsIgnoreCase("PT"))
	                            {
	                                uciTeams.proTourTeams.add(team);
	                                
	                                for (Rider rider: team.riders)
	                                    uciTeams.proTourRiders.add(rider);
	                            }
	                            if (team.category.equalsIgnoreCase("CT"))
	                            {
	                                uciTeams.continentalTeams.add(team);
	                                
	                                for (Rider rider: team.riders)
	                                    uciTeams.continentalRiders.add(rider);
	                            }
	                        }

	                        // Sorted by name after every addition is done, so each list is
	                        // ordered.
	                        Collections.sort(uciTeams.allTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.worldTourTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.proTourTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.continentalTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.allRiders, new Rider.RiderNameCompare());
	                        Collections.sort(uciTeams.worldTourRiders, new Rider.RiderNameCompare());
	                        Collections.sort(uciTeams.proTourRiders, new Rider.RiderNameCompare());
	                        Collections.sort(uciTeams.continentalRiders, new Rider.RiderNameCompare());       
	                        
	                        Tracker.this.dispatchEvent("Tracker_UciTeamsLoaded");
	                        }
                    });
                    uciTourLoader.loadWithTourID(getUciTeamsID());			
                   
                }
            });
           
            uciVersionsManager.load();
            
            
        }
        return uciTeams;
        
    }		
    
 
    
    
    /**
     * True when outside coverage was recorded but has since lapsed.
     */
    public boolean subscriptionWasCoveredByOutside()
    {
    	return subscriptionCoveredByOutsideExpirationTime() > 0 &&  !subscriptionCoveredByOutside();	
    }
    
    
    public boolean subscriptionCoveredByOutside()
    {
    	return subscriptionCoveredByOutsideExpirationTime() > System.currentTimeMillis();
    }
    
    public long subscriptionCoveredByOutsideExpirationTime()
    {
        return UserDefaults.getInstance().getLong(SubscriptionCoveredByOutsideExpirationTimeKey, 0L);
    }
    
    /**
     * Setting the expiry applies it at once: a future time grants status 3 and the success event,
     * while a past or zero time sets 1 and sends Tracker_SubscriptionExpired.
     */
    public void setSubscriptionCoveredByOutsideExpirationTime(long value)
    {
    	UserDefaults.getInstance().setLong(SubscriptionCoveredByOutsideExpirationTimeKey, value);
        
        if (subscriptionCoveredByOutside())
        {
            setSubscriptionPurchaseStatus(3);

        	dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
        
            recordThatOutsideIsActive(true);
        }
        else        
        {
            setSubscriptionPurchaseStatus(1);

        	dispatchEvent(new Event("Tracker_SubscriptionExpired"));
            
            recordThatOutsideIsActive(false);
        }        
    	
    }
    
    
    /**
     * Fires Tracker_OutsideSubscriptionExpired only on the change from active to inactive, using
     * the stored previous value.
     */
    void recordThatOutsideIsActive(boolean active)
    {   
        boolean lasttime = UserDefaults.getInstance().getBoolean(SubscriptionCoveredByOutsideLastTimeKey, false);

        UserDefaults.getInstance().setBoolean(SubscriptionCoveredByOutsideLastTimeKey, active);
        
        if (lasttime && !active)
        {
            dispatchEventOnMainThread("Tracker_OutsideSubscriptionExpired");
        }
    }







	/**
	 * Created on the first call that finds a news URL in params or the style manager; with none,
	 * null is returned and the next call tries again.
	 */
	public AtomLoader getNewsAtomLoader() {
		if (atomLoader == null)
		{
			String atomUrl = getParamStringForKey("main_tab_atom_url", StyleManager.instance.valueForKeyWithDefault("main_tab_atom_url", ""));
			if (atomUrl.length() > 0)
			{
				String atomQuery = getParamStringForKey("main_tab_atom_query_string", "");
				long news_atom_delay = getParamLongForKey("main_tab_atom_delay", MainTabNewsItemDelay_Default);
				atomLoader = new AtomLoader();
				atomLoader.start(atomUrl, news_atom_delay, atomQuery);
			}
		}
		
		return atomLoader;
	}





	/**
	 * The config always comes from the bundled file.
	 */
	private String getConfigURL() {
		return "bundle://config.xml";
	}




	/**
	 * Always reports the result as not handled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

    /**
     * Routes each stage or course request to its loader; every event here carries a StageEvent.
     */
    class StageDataHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            StageEvent stageEvent = (StageEvent)e;

            if (e.type.equals("Stage_PlaysRequested"))
            {
                playsLoader.loadPlays(stageEvent.stage);
            }
            else if (e.type.equals("Stage_PlaysUnloaded"))
            {
                playsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ReportsRequested"))
            {
                reportsLoader.loadReports(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ReportsUnloaded"))
            {
                reportsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_PhotosRequested"))
            {
                photosLoader.loadPhotos(stageEvent.stage);
            }
            else if (e.type.equals("Stage_PhotosUnloaded"))
            {
                photosLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_VideosRequested"))
            {
                videosLoader.loadVideos(stageEvent.stage);
            }
            else if (e.type.equals("Stage_VideosUnloaded"))
            {
                videosLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_BreakInfosRequested"))
            {
                breakInfosLoader.loadBreakInfos(stageEvent.stage);
            }
            else if (e.type.equals("Stage_TimeTrialResultsRequested"))
            {
                timeTrialResultsLoader.loadTimeTrialResults(stageEvent.stage);
            }
            else if (e.type.equals("Stage_TimeTrialResultsUnloaded"))
            {
                timeTrialResultsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ResultsRequested"))
            {
            	resultsLoader.loadResults(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ResultsUnloaded"))
            {
            	resultsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_StandingsRequested"))
            {
                standingsLoader.loadStandingsForStage(stageEvent.stage);
            }
            else if (e.type.equals("Stage_StandingsUnloaded"))
            {
                standingsLoader.standingsUnloadedForStage(stageEvent.stage);
            }
            else if (e.type.equals("Course_RouteRequested"))
            {
            	tourLoader.routeRequested(stageEvent.stage);
            }
            else if (e.type.equals("Course_RouteUnloaded"))
            {
            	tourLoader.routeUnloaded(stageEvent.stage);
            }
        }
    }

    /**
     * Routes tour-level requests. Fantasy requests choose the template by tour year before loading
     * both the tour and season standings.
     */
    class TourDataHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("Tour_StandingsRequested"))
            {
                standingsLoader.usingNewFantasyStandings = usingNewFantasyStandings();
                standingsLoader.loadStandings();
            }
            else if (e.type.equals("Tour_StandingsRequestedForStage"))
            {
                standingsLoader.loadTourStandingsForStage((Stage)e.data);
            }
            else if (e.type.equals("Tour_StandingsUnloaded"))
            {
                standingsLoader.standingsUnloaded();
            }
            else if (e.type.equals("Tour_ProvisionalResultsRequested"))
            {
                provisionalResultsLoader.loadResults();
            }
            else if (e.type.equals("Tour_FantasyStandingsRequested"))
            {
                fantasyStandingsLoader.template = usingNewFantasyStandings() ? config.fantasyCategoriesStandingsTemplate : config.fantasyStandingsTemplate;
                fantasyStandingsLoader.loadStandings();
                fantasySeasonStandingsLoader.loadSeasonStandings();
            }
            else if (e.type.equals("Tour_TweetsRequested"))
            {
                twitterLoader.loadHandle("tweets");
            }
            else if (e.type.equals("Tour_TweetsUnloaded"))
            {
                twitterLoader.unloaded();
            }
            else if (e.type.equals("Tour_VideosRequested"))
            {
                tourVideosLoader.loadVideos();
            }
        }
    }

    /**
     * A returned purchase drops the status to 1 only when the manager no longer reports a valid
     * purchase; exceptions are swallowed.
     */
    private class SubscriptionReturnedListener implements IEventListener
    {
        public void handleEvent(Event e){
            try {
                if (!subscriptionPurchaseManager.purchaseOkay()) {
                    setSubscriptionPurchaseStatus(1);
                    dispatchEvent("Tracker_SubscriptionReturned");
                }
            }
            catch (Exception ex){
            }
        }
    }

    /**
     * Expiry dispatches its event before the status change, which is the opposite order from the
     * returned case.
     */
    private class SubscriptionExpiredListener implements IEventListener
    {
        public void handleEvent(Event e){
            try {
                if (!subscriptionPurchaseManager.purchaseOkay()) {
                    dispatchEvent("Tracker_SubscriptionExpired");
                    setSubscriptionPurchaseStatus(1);
                }
            }
            catch (Exception ex){
            }
        }
    }

    /**
     * A completed transaction sets status 3 only on success; the event is sent either way.
     */
    private class SubscriptionTransactionCompletedListener implements IEventListener
    {
        @SuppressLint("SuspiciousIndentation")
        public void handleEvent(Event e){
            if (subscriptionPurchaseManager.purchaseOkay()) {
                setSubscriptionPurchaseStatus(3);
            }
            dispatchEvent("Tracker_SubscriptionTransactionCompleted");
        }
    }

    private class SubscriptionPurchaseFailedListener implements IEventListener
    {
        public void handleEvent(Event e){
            dispatchEvent("Tracker_SubscriptionPurchaseFailed");
        }
    }

    /**
     * A restore marks a purchase as made this subscription year, which removes any free trial
     * offer.
     */
    private class SubscriptionRestoreSuccessfulListener implements IEventListener
    {
        public void handleEvent(Event e){
            setPurchaseHasBeenMadeAtSomePoint(true);
            dispatchEvent("Tracker_SubscriptionRestoreSuccessful");
        }
    }

    private class SubscriptionRestoreFailedListener implements IEventListener
    {
        public void handleEvent(Event e){
            dispatchEvent("Tracker_SubscriptionRestoreFailed");
        }
    }

    private class TodaysStageChangedListener implements IEventListener
    {
        public void handleEvent(Event e){
            todaysStageChanged();
        }
    }

    /**
     * Routes load-chain events to their steps, matching event types without regard to case.
     */
    class LoadingHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equalsIgnoreCase("Config_Error"))
            {
                configError();
            }
            else if (e.type.equalsIgnoreCase("Config_Loaded"))
            {
                configLoaded();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_Error"))
            {
                versionsManagerError();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_Loaded"))
            {
                versionsManagerLoaded();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_Updated"))
            {
                versionsManagerUpdated();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_UpdatingFile"))
            {
                versionsManagerUpdatingFile();
            }
            else if (e.type.equalsIgnoreCase("TourLoader_Error"))
            {
                tourError();
            }
            else if (e.type.equalsIgnoreCase("TourLoader_Loaded"))
            {
                tourLoaded();
            }
        }
    }

    /**
     * Hands loaded data to the stage carried in the event, cast to the type each loader produces.
     */
    class StageLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            Stage stage = ((StageEvent)e).stage;

            if (e.type.equals("GpsLoader_Gpsloaded"))
            {
                stage.riderGroupsLoaded((ArrayList)e.data);
            }
            else if (e.type.equals("PhotosLoader_PhotosLoaded"))
            {
                stage.photosLoaded((Photo.Photos)e.data);
            }
            else if (e.type.equals("PlaysLoader_PlaysLoaded"))
            {
                stage.playsLoaded((Play.Plays)e.data);
            }
            else if (e.type.equals("ReportsLoader_ReportsLoaded"))
            {
                stage.reportsLoaded((Report.Reports)e.data);
            }
            else if (e.type.equals("ResultsLoader_ResultsLoaded"))
            {
            	stage.resultsLoaded((Results)e.data);
            }
            else if (e.type.equals("TimeTrialResultsLoader_TimeTrialResultsLoaded"))
            {
                stage.timeTrialResultsLoaded((TimeTrialResults)e.data);
            }
            else if (e.type.equals("VideosLoader_VideosLoaded"))
            {
                stage.videosLoaded((Video.Videos)e.data);
            }
            else if (e.type.equals("BreakInfosLoader_BreakInfosLoaded"))
            {
                stage.breakInfosLoaded((BreakInfo.BreakInfos)e.data);
            }
            else if (e.type.equals("TourLoader_RouteLoaded"))
            {
            	stage.course.setRoute((CoursePoint[])e.data);
            }
        }
    }
}
