package com.welnetra.mobile.model;
import android.content.Context;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import java.util.ArrayList;
import java.util.Date;

// singleton
public class Tracker extends EventDispatcher {
	static private Tracker instance;
	public Context context;
	public String countryCode;

	public Config config = null;
	public Tour tour = null;
	
	public boolean userCanSeeOldTours = true;
	
	// simulate multi day free trials
	public boolean simulateTrialDays = false;
	
	// ignore subscriptions
	public boolean ignoreSubscriptions = false;
	
	public boolean userCanSeeNewsFree = true;
	public boolean userCanSeeRoutesFree = true;
	public boolean userCanSeeRidersFree = true;
	public boolean userCanSeeResultsFree = true;
	public boolean userCanSeeSummaryFree = false;
	public boolean userCanSeeInterviewsFree = false;
	public boolean userCanSeeVideosFree = false;
	public boolean userCanSeeTourVideosFree = false;
	public boolean userCanSeePhotosFree = false;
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
	public boolean stageWinsRequiresMega = false;
	
	public boolean loginRequired = false;
	public boolean liveUpdatesRequireLogin = false;
	
	private boolean hasInAppPurchases = false;

	private boolean liveUpdatesEnabled;
	
	
	StandingsLoader standingsLoader;
	ProvisionalResultsLoader provisionalResultsLoader;
	FantasyStandingsLoader fantasyStandingsLoader;
	ResultsLoader resultsLoader;
	PlaysLoader playsLoader;
	ReportsLoader reportsLoader;
	PhotosLoader photosLoader;
	VideosLoader videosLoader;
	TourVideosLoader tourVideosLoader;
	GpsLoader gpsLoader;
	TimeTrialResultsLoader timeTrialResultsLoader;

	boolean everythingHasLoaded;
	boolean paramsHasLoaded;
	boolean geoHasLoaded;
	boolean appParamsHasLoaded;
	
	boolean geoHadError;
	private PurchaseManager subscriptionPurchaseManager;
	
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
			tour.userCanSeeProvisionalResults = getParamBooleanForKey("userCanSeeProvisionalResultsFree", userCanSeeProvisionalResultsFree) || (liveUpdatesEnabled && (!provisionalResultsRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeRiderData = getParamBooleanForKey("userCanSeeRiderDataFree", userCanSeeRiderDataFree) || (liveUpdatesEnabled && (!riderDataRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeTimeInBreaks = getParamBooleanForKey("userCanSeeTimeInBreaksFree", userCanSeeTimeInBreaksFree) || (liveUpdatesEnabled && (!timeInBreaksRequiresMega || userCanSeeMegaFeature())) || basicSubscriptionPurchased();
			tour.userCanSeeDataReplay = getParamBooleanForKey("userCanSeeDataReplayFree", userCanSeeDataReplayFree) || (liveUpdatesEnabled && (!dataReplayRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeVirtualStandings = getParamBooleanForKey("userCanSeeVirtualStandingsFree", userCanSeeVirtualStandingsFree) || (liveUpdatesEnabled && (!virtualStandingsRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeAnalysis = getParamBooleanForKey("userCanSeeAnalysisFree", userCanSeeAnalysisFree) || (liveUpdatesEnabled && (!analysisRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeFantasy = getParamBooleanForKey("userCanSeeFantasyFree", userCanSeeFantasyFree) || (liveUpdatesEnabled && (!fantasyRequiresMega || userCanSeeMegaFeature()));
			tour.userCanSeeStageWins = getParamBooleanForKey("userCanSeeStageWinsFree", userCanSeeStageWinsFree) || (liveUpdatesEnabled && (!stageWinsRequiresMega || userCanSeeMegaFeature())) || basicSubscriptionPurchased();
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
	
	public boolean haveInitializedSubscriptionPurchase;

	// purchase status values: 3 = all features, 1 = no features
	private void initSubscriptionPurchasing() {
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
		
		if (basicSubscriptionEnabled() && getParamBooleanForKey("basicTurnsOffRouteRidersAndResults", false)) {
			userCanSeeResultsFree = false;
			userCanSeeRidersFree = false;
			userCanSeeRoutesFree = false;
		}
		// once they are free for too long, they have to pay
		if (getParamLongForKey("maxDaysOfFreeloading", 14) > 0 
				&& daysSinceFreeTrialExpired() > getParamLongForKey("maxDaysOfFreeloading", 14)) {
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
		if (getSponsorInfoValueForKey("banner")!=null && getSponsorInfoValueForKey("banner").equalsIgnoreCase("true")) {
			dispatchEvent("EnableAdvertising");
		}
		
		reportUpgradeStatus();
	}
	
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
			
			String url = instance.config.reportingURL + "/report_upgrade?upgrade="+upgrade
					+ "&country=" + countryCode;
			
			NetUtils.slurpURLInBackground(url, 10L, null);
			
		}
		catch (Exception e) {
			
		}
		
	}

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
	
	void addDateToCountedList(Date date) {
		String d = StringUtils.formatDate(date, "d/M/yy");
		String countedString = UserDefaults.getInstance().getString("dates_counted", "");
		countedString = StringUtils.appendWithSeparator(countedString, d, ", ");
		UserDefaults.getInstance().setString("dates_counted", countedString);
	}
	
	boolean isDateInCountedList(Date date) {
		String d = StringUtils.formatDate(date, "d/M/yy");
		String countedString = UserDefaults.getInstance().getString("dates_counted", "");
		String[] ids = StringUtils.csvToStringArray(countedString);
		for (int i=0; i<ids.length; i++)
			if (ids[i].equals(d))
				return true;
		return false;
	}
	


}
