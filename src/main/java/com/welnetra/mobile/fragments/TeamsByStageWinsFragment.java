/*
 * Lists the current tour's teams in their stage-win order. A custom adapter shows each team's
 * stage-win count as its index column.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;
import java.util.List;

public class TeamsByStageWinsFragment extends BaseTeamsFragment  {
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		useTour(true);
	}
	
	@Override
	public void setTour(Tour tour) {
		super.setTour(tour);
		
		// A null tour leaves the teams that are already in use unchanged.
		if(this.tour != null) 
			setTeamsToUse(this.tour.teamsByStageWins);
	}	

	@Override
	protected TeamArrayAdapter getTeamListAdapter(ArrayList<Team> teams) {
		return new StageWinsTeamArrayAdapter(getActivity(), teams, useJerseys);
	}

    /**
     * The base team adapter is kept, except that the index column shows the stage-win count; for
     * example, 2 wins show "2".
     */
    private class StageWinsTeamArrayAdapter extends TeamArrayAdapter {
		public StageWinsTeamArrayAdapter(Context con, List<Team> list, boolean useJerseys) {
			super(con, list, useJerseys);
		}
		
        @Override
        public String getIndex(Team t) {
        	return "" + t.stageWins;
        }
	}
}
