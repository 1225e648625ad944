/*
 * Fantasy standings and points lists, each a results or riders fragment tied to a tour or stage.
 * The outer fragment shows whatever list arrives through setData and listens for
 * "Tour_FantasyStandingsLoaded" on its current tour. The nested tour fragments build ranked lists
 * from the tour's teams or riders, and the stage fragment shows the stage's fantasy riders. Each
 * setTour or setStage unhooks events from the old source before the base class replaces it, then
 * hooks the new one and refills the list. Each adapter picks a nationality flag from the row's
 * team or rider.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FantasyStandingsFragment extends BaseResultsFragment {
	/**
	 * When true, a standings-loaded event rebuilds the rows through getFantasyResultsToShow; when
	 * false, it only calls update() on the rows already set.
	 */
	protected boolean resetDataOnUpdate = false;
	/**
	 * Last list given to setData; while null, getFantasyResultsToShow hands back an empty list
	 * instead.
	 */
	private ArrayList<Result> resultsFromSetData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "FantasyStandingsFragment";
		setEmptyText(R.string.fantasy_standings_coming_soon);
		useTour(true);
	}
	
	@Override
	public void setTour(Tour tour) {
		// The listener must come off the old tour before super.setTour replaces this.tour, or the
		// old tour keeps calling back; clearing the results drops its rows.
		if (this.tour != null) {
			this.tour.removeEventListener("Tour_FantasyStandingsLoaded", standingsLoadedListener);
			this.setResults(null);
		}
		
		super.setTour(tour);
		
		if (this.tour != null) {
			// Three cases: a user who can see fantasy gets the coming-soon text, then a tour
			// needing the higher tier gets the upgrade message, and otherwise the generic
			// subscription-required text is shown.
			setEmptyText((this.tour.userCanSeeFantasy) ?
					getString(R.string.fantasy_standings_coming_soon) :
					((this.tour.fantasyRequiresMega) ?
							StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_upgrade_required_message) :
							StringHelper.getEmptyTextForUnavailableSubRequired()));
			this.tour.addEventListener("Tour_FantasyStandingsLoaded", standingsLoadedListener);
			this.setResults(this.getFantasyResultsToShow());
		}
		
		// Runs even when the new tour is null, so the view refreshes after rows are cleared.
		update();
	}
	
	@Override
	protected void updateEmptyText() {
		// we don't use this, the text is set in setTour above
	}
	
	/**
	 * Never returns null, which lets setTour pass the value straight to setResults; subclasses
	 * override this to compute rows from the tour.
	 */
	protected ArrayList<Result> getFantasyResultsToShow() {
		if (resultsFromSetData == null) {
			return new ArrayList<Result>();
		} else {
			return resultsFromSetData;
		}
	}
	
	/**
	 * Kept in a field so the very same instance can be removed in setTour.
	 */
	private IEventListener standingsLoadedListener = new IEventListener(){
		@Override
		public void handleEvent(final Event ev) {
			standingsLoaded();
		}
	};
	
	protected void standingsLoaded() {
		if (resetDataOnUpdate) {
			this.setResults(this.getFantasyResultsToShow());
		} else {
			this.update();
		}
	}

	/**
	 * The unchecked cast throws ClassCastException for data that is not an ArrayList; null is
	 * stored, and later reads turn it into an empty list.
	 */
	public void setData (Object data) {
		super.setData(data);
		
		@SuppressWarnings("unchecked")
		ArrayList<Result> results = (ArrayList<Result>) data;
		resultsFromSetData = results;
		this.setResults(resultsFromSetData);
	}

	@Override
	protected ResultArrayAdapter getResultListAdapter(ArrayList<Result> results) {
		return new FantasyResultsArrayAdapter(getActivity(), results);
	}

	@Override
	protected void update () {
		super.update();
		// Set after super.update() runs; preventDetailClass leaves rows with no detail screen.
		detailClass = preventDetailClass ? null : TeamFragmentShowFantasyPoints.class;
	}
	
	/**
	 * Team screen that turns on fantasy points once the base onCreate has run.
	 */
	public static class TeamFragmentShowFantasyPoints extends TeamFragment {
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			showFantasyPoints = true;
		}
	}
	
	protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {
		public FantasyResultsArrayAdapter(Context context, List<Result> objects) {
			super(context, objects);
		}
		
		public Drawable getImage(Result result) {
			// Rows here are team results, so result.team must not be null.
			return ImageHelper.imageForNationality(result.team.nationalityCode);
		}
	}
	
	/**
	 * Common setup for points lists: team taps open the points team screen, and
	 * getFantasyResultsToShow yields null until a subclass overrides it.
	 */
	public static class BaseFantasyPointsFragment extends BaseResultsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			teamDetailClass = TeamFragmentShowFantasyPoints.class;
			setEmptyText(R.string.fantasy_standings_coming_soon);
		}
		
		protected ResultArrayAdapter getResultListAdapter(ArrayList<Result> results) {
			return new FantasyResultsArrayAdapter(getActivity(), results);
		}
		protected ArrayList<Result> getFantasyResultsToShow() {return null;}
		protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {
			public FantasyResultsArrayAdapter(Context context, List<Result> objects) {
				super(context, objects);
			}
			
			public Drawable getImage(Result result) {
				return ImageHelper.imageForNationality(result.team.nationalityCode);
			}
		}
	}

	
	public static class FantasyPointsFragment extends BaseFantasyPointsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			useTour(true);
		}
		
		@Override
		public void setTour(Tour tour) {
			// Same swap order as the outer fragment, but using the base add and remove update
			// helpers for "Tour_StandingsLoaded".
			if (this.tour != null) {
				removeUpdateEvent(this.tour, "Tour_StandingsLoaded");
				this.setResults(null);
			}
			
			super.setTour(tour);
			
			if (this.tour != null) {
				setEmptyText((this.tour.userCanSeeFantasy) ?
						getString(R.string.fantasy_standings_coming_soon) :
						((this.tour.fantasyRequiresMega) ?
								StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_upgrade_required_message) :
								StringHelper.getEmptyTextForUnavailableSubRequired()));
				addUpdateEvent(this.tour, "Tour_StandingsLoaded");
				this.setResults(this.getFantasyResultsToShow());
			}
		}
	}
	
	public static class StageFantasyPointsFragment extends BaseFantasyPointsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			updateEmptyText();
		}
		
		@Override
		protected void updateEmptyText() {
			// Does nothing before onCreate or without a stage; the onCreate call covers a stage
			// set before creation.
			if (!created) return;
			if (stage == null) return;
			
			Tour t = stage.tour;
			setEmptyText((t.userCanSeeFantasy) ?
					getString(R.string.fantasy_standings_coming_soon) :
					((t.fantasyRequiresMega) ?
						StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_upgrade_required_message) :
						StringHelper.getEmptyTextForUnavailableSubRequired()));
		}

		@Override
		public void setData(final Object data) {
			super.setData(data);
			// data must be a Stage, or the cast throws.
			setStage((Stage)data);
		}
		
		@Override
		public void setStage(final Stage stage) {
			if (this.stage != null) {
				removeUpdateEvent(this.stage, "Stage_ResultsLoaded");
				this.setResults(null);
			}
			
			super.setStage(stage);
			
			if (this.stage != null) {
				updateEmptyText();
				addUpdateEvent(this.stage, "Stage_ResultsLoaded");
				// Rows come from the stage's fantasy riders, so the adapter below reads rider, not
				// team, nationality.
				this.setResults(this.stage.getResults().fantasyRiders);
			}
		}

		@Override
		protected ResultArrayAdapter getResultListAdapter(ArrayList<Result> results) {
			return new FantasyResultsArrayAdapter(getActivity(), results);
		}
		
		protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {
			public FantasyResultsArrayAdapter(Context context, List<Result> objects) {
				super(context, objects);
			}
			
			public Drawable getImage(Result result) {
				return ImageHelper.imageForNationality(result.rider.nationalityCode);
			}
		}

	}

	public static class TourTeamsByFantasyPointsFragment extends FantasyPointsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			baseName = "TourTeamsByFantasyPointsFragment";
		}
		
		@Override
		protected ArrayList<Result> getFantasyResultsToShow() {
			ArrayList<Result> results = new ArrayList<Result>();
			// Teams with zero or negative points are left out; teams at 40, 0 and 15 give two
			// rows.
			for (Team t : this.tour.teams) {
				if (t.fantasyPoints <= 0) continue;
				Result r = new Result();
				r.type = Result.Type_Points;
				r.team = t;
				r.value = t.fantasyPoints;
				results.add(r);
			}
			
			// Sorts by value, highest first: for 15 vs 40 the compare returns 1, so 40 comes
			// first; equal values return 0.
			Collections.sort(results, new Comparator<Result>(){
				public int compare(Result r1, Result r2) {
					return (r1.value == r2.value) ?
							(0) :
							((r1.value < r2.value) ?
									(1) :
									(-1));
				}
			});
			// Numbers rows 1..n in sorted order, so the rows 40 and 15 get positions 1 and 2; tied
			// values still get distinct positions.
			long position = 1;
			for (Result r : results) {
				r.position = position;
				position++;
			}
			
			return results;
		}

		@Override
		protected ResultArrayAdapter getResultListAdapter(ArrayList<Result> results) {
			return new FantasyResultsArrayAdapter(getActivity(), results);
		}
		
		protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {
			public FantasyResultsArrayAdapter(Context context, List<Result> objects) {
				super(context, objects);
			}
			
			public Drawable getImage(Result result) {
				return ImageHelper.imageForNationality(result.team.nationalityCode);
			}
		}
	}
	
	public static class TourRidersByFantasyPointsFragment extends FantasyPointsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			baseName = "TourRidersByFantasyPointsFragment";
		}
		
		@Override
		protected ArrayList<Result> getFantasyResultsToShow() {
			ArrayList<Result> results = new ArrayList<Result>();
			// Same ranking as the team list, built from riders with positive fantasy points.
			for (Rider r : this.tour.riders) {
				if (r.fantasyPoints <= 0) continue;
				Result result = new Result();
				result.type = Result.Type_Points;
				result.rider = r;
				result.value = r.fantasyPoints;
				results.add(result);
			}
			
			Collections.sort(results, new Comparator<Result>(){
				public int compare(Result r1, Result r2) {
					return (r1.value == r2.value) ?
							(0) :
							((r1.value > r2.value) ?
									(-1) :
									(1));
				}
			});
			
			long position = 1;
			for (Result r : results) {
				r.position = position;
				position++;
			}
			
			return results;
		}
		
		@Override
		protected ResultArrayAdapter getResultListAdapter(ArrayList<Result> results) {
			return new FantasyResultsArrayAdapter(getActivity(), results);
		}
		
		protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {
			public FantasyResultsArrayAdapter(Context context, List<Result> objects) {
				super(context, objects);
			}
			
			public Drawable getImage(Result result) {
				return ImageHelper.imageForNationality(result.rider.nationalityCode);
			}
		}
	}

	/**
	 * Lists riders picked in at least one fantasy team, most picked first; a null tour leaves the
	 * current list as it is.
	 */
	public static class PopularRidersFragment extends RidersFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			baseName = "PopularRidersFragment";
			useTour(true);
		}
		
		@Override
		public void setTour(Tour tour) {
			if (tour != null) {
				ArrayList<Rider> popularRiders = new ArrayList<Rider>();
				for (Rider r : tour.riders) {
					if (r.fantasyTeamCount > 0) popularRiders.add(r);
				}
				Collections.sort(popularRiders, new RiderTeamCountCompare());
				setRiders(popularRiders);
			}
		}
		
		@Override
		protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
			return new PopularRiderArrayAdapter(getActivity(), riders);
		}
		
		protected class PopularRiderArrayAdapter extends RiderArrayAdapter {
			public PopularRiderArrayAdapter(Context context, List<Rider> objects) {
				super(context, objects);
			}
			
			/**
			 * A count of 1 uses the single-team string; any other count fills the $COUNT$
			 * placeholder of the plural string, e.g. 12 teams.
			 */
			public String getValue(Rider rider) {
				long teamCount = rider.fantasyTeamCount;
				return (teamCount == 1) ?
						(PopularRidersFragment.this.getResourceString(R.string.subtitle_1_team)) :
						(PopularRidersFragment.this.getResourceString(R.string.subtitle_n_teams, "$COUNT$", "" + teamCount));
			}
		}
		
		/**
		 * Descending by fantasyTeamCount: for counts 7 and 3 it returns -1, so the rider with 7
		 * sorts first.
		 */
		public static class RiderTeamCountCompare implements Comparator<Rider> {
			public int compare(Rider r1, Rider r2) {
				long t1 = r1.fantasyTeamCount;
				long t2 = r2.fantasyTeamCount;
				return (t1 == t2) ? (0) : ((t1 > t2) ? (-1) : (1));
			}
		}
	}
}
