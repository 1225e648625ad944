/*
 * Shows a race situation header and a summary text for the current stage, with a filler frame
 * shown in place of the summary when the stage has no live message. Stage, tour and Tracker
 * events, resumes, metric changes and an optional timer all lead to updateStats. updateStats acts
 * only once hostView exists and all three child views are found. setStage moves the one shared
 * UpdateStatsHandler from the old stage's event sources to the new stage's, then refreshes.
 * updateHeaderAndFiller is static and works only on the views and stage it is passed.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.RaceSituationView;

import java.util.Timer;

public class BaseSituationFragment extends BaseFragment {

	// when true, the stage's live message is not shown
	protected boolean ignoreStageMessage = false;

	// when true, the race situation header is hidden
	protected boolean hideHeader = false;

	private Timer updateTimer = null;
	private UpdateStatsHandler updateStatsHandler = new UpdateStatsHandler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		root_layout = R.layout.base_race_situation_fragment_layout;
		// The content id is the same frame that getContainerView returns and that
		// updateHeaderAndFiller shows or hides as the filler.
		root_layout_content_id = R.id.base_race_situation_fragment_layout_frame;

		this.baseName = "Stats";
		this.pageViewNameOverride = "Stats";

		setDefaultTitle(R.string.main_page_title_live);

		// refresh the stats every minute while the welcome message may be shown
		if (Tracker.getInstance().getParamBooleanForKey("race_situation_show_welcome_before_stage_start", false)) {
			// The handle is kept so that onDestroy can cancel the timer; when the Tracker
			// parameter is false at creation, no timer exists.
			updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {

				@Override
				public void run() {
					updateStats();
				}

			}, 60000, 60000);
		}

		useTodaysStageOrFirst(true);

		update();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		useTodaysStageOrFirst(true);

		update();

		return v;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		// Null when the welcome parameter was off in onCreate, so there is nothing to cancel.
		if (this.updateTimer != null) {
			this.updateTimer.cancel();
		}

		useTodaysStageOrFirst(false);

		super.onDestroy();
	}

	@Override
	protected void metricChanged() {

		update();
	}

	@Override
	public void onResume() {

		super.onResume();

		// update now in case anything has changed
		updateStats();
	}

	@Override
	public void setData(Object data) {

		super.setData(data);

		setStage((Stage) data);
	}

	public void setStage(Stage stage) {

		// Removal must happen before super.setStage replaces this.stage, or the handler would stay
		// attached to the old stage and tour. The Tracker listeners are removed here as well, so
		// switching stages does not register the same handler twice.
		if (this.stage != null) {
			Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", updateStatsHandler);

			this.stage.removeEventListener("Stage_LiveChanged", updateStatsHandler);
			this.stage.removeEventListener("Stage_ResultsLoaded", updateStatsHandler);
			this.stage.tour.removeEventListener("Tour_StandingsLoaded", updateStatsHandler);

			Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", updateStatsHandler);

			// The header is detached from the old stage even if the new stage is null.
			if (getRaceSituationView() != null) {
				getRaceSituationView().setStage(null);
			}
		}

		super.setStage(stage);

		if (this.stage != null) {
			this.stage.addEventListener("Stage_LiveChanged", updateStatsHandler);
			this.stage.addEventListener("Stage_ResultsLoaded", updateStatsHandler);
			this.stage.tour.addEventListener("Tour_StandingsLoaded", updateStatsHandler);

			Tracker.getInstance().addEventListener("Tracker_ParamsChanged", updateStatsHandler);

			Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", updateStatsHandler);
		}

		update();
	}

	protected void update() {

		updateStats();
	}

	protected void updateStats() {

		// onCreate calls update before any view is inflated, so this check makes those early calls
		// do nothing.
		if (getRaceSituationView() != null && getSummaryView() != null && getContainerView() != null) {
			updateHeaderAndFiller(this, getRaceSituationView(), getSummaryView(), getContainerView(), stage,
					ignoreStageMessage);

			getRaceSituationView().setVisibility(hideHeader == true ? View.GONE : View.VISIBLE);
		}
	}

	private RaceSituationView getRaceSituationView() {

		return (hostView == null) ? null : ((RaceSituationView) hostView
				.findViewById(R.id.base_race_situation_fragment_race_situation_view));
	}

	private TextView getSummaryView() {

		return (hostView == null) ? null : ((TextView) hostView
				.findViewById(R.id.base_race_situation_fragment_summary_text));
	}

	private View getContainerView() {

		return (hostView == null) ? null : hostView.findViewById(R.id.base_race_situation_fragment_layout_frame);
	}

	protected static void updateHeaderAndFiller(BaseFragment fragment, RaceSituationView rsv, TextView summary,
			View filler, Stage s, Boolean ignoreStageMessage) {

		if (rsv != null) {
			// This is an identity comparison, so the header is reset only when a different Stage
			// object is passed.
			if (rsv.getStage() != s) {
				// only need to set stage if changed
				rsv.setStage(s);
			}

			rsv.fragment = fragment;
		}

		// The header is still updated above even when the summary or the filler is missing.
		if (summary == null || filler == null) {
			return;
		}

		// Null when there is no stage, when messages are ignored, or when the stage has no live
		// message.
		String liveMessage = ((s == null) || (ignoreStageMessage)) ? null : StringHelper.liveMessageForStage(s);

		if (liveMessage != null) {
			// If no linked text is produced, the plain message is shown without link handling.
			CharSequence content = BaseFragment.addNextTourAndUpgradeLinkToText(liveMessage, fragment);

			if (content != null) {
				summary.setMovementMethod(LinkMovementMethod.getInstance());
				summary.setText(content, TextView.BufferType.SPANNABLE);
			} else {
				summary.setText(liveMessage);
			}
		} else {
			summary.setText("");
		}

		summary.setAutoLinkMask(Linkify.WEB_URLS);
		// Three cases result. With no stage, the summary shows with empty text and the filler is
		// hidden. With a stage and a message, the summary shows and the filler is hidden. With a
		// stage but no message, the summary is hidden and the filler shows.
		summary.setVisibility((s != null) && (liveMessage == null) ? View.GONE : View.VISIBLE);
		filler.setVisibility((s != null) && (liveMessage == null) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns true exactly when the stage has a live message, which is the case where
	 * updateHeaderAndFiller (with messages not ignored) shows the summary rather than the filler.
	 */
	public static boolean hasFillerForStage(Stage s) {
		return ((s != null) && (StringHelper.liveMessageForStage(s) != null));
	}

	/**
	 * Adds no content view; the header, summary and frame are all found by id in hostView.
	 */
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return null;
	}

	/**
	 * Every registered event name leads to the same full refresh; the event itself is never
	 * inspected.
	 */
	private class UpdateStatsHandler implements IEventListener {

		public void handleEvent(Event event) {

			updateStats();
		}
	}
}
