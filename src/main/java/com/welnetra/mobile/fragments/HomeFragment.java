/*
 * Builds the home screen list of this cycling app from the shared Tracker state, in up to six
 * sections: a race calendar, data for the current tour and stage, tour videos, featured links,
 * news and fantasy season standings. Every path ends in update(), which rebuilds the whole item
 * list and installs a new adapter. It is called on many triggers: Tracker, tour, stage and news
 * loader events, a change of the current tour or stage, and an hourly timer that catches the
 * calendar window moving to the next day. Each section is gated twice, by availableInHome (app
 * style value, overridable by a Tracker parameter) and usually by the user's own Tracker setting.
 * Listeners are attached to the current tour and stage when they are set and detached when they
 * are replaced or the fragment is destroyed.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.adapters.AtomItemArrayAdapter;
import com.welnetra.mobile.adapters.ToursArrayAdapter;
import com.welnetra.mobile.adapters.VideoArrayAdapter;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.AtomItem;
import com.welnetra.mobile.model.AtomLoader;
import com.welnetra.mobile.model.FantasyStandings;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public class HomeFragment extends BaseListFragment {
	/**
	 * True once updateListener is registered on the news AtomLoader, so update() registers it only
	 * once and onDestroy knows whether it must remove it.
	 */
	private boolean listeningToAtomLoader;
	/**
	 * Created lazily on the first update that shows news as a table, then reused as the news
	 * header's detail fragment on later rebuilds.
	 */
	private MainTabAtomsListFragment newsListFragment;
	/**
	 * Created lazily on the first update that shows news as a web view, then reused in the same
	 * way as newsListFragment.
	 */
	private MainTabAtomsFragment	 newsWebFragment;
	/**
	 * Preview text of the current tour as last seen by update(); stays null until the race data
	 * section has run once, and paramsListener compares against it.
	 */
	private String tourPreview;

	/**
	 * Shared handler for every load and change event this fragment subscribes to; any of them
	 * triggers a full rebuild of the list.
	 */
	private IEventListener updateListener = new IEventListener() {
		public void handleEvent(Event evt) {
			update();
		}
	};

	private IEventListener paramsListener = new IEventListener() {
		public void handleEvent(Event evt) {
			// A null tourPreview means the race data section has not been built yet, so a
			// parameter change alone does not trigger a rebuild.
			if (tourPreview != null) {
				// Rebuilds only when the parameter change altered the current tour's preview text,
				// which avoids a rebuild on every parameter update.
				if (!tourPreview.equals(Tracker.getInstance().tour.getPreview())) {
					update();
				}
			}
		}
	};

	/**
	 * Index in Tracker.toursOldToNew of the first tour shown in the race calendar, recorded by
	 * update() and compared hourly; -1 until the calendar is first built.
	 */
	private int indexOfFirst = -1;
	/**
	 * Handle for the repeating hourly task, kept so onDestroy can cancel it.
	 */
	private Timer hourlyTimer;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName             = "HomeFragment";
		this.pageName        = Sponsor.Home;
		this.setTitle(R.string.main_page_title_home);
		this.useItemTitleAsDetailTitle = true;
		allViewsAreSameType = false; // race calendar has one and the other is different

		// Tracker-level events: tours loaded and home settings changed rebuild unconditionally,
		// while parameter changes go through paramsListener's preview check.
		Tracker.getInstance().addEventListener("Tracker_ToursLoaded", updateListener);
		Tracker.getInstance().addEventListener("HomeSettingsChanged", updateListener);
		Tracker.getInstance().addEventListener("Tracker_ParamsChanged", paramsListener);

		this.useTour(true);
		this.useTodaysStage(true);

		// Fires every hour, starting one hour after creation, on the UI thread. onDestroy cancels
		// it.
		hourlyTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			               @Override public void run() {
				               updateAfterAnHour();
			               }
		               },
		               Conversions.hoursToMilliseconds(1),
		               Conversions.hoursToMilliseconds(1));
	}

	/**
	 * Undoes every registration made in onCreate and update, including the conditional news loader
	 * listener, before the base class tears down. Listeners on the current tour and stage are only
	 * removed when a new tour or stage is set.
	 */
	@Override public void onDestroy() {
		hourlyTimer.cancel();
		Tracker.getInstance().removeEventListener("Tracker_ToursLoaded", updateListener);
		Tracker.getInstance().removeEventListener("HomeSettingsChanged", updateListener);
		Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsListener);
		if (listeningToAtomLoader) {
			Tracker.getInstance().getNewsAtomLoader().removeEventListener("AtomLoader_AtomsLoaded", updateListener);
		}
		super.onDestroy();
	}

	/**
	 * Runs from the hourly timer. It recomputes the calendar and rebuilds only if its first tour
	 * moved, for example when a tour's finish day passes and it drops off the front. Gating
	 * matches the calendar section of update().
	 */
	private void updateAfterAnHour() {
		if ((availableInHome(StyleManager.IncludeRaceCalendarInHome, StyleManager.IncludeRaceCalendarInHome_Default) &&
		     Tracker.getInstance().getIncludeRaceCalendarInHome())) {
			ArrayList<Tour> tours   = this.createToursArray();
			// Compares positions rather than tour objects because indexOfFirst is stored as an
			// index into the same old-to-new list.
			int             nowFirst = Tracker.getInstance().toursOldToNew.indexOf(tours.get(0));
			if (nowFirst != indexOfFirst) {
				this.update();
			}
		}
	}

	/**
	 * Moves the six tour event subscriptions from the old tour to the new one. The removal has to
	 * run before super.setTour replaces this.tour, otherwise the old tour would keep notifying
	 * this fragment. Ends with a full rebuild.
	 */
	@Override public void setTour(Tour newTour) {
		if (this.tour != null) {
			this.tour.removeEventListener("Tour_VideosLoaded", this.updateListener);
			this.tour.removeEventListener("Tour_FantasyStandingsLoaded", this.updateListener);
			this.tour.removeEventListener("Tour_TodaysStageChanged", this.updateListener);
			this.tour.removeEventListener("Tour_StandingsLoaded", this.updateListener);
			this.tour.removeEventListener("Tour_ProvisionalResultsLoaded", this.updateListener);
			this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", this.updateListener);
		}
		super.setTour(newTour);
		if (this.tour != null) {
			this.tour.addEventListener("Tour_VideosLoaded", this.updateListener);
			this.tour.addEventListener("Tour_FantasyStandingsLoaded", this.updateListener);
			this.tour.addEventListener("Tour_TodaysStageChanged", this.updateListener);
			this.tour.addEventListener("Tour_StandingsLoaded", this.updateListener);
			this.tour.addEventListener("Tour_ProvisionalResultsLoaded", this.updateListener);
			this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", this.updateListener);
		}
		this.update();
	}

	/**
	 * Moves the six stage event subscriptions from the old stage to the new one before and after
	 * super.setStage replaces this.stage, then rebuilds the list.
	 */
	@Override public void setStage(Stage newStage) {
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_LiveChanged", this.updateListener);
			this.stage.removeEventListener("Stage_ReallyLiveChanged", this.updateListener);
			this.stage.removeEventListener("Stage_ResultsLoaded", this.updateListener);
			this.stage.removeEventListener("Stage_ReportsLoaded", this.updateListener);
			this.stage.removeEventListener("Stage_VideosLoaded", this.updateListener);
			this.stage.removeEventListener("Stage_ReplayAvailableChanged", this.updateListener);
		}
		super.setStage(newStage);
		if (this.stage != null) {
			this.stage.addEventListener("Stage_LiveChanged", this.updateListener);
			this.stage.addEventListener("Stage_ReallyLiveChanged", this.updateListener);
			this.stage.addEventListener("Stage_ResultsLoaded", this.updateListener);
			this.stage.addEventListener("Stage_ReportsLoaded", this.updateListener);
			this.stage.addEventListener("Stage_VideosLoaded", this.updateListener);
			this.stage.addEventListener("Stage_ReplayAvailableChanged", this.updateListener);
		}
		this.update();
	}

	/**
	 * Style switch: when true, the calendar labels every tour that has live coverage; when false,
	 * it labels only the tour whose current stage is really live.
	 */
	private boolean showTourHasLiveCoverage() {
		return StyleManager.instance.booleanForKeyWithDefault(StyleManager.ShowTourHasLiveCoverageInHomeEvents, false);
	}

	/**
	 * Style switch, on by default, that gives the really-live tour's calendar row the red value
	 * layout.
	 */
	private boolean showLiveRedWhenActuallyLive() {
		return StyleManager.instance.booleanForKeyWithDefault(StyleManager.ShowLiveInRedInHome, true);
	}

	/**
	 * Builds one race calendar row. A throwaway ToursArrayAdapter with an empty list is used only
	 * for its title, image and subtitle formatting of the tour, with the year hidden.
	 */
	private BaseArrayAdapterItem createTourItem(final Tour tour) {
		ToursArrayAdapter adapter = new ToursArrayAdapter(this.getContext(), new ArrayList<Tour>());
		adapter.hideYearInToursList = true;

		BaseArrayAdapterItem item = new BaseArrayAdapterItem(adapter.getTitle(tour));

		// If tour is live, stick on the live
		String liveText         = null;
		// Only the Tracker's current tour has a todaysStage checked here, so reallyLiveStage can
		// be true only for the row of that tour.
		Stage  reallyLiveTstage = Tracker.getInstance().tour.todaysStage;
		Boolean reallyLiveStage = reallyLiveTstage != null && reallyLiveTstage.getIsReallyLive() && reallyLiveTstage.tour.tour_id == tour.tour_id;
		Boolean showLiveText    = this.showTourHasLiveCoverage() ? tour.hasLiveCoverage : reallyLiveStage;
		if (showLiveText) {
			liveText = this.getResourceString(R.string.select_race_live_coverage);
		}

		if (liveText != null) {
			item.value = liveText;
		}

		if (this.showLiveRedWhenActuallyLive() && reallyLiveStage) {
			item.viewResource = R.layout.home_item_red_value_layout;
		}

		item.image    = adapter.getImage(tour);
		item.subtitle = adapter.getSubtitle(tour);

		// Highlights the row of the Tracker's current tour by comparing tour_id, not object
		// identity.
		if (tour.tour_id == Tracker.getInstance().tour.tour_id) {
			item.backgroundColor = ResourceUtils.getColor(R.color.base_item_selected);
		}

		// Change to this tour when the item is selected
		item.detailTask = new TaskUtils.ITask() {
			@Override public void run() {
				if (tour.tour_id != Tracker.getInstance().tour.tour_id) {
					Tracker.getInstance().requestTourLoad(tour.tour_id);
				}
				else {
					BaseApplication.getInstance().navigateToPath("live");
				}
			}
		};

		return item;
	}

	/**
	 * The app style value becomes the fallback passed to the Tracker parameter lookup, so a
	 * Tracker parameter under the same key can turn a home section on or off.
	 */
	private boolean availableInHome(String key, boolean defaultVal) {
		boolean fromApp    = StyleManager.instance.booleanForKeyWithDefault(key, defaultVal);
		return Tracker.getInstance().getParamBooleanForKey(key, fromApp);
	}

	/**
	 * Same layering as availableInHome for integer limits such as the number of calendar, video,
	 * news or fantasy rows.
	 */
	private int getCountForFeature(String key, int defaultVal) {
		int fromApp    = StyleManager.instance.intForKeyWithDefault(key, defaultVal);
		return Tracker.getInstance().getParamIntForKey(key, fromApp);
	}

	/**
	 * Flags the item to draw its image with a tint. Items built by the news adapter are added
	 * directly and do not get this flag.
	 */
	private void addItemWithTint(ArrayList<BaseArrayAdapterItem> items, BaseArrayAdapterItem item) {
		item.useImageTint = true;
		items.add(item);
	}

	/**
	 * When a replay time is set (positive), the calendar and active-tour counting use that moment
	 * instead of the device clock, so the calendar follows a data replay.
	 */
	private Date now() {
		if (Tracker.getInstance().getReplayTime() > 0) {
			return new Date(Tracker.getInstance().getReplayTime());
		}
		return new Date();
	}

	/**
	 * Counts tours whose day range includes now, judged by DateUtils in each tour's own timezone.
	 * A tour is skipped when now falls after its finish day or before its start day.
	 */
	private int toursActiveToday(ArrayList<Tour> tour) {
		long nowMillis = now().getTime();

		int count = 0;
		for (int t = 0; t < tour.size(); t++) {
			Tour theTour = tour.get(t);

			if (DateUtils.isDayAfter(nowMillis, theTour.finishTime, theTour.timezone)) {
				continue;
			}
			else if (DateUtils.isDayBefore(nowMillis, theTour.startTime, theTour.timezone)) {
				continue;
			}

			count++;
		}
		return count;
	}

	private boolean toursContainsTour(ArrayList<Tour> tours, Tour aTour) {
		for (Tour tour : tours) {
			if (tour.tour_id == aTour.tour_id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the tours shown in the race calendar from the old-to-new list. The target length is
	 * the configured count capped by the list size, raised to the number of tours active today so
	 * no running tour is cut off. Example: 10 tours, count 5, tours 8 and 9 not finished: the
	 * first pass gives [8,9], backfilling gives [5,6,7,8,9]. If the current tour is 2, it starts
	 * earlier than 9, so it is prepended and the last entry dropped, giving [2,5,6,7,8].
	 */
	private ArrayList<Tour> createToursArray() {
		ArrayList<Tour> ret = new ArrayList<Tour>();

		Tour            currentTour = Tracker.getInstance().tour;
		ArrayList<Tour> allTours    = Tracker.getInstance().toursOldToNew;

		int defaultCount = getCountForFeature(StyleManager.RaceCountInHome, StyleManager.RaceCountInHome_Default);
		// With fewer tours than the configured count, all tours form the target.
		int minCount     = Math.min(defaultCount, allTours.size());

		int activeTours = toursActiveToday(allTours);
		int theCount    = Math.max(minCount, activeTours);

		long nowMillis = now().getTime();
		// First pass, oldest first: skips tours whose finish day is already past and takes the
		// next unfinished ones up to theCount.
		for (int i = 0; i < allTours.size() && ret.size() < theCount; i++) {
			Tour tour = allTours.get(i);
			if (DateUtils.isDayAfter(nowMillis, tour.finishTime, tour.timezone)) {
				continue;
			}
			ret.add(tour);
		}

		// Too few upcoming tours: backfills with the tours just before the first one taken,
		// prepending each so the list stays old to new. With none taken, it starts from the newest
		// tour.
		if (ret.size() < theCount) {
			int firstIndex = ret.size() > 0 ? allTours.indexOf(ret.get(0)) : -1;
			int index      = firstIndex >= 0 ? firstIndex : allTours.size();
			// add a tour at a time
			for (int i = index - 1; i >= 0 && ret.size() < theCount; --i) {
				Tour t = allTours.get(i);
				ret.add(0, t);
			}
		}

		// The current tour is always added when absent, either at the end if it starts after the
		// last listed tour or at the front otherwise. The last entry is dropped only when the
		// target came from the configured count; when active tours raised the target, the list
		// grows by one instead.
		if (!this.toursContainsTour(ret, currentTour)) {
			// make sure that we have the current tour
			if (currentTour.startTime > ret.get(ret.size() - 1).startTime) {
				if (theCount == minCount) ret.remove(ret.size() - 1); // maintain length
				ret.add(currentTour);
			}
			else {
				ret.add(0, currentTour);
				if (theCount == minCount) ret.remove(ret.size() - 1); // maintain length
			}
		}

		return ret;
	}

	/**
	 * Rebuilds the whole home list from scratch and installs a new adapter. It bails out until the
	 * activity exists, the base class has set created, and a tour has been set, because events can
	 * arrive earlier than that.
	 */
	@Override protected void update() {
		if (this.getActivity() == null) {
			return; // If the activity is just starting, this update will get called before it was created...
		}

		if (!created) {
			return;
		}

		if (this.tour == null) {
			return;
		}

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		// Builds from the Tracker's current tour; this.tour serves only as the readiness check
		// above.
		Tour                            tour  = Tracker.getInstance().tour;

		// The stage featured is today's stage, or the next stage when there is none today. It is
		// null once the tour is over, which is why the tour-level results and first-stage replay
		// below cover that case.
		Stage stage = tour.isOver ? null : tour.todaysStage;
		if (stage == null && !tour.isOver) {
			stage = tour.nextStage;
		}

		if (this.availableInHome(StyleManager.IncludeRaceCalendarInHome, StyleManager.IncludeRaceCalendarInHome_Default)) {
			if (Tracker.getInstance().getIncludeRaceCalendarInHome()) {
				ArrayList<Tour> tours = this.createToursArray();

				// Recorded even when the calendar is not shown (one tour), so the hourly check
				// compares against the latest layout.
				indexOfFirst = Tracker.getInstance().toursOldToNew.indexOf(tours.get(0));

				// A one-row calendar adds nothing, so the section needs at least two tours.
				if (tours.size() > 1) {
					int length = tours.size();

					String           title  = this.getResourceString(R.string.home_race_calendar);
					BaseArrayAdapterItem item = BaseArrayAdapterItem.segmentHeader(title, "");

					// Show all links to the full events list only when the calendar omits some
					// tours.
					if (length < Tracker.getInstance().toursOldToNew.size()) {
						item.value       = this.getResourceString(R.string.list_show_all);
						item.detailClass = EventsFragment.class;
					}

					items.add(item);

					for (Tour t : tours) {
						items.add(this.createTourItem(t));
					}
				}
			}
		}

		if (this.availableInHome(StyleManager.IncludeRaceDataInHome, StyleManager.IncludeRaceDataInHome_Default)) {
			if (Tracker.getInstance().getIncludeRaceDataInHome()) {
				// Preview, Team, Map, Description, Profile(s), Results(s), Replay

				Boolean showStartList = tour.riders.size() > 0 && !tour.isOver && (!tour.hasStarted || (stage != null && stage.index == 0 && !stage.hasResults() && !stage.hasProvisionalResults()));

				Boolean showRoute  = !tour.isOver && tour.allStagesHaveRoutes();
				Boolean showRecap  = stage != null && stage.getSummary().length() > 0;
				Boolean showResult = stage != null && (stage.hasResults() || stage.hasProvisionalResults());

				Boolean showTourResults = tour.isOver;

				Boolean showStageVideos = this.availableInHome(StyleManager.IncludeStageVideosInHome, StyleManager.IncludeStageVideosInHome_Default) && stage != null && stage.getVideos().size() > 0;
				// Replay appears only when stage videos are not shown, so the section never has
				// two video rows for the same stage.
				Boolean showReplay      = !showStageVideos && stage != null && stage.getVideoRecap() != null;

				// Data replay needs live coverage and either a finished tour or a stage that is
				// live now.
				Boolean showTimeMachine = tour.hasLiveCoverage && (tour.isOver || (stage != null && stage.getIsLive()));

				// Fantasy shows in the race data section only when it is enabled, allowed at app
				// and user level, and the leader of the tour's fantasy results has a positive
				// value.
				Boolean showFantasy = Tracker.getInstance().fantasyCyclingEnabled && this.availableInHome(StyleManager.IncludeFantasyCyclingInHome, StyleManager.IncludeFantasyCyclingInHome_Default) && Tracker.getInstance().getIncludeFantasyCyclingInHome() && tour.getFantasyStandings().results.size() > 0 && tour.getFantasyStandings().results.get(0).value > 0;

				// Remembered for paramsListener, which rebuilds when the preview text later
				// differs.
				tourPreview = tour.getPreview();

				String tourName = tour.name;

				// Multi-stage tours that have started get the stage name appended to the header,
				// for example tour name, a dot, then the stage name.
				Boolean showTour = tour.numStages > 1 && tour.hasStarted;
				if (stage != null && showTour) {
					tourName = StringUtils.appendWithDot(tourName, StringHelper.localizedStageName(stage));
				}

				String           title  = tourName;
				BaseArrayAdapterItem header = BaseArrayAdapterItem.segmentHeader(title, "");
				items.add(header);

				// Item count right after the header; if it is unchanged at the end, a placeholder
				// row is added so the section is never just a header.
				long numberAdded = items.size();

				// The preview shows before the start for any tour, and after the start only for
				// one-day races that still have a stage.
				if (tour.getPreview().length() > 0) {
					if (!tour.hasStarted) {
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_race_preview), R.drawable.stage_reports, TextViewFragment.class, tour.getPreview(), "preview"));
					}
					else if (tour.numStages == 1 && stage != null) {
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_race_preview), R.drawable.stage_reports, TextViewFragment.class, tour.getPreview(), "preview"));
					}
				}

				if (showStartList) {
					addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.home_startlist), R.drawable.riders_by_team, tour.userCanSeeRiders ? StartListFragment.class : SubscriptionRequiredForRostersFragment.class, null, "teams"));
				}

				// The route overview is listed only for multi-stage tours that have not started;
				// once started, the map and profile rows below cover the route.
				if (showRoute) {
					if (tour.numStages > 1 && !tour.hasStarted) {
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_race_route), R.drawable.stage_map, TourMapFragment.class, null, "route"));
					}
				}

				// One-day races open the stage's own description. Multi-stage tours open the
				// description browser, titled in the plural before the start and the singular
				// after it.
				if (stage != null && stage.longDescription.length() > 0) {
					if (!tour.hasStarted) {
						if (tour.numStages == 1) {
							addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_course_description), R.drawable.stage_description,
							                                                StageDescriptionFragment.class, stage, "description"));
						}
						else {
							addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_course_descriptions), R.drawable.stage_description, DataBrowserFragment.DescriptionBrowser.class, null, "description"));
						}
					}
					else if (tour.numStages == 1) {
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_course_description), R.drawable.stage_description,
						                                                StageDescriptionFragment.class, stage, "description"));
					}
					else {
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_course_description), R.drawable.stage_description, DataBrowserFragment.DescriptionBrowser.class, null, "description"));
					}
				}

				// One-day races link the single stage's map and profile; multi-stage tours use the
				// browsers, titled in the plural before the start.
				if (showRoute) {
					if (tour.numStages == 1) {
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_course_map), R.drawable.stage_map, StageMapFragment.class, stage, "map"));
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_course_profile), R.drawable.stage_profile, ProfileFragment.class, stage, "profile"));
					}
					else {
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(tour.hasStarted ? R.string.title_course_map : R.string.title_course_maps), R.drawable.stage_map, DataBrowserFragment.MapBrowser.class, null, "map"));
						addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(tour.hasStarted ? R.string.title_course_profile : R.string.title_course_profiles), R.drawable.stage_profile, DataBrowserFragment.ProfileBrowser.class, null, "profile"));
					}
				}

				// Official results win over provisional ones. When the user cannot see results,
				// the detail goes to the subscription screen with no data attached.
				if (showResult) {
					String title2 = this.getResourceString(stage.hasResults() ? R.string.official_results : R.string.title_standings_provisional_results);
					addItemWithTint(items, new BaseArrayAdapterItem(title2, R.drawable.stage_results, tour.userCanSeeResults ? ResultsFragment.class : SubscriptionRequiredForResultsFragment.class,
					                                                tour.userCanSeeResults ? (stage.hasResults() ? stage.getResults().stageWinners : stage.getProvisionalResults().stageWinners) : null,
					                                                "results"));
				}

				// For a finished tour the overall classification leaders are passed instead of
				// stage winners.
				if (showTourResults) {
					String title2 = this.getResourceString(R.string.official_results);
					addItemWithTint(items, new BaseArrayAdapterItem(title2, R.drawable.stage_results, tour.userCanSeeResults ? ResultsFragment.class : SubscriptionRequiredForResultsFragment.class,
					                                                tour.userCanSeeResults ? tour.getStandings().gcLeaders : null,
					                                                "results"));
				}

				if (showStageVideos) {
					addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_stage_videos), R.drawable.stage_videos, tour.userCanSeeVideos ? VideosFragment.class : SubscriptionRequiredForDataFragment.class, stage, "videos"));
				}

				if (showReplay) {
					addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.home_highlights_video), R.drawable.stage_videos, tour.userCanSeeVideoReplay ? VideoClipFragment.class : SubscriptionRequiredForDataFragment.class, stage.getVideoRecap(), "replay"));
				}

				if (showRecap) {
					addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_stage_recap), R.drawable.stage_reports,
					                                                tour.userCanSeeSummary ? StageRecapFragment.class : SubscriptionRequiredForCoverageFragment.class, stage, "recap"));
				}

				if (showTimeMachine) {
					// With a finished tour the stage is null, so the replay starts from the tour's
					// first stage.
					Stage s = stage != null ? stage : tour.getFirstStage();
					addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.title_stage_data_replay), R.drawable.stage_replay, HomeReplayStartFragment.class, s, "timemachine"));
				}

				if (showFantasy) {
					addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.main_page_title_fantasy), R.drawable.riders_by_favorite, tour.userCanSeeFantasy ? FantasyCyclingFragment.OfficialStandingsFragment.class : SubscriptionRequiredForFeatureFragment.class, null, "timemachine"));
				}

				// Placeholder row with no detail class, shown when every race data condition above
				// was false.
				if (numberAdded == items.size()) {
					addItemWithTint(items, new BaseArrayAdapterItem(this.getResourceString(R.string.home_race_data_unavailable), R.drawable.stage_description, null, null, null));
				}
			}
		}

		// Tour videos need the section enabled, the user setting, video access and at least one
		// video. The rows shown are capped by the configured count.
		if (this.availableInHome(StyleManager.IncludeTourVideosInHome, StyleManager.IncludeTourVideosInHome_Default)) {
			if (Tracker.getInstance().getIncludeVideosInHome()) {
				if (tour.userCanSeeVideos) {
					ArrayList<Video> videos = tour.getVideos();
					if (videos.size() > 0) {
						String           title  = this.getResourceString(R.string.main_page_title_videos);
						BaseArrayAdapterItem header = BaseArrayAdapterItem.segmentHeader(title, "");
						header.value       = this.getResourceString(R.string.list_show_all);
						header.detailClass = TourVideosFragment.class;
						items.add(header);

						Context             context = this.getContext();
						VideoArrayAdapter adapter = new VideoArrayAdapter(context, videos);

						int count = this.getCountForFeature(StyleManager.VideoCountInHome, StyleManager.VideoCountInHome_Default);
						for (int i = 0; i < count && i < videos.size(); i++) {
							Video          video = videos.get(i);
							String         title2 = adapter.getTitle(video);
							BaseArrayAdapterItem item = new BaseArrayAdapterItem(title2);
							item.subtitle    = adapter.getSubtitle(video);
							item.imageResourceId = R.drawable.stage_videos;
							// Each row plays its video full screen through VideoTask instead of
							// opening a detail fragment.
							item.detailTask  = new VideoTask(video);
							addItemWithTint(items, item);
						}
					}
				}
			}
		}

		// The featured header is added as soon as the section is enabled, before any of its
		// optional rows is checked.
		if (this.availableInHome(StyleManager.IncludeFeaturedContentInHome, StyleManager.IncludeFeaturedContentInHome_Default)) {
			if (Tracker.getInstance().getIncludeFeaturedContentInHome()) {
				String title = this.getResourceString(R.string.home_featured_content);

				BaseArrayAdapterItem header = BaseArrayAdapterItem.segmentHeader(title, "");
				items.add(header);

				// The partner row depends on the app style flag and on Tracker parameters for its
				// title, link and icon. It is added only when both title and link are non-empty.
				boolean useAppSupplied = StyleManager.instance.booleanForKeyWithDefault(StyleManager.IncludePartnerInHome, StyleManager.IncludePartnerInHome_Default);
				if (useAppSupplied) {
					String partnerTitle = Tracker.getInstance().getParamStringForKey("homePartnerTitle", "");
					String partnerURL   = Tracker.getInstance().getParamStringForKey("homePartnerURL", "");
					int    partnerIcon  = Tracker.getInstance().getParamIntForKey("homePartnerIcon", R.drawable.stage_reports);

					if (partnerTitle.length() > 0 && partnerURL.length() > 0) {
						BaseArrayAdapterItem item = new BaseArrayAdapterItem(partnerTitle);
						item.imageResourceId = partnerIcon;
						item.detailExternalURL = partnerURL;
						addItemWithTint(items, item);
					}
				}

				if (this.availableInHome(StyleManager.IncludeGuideInHome, StyleManager.IncludeGuideInHome_Default)) {
					String           t = this.getResourceString(R.string.more_page_new_app_features);
					BaseArrayAdapterItem item = new BaseArrayAdapterItem(t);
					item.imageResourceId = R.drawable.stage_description;
					item.detailClass = WebViewFragment.class;
					// The guide page is loaded from the app bundle into a WebViewFragment, with
					// the query string passed as it stands.
					item.detailData = "bundle://extras/new.html?accent_color=accent_color_value&dark_mode=dark_mode_value";
					addItemWithTint(items, item);
				}

				// The upgrades row needs both the home switch and a user who still needs to buy a
				// subscription.
				if (this.availableInHome(StyleManager.IncludeUpgradesInHome, StyleManager.IncludeUpgradesInHome_Default) && Tracker.getInstance().userNeedsToBuySubscription()) {
					String           t = this.getResourceString(R.string.more_page_upgrades);
					BaseArrayAdapterItem item = new BaseArrayAdapterItem(t);
					item.imageResourceId = R.drawable.stage_riders;
					item.detailClass = SubscriptionsFragment.class;
					addItemWithTint(items, item);
				}

				if (this.availableInHome(StyleManager.IncludeCoffeeInHome, StyleManager.IncludeCoffeeInHome_Default)) {
					String           t = this.getResourceString(R.string.more_page_buy_clara_coffee);
					BaseArrayAdapterItem item = new BaseArrayAdapterItem(t);
					item.imageResourceId = R.drawable.item_coffee;
					item.detailClass = ClaraFragment.class;
					addItemWithTint(items, item);
				}

				if (this.availableInHome(StyleManager.IncludeWorldBicycleReliefInHome, StyleManager.IncludeWorldBicycleReliefInHome_Default)) {
					BaseArrayAdapterItem item = new BaseArrayAdapterItem("World Bicycle Relief");
					item.imageResourceId = R.drawable.riders_by_favorite;
					item.detailExternalURL = "https://www.worldbicyclerelief.org";
					addItemWithTint(items, item);
				}

                if (this.availableInHome(StyleManager.IncludeShareInHome, StyleManager.IncludeShareInHome_Default)) {
                    String           t = this.getResourceString(R.string.more_page_share_the_app);
                    BaseArrayAdapterItem item = new BaseArrayAdapterItem(t);
                    item.imageResourceId = R.drawable.item_share;
                    item.detailClass = ShareFragment.class;
                    addItemWithTint(items, item);
                }

			}
		}

		// News needs the section enabled, the user setting, news access and an existing news
		// loader. The loader's load event is wired to rebuild this list when new atoms arrive.
		if (this.availableInHome(StyleManager.IncludeCyclingNewsInHome, StyleManager.IncludeCyclingNewsInHome_Default)) {
			if (Tracker.getInstance().getIncludeCyclingNewsInHome()) {
				if (tour.userCanSeeNews) {
					AtomLoader newsAtomLoader = Tracker.getInstance().getNewsAtomLoader();
					if (newsAtomLoader != null) {
						if (!listeningToAtomLoader) {
							newsAtomLoader.addEventListener("AtomLoader_AtomsLoaded", updateListener);
							listeningToAtomLoader = true;
						}

						String           title  = this.getResourceString(R.string.main_page_title_news);
						BaseArrayAdapterItem header = BaseArrayAdapterItem.segmentHeader(title, "");
						header.value     = this.getResourceString(R.string.list_show_all);

						// Tapping on the header shows all news as a table or a web view
						Boolean useTableView = Tracker.getInstance().getParamBooleanForKey("useTableViewForNews", Tracker.UseTableViewForNews_Default);
						if (useTableView) {
							if (newsListFragment == null) {
								newsListFragment = new MainTabAtomsListFragment();
							}
							header.detailFragment = newsListFragment;
						}
						else {
							if (newsWebFragment == null) {
								newsWebFragment = new MainTabAtomsFragment();
							}
							header.detailFragment = newsWebFragment;
						}
						items.add(header);

						ArrayList<AtomItem> atoms   = newsAtomLoader.items;
						Context             context = this.getContext();
						AtomItemArrayAdapter adapter = new AtomItemArrayAdapter(context, atoms);

						// Shows at most the configured number of atoms, using whatever the loader
						// holds now; an empty loader yields just the header until its load event
						// rebuilds the list.
						int count = this.getCountForFeature(StyleManager.NewsCountInHome, StyleManager.NewsCountInHome_Default);
						for (int i = 0; i < count && i < atoms.size(); i++) {
							AtomItem atom     = atoms.get(i);
							BaseArrayAdapterItem item = adapter.getItemForAtom(atom);
							items.add(item);
						}
					}
				}
			}
		}

		if (this.availableInHome(StyleManager.IncludeFantasyCyclingInHome, StyleManager.IncludeFantasyCyclingInHome_Default)) {
			if (Tracker.getInstance().getIncludeFantasyCyclingInHome()) {
				if (tour.userCanSeeFantasy) {
					FantasyStandings fs = tour.getFantasyStandings();
					System.out.println("HomeFragment Seasion Standings Count: " + fs.seasonStandings.size());
					// The season standings section needs fantasy enabled and a leader with a
					// positive value, so an empty or all-zero table is hidden.
					if (Tracker.getInstance().fantasyCyclingEnabled && fs.seasonStandings.size() > 0 && fs.seasonStandings.get(0).value > 0) {
						String           title  = this.getResourceString(R.string.main_page_title_fantasy);
						BaseArrayAdapterItem header = BaseArrayAdapterItem.segmentHeader(title, "");
						header.value     = this.getResourceString(R.string.list_show_all);

						header.detailClass = tour.userCanSeeFantasy ? FantasyCyclingFragment.SeasonStandingsFragment.class : SubscriptionRequiredForFeatureFragment.class;
						items.add(header);

						int count = this.getCountForFeature(StyleManager.FantasyCountInHome, StyleManager.FantasyCountInHome_Default);
						for (int i = 0; i < count && i < fs.seasonStandings.size(); i++) {
							Result         result = fs.seasonStandings.get(i);
							String         title2 = result.team.name;
							BaseArrayAdapterItem item = new BaseArrayAdapterItem(title2);
							// Each row shows the position as its index, the team's nationality as
							// its subtitle and the formatted points as its value, and opens the
							// team's page.
							item.index       = "" + result.position;
							item.subtitle    = result.team.nationality;
							item.value       = StringUtils.formatPoints(result.value, true, false);
							item.detailClass = TeamFragment.class;
							item.detailData  = result.team;
							addItemWithTint(items, item);
						}
					}
				}
			}
		}

		// Replaces the adapter on every rebuild, so any earlier item list is discarded.
		this.setListAdapter(new BaseArrayAdapter(this.getActivity(), R.layout.home_item_layout, true, items));
	}

	/**
	 * Tap action for a video row; it keeps the video and plays its source full screen in the
	 * hosting activity.
	 */
	class VideoTask implements TaskUtils.ITask {
		Video video;

		VideoTask(Video video) {
			this.video = video;
		}

		@Override public void run() {
			FullScreenVideoActivity.playVideoClip(HomeFragment.this.getActivity(), video.source);
		}
	}
}
