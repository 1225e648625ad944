package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.ProvisionalResults;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Standings;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;

/**
 * Standings menu: one row per classification of the Standings it is given (GC, points, sprint,
 * mountains, young, combination, teams, the awards), each opening the list of results and
 * following its updates. For the tour-wide standings it also shows the provisional results of
 * today's stage and the virtual standings when they apply, then the winner of each stage.
 * Subclasses supply the standings with setStandings and call update when they change. The rows
 * carry jersey images, so the list is not tinted.
 */
public class StandingsFragment extends BaseListFragment {

	protected Standings standings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "Standings";

		setEmptyText(R.string.results_empty_text);

		update();
	}

	/**
	 * Null clears the list.
	 */
	public void setStandings(Standings standings) {
		this.standings = standings;
		update();
	}

	/**
	 * Title of a stage row, as in the stage list: the short description, else the stage name.
	 */
	public static String getStageTitle(Stage stage) {
		return StringHelper.localizedStageNameOrDescription(stage);
	}

	/**
	 * Index of a stage row: the stage number, or the prologue letter.
	 */
	public static String getStageIndex(Stage stage) {
		return StringHelper.oneLetterNameForStage(stage);
	}

	@Override
	protected void update() {
		if (getActivity() == null) return;
		if (!created) return;

		if (standings == null) {
			setListAdapter(null);
			return;
		}

		// The screen of the standings after one stage has that stage; the tour standings screens
		// have none (the tour's standings themselves name the last stage they include).
		boolean tourStandings = (this.stage == null);
		Tour tour = tourStandings ? (this.tour != null ? this.tour : Tracker.getInstance().tour) : this.stage.tour;

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

		// Without results access the list stays empty and says why.
		if (tour != null && !tour.userCanSeeResults) {
			setEmptyText(StringHelper.getEmptyTextForUnavailableResults());
			setListAdapter(new BaseArrayAdapter(getActivity(), items));
			return;
		}
		setEmptyText(R.string.results_empty_text);

		EventDispatcher updateObject = tourStandings ? tour : this.stage;
		String updateEvent = tourStandings ? "Tour_StandingsLoaded" : "Stage_StandingsLoaded";

		ProvisionalResults provisional = (tourStandings && tour != null) ? tour.getProvisionalResultsToUse() : null;
		Standings virtual = (tourStandings && tour != null && showVirtualStandings(tour)) ? tour.virtualStandings : null;

		// provisional results of today's stage, ahead of the official ones
		if (provisional != null) {
			addItem(items, getResourceString(R.string.title_standings_provisional_results), provisional.stageWinners, Sponsor.GCLeader, null,
					tour, "Tour_ProvisionalResultsLoaded", "provisional_winner");
		}

		addClassification(items, tour, Sponsor.GCLeader, R.string.standings_title_leader, standings.gcLeaders,
				provisional != null ? provisional.gcLeaders : null, virtual != null ? virtual.gcLeaders : null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.PointsLeader, R.string.standings_title_points, standings.pointsLeaders,
				provisional != null ? provisional.pointsLeaders : null, null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.SprintLeader, R.string.standings_title_sprint, standings.sprintLeaders,
				provisional != null ? provisional.sprintLeaders : null, virtual != null ? virtual.sprintLeaders : null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.ClimbLeader, R.string.standings_title_kom, standings.komLeaders,
				provisional != null ? provisional.komLeaders : null, virtual != null ? virtual.komLeaders : null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.YoungLeader, R.string.standings_title_young, standings.youngLeaders,
				provisional != null ? provisional.youngLeaders : null, null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.CombinationLeader, R.string.standings_title_combination, standings.combinationLeaders,
				provisional != null ? provisional.combinationLeaders : null, null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.TeamLeader, R.string.standings_title_team, standings.teamLeaders,
				provisional != null ? provisional.teamLeaders : null, null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.MostAggressiveRider, R.string.standings_title_aggressive, standings.mostAggressiveRiders,
				null, null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.MostCourageousRider, R.string.standings_title_courageous, standings.mostCourageousRiders,
				null, null, updateObject, updateEvent);
		addClassification(items, tour, Sponsor.BestRider, R.string.standings_title_best, standings.bestRiders,
				null, null, updateObject, updateEvent);

		// the winner of each stage, in stage order, for a tour of several stages
		if (tourStandings && tour != null && tour.stages.size() > 1) {
			boolean showAllResults = tour.hasComplexResults() || tour.hasFeature("hasIntermediateResults");
			boolean headerAdded = false;
			for (Stage stage : tour.stages) {
				Result winner = stage.stageWinner;
				if (winner == null) continue;

				if (!headerAdded) {
					headerAdded = true;
					items.add(BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.title_stage_stage_winners), null));
				}

				BaseArrayAdapterItem item = new BaseArrayAdapterItem(getStageTitle(stage), getLeaderName(winner), null, getStageIndex(stage), null,
						showAllResults ? StageAllResultsFragment.class : StageResultsFragment.class, stage, StringHelper.localizedStageName(stage));
				item.navigationTag = "" + stage.getKeyNumber();
				items.add(item);
			}
		}

		setListAdapter(new BaseArrayAdapter(getActivity(), items));
	}

	/**
	 * Adds the provisional, virtual and official rows of one classification, each only when its
	 * list has results. The title is the tour's jersey title, else the default one.
	 */
	private void addClassification(ArrayList<BaseArrayAdapterItem> items, Tour tour, String jersey, int defaultTitleId, ArrayList<Result> results,
	                               ArrayList<Result> provisionalResults, ArrayList<Result> virtualResults, EventDispatcher updateObject, String updateEvent) {
		String title = (tour != null) ? tour.getJerseyTitle(jersey) : null;
		if (title == null || title.length() == 0) {
			title = getResourceString(defaultTitleId);
		}

		if (provisionalResults != null) {
			addItem(items, getResourceString(R.string.standings_provisional_title, "$TITLE$", title), provisionalResults, jersey, null,
					tour, "Tour_ProvisionalResultsLoaded", "provisional_" + jersey);
		}
		if (virtualResults != null) {
			addItem(items, getResourceString(R.string.standings_virtual_title, "$TITLE$", title), virtualResults, jersey, null,
					tour, "Tour_VirtualStandingsLoaded", "virtual_" + jersey);
		}
		addItem(items, title, results, jersey, null, updateObject, updateEvent, jersey);
	}

	private void addItem(ArrayList<BaseArrayAdapterItem> items, String title, ArrayList<Result> results, String jersey, String detailTitle,
	                     EventDispatcher updateObject, String updateEvent, String navigationTag) {
		if (results == null || results.size() == 0) return;

		BaseArrayAdapterItem item = new BaseArrayAdapterItem(title, getLeaderName(results.get(0)), null, null, ImageHelper.imageForLeader(jersey), 0,
				ResultsFragment.class, results, detailTitle != null ? detailTitle : title, updateObject, updateEvent, navigationTag);
		items.add(item);
	}

	/**
	 * The rider's name, else the team's; null when the result has neither.
	 */
	private static String getLeaderName(Result result) {
		if (result.rider != null) return result.rider.fullName;
		if (result.team != null) return result.team.name;
		return null;
	}

	/**
	 * Virtual standings need the app parameter, the user's setting and access to them.
	 */
	private static boolean showVirtualStandings(Tour tour) {
		return Tracker.getInstance().getParamBooleanForKey("includeVirtualStandings", true)
				&& Tracker.getInstance().getShowVirtualStandings()
				&& tour.userCanSeeVirtualStandings;
	}
}
