/*
 * Sets where a replay of the stage's data starts, and optionally pauses live coverage. setData or
 * setStage picks the stage, and update() fills the prompt and the entry field with a default
 * distance or time of day. It also shows or hides the pause button. The start button passes the
 * typed text to ReplayBarView.handleTimeMachineText. The pause button goes through
 * pauseLiveCoverage, which acts on whichever stage showHidePause last chose. The popOnStart and
 * skipUpdate flags hold update() back while the fragment is being popped after a successful start
 * or pause.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.ReplayBarView;

public class ReplayStartFragment extends BaseFragment {
	
	View mainView;
	TextView prompt;
	Button startButton;
	Button pauseButton;
	EditText editText;
	CourseMarker courseMarker;
	View pauseButtonSpacer;
	/**
	 * When true, showHidePause may offer to pause the next stage if the current stage cannot be
	 * paused.
	 */
	public boolean allowPauseOfNextStage = false;
	/**
	 * When true, a successful start or an immediate pause pops this fragment instead of refreshing
	 * it.
	 */
	public boolean popOnStart = false;
	/**
	 * Set only by showHidePause, and cleared on each of its runs; when non-null, pauseLiveCoverage
	 * asks about this stage instead of the current one.
	 */
	Stage nextStage;
	/**
	 * While true, update() returns at once, so the fields are not refilled while a start or pause
	 * pops the fragment.
	 */
	boolean skipUpdate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ReplayStartViewController";
	}

	@Override
	protected void metricChanged() {
		update();
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.replay_start_fragment_layout, container, false);
		prompt = (TextView) mainView.findViewById(R.id.replay_start_distance_prompt);
		if (prompt != null) {
			boolean metric = Tracker.getInstance().getMetric();
			// This text is provisional; update() replaces it with a fuller prompt once a stage and
			// the edit field exist.
			prompt.setText(metric ? R.string.replay_start_distance_prompt : R.string.replay_start_distance_prompt_miles);
		}
		
		startButton = (Button) mainView.findViewById(R.id.replay_start_start_button);
		if (startButton != null) {
			startButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startClicked();
				}
			});
		}
		
		pauseButtonSpacer = mainView.findViewById(R.id.replay_pause_live_coverage_button_spacer);
		pauseButton = (Button) mainView.findViewById(R.id.replay_pause_live_coverage_button);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					pauseLiveCoverage();
				}
			});
		}
		
		editText = (EditText) mainView.findViewById(R.id.replay_start_distance);
		
		// Any update() made by setData before the view existed returned early at the editText
		// check, so the fields are filled here.
		update();
		return mainView;
	}

	public void onResume() {
		super.onResume();
		update();		
	}

	void pauseLiveCoverage() {
		// The subscription check comes first, so a user without data replay gets an alert rather
		// than a pause confirmation.
		if (!stage.tour.userCanSeeDataReplay) {
			if (stage.tour.megaSubscriptionEnabled && stage.tour.dataReplayRequiresMega) {
				showAlert(StringHelper.appendSeeWelneTraUpgrades(R.string.data_replay_requires_mega));
			} else {
				showAlert(StringHelper.getEmptyTextForUnavailableSubRequired());						
			}
		} else if (nextStage != null) {
			showYesNoAlert(getResourceString(R.string.data_replay_pause_next_stage), new IEventListener() {
				public void handleEvent(Event event) {
					if (event.type.equals(Alert.YesClicked)) {
						Tracker.getInstance().pauseLiveCoverageForStage(nextStage);
					}
				}
			});
		} else {
			if (!stage.hasStarted()) {
				showYesNoAlert(getResourceString(R.string.data_replay_pause_live_coverage), new IEventListener() {
					public void handleEvent(Event event) {
						if (event.type.equals(Alert.YesClicked)) {
							Tracker.getInstance().pauseLiveCoverageForStage(stage);
						}
					}
				});
			} else {
				// A stage that has already started is paused without asking, and skipUpdate stops
				// the pause from refilling the fields of a fragment that is about to be popped.
				if (popOnStart)
					skipUpdate = true;
				
				Tracker.getInstance().pauseLiveCoverageForStage(stage);
				
				if (popOnStart)
					popFragment();
			}
		}
	}
	
	void stopReplay() {
		Tracker.getInstance().stopReplay();
	}

	void startClicked() {
		if (stage == null)
			return;
		
		if (!stage.tour.userCanSeeDataReplay) {
			if (stage.tour.megaSubscriptionEnabled && stage.tour.dataReplayRequiresMega) {
				showAlert(StringHelper.appendSeeWelneTraUpgrades(R.string.data_replay_requires_mega));
			} else {
				showAlert(StringHelper.getEmptyTextForUnavailableSubRequired());						
			}
			return;
		}
		
		// Replay is refused before the text is parsed when the stage has no replay data yet.
		if (!stage.getReplayAvailable()) {
			showAlert(R.string.data_replay_not_yet_available);
			return;
		}
		
		if (popOnStart)
			skipUpdate = true;
		
		// Only when the text is accepted is the soft keyboard hidden and focus cleared, which lets
		// update() write into the field again.
		if (ReplayBarView.handleTimeMachineText(editText.getText().toString(), stage, getActivity())) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			editText.clearFocus();
			
			if (popOnStart)
				popFragment();
			else {
				// Clearing the marker makes later updates use the time or distance prompt instead
				// of the marker distance.
				courseMarker = null;
				update();
			}
		} else {
			// If handleTimeMachineText rejects the text, the fragment stays on screen, so updates
			// must resume.
			if (popOnStart)
				skipUpdate = false;	// we failed, so allow the update to happen 
		}
	}

	/**
	 * A CourseMarker brings its own stage from its course; any other type clears the stage.
	 */
	public void setData(Object data) {
		super.setData(data);
		if (Stage.class.isInstance(data)) {
			setStage((Stage) data);
		} else if (CourseMarker.class.isInstance(data)) {
			courseMarker = (CourseMarker) data;
			setStage(courseMarker.course.stage);
		} else {
			setStage(null);
		}
	}
	
	public void setStage(Stage stage) {
		// Listeners are removed from the old stage before super replaces it, so its replay-time
		// and results events stop reaching this fragment.
		if (this.stage != null) {
			removeUpdateEvent(this.stage, "Stage_ReplayTimeChanged");
			removeUpdateEvent(this.stage, "Stage_ResultsLoaded");
		}
		super.setStage(stage);
		if (this.stage != null) {
			// Replay data is preloaded as soon as a stage is chosen, before the user presses
			// start.
			this.stage.preloadReplayData();
			addUpdateEvent(this.stage, "Stage_ReplayTimeChanged");
			addUpdateEvent(this.stage, "Stage_ResultsLoaded");
		}
		update();
	}
	
	protected void update() {
		// All four guards return silently; the stage and view may arrive in either order, and each
		// path calls update() again.
		if (getActivity() == null)
			return;
		
		if (stage == null)
			return;

		if (editText == null)
			return;
		
		if (skipUpdate)
			return;
		
		boolean metric = Tracker.getInstance().getMetric();
		
		if (courseMarker != null) {
			prompt.setText(getResourceString(metric ? R.string.replay_start_distance_prompt : R.string.replay_start_distance_prompt_miles) + ":");
			// A field that has focus is being edited by the user, so its text is left alone.
			if (!editText.hasFocus()) {
				// Gives the distance from the marker to the course end plus the value of
				// Conversions.kilometersToMiles(1), or 0 at the start marker. For example, a 100
				// length course with the marker at 30 gives 70 plus that value.
				double distFromLastRoute = courseMarker.isStart()? 0 : (stage.course.length - courseMarker.location.distance) + Conversions.kilometersToMiles(1);
				editText.setText(StringUtils.formatDistance(distFromLastRoute, false, false, 1, metric));
			}
		} else if (stage.isTimeTrial()) {
			prompt.setText(stage.getTimeTrialResults().hasStartTimes() ? getResourceString(R.string.stats_time_of_day) + " / " + getResourceString(R.string.rider_info_bib) + ":" : getResourceString(R.string.stats_time_of_day) + ":");
			if (!editText.hasFocus()) {
				// A replay time above 0 wins over the stage start time, and the result is
				// formatted as H:mm.
				long time = Tracker.getInstance().getReplayTime() > 0 ? Tracker.getInstance().getReplayTime() : stage.startTime;
				editText.setText(StringUtils.formatDate(time, "H:mm"));
			}
		} else {
			prompt.setText(getResourceString(R.string.stats_time_of_day) + " / " + getResourceString(metric ? R.string.replay_start_distance_prompt : R.string.replay_start_distance_prompt_miles) + ":");
			if (!editText.hasFocus()) {
				double distance=0;
	
				// Only a live stage with an active replay shows the remaining distanceToGo; every
				// other case shows the full course length.
				if (stage.getIsLive())
					if (stage.replayActive)
						distance = stage.distanceToGo;
					else
						distance = stage.course.length;
				else
					distance = stage.course.length;
				
				editText.setText(StringUtils.formatDistance(distance, false, false, 1, metric));			
			}
		}
		
		showHidePause();
	}

	void showHidePause() {
		nextStage = null;
		// The pause button is never shown while a course marker is set, or when the style key
		// turns it off.
		if (courseMarker == null && StyleManager.instance.booleanForKeyWithDefault(StyleManager.IncludePauseLiveCoverage, StyleManager.IncludePauseLiveCoverage_Default)) {
			if (Tracker.getInstance().canPauseLiveCoverageForStage(stage)) {
				pauseButtonSpacer.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.VISIBLE);
			} else if (allowPauseOfNextStage && stage.getNextStage() != null && Tracker.getInstance().canPauseLiveCoverageForStage(stage.getNextStage())) {
				nextStage = stage.getNextStage();
				pauseButtonSpacer.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButtonSpacer.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
			}
		} else {
			pauseButtonSpacer.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
		}
	}

}
