package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.EventDispatcher;

/**
 * Holds only constants. Most are string keys, and by this file's pattern a key X has its fallback
 * in X_Default, typed boolean, int, long or String to match what reading X yields. The string
 * value, not the field name, is what gets matched. Renaming a field is harmless, but editing a
 * value stops it matching anything already stored or sent under the old string.
 */
public class Tracker extends EventDispatcher {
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
    /**
     * Default count of minutes, 30, for the key named on the line above.
     */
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
     * Private delays used only inside this class. Values here are plain numbers with no unit
     * written down, so keep any new delay in the same unit as its neighbours.
     */
    private static final long NotRacingDelay = 120;
    private static final long NotLiveDelay = 300;
    private static final long NoLiveDataDelay = 300;
    /**
     * 60 * 60 = 3600, which is 12 times NotLiveDelay (300) and 30 times NotRacingDelay (120).
     */
    private static final long DeactivatedDelay = 60 * 60;
    /**
     * 180 lies between NotRacingDelay (120) and NotLiveDelay (300).
     */
    private static final long ConserveBatteryDelay = 180;

    /**
     * Both are zero, while the initial timeouts below are 15. The first load and later loads
     * therefore use different limits.
     */
    private static final long PARAMS_TIMEOUT = 0;
    private static final long APP_PARAMS_TIMEOUT = 0;

    /**
     * 15 applies to the first request, while PARAMS_TIMEOUT and APP_PARAMS_TIMEOUT above, both 0,
     * cover the rest.
     */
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
    /**
     * Default of 4 for LaunchUrlDelayHoursKey, paired with the delay type "stage" below.
     */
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
     * "KEYNUMBER" is a literal token inside the value, so this string is a template and not a
     * usable key until the token is replaced. GoogleDaiLiveAssetKey below is the plain key without
     * the token.
     */
    public static final String GoogleDaiLiveAssetKey_Pattern = "google_dai_live_asset_key_stage_KEYNUMBER";
    public static final String GoogleDaiLiveAssetKey = "google_dai_live_asset_key";
    public static final String GoogleDaiLiveIuValue = "google_dai_live_iu_value";
    public static final String HighlightFavoriteRidersKey = "highlight_favorite_riders";
    public static final boolean HighlightFavoriteRidersKey_Default = true;

    public static final String GeneralChatURL = "general_chat_url";
    public static final String Fantasy_ChatURL = "fantasy_chat_url";
    public static final String Fantasy_Terms_URL = "fantasy_terms_url";

    public static final String FoceEnglishChanged = "FoceEnglishChanged";
    public static final String DeactivateAppDuringVideo = "deactivate_app_during_video";
    public static final boolean DeactivateAppDuringVideo_Default = false;
    public static final String ForceReloadTimestampKey = "forceReloadTimestamp";
    public static final String AdjustUpdateRateForLive = "adjustUpdateRateForLive";


    /**
     * These key values carry a "ProfileFragment." prefix, unlike the other keys here. The full
     * string, including the dot, is what must match when the value is stored or read.
     */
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
    /**
     * Month, then day, then a two-digit year, with month and day not padded to two digits.
     * Whatever formats with this pattern gets that order unless the ReportUpgradeStatusFormat
     * value overrides it.
     */
    public static final String ReportUpgradeStatusFormat_Default = "M/d/yy";
    public static final String ReportUpgradeStatus = "reportUpgradeStatus";
    public static final boolean ReportUpgradeStatus_Default = false;


    public static final String PromptUserToSwitchTourFromNotification = "promptUserToSwitchTourFromNotification";
    public static final boolean PromptUserToSwitchTourFromNotification_Default = true;

    public static final String ForceUserToSwitchTourFromNotification = "forceUserToSwitchTourFromNotification";
    public static final boolean ForceUserToSwitchTourFromNotification_Default = false;

    public static final String AdjustRiderGroupsFromTimestamp = "adjustRiderGroupsFromTimestamp";
    public static final boolean AdjustRiderGroupsFromTimestamp_Default = true;

    /**
     * "USERID" is a literal token inside the key, so the stored string is a template rather than a
     * single key.
     */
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
     * These three fields and FreeTrialLength are not final, so they can be reassigned at run time.
     * Other classes then read the current value, not a constant fixed when they were built.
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
     * Not final, unlike FreeHoursOnFirstDay beside it, so its value can change at run time.
     */
    public static String FreeTrialLength = "freeTrialLength";
    public static final String FreeHoursOnFirstDay = "freeHoursOnFirstDay";
    public static final long FreeHoursOnFirstDay_Default = 0;

    public static final String GiveFreeloadersOneMoreTrial = "giveFreeloadersOneMoreTrial";
    public static final String GiveFreeloadersOneMoreTrialAfterHowManyDays = "giveFreeloadersOneMoreTrialAfterHowManyDays";
    public static final boolean GiveFreeloadersOneMoreTrial_Default = false;
    /**
     * Both freeloader defaults are 14, like ProTeamTrialDays_Default.
     */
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
     * Like the other templates in this class, "KEYNUMBER" must be replaced before the key is
     * looked up. Changing the token's spelling here breaks every replacement that searches for it.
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
    /**
     * "TEAMID" is a literal token inside the key, so this string is a template rather than a
     * single key.
     */
    public static final String Fantasy_TeamBanned = "fantasy_banned_TEAMID";
    public static final String Fantasy_SeasonAverageMinRaces = "fantasy_season_average_min_races";
    public static final int Fantasy_SeasonAverageMinRaces_Default = 5;

    /**
     * "VALUE" is a literal token inside this string, not a key in its own right. Replacing it with
     * a category name gives the keys below. For example, VALUE replaced by "GrandTour" gives
     * exactly "fantasy_include_category_GrandTour". Any new category constant has to keep that
     * exact spelling to match the template.
     */
    public static final String Fantasy_IncludeCategoryTemplate = "fantasy_include_category_VALUE";
    /**
     * Each of these equals Fantasy_IncludeCategoryTemplate with VALUE replaced by the category
     * name shown.
     */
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
    /**
     * 0 is ReplayMessageType_DistanceToGo, so the default shows distance to go.
     */
    public static final int ReplayMessageTypeKey_Default = 0;
    /**
     * Must equal the number of ReplayMessageType_ values below, which run from 0 to 3 without
     * gaps. Cycling with (type + 1) % 4 takes 3 back to 0. Adding a type means raising this count,
     * or the new value is never reached.
     */
    public static final int ReplayMessageType_NumValues = 4;
    public static final int ReplayMessageType_DistanceToGo = 0;
    public static final int ReplayMessageType_Distance = 1;
    public static final int ReplayMessageType_TimeEllapsed = 2;
    public static final int ReplayMessageType_TimeOfDay = 3;
    public static final String ReplayMessageTypeChanged = "Tracker_ReplayMessageTypeChanged";

    /**
     * 30000 for 30 seconds means this value is in milliseconds. Convert before comparing it with
     * the other time constants in this class.
     */
    private static final long ReplayMinimumTimeChange = 30000; //30 seconds
    public static final String PrerollBlackoutDistanceToGo = "prerollBlackoutDistanceToGo";
    public static final long PrerollBlackoutDistanceToGo_Default = 2;

}
