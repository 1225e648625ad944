/*
 * Builds and refreshes the menu of detail rows for one stage. setStage moves one shared listener
 * from the previous stage and its tour to the new stage, preloads that stage's data and sets the
 * title. Every load or permission event the listener receives reruns update, which rebuilds the
 * whole adapter from style flags, tour features and the user's access rights. A row the user may
 * not open points at a subscription-required screen instead of its content screen. The position of
 * the video replay row is remembered so that onListItemClick can play it full screen itself.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Course;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.util.ArrayList;

public class StageDetailsFragment extends BaseListFragmentTinted {

    /**
     * One listener instance is reused for all six subscriptions, so the exact object registered on
     * a stage is the one later passed to removeEventListener when the stage changes.
     */
    private SomethingLoadedHandler somethingLoadedHandler = new SomethingLoadedHandler();
    /**
     * Position of the video replay row in the adapter built by the last update, or -1 when that
     * update added no such row.
     */
    private int videoReplayIndex = -1;

    @Override
    protected Drawable getSponsorImage(IDrawableClient client) {
        // Both sponsor hooks return null until a stage has been set.
        return stage != null ? SponsorHelper.sponsorImageForStage(stage, client) : null;
    }

    @Override
    protected String getSponsorURL() {
        return stage != null ? SponsorHelper.sponsorURLForStage(stage) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "StageViewController";
        presentedByText = getResourceString(R.string.stage_presented_by);
        // update returns early until an activity exists, the created flag is set and a stage is
        // present, so it is called both here and at the end of setStage.
        update();
    }

    @Override
    public void setData(Object detailData) {
        super.setData(detailData);
        // detailData is cast straight to Stage, so any other non-null type throws
        // ClassCastException here.
        setStage((Stage) detailData);
    }

    @Override
    public void setStage(Stage stage) {
        // Listeners must come off the old stage before super.setStage replaces the field, because
        // afterwards the old stage and its tour can no longer be reached.
        if (this.stage != null) {
            this.stage.removeEventListener("Stage_PhotosLoaded", somethingLoadedHandler);
            this.stage.removeEventListener("Stage_VideosLoaded", somethingLoadedHandler);
            this.stage.removeEventListener("Stage_ReportsLoaded", somethingLoadedHandler);
            this.stage.removeEventListener("Stage_ReplayAvailableChanged", somethingLoadedHandler);
            this.stage.removeEventListener("Stage_ResultsLoaded", somethingLoadedHandler);
            this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", somethingLoadedHandler);
        }
        super.setStage(stage);

        if (this.stage != null) {
            this.stage.addEventListener("Stage_PhotosLoaded", somethingLoadedHandler);
            this.stage.addEventListener("Stage_VideosLoaded", somethingLoadedHandler);
            this.stage.addEventListener("Stage_ReportsLoaded", somethingLoadedHandler);
            this.stage.addEventListener("Stage_ReplayAvailableChanged", somethingLoadedHandler);
            this.stage.addEventListener("Stage_ResultsLoaded", somethingLoadedHandler);
            this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", somethingLoadedHandler);
            // The listeners are attached before preloadData, so load events that follow from it
            // reach the handler and rebuild the list.
            this.stage.preloadData();
            if (StyleManager.instance.booleanForKeyWithDefault("useStageDescriptionAsTitleOfStageView", false)) {
                setTitle(this.stage.shortDescription);
            }
            else {
                setTitle(StringHelper.localizedStageName(this.stage));
            }
        }
        update();
    }

    private Video videoForPageView;

    @Override
    protected void update() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // only if ready
        if (!created || stage == null) {
            return;
        }

        // Cleared first so a replay row from an earlier build can never be matched when this build
        // adds none.
        videoReplayIndex = -1;

        KeyValueDictionary styleMgr = StyleManager.instance;
        boolean ignoreVideos = styleMgr.booleanForKeyWithDefault("ignoreVideos", false);
        boolean ignoreVideoReplay = styleMgr.booleanForKeyWithDefault("ignoreVideoReplay", false) || ignoreVideos;
        boolean putVideosAboveReports = styleMgr.booleanForKeyWithDefault("putVideosAtTop", false);
        // Videos are geo-blocked by default: geoOkay is true if the tracker reports the location
        // as allowed, or if the style key geoBlockVideos is set to false; with the tracker saying
        // no and the key absent, geoOkay is false and both the replay row and the video rows are
        // left out.
        boolean geoOkay = Tracker.getInstance().geoOkay || !styleMgr.booleanForKeyWithDefault("geoBlockVideos", true);
        boolean hideVideoReplay = ignoreVideos || ignoreVideoReplay || !geoOkay;
        boolean hasVideoReplayAvailable = !hideVideoReplay && stage.getVideoReplay() != null && stage.tour.userCanSeeVideoReplay;
        // A single-stage tour always gets StageResultsFragment; StageAllResultsFragment needs more
        // than one stage plus complex or intermediate results.
        boolean showAllResults = stage.tour.stages.size() > 1 && (stage.tour.hasComplexResults() || stage.tour.hasFeature("hasIntermediateResults"));

        boolean showWeatherOption = styleMgr.booleanForKeyWithDefault(StyleManager.IncludeWeatherInStages, StyleManager.IncludeWeatherInStages_Default);

        // Handle mega subscription
        Class momentClassForFragment = SubscriptionRequiredForDataFragment.class;
        // This class is the locked screen for the photo and video rows; bonus races on tours with
        // mega subscription switch it to the mega variant.
        if (stage.tour.megaSubscriptionEnabled && stage.tour.isBonusRace()) {
            momentClassForFragment = SubscriptionRequiredForMegaDataFragment.class;
        }

        // Rows appear in the order they are added below, and that order defines the positions seen
        // in onListItemClick.
        ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();

        // The race preview row appears only for one-stage tours with non-empty preview text.
        if (stage.tour.numStages == 1 && stage.tour.getPreview().length() > 0) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_race_preview), R.drawable.stage_reports, TextViewFragment.class, stage.tour.getPreview(), "preview"));
        }
        list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_description), R.drawable.stage_description, StageDescriptionFragment.class, stage, "description"));
        if (stage.tour.hasFeature("hasRoutes")) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_profile), R.drawable.stage_profile, ProfileFragment.class, stage, "profile"));
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_map), R.drawable.stage_map, StageMapFragment.class, stage, "map"));
        }
        Course course = stage.course;
        // Road stages get an intermediates row when the course has any KOM, sprint, segment or
        // point of interest; time trials get a splits row instead, and only when the course has
        // splits.
        if (!stage.isTimeTrial() && (course.numKoms > 0 || course.numSprints > 0 || course.numSegments > 0 || course.numPois > 0)) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_intermediates),
                    R.drawable.stage_intermediates,
                    stage.tour.userCanSeeRoutes ? StageMarkersFragment.class : SubscriptionRequiredForRoutesFragment.class,
                    stage,
                    "intermediates"));
        }
        else if (stage.isTimeTrial() && course.numSplits > 0) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_splits),
                    R.drawable.stage_splits,
                    stage.tour.userCanSeeRoutes ? StageMarkersFragment.class : SubscriptionRequiredForRoutesFragment.class,
                    stage,
                    "splits"));
        }
        // The schedule row needs a URL ending in "html" regardless of case, so a link ending in
        // ".HTML" qualifies and one ending in ".pdf" does not.
        if (stage.scheduleURL != null && stage.scheduleURL.length() > 0 && stage.scheduleURL.toLowerCase().endsWith("html")) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_schedule), R.drawable.stage_schedule, WebViewFragment.class, stage.scheduleURL, "schedule"));
        }

        if (Tracker.getInstance().replayEnabled && stage.tour.hasFeature("hasBreakRiders")) {
            // Replay data starts loading while the list is being built, before the row is tapped.
            stage.preloadReplayData();
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_data_replay), R.drawable.stage_replay, ReplayStartFragment.class, stage, "timemachine"));
        }

        if (stage.tour.hasFeature("hasResults")) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_results), R.drawable.stage_results, showAllResults ? StageAllResultsFragment.class : StageResultsFragment.class, stage, "results"));
        }

        if (hasVideoReplayAvailable) {
            // list.size() before the add is the index the new row receives, e.g. 5 when five rows
            // precede it.
            videoReplayIndex = list.size(); // the click on this row is handled in onListItemClick
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_replay), R.drawable.stage_videos, VideoClipFragment.class, stage.getVideoReplay(), "replay"));
        }

        // put videos above race recap item
        if (putVideosAboveReports) {
            if (!ignoreVideos && geoOkay) {
                addVideos(list, momentClassForFragment);
            }
            addPhotos(list, momentClassForFragment);
        }

        // The recap row shows if the stage already has summary text or the tour announces stage
        // summaries.
        boolean showRecap = (stage.getSummary() != null && stage.getSummary().length() > 0) || stage.tour.hasFeature("hasStageSummaries");
        if (showRecap) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_recap), R.drawable.stage_reports, stage.tour.userCanSeeSummary ? StageRecapFragment.class : SubscriptionRequiredForCoverageFragment.class, stage, "recap"));
        }

        if (stage.analysisURL != null && stage.analysisURL.length() > 0) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_power), R.drawable.stage_power, stage.tour.userCanSeeAnalysis ? WebViewFragment.class : SubscriptionRequiredForCoverageFragment.class, stage.analysisURL, "analysis"));
        }
        if ((stage.getInterviews().size() > 0 || stage.tour.hasFeature("hasStageInterviews"))) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_interviews), R.drawable.stage_interviews, stage.tour.userCanSeeInterviews ? InterviewsFragment.class : SubscriptionRequiredForCoverageFragment.class, stage, "interviews"));
        }
        if (stage.tour.hasFeature("hasStageCommentary")) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_commentary), R.drawable.stage_plays, stage.tour.userCanSeeCommentary ? PlaysFragment.class : SubscriptionRequiredForCoverageFragment.class, stage, "plays"));
        }

        // now add videos and photos if we didn't
        if (!putVideosAboveReports) {
            if (!ignoreVideos && geoOkay) {
                addVideos(list, momentClassForFragment);
            }
            addPhotos(list, momentClassForFragment);
        }

        // Break times are never shown for time trials and are shown by default on other stages
        // unless the style key turns them off.
        boolean showBreakRiders = !stage.isTimeTrial() && styleMgr.booleanForKeyWithDefault("ShowBreakAwayRidersInStage", true) && stage.tour.hasFeature("hasBreakRiders");
        if (showBreakRiders) {
            Class detailClass;
            // Users who may see break times get the real screen; otherwise the lock screen depends
            // on whether mega is required and, if not, on whether a basic subscription is enabled.
            if (stage.tour.userCanSeeTimeInBreaks) {
                detailClass = StageBreakRidersFragment.class;
            }
            else if (!stage.tour.timeInBreaksRequiresMega) {
                detailClass = Tracker.getInstance().basicSubscriptionEnabled() ? SubscriptionRequiredForBasicDataFragment.class : SubscriptionRequiredForDataFragment.class;
            }
            else {
                detailClass = SubscriptionRequiredForMegaDataFragment.class;
            }
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_break_times), R.drawable.stage_splits, detailClass, stage, "breaktimes"));
        }

        // Weather needs the style option, a weather report and stage results all at once.
        if (showWeatherOption && WeatherFragment.hasWeatherReport(stage) && stage.hasResults()) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.weather_title), R.drawable.stage_power, WeatherFragment.class, stage, "weather"));
        }

        // A new adapter replaces the previous one on every call, so the list always matches the
        // state at the time of the last event.
        setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(activity, list));
    }

    private void addPhotos(ArrayList<BaseArrayAdapterItem> list, Class momentClassForFragment) {
        // The photo row shows when photos are loaded or the tour announces stage photos, even if
        // none have arrived yet.
        if (stage.getPhotos().size() > 0 || stage.tour.hasFeature("hasStagePhotos")) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_photos), R.drawable.stage_photos, stage.tour.userCanSeePhotos ? PhotosFragment.class : momentClassForFragment, stage, "photos"));
        }
    }

    private void addVideos(ArrayList<BaseArrayAdapterItem> list, Class momentClassForFragment) {
        if (stage.getVideos().size() > 0 || stage.tour.hasFeature("hasStageVideos")) {
            list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_videos), R.drawable.stage_videos, stage.tour.userCanSeeVideos ? VideosFragment.class : momentClassForFragment, stage, "videos"));
        }
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id, String navigationTag) {
        // Only the replay row is intercepted; with a cast session connected it falls back to the
        // base class click handling.
        if (position == videoReplayIndex) {
            // hack to play pre roll
            if (BaseVideoFragment.castIsConnected(getActivity())) {
                super.onListItemClick(l, v, position, id, navigationTag);
            }
            else {
                // The page view is reported before playback starts, carrying the video name
                // through videoForPageView.
                reportPageViewForVideo(stage.getVideoReplay());
                String imaUrl = Tracker.getInstance().getParamStringForKey("video_clips_google_ima_url", "");
                // The ad URL from the tracker is passed only when VideosFragment decides a preroll
                // should run this time; otherwise null is passed.
                FullScreenVideoActivity.playVideoClip(getActivity(), stage.getVideoReplay(), VideosFragment.lookForPrerollThisTime() ? imaUrl : null, true);
            }
        }
        else {
            super.onListItemClick(l, v, position, id, navigationTag);
        }
    }

    private void reportPageViewForVideo(Video video) {
        videoForPageView = video;
        reportPageView();
    }


    @Override
    public String getPageViewName() {
        // Returns the stage name, plus "|||" and the video's page view name once after a replay is
        // reported; the field is then cleared so the next page view carries the plain name.
        String result = stage != null ? stage.name : super.getPageViewName();
        if (videoForPageView != null) {
            result += "|||" + VideosFragment.getPageViewNameForVideo(videoForPageView);
            videoForPageView = null;
        }

        return result;
    }

    private class SomethingLoadedHandler implements IEventListener {

        @Override
        public void handleEvent(Event e) {
            // Every subscribed event triggers a full rebuild of the row list rather than a
            // targeted change.
            update();
        }
    }
}
