package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Standings at the end of the Stage passed as data: one row per classification, as in the tour
 * standings. The rows follow the stage's standings as they load.
 */
public class StageStandingsFragment extends StandingsFragment {

	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "StageStandings";
		pageName = Sponsor.Standings;
	}

	/**
	 * The data must be a Stage, or null.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		setStage((Stage) data);
	}

	@Override
	public void setStage(Stage stage) {
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_StandingsLoaded", standingsLoadedHandler);
		}

		super.setStage(stage);

		if (this.stage != null) {
			this.stage.addEventListener("Stage_StandingsLoaded", standingsLoadedHandler);
			// Asks for the standings when they are not loaded yet; the event then redraws the rows.
			setStandings(this.stage.getStandings());
		} else {
			setStandings(null);
		}
	}

	private class StandingsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			update();
		}
	}
}
