/*
 * Keeps a race-situation header and a summary text in step with the current stage, switching
 * between a live message and the list content. setStage moves one shared listener from the old
 * stage, its tour and the Tracker onto the new ones. Those events, resume, metric changes and an
 * optional one-minute timer all lead to updateStats. updateStats does nothing until hostView
 * yields all three views, then passes them to the static updateHeaderAndFiller. That method shows
 * the message in the summary text and hides the content frame, or hides the text and shows the
 * frame. The timer made in onCreate is cancelled in onDestroy.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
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

    public class BaseRaceSituationFragment extends BaseListFragment {

        /**
         * When true, updateHeaderAndFiller treats the stage as having no message, so the summary
         * text stays hidden and the content frame stays visible.
         */
        protected boolean ignoreStageMessage = false;

        /**
         * When true, updateStats sets the race situation view to GONE after each refresh; the
         * summary text and frame are not affected.
         */
        protected boolean hideHeader = false;

        private Timer updateTimer = null;
        /**
         * A single listener instance is used for every registration in setStage, so the same
         * reference can later be passed to removeEventListener; a fresh instance per call would
         * leave the old registrations attached.
         */
        private UpdateStatsHandler updateStatsHandler = new UpdateStatsHandler();

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The content frame id set here is the same one getContainerView looks up to toggle
            // visibility.
            root_layout = R.layout.base_race_situation_fragment_layout;
            root_layout_content_id = R.id.base_race_situation_fragment_layout_frame;

            // Refresh once a minute so the pre-start welcome message stays current
            if (Tracker.getInstance().getParamBooleanForKey("race_situation_show_welcome_before_stage_start", false))
            	updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() { public void run() { updateStats(); } }, 60000L, 60000L);

            // This call does nothing if hostView is not set yet, since every getter then returns
            // null and updateStats returns early.
            updateStats();
        }

    	public void onDestroy()
    	{
    		// The timer exists only when the welcome parameter was on, hence the null check;
    		// cancelling stops further updateStats calls once the fragment is destroyed.
    		if (updateTimer != null) updateTimer.cancel();

    		super.onDestroy();
    	}

    	protected void metricChanged()
    	{
    		updateStats();
    	}

    	public void onResume()
    	{
    		super.onResume();
    		updateStats();
    	}

        public void setData(Object o)
        {
            super.setData(o);
            setStage((Stage)o);
        }

        public void setStage(Stage stage)
        {
        	// Listeners must be detached before super.setStage replaces this.stage, because the
        	// old stage is unreachable afterwards; with no previous stage nothing is removed,
        	// including the Tracker registrations.
        	if (this.stage != null)
        	{
            	Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", this.updateStatsHandler);

                this.stage.removeEventListener("Stage_LiveChanged", this.updateStatsHandler);
        		this.stage.removeEventListener("Stage_ResultsLoaded", this.updateStatsHandler);
                this.stage.tour.removeEventListener("Tour_StandingsLoaded", this.updateStatsHandler);

        		Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", this.updateStatsHandler);

        		if (getRaceSituationView() != null){
        		    getRaceSituationView().setStage(null);
        		}
        	}

            super.setStage(stage);

            // With a null stage nothing is re-registered, but updateStats below still runs and
            // clears the header stage and hides the message.
            if (this.stage != null)
            {
            	this.stage.addEventListener("Stage_LiveChanged", this.updateStatsHandler);
            	this.stage.addEventListener("Stage_ResultsLoaded", this.updateStatsHandler);
                this.stage.tour.addEventListener("Tour_StandingsLoaded", this.updateStatsHandler);

            	Tracker.getInstance().addEventListener("Tracker_ParamsChanged", this.updateStatsHandler);
            	Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", this.updateStatsHandler);
            }

            updateStats();
        }

        protected void update()
        {
        	// Skips refreshes that arrive before the fragment has finished onCreate.
        	if (!this.created) return;

        	updateStats();
        }

        protected void updateStats()
        {
        	// All three views are required; if any is missing, nothing is updated, including the
        	// hideHeader visibility.
        	if (getRaceSituationView() == null || getSummaryView() == null || getContainerView() == null)
        		return;

        	BaseRaceSituationFragment.updateHeaderAndFiller(this, getRaceSituationView(), getSummaryView(), getContainerView(), stage, ignoreStageMessage);
        	getRaceSituationView().setVisibility(hideHeader ? View.GONE : View.VISIBLE);
        }

        /**
         * Each getter looks the view up in hostView on every call and gives null before the view
         * exists.
         */
        private RaceSituationView getRaceSituationView(){ return this.hostView != null ? (RaceSituationView)this.hostView.findViewById(R.id.base_race_situation_fragment_race_situation_view) : null; }
        private TextView getSummaryView(){ return this.hostView != null ? (TextView)this.hostView.findViewById(R.id.base_race_situation_fragment_summary_text) : null; }
        private View getContainerView(){ return this.hostView != null ? this.hostView.findViewById(R.id.base_race_situation_fragment_layout_frame) : null; }

        /**
         * Static and fully parameterized, so it works on whatever views and stage are passed
         * rather than this fragment's own fields.
         */
        protected static void updateHeaderAndFiller(BaseFragment fragment, RaceSituationView raceSituationView, TextView summaryTextView, View containerView, Stage stage, boolean ignoreStageMessage)
        {
            if (raceSituationView != null)
            {
                // The stage is reassigned only when it differs by reference, while the fragment
                // field is set on every call.
                if (raceSituationView.getStage() != stage)
                    raceSituationView.setStage(stage);

                raceSituationView.fragment = fragment;
            }

        	if (summaryTextView != null && containerView != null)
        	{
                // The message is null for no stage, an active replay, the ignore flag, or when the
                // helper finds nothing; for example, a stage with replayActive true clears and
                // hides the summary and shows the frame.
                String message = stage == null || stage.replayActive || ignoreStageMessage ? null : StringHelper.liveMessageForStage(stage);

                if (message != null)
                {
                    CharSequence linkedMessage = BaseFragment.addNextTourAndUpgradeLinkToText(message, fragment);

                    // A null result from the link helper falls back to plain text without the link
                    // movement method.
                    if (linkedMessage != null)
                    {
                        summaryTextView.setMovementMethod(LinkMovementMethod.getInstance());
                        summaryTextView.setText(linkedMessage, TextView.BufferType.SPANNABLE);
                    }
                    else
                    	summaryTextView.setText(message);
                }
                else
                	summaryTextView.setText("");

                summaryTextView.setAutoLinkMask(Linkify.WEB_URLS);
                summaryTextView.setVisibility((message == null ? View.GONE : View.VISIBLE));

        		// Exactly one of the summary text and the content frame is visible after each
        		// call.
        		containerView.setVisibility((message == null ? View.VISIBLE : View.GONE));
        	}
        }

        /**
         * Checks only that the stage exists and has a live message; replayActive and the ignore
         * flag are not consulted here.
         */
        public static boolean hasFillerForStage(Stage stage){
            return stage != null && StringHelper.liveMessageForStage(stage) != null;
        }

        /**
         * Routes every event it receives to updateStats, whatever its type.
         */
        private class UpdateStatsHandler implements IEventListener {
            public void handleEvent(Event e) { updateStats(); }
        }
    }
