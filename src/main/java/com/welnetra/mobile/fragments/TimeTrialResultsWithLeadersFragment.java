/*
 * For finish-time and split-time standings, builds one list with a short section of the most
 * recent finishers or split passers above the full standings. The start list, on-course and
 * recent-finish types go straight to the parent's update. For the other types, update reads the
 * stage's TimeTrialResults and picks a list adapter for each section. Each result becomes a row
 * through getItemForResult, and the rows go into one BaseArrayAdapter. The number of recent rows
 * comes from the Tracker parameter "timeTrialLastRidersCount".
 */
package com.welnetra.mobile.fragments;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.TimeTrialResultsListView;

import java.util.ArrayList;

public class TimeTrialResultsWithLeadersFragment extends TimeTrialResultsFragment {

    @Override
    protected void update() {
		if (this.getActivity() == null) return;
		
		if ((this.created) && (this.stage!= null)) {
			if (this.type == null) return;
			
			// These three types have no leaders section, so the parent builds their list unchanged
			// and this method stops.
			if (type.equals(TimeTrialResults.START_LIST)) {
			   super.update();
			   return;
			}
			else if (type.equals(TimeTrialResults.ON_COURSE)) {
			   super.update();
			   return;
			}
			else if (type.equals(TimeTrialResults.RECENT_FINISH_TIMES)) {
			   super.update();
			   return;
			}
			
			ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();
			TimeTrialResults results = this.stage.getTimeTrialResults();
			ArrayList<TimeTrialResult> standings = results.getDataForTypeAndIndex(this.type, this.splitIndex);
			// Only the first standing decides whether the list holds teams, and an empty list
			// counts as riders; this choice only picks the title of the recent section.
			boolean isTeam = (standings.size() > 0) && (standings.get(0).team != null);
			
			// Only FINISH_TIMES and SPLIT_TIMES have a matching recent type; any other type leaves
			// this null, so only the full standings are listed.
			String recentType = null;
			if (this.type.equals(TimeTrialResults.FINISH_TIMES)) recentType = TimeTrialResults.RECENT_FINISH_TIMES;
			else if (this.type.equals(TimeTrialResults.SPLIT_TIMES)) recentType = TimeTrialResults.RECENT_SPLIT_TIMES;

	 	    int riderCount = Tracker.getInstance().getParamIntForKey("timeTrialLastRidersCount", Tracker.TimeTrialLastRidersCount_Default);
			// A count of zero or less turns the recent section off.
			if ((recentType != null) && (riderCount > 0)) {	
				ArrayList<TimeTrialResult> recent =  results.getDataForTypeAndIndex(recentType, this.splitIndex);
				if (recent.size() > 0) {
					String recentTitle = getResourceString(isTeam ? R.string.timetrial_last_teams_section_title : R.string.timetrial_last_riders_section_title);
					// The header carries a Data for the recent type, so tapping it opens the
					// parent fragment on the full recent list.
					Data data = new Data(this.stage, recentType, this.splitIndex);
					list.add(BaseArrayAdapterItem.segmentHeader(recentTitle, null, TimeTrialResultsFragment.class, data, this.stage, "Stage_TimeTrialResultsLoaded"));
					TimeTrialResultsListView.BaseListAdapter recentAdapter = TimeTrialResultsListView.sGetListAdapterForType(this.getActivity(), recentType, recent);

					// The loop stops at whichever limit comes first: with a count of 3 and 5
					// recent results, 3 rows are added; with 2 recent results, only 2.
					for (int i = 0; (i < riderCount) && (i < recent.size()); i++) list.add(getItemForResult(recent.get(i), recentAdapter));
					String standingsTitle = getResourceString(R.string.timetrial_standings_section_title);
					// The standings header is added only when a recent section sits above it;
					// otherwise the standings follow with no header.
					list.add(BaseArrayAdapterItem.segmentHeader(standingsTitle, null));
				}		
			}
			
		    TimeTrialResultsListView.BaseListAdapter adapter = TimeTrialResultsListView.sGetListAdapterForType(this.getActivity(), this.type, standings);
		    for (TimeTrialResult result : standings) list.add(getItemForResult(result, adapter));
		    
		    setListAdapter(new BaseArrayAdapter(getActivity(), list));
		    
		    setEmptyText(getEmptyTextForType(this.stage, this.type, results));
	    }
	}

	/**
	 * Fills a row from the adapter's title, subtitle, value, index and images for this result.
	 * Rows with a team open RidersFragment and all other rows open RiderFragment. The result is
	 * kept as detail data for the search handler.
	 */
	BaseArrayAdapterItem getItemForResult(TimeTrialResult result, TimeTrialResultsListView.BaseListAdapter adapter) {
		BaseArrayAdapterItem item = new BaseArrayAdapterItem(adapter.getTitle(result),
		adapter.getSubtitle(result),
		adapter.getValue(result),
    	adapter.getIndex(result),
    	adapter.getImage(result),
    	adapter.getImageResourceId(result),
    	result.team != null ? RidersFragment.class : RiderFragment.class,
        result,
        null,
        null,
        null,
	    new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
			@Override
			public boolean includeItemInSearch(BaseArrayAdapterItem item, String search) {
				// The handler reads the result back from detailData and checks the rider before
				// the team; a result with neither always matches a search.
				TimeTrialResult result = (TimeTrialResult)item.detailData;
				if (result.rider != null) return result.rider.includeInSearch(search);
				else if (result.team != null) return result.team.includeInSearch(search);
			    return true;
			}
	    },
        null);
		return item;
   }
}
