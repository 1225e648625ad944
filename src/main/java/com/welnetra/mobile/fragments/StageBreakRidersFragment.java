package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Riders of the breakaways of the Stage passed as data, with their time in the breaks (the
 * results carry no gap, so the time itself is shown). The list follows the stage's results as they
 * load.
 */
public class StageBreakRidersFragment extends BaseResultsFragment {

	private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "StageBreakRiders";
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
			this.stage.removeEventListener("Stage_ResultsLoaded", resultsLoadedHandler);
		}

		super.setStage(stage);

		if (this.stage != null) {
			this.stage.addEventListener("Stage_ResultsLoaded", resultsLoadedHandler);
			// Asks for the results when they are not loaded yet; the event then redraws the list.
			setResults(this.stage.getResults().breakRiders);
		} else {
			setResults(null);
		}
	}

	/**
	 * The break times are gated separately from the results.
	 */
	@Override
	protected void updateEmptyText() {
		if (stage != null && !stage.tour.userCanSeeTimeInBreaks) {
			setEmptyText(StringHelper.getEmptyTextForUnavailableResults());
		} else {
			setEmptyText(R.string.results_empty_text);
		}
	}

	private class ResultsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			update();
		}
	}
}
