/*
 * Groups a team list by country and shows one row per country, with a nationality name, a flag
 * image and a team-count subtitle. Each row carries that country's teams for the TeamsFragment
 * detail. setTeamsToUse and updateCountriesList both rebuild through update. update does nothing
 * until the fragment has an activity, is created, and holds a non-empty team list.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;

public class BaseTeamsCountriesFragment extends BaseListFragment {

	protected ArrayList<Team> teamsToUse;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.baseName = "TeamsCountriesTableViewController";

		setEmptyText(R.string.teams_empty_text);

		update();
	}

	protected Class getDetailClass() {

		return TeamsFragment.class;
	}

	protected void setTeamsToUse(ArrayList<Team> teamsToUse) {

		this.teamsToUse = teamsToUse;

		update();
	}

	protected void updateCountriesList() {

		update();
	}

	protected void update() {

		if (getActivity() == null) {
			return;
		}

		if (!created) {
			return;
		}

		// An empty or missing list returns without setting an adapter, so any adapter already set
		// stays in place.
		if (teamsToUse == null || teamsToUse.size() == 0) {
			return;
		}

		ArrayList<String> countries = Team.countriesInTeams(teamsToUse);

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

		for (String country : countries) {
			ArrayList<Team> teamsForCountry = Team.teamsInTeamsForCountry(teamsToUse, country);

			// With three teams for a country, "$COUNT$" in the plural string becomes "3"; exactly
			// one team uses the singular string.
			String subtitle = (teamsForCountry.size() == 1) ? getResourceString(R.string.subtitle_1_team)
					: StringUtils.getResourceString(R.string.subtitle_n_teams).replace("$COUNT$",
							Integer.toString(teamsForCountry.size()));

			items.add(new BaseArrayAdapterItem(Nationalities.nationalityForCode(country), subtitle,
					ImageHelper.imageForNationality(country), getDetailClass(), teamsForCountry));
		}

		setListAdapter(new BaseArrayAdapter(getActivity(), items));
	}
}
