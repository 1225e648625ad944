/*
 * Shows a searchable team list through TeamArrayAdapter, with a favorites shortcut in the search
 * bar. The list is rebuilt when favorite teams or favorite rider highlighting change, and whenever
 * setTeamsToUse is called. update waits for an activity, creation and a non-null list, then
 * installs a fresh adapter.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;

public class BaseTeamsFragment extends BaseListFragment {

	protected ArrayList<Team> teamsToUse;

	protected boolean useJerseys = true;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.baseName = "TeamsTableViewController";

		setEmptyText(R.string.teams_empty_text);

		this.detailClass = TeamFragment.class;

		setSearchBarEnabled(true);

		this.setSearchMagicImageAndText(R.drawable.goldstar, "favorites");

		this.setSearchHintText(getResourceString(R.string.search_hint_teams));

		// favorite teams
		if (Tracker.getInstance().tour != null) {
			// Registered only if a tour exists when the fragment is created; a tour set later is
			// not listened to here.
			this.addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
		}

		// favorite riders highlighting
		this.addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");

		update();
	}

	protected void setTeamsToUse(ArrayList<Team> teamsToUse) {

		this.teamsToUse = teamsToUse;

		update();
	}

	protected void update() {

		if (getActivity() == null) {
			return;
		}

		if (!created) {
			return;
		}

		// Unlike the country list, an empty list still passes this check and gets an adapter.
		if (teamsToUse == null) {
			return;
		}

		// use getTeamListAdapter, just makes it easy to sub in your own
		// subclass
		setListAdapter(getTeamListAdapter((ArrayList<Team>) teamsToUse.clone()));
	}

	protected TeamArrayAdapter getTeamListAdapter(ArrayList<Team> teams) {

		// Subclasses can override this method to supply a different adapter; useJerseys is passed
		// through unchanged.
		return new TeamArrayAdapter(getActivity(), teams, useJerseys);
	}
}
