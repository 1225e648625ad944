/*
 * Groups a list of results by country and lists one row per country. Each row shows the country
 * name, a singular or plural team count and a flag, and opens a detail fragment with that
 * country's results. The tour supplies the empty text and a standings-loaded event that re-runs
 * update. preventDetailClass chooses which standings fragment class the rows open.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;

public class TeamResultsByCountryFragment extends BaseListFragment {

	protected ArrayList<Result> results;
	/**
	 * When true, rows open the nested fragment class that prevents details, instead of the plain
	 * FantasyStandingsFragment.
	 */
	protected boolean preventDetailClass = false;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		baseName = "TeamResultsByCountry";
		
		// This is the default empty text until a tour is set and supplies a more specific one.
		setEmptyText(R.string.fantasy_standings_coming_soon);
		useTour(true);
		
		update();
	}
	
	@Override
	public void setTour(Tour tour) {
		// The old tour is unsubscribed before switching, so its standings event no longer triggers
		// updates.
		if(this.tour != null)
			removeUpdateEvent(this.tour, "Tour_FantasyStandingsLoaded");
		
		super.setTour(tour);
		
		if(this.tour != null) {
			// Users with fantasy access see "coming soon". Otherwise the text says the feature
			// needs Mega, or gives the general subscription-required text.
			setEmptyText(this.tour.userCanSeeFantasy ? getString(R.string.fantasy_standings_coming_soon) : 
				(this.tour.fantasyRequiresMega ? StringHelper.appendSeeWelneTraUpgrades(R.string.fantasy_requires_mega) : StringHelper.getEmptyTextForUnavailableSubRequired()));
			
			addUpdateEvent(this.tour, "Tour_FantasyStandingsLoaded");
		}
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		
		this.setResults((ArrayList<Result>) data);
		update();
	}
	
	public void setResults(ArrayList<Result> theResults) {
		results = theResults;
		
		update();
	}
	
	@Override
	protected void update() {
		// This does nothing while detached, since the adapter needs the activity as its context.
		if(getActivity() == null)
			return;
		
		// It waits for both view creation and a non-null result list. An empty list yields an
		// empty adapter and so shows the empty text.
		if(created && results != null) {
			ArrayList<String> countries = Result.countriesInResults(results);
			Class detailClass = preventDetailClass ? FantasyStandingsFragmentPreventDetailsFragment.class : FantasyStandingsFragment.class;
			ArrayList<BaseArrayAdapterItem> things = new ArrayList<BaseArrayAdapterItem>();

			for(String countryCode : countries) {
				ArrayList<Result> rs = Result.resultsInResultsForCountry(results, countryCode);
				
				// A single result uses the one-team subtitle. Otherwise $COUNT$ is replaced by the
				// size, so three results give "3" in the plural subtitle.
				String subtitle = (rs.size() == 1 ? StringUtils.getResourceString(R.string.subtitle_1_team) : 
					StringUtils.getResourceString(R.string.subtitle_n_teams).replace("$COUNT$", ""+rs.size()));
			
				things.add(new BaseArrayAdapterItem(Nationalities.nationalityForCode(countryCode), subtitle, 
						ImageHelper.imageForNationality(countryCode), detailClass, (Object)rs));
			}
		
			BaseArrayAdapter adapter = new BaseArrayAdapter(getActivity(), things);
			setListAdapter(adapter);
		}
	}
	
	public static class FantasyStandingsFragmentPreventDetailsFragment extends FantasyStandingsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The inherited flag is set before super.onCreate, so it is already true during the
			// superclass's creation work.
			this.preventDetailClass = true;
			super.onCreate(savedInstanceState);
		}	
	}
}
