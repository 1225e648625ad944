/*
 * Configures the tabbed app at startup and shows one-time alerts once it is ready.
 * onInitializeApplication sets the supported languages and the home activity class, picks which
 * home-page sections and feeds StyleManager includes, and sets on the shared Tracker and
 * application objects which features are free, included with pro, or need a mega subscription.
 * appReady then checks a series of Tracker params, each defaulting to false. Every alert it shows
 * is guarded by a UserDefaults flag that is written before the alert appears, so a later launch
 * that reads the flag skips that alert.
 */
package com.torrerel.app;

import air.com.thetourtracker.cntt.R;

import com.welnetra.mobile.activities.HomeActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.AboutTimeMachineFragment;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.NotificationHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class MainActivity extends MainTabsActivity
{
	@Override
    protected void onInitializeApplication() {
		// Called before every assignment below, so any value this hook sets on the same fields is
		// overwritten by the settings that follow.
		launchConfigStuffDoNotShip();
		
		// languages supported by the app
		Tracker.getInstance().appLanguagesString = "en,it,fr,es,de,nl,pt";
		
		// tour id used by the time machine
		AboutTimeMachineFragment.tdf2024 = 978;
		
		// Assigns a field not declared in this class, choosing HomeActivity as the home screen.
		homeActivityClass = HomeActivity.class;

		// Each StyleManager flag turns one home-page section on or off; the sections set false are
		// left out of the home page.
		StyleManager.instance.setBoolean(StyleManager.IncludeRaceCalendarInHome, true);
		StyleManager.instance.setBoolean(StyleManager.IncludeRaceDataInHome, true);
		StyleManager.instance.setBoolean(StyleManager.IncludeStageVideosInHome, false);
		StyleManager.instance.setBoolean(StyleManager.IncludeTourVideosInHome, false);
		StyleManager.instance.setBoolean(StyleManager.IncludeFeaturedContentInHome, true);
		StyleManager.instance.setBoolean(StyleManager.IncludePartnerInHome, true);
		StyleManager.instance.setBoolean(StyleManager.IncludeWorldBicycleReliefInHome, true);
		StyleManager.instance.setBoolean(StyleManager.IncludeUpgradesInHome, true);
		StyleManager.instance.setBoolean(StyleManager.IncludeCoffeeInHome, true);
		
		StyleManager.instance.setBoolean(StyleManager.IncludeShareInHome, false);
		StyleManager.instance.setBoolean(StyleManager.IncludeGuideInHome, false);
		
		// feeds for home page
		StyleManager.instance.setBoolean(StyleManager.IncludeCyclingNewsInHome, true);
		StyleManager.instance.setBoolean(StyleManager.IncludeFantasyCyclingInHome, false);
		
		// Uses a literal key rather than a StyleManager constant, so it must match whatever string
		// the reader of this flag looks up.
		StyleManager.instance.setBoolean("useIconsForVideos", true);
				
		application.showTeamOrProInRaceList = true;
		application.showLiveOrNotInRaceList = false;
		
		getTracker().userCanSeeOldTours = true;
		
		application.giveFreeloadersOneMoreTrial = false;

		// features a pro user can see without an extra purchase
		getTracker().proUserCanSeeRoutesFree = true;
		getTracker().proUserCanSeeRidersFree = true;
		getTracker().proUserCanSeeResultsFree = true;
		
		getTracker().userCanSeeTourVideosFree = true;

		// features a free user can see
		getTracker().userCanSeeProvisionalResultsFree = false;
		getTracker().userCanSeeSummaryFree = false;
		getTracker().userCanSeeInterviewsFree = false;
		getTracker().userCanSeeVideosFree = false;
		getTracker().userCanSeePhotosFree = false;

		getTracker().userCanSeeCommentaryFree = false;

		getTracker().userCanSeeRiderDataFree = false;
		
		getTracker().userCanSeeTimeInBreaksFree = false;

		getTracker().userCanSeeVideoReplayFree = false;

		getTracker().userCanSeeLiveVideoFree = false;

		getTracker().userCanSeeTimeTrialResultsFree = false;

		getTracker().userCanSeeGpsFree = false;
		getTracker().userCanSeeDataReplayFree = false;
		getTracker().userCanSeeVirtualStandingsFree = false;

		getTracker().userCanSeeAnalysisFree = false;

		// features that require a mega subscription
		getTracker().analysisRequiresMega = false;
		// Of the mega flags set here, only data replay and fantasy are true.
		getTracker().dataReplayRequiresMega = true;
		getTracker().virtualStandingsRequiresMega = false;
		getTracker().riderDataRequiresMega = false;
		
		getTracker().fantasyRequiresMega = true;
		
		getTracker().provisionalResultsRequiresMega = false;

		getTracker().timeInBreaksRequiresMega = false;

		// Advertising is turned off both while a trial runs and after a purchase.
		application.disableAdvertisingDuringTrial = true;
		application.disableAdvertisingWithPurchase = true;
		
		NotificationHelper.setIncludeTagInOptions("tag_race_added_to_app", true);
		
		application.sayLoadingSeasonData = true;
		
		// ad targeting
		Tracker.getInstance().getDebugParams().setValue("dfpAdKeywords", "tour de france,cycling,bicycling,bike racing,road cycling,pro cycling,road bikes,road bike,bikes,bike,cycling clothing,cycling shoes,cycling gear");
		// Sets the ad content URL in the same Tracker debug params as the keyword list above.
		Tracker.getInstance().getDebugParams().setValue("dfpAdContentURL", "http://cyclingnews.com");
		
	}
	
	@Override
	protected void onDebugApplication() {
	}
	
	/**
	 * hook for local test configuration, empty in shipped builds
	 */
	private void launchConfigStuffDoNotShip() {
	}
	

	
	@Override 
	public void appReady() {
		
		// The feature alert is shown only when the server param is present and true; the other
		// blocks below follow the same pattern.
		if (Tracker.getInstance().getParamBooleanForKey("alertUserAboutNewFeatures", false)) {
			// The key is the prefix with the app name appended, so each app built on this code
			// keeps its own flag.
			String version = "ask_about_new_features_version_" + getTracker().getAppName();
			// Defaults to true, so a missing key shows the alert; the flag is set to false before
			// the alert is shown.
			if (UserDefaults.getInstance().getBoolean(version, true)) {
				UserDefaults.getInstance().setBoolean(version, false);
				// The $NAME$ and $VERSION$ placeholders are replaced in pairs by the app name and
				// the running app version.
				Alert.showYesNoAlert(this, ResourceUtils.getResourceString(R.string.new_version_new_features, 
						new String[] {"$NAME$", "$VERSION$"}, new String[] {getResourceString(R.string.app_name), BaseApplication.getInstance().getAppVersion()}),
				new IEventListener() {
					@Override
					public void handleEvent(Event event) {
						// Only Yes navigates; any other event from the alert just dismisses it.
						if (event.type.equals(Alert.YesClicked)) {
							MainActivity.this.navigateToPath("more/new_app_features");
						}
					}
				});
			}
		}
		
		if (Tracker.getInstance().getParamBooleanForKey("alertUserAboutAndroidPricing", false)) {
			if (Tracker.getInstance().proOrMegaSubscriptionPurchased()) {
				// Reached only for users who bought pro or mega, and only while the flag is still
				// unset.
				if ( ! UserDefaults.getInstance().getBoolean("AlertUserAboutAndroidPricing", false)) {
					UserDefaults.getInstance().setBoolean("AlertUserAboutAndroidPricing", true);
					Alert.showAlert(this, R.string.alert_price_increase);
				}
			}
		}

		// remember whether the user had pro (but not mega) at the first launch of the year
		if (UserDefaults.getInstance().getBoolean("firstLaunchOfYear", true)) {
			UserDefaults.getInstance().setBoolean("firstLaunchOfYear", false);
			// True only when pro was bought and mega was not: pro=true and mega=false stores true,
			// while pro=true and mega=true stores false.
			UserDefaults.getInstance().setBoolean("userHadProAtStartOfYear", Tracker.getInstance().proSubscriptionPurchased() && !Tracker.getInstance().megaSubscriptionPurchased());
		}
		
		if (Tracker.getInstance().getParamBooleanForKey("proTeamTrialEnabled", false)) {
			if (UserDefaults.getInstance().getBoolean("userHadProAtStartOfYear", false)) {
				if (!UserDefaults.getInstance().getBoolean("proTeamTrialOffered", false)) {
					UserDefaults.getInstance().setBoolean("proTeamTrialOffered", true);
					// Uses 14 days when the param is absent; the variable is final so that the
					// listener below can capture it.
					final int days = Tracker.getInstance().getParamIntForKey("proTeamTrialDays", 14);
					// $COUNT$ in the offer text is replaced by the day count.
					Alert.showAlert(this, ResourceUtils.getResourceString(R.string.pro_team_trial_offer,"$COUNT$",days),
						new IEventListener() {
							@Override
							public void handleEvent(Event event) {
								// The listener does not check the event type, so any event from
								// the alert records the offered days and the current time and then
								// reloads the Tracker.
								Tracker.getInstance().setDaysOfProTeamTrialOffered(days);
								Tracker.getInstance().setTimeProTeamTrialOffered(System.currentTimeMillis());
								Tracker.getInstance().reload();
							}
						});
				}
			}
		}
		
		if (Tracker.getInstance().getParamBooleanForKey("alertUserAboutTimeMachine", false)) {
			if ( ! UserDefaults.getInstance().getBoolean("AlertUserAboutTimeMachine", false)) {
				UserDefaults.getInstance().setBoolean("AlertUserAboutTimeMachine", true);
					Alert.showYesNoAlert(this, R.string.time_machine_first_time_alert,
						new IEventListener() {
							@Override
							public void handleEvent(Event event) {
								if (event.type.equals(Alert.YesClicked)) {
									// Switches to tour 978, the same id assigned to
									// AboutTimeMachineFragment.tdf2024 above, and opens the
									// time-machine path for stage 4 at km 100.
									MainActivity.this.switchToTourAndNavigateToPath(978L, "timemachine/stage/4/km/100");
								}
							}
						});
			}
		}
		
		if (Tracker.getInstance().getParamBooleanForKey("alert_user_about_home_page", false)) {
			if ( ! UserDefaults.getInstance().getBoolean("AlertUserAboutHomePage", false)) {
				UserDefaults.getInstance().setBoolean("AlertUserAboutHomePage", true);
				Alert.showAlert(this, R.string.home_first_time_alert);
			}
		}
		
		if (Tracker.getInstance().getParamBooleanForKey("alert_user_about_translated_english", false)) {
			Tour tour = Tracker.getInstance().tour;
			if ((tour != null) && tour.hasFeature("hasStageCommentary")) {
				// The key includes the tour id, so the alert is shown once per tour rather than
				// once per install.
				String key = "AlertUserAboutTranslatedEnglish_tour_"+tour.tour_id;
				if (!UserDefaults.getInstance().getBoolean(key, false)) {
					UserDefaults.getInstance().setBoolean(key, true);
					// The message comes from a param, with built-in fallback text; $TOUR$ is
					// replaced by the tour name.
					Alert.showAlert(this, 
							Tracker.getInstance().getParamStringForKey("alert_user_about_translated_english_message",
								"Welcome to our bonus coverage of $TOUR$. Live commentary for this race is provided by our Italian reporter translated via Google. We hope you enjoy his passion for cycling - and the often humorous translations!")
							.replace("$TOUR$", tour.name));
				}	
			}
		}
		
		if (Tracker.getInstance().getParamBooleanForKey("alert_user_about_no_live_data", false)) {
			Tour tour = Tracker.getInstance().tour;
			// Applies only when a current tour exists and it has no live coverage.
			if ((tour != null) && ! tour.hasLiveCoverage) {
				String key = "AlertUserAboutNoLiveData_tour_"+tour.tour_id;
				if (!UserDefaults.getInstance().getBoolean(key, false)) {
					UserDefaults.getInstance().setBoolean(key, true);
					// StringHelper.replaceCommon fills the resource text's placeholders from the
					// tour; the third argument is passed as null.
					Alert.showAlert(this,StringHelper.replaceCommon(this.getResourceString(R.string.welcome_no_live_race), tour, null));
				}
			}
		}
		
	}
	
}
