package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Teams ranked by their total time in breakaways over the tour, from the tour standings: the rank
 * as index and the time in breaks as value. Redrawn when the standings load.
 */
public class TeamsByTimeInBreaksFragment extends BaseTeamsFragment {

	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
	/**
	 * The break results shown, in rank order; each row's value is looked up here.
	 */
	private ArrayList<Result> breakResults = new ArrayList<Result>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		useTour(true);
	}

	@Override
	public void setTour(Tour tour) {
		if (this.tour != null) {
			this.tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
		}

		super.setTour(tour);

		if (this.tour != null) {
			this.tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			showTeams();
		}
	}

	private void showTeams() {
		ArrayList<Result> results = new ArrayList<Result>();
		ArrayList<Team> teams = new ArrayList<Team>();
		// getStandings asks for the standings when they are not loaded yet.
		for (Result result : this.tour.getStandings().breakTeams) {
			if (result.team != null) {
				results.add(result);
				teams.add(result.team);
			}
		}
		breakResults = results;
		setTeamsToUse(teams);
	}

	private Result resultForTeam(Team team) {
		for (Result result : breakResults) {
			if (result.team == team) {
				return result;
			}
		}
		return null;
	}

	@Override
	protected TeamArrayAdapter getTeamListAdapter(ArrayList<Team> teams) {
		return new TimeInBreaksTeamArrayAdapter(getActivity(), teams, useJerseys);
	}

	private class TimeInBreaksTeamArrayAdapter extends TeamArrayAdapter {
		public TimeInBreaksTeamArrayAdapter(Context con, List<Team> list, boolean useJerseys) {
			super(con, list, useJerseys);
		}

		@Override
		public String getIndex(Team team) {
			Result result = resultForTeam(team);
			return (result != null && result.position > 0) ? Long.toString(result.position) : null;
		}

		/**
		 * Break results have no gap, so this is the time spent in breaks.
		 */
		@Override
		public String getValue(Team team) {
			Result result = resultForTeam(team);
			return result != null ? StringUtils.formatTimeOrGap(result.value, result.gap) : null;
		}
	}

	private class StandingsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			if (tour != null) {
				showTeams();
			}
		}
	}
}
