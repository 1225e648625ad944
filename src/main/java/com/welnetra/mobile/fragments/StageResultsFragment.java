package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.ProvisionalResults;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Stage winners of the Stage passed as data. Until the official results are in, the provisional
 * ones for that stage are shown when there are any. The list follows the stage's results and the
 * tour's provisional results as they load.
 */
public class StageResultsFragment extends BaseResultsFragment {

	private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "StageResults";
		pageName = Sponsor.Results;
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
		// Listeners come off the old stage and its tour before the stage is replaced.
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_ResultsLoaded", resultsLoadedHandler);
			this.stage.tour.removeEventListener("Tour_ProvisionalResultsLoaded", resultsLoadedHandler);
		}

		super.setStage(stage);

		if (this.stage != null) {
			this.stage.addEventListener("Stage_ResultsLoaded", resultsLoadedHandler);
			this.stage.tour.addEventListener("Tour_ProvisionalResultsLoaded", resultsLoadedHandler);
		}

		updateResults();
	}

	private void updateResults() {
		if (stage == null) {
			setResults(null);
			return;
		}

		// hasResults asks for the results, so the loaded event follows when they arrive.
		if (stage.hasResults()) {
			setResults(stage.getResults().stageWinners);
		} else {
			ProvisionalResults provisionalResults = stage.getProvisionalResults();
			setResults(provisionalResults != null ? provisionalResults.stageWinners : stage.getResults().stageWinners);
		}
	}

	private class ResultsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			updateResults();
		}
	}
}
