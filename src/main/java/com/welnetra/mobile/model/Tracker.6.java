package com.welnetra.mobile.model;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.Arrays;

/**
 * Holds app-wide settings kept in UserDefaults, plus load state. Most setters persist the value
 * and then dispatch a named event for listeners.
 */
public class Tracker extends EventDispatcher {
	public static boolean sDebug;
	public static boolean sDebugLoad;
	public Config config = null;
	public Tour tour = null;
	public boolean configLoaded = false;
	public boolean adjustUpdateRateForLive = true;
	public boolean disableDataReplay = false;
	public boolean replayEnabled;
	private String[] appLanguages = new String[0];
	private String language = "en";
	private String forcedLanguage = "";
	private long originalVersionsDelay = 0;
	
	VersionsManager versionsManager;
	PlaysLoader playsLoader;
	boolean hasBeenDeactivated;
	boolean everythingHasLoaded;
	boolean paramsHasLoaded;
	boolean appParamsHasLoaded;
	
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
	
	public void setIncludeHomeTab(boolean value) {
		// Tab setters return early when nothing changes, so UpdateMainTabs fires only on a real
		// change.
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

	public boolean getAnimateRiderGroups() {
		return UserDefaults.getInstance().getBoolean("simulateGpsOnClient", true);
	}
	
	public void setAnimateRiderGroups(boolean value) {
		UserDefaults.getInstance().setBoolean("simulateGpsOnClient", value);
		// The effective flag is true only if the server param also allows client-side simulation.
		Stage.animateRiderGroups = value && getParamBooleanForKey("simulateGpsOnClient", true);
	}

    public boolean getHideTimeTrialStarters() {
        return UserDefaults.getInstance().getBoolean("hide_starters", true);
    }

    public void setHideTimeTrialStarters(boolean value) {
        UserDefaults.getInstance().setBoolean("hide_starters", value);
        // The event fires even when there is no tour. Stages are updated after listeners are told.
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
	
	public void setTimeMachineVCR(boolean value) {
		UserDefaults.getInstance().setBoolean("time_machine_vcr", value);
		// Every toggle resets replay speed to 1.0 before listeners are notified.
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

    public void setSortRiderGroupsByTeam(boolean value) {
        UserDefaults.getInstance().setBoolean("sort_rider_groups_by_team", value);
        // Stages are updated before the event, so listeners see the new order.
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
	
	public boolean getUseNewLivePage() {
		// A stored user choice always wins. The server param only supplies the default when
		// nothing is stored.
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
	
	public String getForcedLanguage() {
		// Force English overrides any forced language.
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
	
	public void setConserveBattery(boolean value) {
		UserDefaults.getInstance().setBoolean("conserve_battery", value);
		updateVersionsDelay();
	}
	
	public boolean getDefineTodayInUserTimeZone() {
		return UserDefaults.getInstance().getBoolean("define_today_in_user_timezone", false);
	}
	
	public void setDefineTodayInUserTimeZone(boolean value) {
		UserDefaults.getInstance().setBoolean("define_today_in_user_timezone", value);
		// The static flag must be set before the today's stage is recomputed, so the recomputation
		// uses the new rule.
		Tour.sDefineTodayInUserTimeZone = value;
		if(tour!=null) {
			tour.updateTodaysStage();
		}
	}
    
    public String getUserSelectedLanguage() {
        String explicitLanguage = UserDefaults.getInstance().getString("userSelectedLanguage", "");

        // An empty stored value counts as no choice, the same as a missing key.
        if (explicitLanguage.length() <= 0) {
            return null;
        }
        return explicitLanguage;
    }

    public void setUserSelectedLanguage(String value) {
        // Null and empty both clear the choice, so the getter returns null afterwards.
        if (value == null || value.length() == 0) {
            UserDefaults.getInstance().deleteKey("userSelectedLanguage");
        } else {
            UserDefaults.getInstance().setString("userSelectedLanguage", value);
        }
        // The reload happens even when the value is unchanged.
        reloadKeepMoreTabActive();
    }
	
	public boolean getUseTranslatedLanguages() {
		return UserDefaults.getInstance().getBoolean("use_translated_languages", true);
	}
	
	public void setUseTranslatedLanguages(boolean value) {
		UserDefaults.getInstance().setBoolean("use_translated_languages", value);
		// With no tour there is no language to compare, so only the setting is stored.
		if (tour == null) {
			return;
		}
		
		String languageToUse = getLanguageToUse();
		// This compares languages null-safely and ignores case. Plays are reloaded only when the
		// effective language differs from the one they were loaded with. It relies on playsLoader
		// being set whenever tour is.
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
	 * Returns the array's own spelling of the device language. It returns null for English, for no
	 * tour, or when there is no match.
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
	 * Reporter languages come first, then translated ones. Duplicates are kept.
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
	 * Needs a non-null tour, since tour is read directly. Priority order: a user choice that the
	 * tour offers, then the device language among reporter languages, then among translated
	 * languages if allowed, then the first app language, then the first reporter language, and
	 * finally "en". For example, with reporter {en, fr}, translated {de}, device "de", translated
	 * languages off and no app languages, the result is "en" from the reporter list.
	 */
	public String getLanguageToUseEnglishRequired() {
		String[] tourLanguages = getTourLanguages();

		// contains() uses equals, so this match is case-sensitive, unlike getTranslatedLanguage.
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
	
	private void updateVersionsDelay() {
		// config is still null before the config loads, so nothing can be computed yet.
		if (!configLoaded) {
			return;
		}
		
		if (originalVersionsDelay == 0) {
			originalVersionsDelay = config.versionsDelay;
		}
		
		long tokenDelay = UserDefaults.getInstance().getLong("versions_manager_delay", 0);
		long conserveBatteryDelay = getConserveBattery() ? 180 : 0;						/*	3 minutes	*/
		long hasBeenDeactivatedDelay = hasBeenDeactivated ? 3600 : 0;					/*	If we've been deactivated then 60min delay/retry loop */

		// The baseline always wins as a lower bound, so the user, battery and deactivation delays
		// can only lengthen polling. With a baseline of 30, no stored delay, battery saving on and
		// not deactivated, this gives max(30, 180, 0) = 180.
		long delay = Math.max(originalVersionsDelay, Math.max(Math.max(tokenDelay, conserveBatteryDelay), hasBeenDeactivatedDelay));
		boolean adjustForLive = getParamBooleanForKey("adjustUpdateRateForLive", adjustUpdateRateForLive);
		if (tour != null && adjustForLive) {
			long initialLoadDelay = (tour.todaysStage != null) ? 0 : 300;

			long now = System.currentTimeMillis();
			// There is no upper bound on the time, so this stays true from an hour before the
			// start until the stage has results, including while it is running.
			boolean inOneHourPriorToStageStart = (tour.todaysStage != null && now > (tour.todaysStage.startTime - 3600000) && !tour.todaysStage.hasResults()) ? true : false;
			long oneHourPriorToStageLoadDelay = 120;
			if (inOneHourPriorToStageStart) {
				oneHourPriorToStageLoadDelay = 0;
			}

			long liveLoadDelay = userCanSeeLiveData() ? 0 : 300;
		
			// Any single reason to slow down wins. For example, a delay of 30 with no stage today
			// gives 300. So does a user who cannot see live data.
			long maxDelay = Math.max(delay, Math.max(initialLoadDelay, Math.max(oneHourPriorToStageLoadDelay, liveLoadDelay)));
			// Near the finish (between 0 and 5 distance to go), the chosen delay is halved. With
			// maxDelay 30, polling drops to 15.
			if (inOneHourPriorToStageStart && tour.todaysStage.distanceToGo < 5.0 && tour.todaysStage.distanceToGo > 0) {
				maxDelay = (maxDelay / 2);
			}
			delay = maxDelay;
		}
		
		// Halving a delay of 1 gives 0 by integer division. This restores the baseline instead of
		// a zero delay.
		if (delay == 0) {
			delay = originalVersionsDelay;
		}
		
		// setDelay is called only when the value actually changes.
		if (delay != config.versionsDelay) {
			config.versionsDelay = delay;
			versionsManager.setDelay(delay);
		}
	}
	
	private void appParamsError() {
		if (sDebug) LogUtils.log("Tracker.appParamsError");
		// A failed load still counts as loaded, so it cannot block the tour-loaded announcement.
		appParamsLoaded();
	}
	
	private void appParamsLoaded() {
		if (sDebugLoad) LogUtils.log("Tracker.appParamsLoaded");
		
		// This guard makes repeated load or error callbacks trigger only one announcement attempt.
		if (appParamsHasLoaded) {
			return;
		}
		
		appParamsHasLoaded = true;
		tryToAnnounceTourLoaded();
	}
	
	private void appParamsChanged() {
		if (!everythingHasLoaded) {
			return;
		}
		paramsChanged();
	}
	
	private void paramsError() {
		if (sDebug) LogUtils.log("paramsError");
		// As with app params, an error counts as loaded so startup can finish.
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
	
	private void thingsThatOriginalParamsLoadedDid() {
		checkForCancellations();
		checkGeoChecker();
		checkForSponsorRegion();
		initPurchases();
		// paramsChanged returns early unless everythingHasLoaded is already set.
		paramsChanged();
	}
	
	private void paramsChanged() {
		// Every step below reads tour and the params, so nothing runs until the full load has
		// completed.
		if (!everythingHasLoaded) {
			return;
		}
		
		checkForCancellations();
		copyConfigParamsToDefaults();
		checkForStageFinishTimes();
		updateVersionsManagerDelayFromParams();
		checkParamsForDNF();
		// disableDataReplay overrides the server param.
		replayEnabled = !disableDataReplay && getParamBooleanForKey("replayEnabled", true);
		tour.fantasyCyclingEnabled = getParamBooleanForKey("fantasy_enabled_for_tour", true);
		tour.fantasySeasonAverageMinRaces = getParamIntForKey("fantasy_season_average_min_races", 5);
		// The key carries the language code, for example "tour_preview_fr".
		tour.setPreview(getParamStringForKey("tour_preview_" + "LANGUAGE".replace("LANGUAGE", getLanguageToUse()), ""));
		updateSbsStreamID();
		lookForIntermediateResults();
		updateLiveUpdatesEnabled();
		updateFantasyRegistration();
		// Animation needs both the user setting and the server param, matching
		// setAnimateRiderGroups.
		Stage.animateRiderGroups = getAnimateRiderGroups() && getParamBooleanForKey("simulateGpsOnClient", true);
		Stage.adjustRiderGroupsFromTimestamp = getParamBooleanForKey("adjustRiderGroupsFromTimestamp",true);
		Stage.timeMachineUseOldFinishTimeCode = getParamBooleanForKey("timeMachineUseOldFinishTimeCode",false);
		Tour.selectSecondStageOfDayMinutesBefore = getParamLongForKey("SelectSecondStageOfDayMinutesBefore",60);
		checkForReloadRequest();
		checkForUpdatedSeasonStandings();
		dispatchEvent("Tracker_ParamsChanged");
	}

}
