/*
 * Builds the list of result sections for one stage: stage winners, time trial splits, climbs,
 * sprints and points, the intermediate finish, abandons and standings. Each row opens a detail
 * fragment with its own data. setStage attaches one shared handler to three loaded events on the
 * stage and its tour and requests the stage's results, standings and time trial results. Whenever
 * any of those events fires, update rebuilds the whole adapter from the current model. update does
 * nothing until the fragment is created and a stage is set.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.ProvisionalResults;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.TimeTrialSplit;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class StageAllResultsFragment extends BaseListFragmentTinted {

	/**
	 * One instance serves all three events, so the add and remove calls must pass this same
	 * object.
	 */
	class SomethingLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event e) {
			update();
		}

	}

	private SomethingLoadedHandler somethingLoadedHandler = new SomethingLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "StageAllResultsFragment";
		pageName = Sponsor.Results;

		update();
	}

	@Override
	public void setData(Object data) {
		super.setData(data);
		setStage((Stage) data);
	}

	@Override
	public void setStage(Stage stage) {
		// These removals mirror the three additions below. The tour listener is detached through
		// the old stage's own tour.
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_ResultsLoaded", somethingLoadedHandler);
			this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", somethingLoadedHandler);
			this.stage.tour.removeEventListener("Tour_ProvisionalResultsLoaded", somethingLoadedHandler);
		}

		super.setStage(stage);

		if (this.stage != null) {
			this.stage.addEventListener("Stage_TimeTrialResultsLoaded", somethingLoadedHandler);
			this.stage.addEventListener("Stage_ResultsLoaded", somethingLoadedHandler);
			this.stage.tour.addEventListener("Tour_ProvisionalResultsLoaded", somethingLoadedHandler);

			// These calls run only for their effect; their return values are ignored, and update
			// reads the lists again each time a loaded event fires.
			this.stage.getResults();
			this.stage.getStandings();
			this.stage.getTimeTrialResults();
		}

		// Runs even when the stage is null; update then returns early, leaving the old adapter in
		// place.
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null) return;
		if (!created || this.stage == null) {
			return;
		}

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

		// stage winners
		String stageWinnersTitle = getResourceString(R.string.title_stage_stage_winners);

		// The time trial winners row is used only when both lists have the same length, for
		// example 150 stage winners and 150 finish times. Any mismatch falls through to the
		// provisional or regular winners row.
		if (this.stage.isTimeTrial() && this.stage.hasResults()
				&& this.stage.getResults().stageWinners.size() == this.stage.getTimeTrialResults().finishTimes.size()) {
			items.add(new BaseArrayAdapterItem(stageWinnersTitle, getSubtitleForTimeTrialResults(this.stage.getTimeTrialResults().finishTimes), null, ImageHelper
					.imageForCourseMarkerType("finish"), TimeTrialResultsFragment.class, new TimeTrialResultsFragment.Data(this.stage, TimeTrialResults.FINISH_TIMES, 0), stageWinnersTitle));
		} else {

			ProvisionalResults provisionalResults = stage.tour.getProvisionalResultsToUse();

			// Provisional winners appear only when the stage has no final results, the provisional
			// results belong to this exact stage object and at least one winner exists. The tour
			// and its event name are passed along with the row.
			if (!stage.hasResults() && provisionalResults != null && provisionalResults.stage == stage && provisionalResults.stageWinners.size() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.provisional), getSubtitleForResults(provisionalResults.stageWinners), null, ImageHelper.imageForCourseMarkerType("finish"), ResultsFragment.class, provisionalResults.stageWinners,
						stageWinnersTitle, stage.tour, "Tour_ProvisionalResultsLoaded"));
			} else {
				// The regular winners row is added even before results arrive;
				// getSubtitleForResults then returns null for an empty list.
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_stage_winners), getSubtitleForResults(this.stage.getResults().stageWinners), null, ImageHelper.imageForCourseMarkerType("finish"),
						StageResultsFragment.class, this.stage, stageWinnersTitle));
			}
		}

		// time trial splits
		if (this.stage.isTimeTrial()) {
			TimeTrialResults timeTrialResults = this.stage.getTimeTrialResults();
			// Adds one row per split. Before the stage has results, each row gets an empty result
			// list and split index -1 instead of i.
			for (int i = 0; i < timeTrialResults.splits.size(); i++) {
				TimeTrialSplit split = timeTrialResults.splits.get(i);
				String splitName = StringUtils.formatDistance(split.distance, true, false);
				ArrayList<TimeTrialResult> results = stage.hasResults() ? split.results : new ArrayList<TimeTrialResult>();
				TimeTrialResultsFragment.Data ttsData = new TimeTrialResultsFragment.Data(stage, TimeTrialResults.SPLIT_TIMES, stage.hasResults() ? i : -1);
				items.add(new BaseArrayAdapterItem(splitName, getSubtitleForTimeTrialResults(results), null, ImageHelper.imageForCourseMarkerType("split"), TimeTrialResultsFragment.class, ttsData, splitName));
			}
		}

		// climbs, sprints & points
		boolean showWithNoResults = this.stage.tour.hasFeature("hasIntermediateResults");

		// With the tour feature "hasIntermediateResults", markers are listed even with no results;
		// otherwise markers with none are skipped. A marker that is not a climb, sprint or points
		// marker never gets a row, and the climb check comes first.
		ArrayList<CourseMarker> courseMarkers = this.stage.course.markers;

		for (CourseMarker marker : courseMarkers) {
			if (!showWithNoResults && marker.results.size() <= 0) continue;

			String markerName = StringHelper.nameForCourseMarker(marker);
			if (marker.isClimb()) {
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(markerName, getSubtitleForResults(marker.results), ImageHelper.imageForCourseMarkerType("climb"), CourseMarkerResultsFragment.class, marker);
				items.add(item);
			} else if (marker.isSprint()) {
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(markerName, getSubtitleForResults(marker.results), ImageHelper.imageForCourseMarkerType("sprint"), CourseMarkerResultsFragment.class, marker);
				items.add(item);
			} else if (marker.isPoints()) {
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(markerName, getSubtitleForResults(marker.results), ImageHelper.imageForCourseMarkerType("points"), CourseMarkerResultsFragment.class, marker);
				items.add(item);
			}
		}

		// intermediate finish line
		CourseMarker intermediateResults = this.stage.course.finish;
		// Skipped for team time trials, when the finish marker is null and when it has no results.
		if (!this.stage.isTeamTimeTrial() && intermediateResults != null && intermediateResults.results.size() > 0) {

			String resultTitle = getResourceString(R.string.intermediate_finish_line);

			BaseArrayAdapterItem item = new BaseArrayAdapterItem(resultTitle, getSubtitleForResults(intermediateResults.results), ImageHelper.imageForCourseMarkerType("sprint"), CourseMarkerResultsFragment.class, intermediateResults);
			items.add(item);
		}

		// abandons
		long abandonCount = this.stage.getResults().dnf.size();
		// Exactly one abandon uses the singular text. Otherwise "$COUNT$" in the plural template
		// is replaced, so 3 abandons yields the template with "3" in its place.
		if (abandonCount > 0) {
			String subtitle = (abandonCount == 1) ? StringUtils.getResourceString(R.string.subtitle_1_rider) : StringUtils.getResourceString(R.string.subtitle_n_riders).replace("$COUNT$", Long.toString(abandonCount));

			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_abandons), subtitle, null, R.drawable.riders_by_dnf, ResultsFragment.class, this.stage.getResults().dnf,
					getResourceString(R.string.title_riders_abandons)));
		}

		// standings
		String subtitle = this.stage.hasResults() ? getResourceString(R.string.subtitle_at_end_of_stage) : null;
		// The standings row is always added. Its subtitle appears only once the stage has results.
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_standings), subtitle, R.drawable.stage_standings, StageStandingsFragment.class, this.stage));

		this.setListAdapter(new BaseArrayAdapter(getActivity(), items));
	}

	/**
	 * Returns the first result's rider full name, else its team name. Returns null for a null or
	 * empty list, or when the first result has neither.
	 */
	private String getSubtitleForResults(ArrayList<Result> results) {
		if (results == null) return null;
		if (results.size() == 0) return null;

		String subtitle = null;
		Result firstResult = results.get(0);
		if (firstResult.rider != null) {
			subtitle = firstResult.rider.fullName;
		} else if (firstResult.team != null) {
			subtitle = firstResult.team.name;
		}

		return subtitle;

	}

	/**
	 * Same rule as getSubtitleForResults, applied to time trial results.
	 */
	private String getSubtitleForTimeTrialResults(ArrayList<TimeTrialResult> results) {
		if (results == null) return null;
		if (results.size() == 0) return null;

		String subtitle = null;
		TimeTrialResult firstResult = results.get(0);
		if (firstResult.rider != null) {
			subtitle = firstResult.rider.fullName;
		} else if (firstResult.team != null) {
			subtitle = firstResult.team.name;
		}

		return subtitle;

	}

}
