package com.welnetra.mobile.model;
import android.app.Activity;
import android.content.Context;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.ArrayList;

public class Tracker extends EventDispatcher {
	public static boolean sDebug;

	public Context context;

	public String countryCode;

	boolean geoHadError;

	boolean geoHasLoaded;

	boolean hasBeenDeactivated;

	public boolean haveInitializedSubscriptionPurchase;

	private String region;

	boolean reloadHasBeenRequested;

	public String stateCode;

	public Config config = null;

	public Tour tour = null;

	public boolean geoOkay = false;

	int numMarkersPassedDuringReplay = 0;

	public int videoPurchaseStatus = 0;

	private String language = "en";

	private String appName = "";

	private boolean lastFantasyRegistrationValue = false;

	private boolean lastOfficialFantasyRegistrationValue = false;

	private boolean haveInitializedFantasyRegistrationValue = false;

	private KeyValueDictionary debugParams = new KeyValueDictionary();

	private boolean updatesStoppedReported = false;

	private long lastUpdateTime = 0;

	private boolean hasInAppPurchases = false;

	private long replayTime;

	VersionsManager versionsManager;
	FantasyStandingsLoader fantasySeasonStandingsLoader;
	KeyValueDictionary params;
	KeyValueDictionary appParams;
	GeoChecker geoChecker;
	boolean paramsHasLoaded;

	private PurchaseManager videoPurchaseManager;

	private PurchaseManager subscriptionPurchaseManager;

	private void checkForUpdatedSeasonStandings() {
		if (fantasySeasonStandingsLoader != null) {
			fantasySeasonStandingsLoader.setSeasonStandingsTimestamp(
					getParamLongForKey("fantasy_season_standings_timestamp", 0));
		}
	}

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

	private void updateSbsStreamID() {
		String streamID = getGoogleDaiLiveAssetKey();
		if (streamID != null && streamID.length() > 0) {
			Analytics.initSBS(streamID);
		}
	}

	public KeyValueDictionary getDebugParams() {
		return debugParams;
	}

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

	private String getIntermediateKey(Stage stage, String climbOrSprint, int number) {
		return "stage_" + stage.getKeyNumber() + "_" + climbOrSprint + "_" + number;
	}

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

				String[] resultsArray = resultsString.split(",");

				int position = 1;
				for (String pair : resultsArray) {
					String[] bibTime = pair.split("=");
					String bib = bibTime[0];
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
		for (String key : UserDefaults.getInstance().keysInOrderAdded()) {
			if (key.contains("Config_")) {
				badKeys.add(key);
			}
		}

		// Remove ones for which we now have current parameter values

		for (String key : params.keysInOrderAdded()) {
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

	public void setNonEmptyDefaultFromParam(String key) {
		String value = getParamStringForKey(key, "");
		if (value.length() > 0) {
			UserDefaults.getInstance().setDefault(key, value);
		} else {
			UserDefaults.getInstance().deleteKey(key);
		}
	}

	public String getNonEmptyUserDefault(String key, String defaultValue) {
		String value = UserDefaults.getInstance().getString(key, "");
		if (value.length() > 0) {
			return value;
		}
		return defaultValue;
	}

	private boolean usingNewFantasyStandings() {
		int tourYear = DateUtils.getYear(tour.date);
		return (tourYear >= 2025);
	}

	private void resetServerIssues() {
		lastUpdateTime = System.currentTimeMillis();
	}

	private void lookForServerIssues() {
		if (hasBeenDeactivated) {
			return;
		}

		if (lastUpdateTime == 0) {
			return;
		}

		long now = System.currentTimeMillis();

		boolean shouldCheckForUpdates = false;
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

		long maxDelayMillis = getParamLongForKey("show_updates_stopped_max_delay_seconds", 600) * 1000;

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

	private boolean haveInitializedVideoPurchase;

	private GeoForVideoPurchaseHandler geoForVideoPurchaseHandler;

	public void videoAuthorizedWithoutPurchase() {
		UserDefaults.getInstance().setBoolean("VideoAuthorizedWithoutPurchase", true);
		setVideoPurchaseStatus(3);
		dispatchEvent(new Event("Tracker_VideoPurchaseCompleted"));
	}

	public boolean hasPurchases() {
		return hasInAppPurchases;
	}

	public void restorePurchases() {
		videoPurchaseManager.restorePurchases();
		subscriptionPurchaseManager.restorePurchases();
	}

	class GeoForVideoPurchaseHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			String eventType = event.type;
			if (eventType.equals("GeoChecker_Loaded")) {
				updateVideoPurchaseRules();
			}
		}
	}

	public void setVideoPurchaseStatus(int videoPurchaseStatus) {
		if (sDebug) {
			LogUtils.log("Tracker.videoPurchaseStatus: " + videoPurchaseStatus);
		}

		this.videoPurchaseStatus = videoPurchaseStatus;
		dispatchEvent(new Event("Tracker_VideoPurchaseUpdated"));
	}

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

	public KeyValueDictionary getSponsorInfo() {
		if (region == null) {
			return null;
		}

		String keyBase = "sponsor_info_$REGION$";
		String key = keyBase.replace("$REGION$", region);

		String data = getParamStringForKey(key, "");

		return StringUtils.dictionaryFromInfoString(data);
	}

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
}
