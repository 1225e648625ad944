/*
 * Builds and maintains the tabs of the live page for the current stage, choosing which fragments
 * to show from stage and tour properties, tracker parameters and style settings. Tracker, stage
 * and tour events all go through one shared listener into the inherited update(), while replay
 * start and adjust events force a rebuild through updateTabs(true). updateTabs computes the wanted
 * tab flags, compares them with the values stored from the previous build, and only clears and
 * re-adds the tabs when something differs. navigateToPath selects a tab from the head of a path
 * string and passes the rest of the path to that tab's fragment when the fragment can accept one.
 */
package com.welnetra.mobile.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.BaseRaceSituationFragment;
import com.welnetra.mobile.fragments.GroupsSituationFragment;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.InfoSituationFragment;
import com.welnetra.mobile.fragments.LiveGroupsFragment;
import com.welnetra.mobile.fragments.LivePlaysFragment;
import com.welnetra.mobile.fragments.LiveProfileFragment;
import com.welnetra.mobile.fragments.LiveStageMapFragment;
import com.welnetra.mobile.fragments.LiveVideoFragment;
import com.welnetra.mobile.fragments.LiveVideosFragment;
import com.welnetra.mobile.fragments.RaceSituationFragment;
import com.welnetra.mobile.fragments.SocialMediaFragment;
import com.welnetra.mobile.fragments.TimeTrialSituationFragment;
import com.welnetra.mobile.fragments.TimeTrialTabFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class LiveTabActivity extends BaseTabActivity implements IStageClient, INavigateToPathHandler {
    /**
     * Current stage, possibly null; change it through setStage so the stage and tour listeners
     * move with it.
     */
    protected Stage stage;

    // Values from the last tab build, compared against fresh ones to decide whether the tabs must be rebuilt
    private boolean hasVideo;
    private boolean hasGroups;
    private boolean hasTimes;
    private boolean hasFiller;
    private boolean hasPlays;
    private boolean hasRoutes;
    private boolean hasSocial;
    private boolean hasVideos;
    private boolean wasReplayActive;
    private boolean hasSomething; // makes sure the tabs are set at least once
    /**
     * Whether the last build used the new live page layout from getUseNewLivePage; a change in
     * this setting alone is enough to trigger a rebuild.
     */
    private boolean usingSuperView;

    /**
     * Returns whatever the root activity returns for the key; with no root activity it returns
     * false, reporting the key as unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {   // key presses are handled by the root activity
        if (BaseApplication.getInstance().getRootActivity() != null) 
           return BaseApplication.getInstance().getRootActivity().onKeyDown(keyCode, event);

        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getResourceString(R.string.main_page_title_live);
        uppercaseLabels = false;

        // Each registration here has a matching removal in onDestroy, and the listeners are kept
        // in fields so the same instances are passed to both add and remove calls on the tracker
        // singleton.
        Tracker.getInstance().addEventListener("Tracker_ParamsChanged", callUpdateListener);
        Tracker.getInstance().addEventListener("Tracker_GeoLoaded", callUpdateListener);
        Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", callUpdateListener);
        Tracker.getInstance().addEventListener("Tracker_TourLoaded", tourLoadedListener);
        Tracker.getInstance().addEventListener("Tracker_UseNewLivePageChanged", callUpdateListener);
        Tracker.getInstance().addEventListener(Tracker.ReplayActiveChanged, callUpdateListener);
        Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", globalReplayListener);
        Tracker.getInstance().addEventListener("Tracker_GlobalReplayAdjusted", globalReplayListener);
        Tracker.getInstance().addEventListener("UpdateMainTabs", callUpdateListener);

        // Paired with the call passing false at the start of onDestroy.
        IStageClientUtils.useTodaysStageOrFirst(this, true);
    }

    protected void onDestroy() {
        IStageClientUtils.useTodaysStageOrFirst(this, false);

        Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", callUpdateListener);
        Tracker.getInstance().removeEventListener("Tracker_GeoLoaded", callUpdateListener);
        Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", callUpdateListener);
        Tracker.getInstance().removeEventListener("Tracker_TourLoaded", tourLoadedListener);
        Tracker.getInstance().removeEventListener("Tracker_UseNewLivePageChanged", callUpdateListener);
        Tracker.getInstance().removeEventListener(Tracker.ReplayActiveChanged, callUpdateListener);
        Tracker.getInstance().removeEventListener("Tracker_GlobalReplayStarted", globalReplayListener);
        Tracker.getInstance().removeEventListener("Tracker_GlobalReplayAdjusted", globalReplayListener);
        Tracker.getInstance().removeEventListener("UpdateMainTabs", callUpdateListener);

        // super.onDestroy runs last, after this activity has detached from the stage client setup
        // and from every tracker event.
        super.onDestroy();
    }

    private IEventListener tourLoadedListener = new IEventListener() {
        public void handleEvent(Event event) {
            setCurrentTab(0);  // back to the first tab when a tour is loaded
        }
    };

    /**
     * Both branches call updateTabs(true), so the tabs are cleared and re-added even when every
     * flag matches the previous build.
     */
    private IEventListener globalReplayListener = new IEventListener() {
        public void handleEvent(Event event) {
            if (event.type.equals("Tracker_GlobalReplayStarted")) {
                updateTabs(true);  // force a tab refresh
            } else if (event.type.equals("Tracker_GlobalReplayAdjusted") || event.type.equals("Tracker_GlobalReplayStopped")) {
                updateTabs(true);  // force a tab refresh
            }
        }
    };

    /**
     * The same instance is passed to every add and remove call for tracker, stage and tour events.
     */
    private CallUpdateListener callUpdateListener = new CallUpdateListener();
    private class CallUpdateListener implements IEventListener {
        public void handleEvent(Event event) {
            // Every event this listener is attached to goes through the inherited update() rather
            // than calling updateTabs directly.
            update();
        }
    }

    /**
     * Only called from updateTabs when stage is non-null.
     */
    private boolean hasVideo() {
        return LiveVideoFragment.videoIsAvailableToUser(stage);
    }

    /**
     * The style switch disableSocialFeedInLiveTabs overrides everything; otherwise the social tab
     * needs a feed URL, the tracker parameter show_social_in_live (default true) and
     * getIncludeSocialTab() returning false. Example: URL present, parameter unset and
     * getIncludeSocialTab() true gives false.
     */
    private boolean hasSocial() {
        if (StyleManager.instance.booleanForKeyWithDefault("disableSocialFeedInLiveTabs", false))
            return false;
        else
    	  return SocialMediaFragment.hasURL() && Tracker.getInstance().getParamBooleanForKey("show_social_in_live", true) && !Tracker.getInstance().getIncludeSocialTab();
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Moves the four stage listeners and the tour listener from the previous stage to the new one,
     * so events from a stage no longer shown stop triggering updates. A non-null stage must have a
     * non-null tour, since its tour is dereferenced. update() runs even when the new stage is
     * null.
     */
    public void setStage(Stage stage) {
        if (this.stage != null) {
            this.stage.removeEventListener("Stage_ResultsLoaded", callUpdateListener);
            this.stage.removeEventListener("Stage_LiveChanged", callUpdateListener);
            this.stage.removeEventListener("Stage_Cancelled", callUpdateListener);
            this.stage.removeEventListener("Stage_VideosLoaded", callUpdateListener);

            this.stage.tour.removeEventListener("Tour_Cancelled", callUpdateListener);
        }

        this.stage = stage;

        if (this.stage != null) {
            stage.addEventListener("Stage_ResultsLoaded", callUpdateListener);
            stage.addEventListener("Stage_LiveChanged", callUpdateListener);
            stage.addEventListener("Stage_Cancelled", callUpdateListener);
            stage.addEventListener("Stage_VideosLoaded", callUpdateListener);
            stage.tour.addEventListener("Tour_Cancelled", callUpdateListener);
        }

        update();
    }

    /**
     * The no-argument form keeps the no-change check, so tabs are only rebuilt when a stored value
     * differs.
     */
    @Override
    protected void updateTabs() {
        updateTabs(false);
    }

    /**
     * paramUpdate true skips the no-change check and always clears and rebuilds the tabs.
     */
    protected void updateTabs(Boolean paramUpdate) {
        boolean _hasVideo;
        boolean _hasGroups;
        boolean _hasTimes;
        boolean _hasFiller;
        boolean _hasSocial;
        boolean _hasPlays;
        boolean _hasRoutes;
        boolean _hasVideos;
        boolean _wasReplayActive;                        	
        
        int stageCount;
        // stageCount is 1 when there is no stage or the stage is a road race, else 0; only 1
        // allows a groups tab.
        if (stage != null && !stage.isRoadRace())  // not a road race -> no groups tab
        	stageCount = 0;
        else
        	stageCount = 1;
        
        int timeTrialMinus1;
        // timeTrialMinus1 is 1 only for a time trial stage; only 1 allows a times tab.
        if (stage != null && stage.isTimeTrial())
        	timeTrialMinus1 = 1;	
        else
        	timeTrialMinus1 = 0;
        
	    boolean isTourOver = (stage != null && stage.tour.isOver) ? true : false;

	    // The new live page setting both picks the layout below and allows groups or times tabs
	    // even when a filler exists.
	    boolean useSuperResponsiveInfoTab = Tracker.getInstance().getUseNewLivePage();
	    _hasFiller = stage != null ? BaseRaceSituationFragment.hasFillerForStage(stage) : true;  // without a stage the filler is shown
	    _hasVideo = stage != null ? (hasVideo() || Tracker.getInstance().getParamBooleanForKey("video_geo_blocked_show_tab", false)) : false;
	    // Groups need a road race or no stage, one of new live page, video or no filler, a tour
	    // that is not over, and the tour property hasBreakRiders. Example: old live page, filler
	    // present and no video gives false; the same without a filler gives true.
	    _hasGroups = (stageCount == 1) && (useSuperResponsiveInfoTab || _hasVideo || !_hasFiller) && !isTourOver && (stage == null || stage.tour.getPropertyBoolean("hasBreakRiders"));
	    // Times follows the same pattern for time trial stages, gated by hasTimeTrialResults
	    // instead of hasBreakRiders and without the tour-over check.
	    _hasTimes = (timeTrialMinus1 == 1) && (useSuperResponsiveInfoTab || _hasVideo || !_hasFiller) && (stage == null || stage.tour.getPropertyBoolean("hasTimeTrialResults")); 
		// Without a stage, plays and routes default to shown.
		_hasPlays = (stage == null || stage.tour.getPropertyBoolean("hasStageCommentary"));
		_hasRoutes = (stage == null || stage.tour.getPropertyBoolean("hasRoutes"));
		// The videos list tab depends only on the tracker parameter showVideosInLiveTabs, default
		// false.
		_hasVideos = Tracker.getInstance().getParamBooleanForKey("showVideosInLiveTabs", false);
	      
	    _hasSocial = hasSocial();

	    // Replay state has no tab of its own, but a change in it still forces a rebuild through
	    // the comparison below.
	    boolean hasReplayActive = stage != null && stage.getReplayActive(); 
	    _wasReplayActive = hasReplayActive;
	
	    // hasSomething is false until the first build, so the first call always passes this check;
	    // afterwards all ten stored values, nine flags plus the layout choice, must match for the
	    // existing tabs to be kept.
	    if (!paramUpdate && hasSomething && _hasSocial == hasSocial && _hasGroups == hasGroups && _hasVideo == hasVideo && _hasFiller == hasFiller 
	        && _hasPlays == hasPlays && _hasRoutes == hasRoutes && _wasReplayActive == wasReplayActive && _hasVideos == hasVideos && _hasTimes == hasTimes 
	        && useSuperResponsiveInfoTab == usingSuperView)
	        return; //no change. We don't need to reset the tabs
	
	    // Stored before building, so the next call compares against this build.
	    hasSocial = _hasSocial;
        hasVideo = _hasVideo;
        hasGroups = _hasGroups;
        hasTimes = _hasTimes;
        hasFiller = _hasFiller;
        hasPlays = _hasPlays;
        hasRoutes = _hasRoutes;
        hasVideos = _hasVideos;
        wasReplayActive = _wasReplayActive;
        usingSuperView = useSuperResponsiveInfoTab;  
        hasSomething = true;
    	
    	// Tabs are rebuilt from scratch in a fixed order: situation, video, groups or times first,
    	// then plays, profile and map, videos and social.
    	clearTabs();
    	
    	// New live page: a situation tab is always first, using the info fragment when a filler
    	// exists and the race situation fragment otherwise.
    	if (usingSuperView) {
    		if (hasFiller)
                addTab("situation",R.string.live_tab_title_info,InfoSituationFragment.class);
    	    else 
    		   addTab("situation",R.string.main_tab_title_live,RaceSituationFragment.class);
    		   
    	    if (hasVideo)
              addTab("video",R.string.live_tab_title_video,LiveVideoFragment.class);
    	    
    	    if (hasGroups)
               addTab("groups",R.string.live_tab_title_groups,LiveGroupsFragment.class);
    	    // the times tab is only shown when there is no groups tab
            else if (hasTimes)
               addTab("times",R.string.live_tab_title_times,TimeTrialTabFragment.class);
    	} else {
    		// Old live page: the situation tab appears only with a filler, and unlike the branch
    		// above, groups and times are not exclusive.
    		if (hasFiller) {
  	           addTab("situation",R.string.live_tab_title_info,InfoSituationFragment.class);
    		}
    	    if (hasVideo) 
    	    	addTab("video",R.string.live_tab_title_video,LiveVideoFragment.class);
    		if (hasGroups)
      		   addTab("groups",R.string.live_tab_title_groups,!hasVideo && !hasFiller ? GroupsSituationFragment.class : LiveGroupsFragment.class);
    		if (hasTimes) 
    	       addTab("times",R.string.live_tab_title_times,!hasVideo && !hasFiller ? TimeTrialSituationFragment.class : TimeTrialTabFragment.class);  
  	    }     
    	    
    	if (hasPlays)
    	   addTab("plays",R.string.live_tab_title_commentary,LivePlaysFragment.class);
    	// Profile and map share the hasRoutes flag and are always added together.
    	if (hasRoutes) {
    		addTab("profile",R.string.live_tab_title_profile,LiveProfileFragment.class);
    		addTab("map",R.string.live_tab_title_map,LiveStageMapFragment.class);
    	}
    	if (hasVideos)
    		addTab("videos",R.string.live_tab_title_videos,LiveVideosFragment.class);
    	if (hasSocial)
    		addTab("social",R.string.live_tab_title_social,SocialMediaFragment.class);
     }

    @Override
    public void selectedWhenSelected() {
    	setCurrentTab(0);
    }

    //
    //  Navigate to Path ////////////////////////////////////////////////////////////////////
    //

    public void navigateToPath(String path)  {
    	String tabTitle;
    	
        // extract the head of the path and attempt to convert that to a tab title; then present that tab
        String head = StringUtils.navigateToPathHead(path);
        // A null head leaves the current tab unchanged, and so does an unknown head, for which
        // pathHeadToTabName returns null.
        if (head != null) {
            tabTitle = pathHeadToTabName(head);
            if (tabTitle != null) {
                setCurrentTab(tabTitle);

                // extract the tail of the path; if not empty, pass it to the current tab as a path if that tab
                // implements the interface to accept it
                String tail = StringUtils.navigateToPathTail(path);
                // The fragment is looked up after setCurrentTab, so the tail goes to the newly
                // selected tab; a fragment that does not implement the handler ignores it.
                if (tail != null) {
                    Fragment currentFragment = getCurrentFragment();
                    if (currentFragment instanceof INavigateToPathHandler) {
                        ((INavigateToPathHandler)currentFragment).navigateToPath(tail);
                    }
                }
            }
        }
    }

    // Converts a path head to a known tab name, or null if the head is not recognized.
    protected String pathHeadToTabName(String pathHead) {
        // Each tag maps to itself, so this only filters the head against the known tab tags.
        if (pathHead.equals(Tag_Situation))
            return Tag_Situation;
        else if (pathHead.equals(Tag_Times))
            return Tag_Times;
        else if (pathHead.equals(Tag_Plays))
            return Tag_Plays;
        else if (pathHead.equals(Tag_Map))
            return Tag_Map;
        else if (pathHead.equals(Tag_Profile))
            return Tag_Profile;
        else if (pathHead.equals(Tag_Video))
            return Tag_Video;
        else if (pathHead.equals(Tag_Social))
            return Tag_Social;
        else if (pathHead.equals(Tag_Videos))
            return Tag_Videos;
        else if (pathHead.equals(Tag_Groups))
            return Tag_Groups;
        return null;
    }

    /**
     * Each tag must equal the name passed to the matching addTab call in updateTabs, or
     * navigateToPath cannot find that tab.
     */
    private static final String Tag_Situation = "situation";
    private static final String Tag_Social = "social";
    private static final String Tag_Groups = "groups";
    private static final String Tag_Videos = "videos";
    private static final String Tag_Video = "video";
    private static final String Tag_Map = "map";
    private static final String Tag_Times = "times";
    private static final String Tag_Profile = "profile";
    private static final String Tag_Plays = "plays";
}
