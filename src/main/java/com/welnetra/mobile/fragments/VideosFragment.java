/*
 * Lists video clips, taken either from a stage set through setData or setStage, or from a list
 * passed to setVideos. update rebuilds the adapter whenever the stage's loaded event or the tour's
 * visibility event fires. A click that needs a login saves its arguments and requests a login; the
 * LoginChanged listener replays the click if the login succeeds within sixty seconds. Any other
 * click goes either to the base class's handling or to a full-screen player with an optional
 * preroll URL. That URL is throttled by a timestamp kept in UserDefaults. Page-view names combine
 * the stage name with clip details.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.adapters.VideoArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideosFragment extends BaseListFragment
{
    /**
     * Static, so it is shared by every instance; when false, a permitted click always goes to the
     * base class handler.
     */
    public static boolean showVideoClipFullScreen = true;

    /**
     * Makes update read getVideosWithReplay instead of getVideos; nothing in this class sets it.
     */
    boolean showVideosWithReplay = false;

    /**
     * Read by update only when stage is null, and cloned before it reaches the adapter.
     */
    private ArrayList<Video> videos;

    /**
     * The arguments of a click deferred until login, saved by onListItemClick and cleared by
     * loginListener.
     */
    private ListView pendingListView;
    private View pendingView;
    private int pendingPosition;
    private long pendingId;
    private String pendingNavigateToPathTail;
    private long loginRequestedTimestamp;
    /**
     * Replay window in milliseconds, so 60 seconds after loginRequested.
     */
    private static final long pendingMaxDelay = 60000L;

    private IEventListener loginListener = new IEventListener()
    {
        public void handleEvent(Event event)
        {
            // A LoginChanged event without a successful login leaves the saved click in place, so
            // a later success inside the window can still replay it.
            if (Tracker.getInstance().getLoginSuccessful() && pendingListView != null)
            {
                // call the listener if it has not been too long since the
                // login was requested
                if (System.currentTimeMillis() < loginRequestedTimestamp + pendingMaxDelay)
                {
                    // The replayed call passes the login checks now that getLoginSuccessful is
                    // true, so it is not deferred a second time.
                    onListItemClick(pendingListView, pendingView, pendingPosition, pendingId,
                            pendingNavigateToPathTail);
                }
                // Cleared whether or not the click was replayed, so a click that has expired is
                // dropped rather than kept.
                pendingListView = null;
                pendingView = null;
                pendingPosition = -1;
                pendingId = (long) -1;
                pendingNavigateToPathTail = null;
            }
        }
    };

    private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();

    private class UserCanSeeLiveDataChangedHandler implements IEventListener
    {
        public void handleEvent(Event event)
        {
            update();
        }
    }

    private StageVideosLoadedHandler stageVideosLoadedHandler = new StageVideosLoadedHandler();

    private class StageVideosLoadedHandler implements IEventListener
    {
        public void handleEvent(Event event)
        {
            update();
        }
    }

    private StageVideosUnloadedHandler stageVideosUnloadedHandler = new StageVideosUnloadedHandler();

    private class StageVideosUnloadedHandler implements IEventListener
    {
        /**
         * No action is taken, so the list keeps its last adapter until another event or call runs
         * update.
         */
        public void handleEvent(Event event)
        {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        baseName = "VideosTableViewController";

        pageName = Sponsor.Videos;

        detailClass = VideoClipFragment.class;

        setEmptyText(R.string.videos_empty_text);
        // Added here and removed in onDestroy, so the tracker stops calling this fragment once it
        // is destroyed.
        Tracker.getInstance().addEventListener("LoginChanged", loginListener);

        // update returns early until created is set and either a stage or a video list is present.
        update();
    }

    public void onDestroy()
    {
        videos = null;

        Tracker.getInstance().removeEventListener("LoginChanged", loginListener);

        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id,
            String navigateToPathTail)
    {
        // First gate: login is required for every video. The second gate below applies only to
        // replay clips, which is why the item is fetched before it.
        if (Tracker.getInstance().loginRequiredForVideos
                && !Tracker.getInstance().getLoginSuccessful())
        {
            loginRequestedTimestamp = System.currentTimeMillis();
            this.pendingListView = listView;
            this.pendingView = view;
            this.pendingPosition = position;
            this.pendingId = id;
            this.pendingNavigateToPathTail = navigateToPathTail;
            Tracker.getInstance().loginRequested();
        }
        else
        {
            Video video = (Video) listView.getItemAtPosition(position);

            if (Tracker.getInstance().loginRequiredForVideoReplay
                    && !Tracker.getInstance().getLoginSuccessful() && video.isReplay())
            {
                loginRequestedTimestamp = System.currentTimeMillis();
                this.pendingListView = listView;
                this.pendingView = view;
                this.pendingPosition = position;
                this.pendingId = id;
                this.pendingNavigateToPathTail = navigateToPathTail;
                Tracker.getInstance().loginRequested();
            }
            else
            {
                // The full-screen path is taken only when showVideoClipFullScreen is true, no cast
                // session is connected and the debug flag is off; any one of these sends the click
                // to the base class.
                boolean castConnected = BaseVideoFragment.castIsConnected(getActivity());
                boolean forceVideoClipFragment = Tracker.getInstance().getDebugParams()
                        .booleanForKeyWithDefault("forceVideoClipFragment", false);

                if (!showVideoClipFullScreen || castConnected || forceVideoClipFragment)
                {
                    // let the base class handle the click
                    super.onListItemClick(listView, view, position, id, navigateToPathTail);
                }
                else
                {
                    // play in the full screen activity
                    reportPageViewForVideo(video);
                    // Defaults to an empty string; when lookForPrerollThisTime returns false, null
                    // is passed instead.
                    String prerollUrl = Tracker.getInstance().getParamStringForKey(
                            "video_clips_google_ima_url", "");
                    // lookForPrerollThisTime records the current time whenever it returns true, so
                    // each call that allows a preroll restarts the throttle.
                    if (!lookForPrerollThisTime())
                    {
                        prerollUrl = null;
                    }
                    FullScreenVideoActivity.playVideoClip(getActivity(), video, prerollUrl,
                            video.isReplay());
                }
            }
        }
    }

    // For full screen mode:
    private void playThisVideoFullScreen(Video video)
    {
        reportPageViewForVideo(video);

        String prerollUrl = Tracker.getInstance().getParamStringForKey("video_clips_google_ima_url",
                "");
        if (!lookForPrerollThisTime())
        {
            prerollUrl = null;
        }
        FullScreenVideoActivity.playVideoClip(getActivity(), video, prerollUrl, video.isReplay());
    }

    /**
     * Set just before reportPageView and cleared by getPageViewName, so only the next page-view
     * name carries the clip details.
     */
    private Video videoForPageView;

    private void reportPageViewForVideo(Video video)
    {
        videoForPageView = video;
        reportPageView();
    }

    @Override
    public String getPageViewName()
    {
        // Example: stage name "Stage 5", caption "Finish" and mpx_id "123" give "Stage
        // 5|||PlayVideoClip|||Finish|||123".
        String pageViewName = "";

        if (stage != null)
        {
            pageViewName = stage.name;
        }
        else
        {
            pageViewName = super.getPageViewName();
        }

        if (videoForPageView != null)
        {
            pageViewName = pageViewName + "|||" + getPageViewNameForVideo(videoForPageView);
            videoForPageView = null;
        }

        return pageViewName;
    }

    public static String getPageViewNameForVideo(Video video)
    {
        String pageViewName = "";

        if (video != null)
        {
            pageViewName = pageViewName + "PlayVideoClip";

            // caption and mpx_id are dereferenced, so they must be non-null; a field that is empty
            // is left out together with its separator.
            if (video.caption.length() > 0)
            {
                pageViewName = pageViewName + "|||" + video.caption;
            }

            if (video.mpx_id.length() > 0)
            {
                pageViewName = pageViewName + "|||" + video.mpx_id;
            }
        }

        return pageViewName;
    }

    /**
     * Example: a frequency parameter of 300 gives 300000 ms, and a call 120000 ms after the stored
     * time returns false and keeps the old time. With no stored time, or a frequency of 0, the
     * call returns true.
     */
    public static boolean lookForPrerollThisTime()
    {
        boolean rv = true;

        UserDefaults defaults = UserDefaults.getInstance();
        long lastPrerollTime = defaults
                .getLong("LastPrerollViewingVideoClips", 0);
        long currentTime = new Date().getTime();
        long prerollFrequency = Tracker.getInstance().getParamLongForKey(
                "preroll_frequency_video_clips_mobile", 0) * 1000;
        if (lastPrerollTime != 0)
        {
            long prerollDelta = currentTime - lastPrerollTime;
            boolean tooSoon = prerollDelta < prerollFrequency;

            if (tooSoon)
            {
                rv = false;
            }
        }

        if (rv)
        {
            defaults.setLong("LastPrerollViewingVideoClips",
                    currentTime);
        }

        return rv;
    }

    public void setData(Object obj)
    {
        super.setData(obj);

        // The object is cast to Stage, so it must be a Stage or null.
        Stage stage = (Stage) obj;
        setStage(stage);
    }

    public void setStage(Stage newStage)
    {
        // The old stage and its tour are detached first, so their events no longer run update for
        // this fragment.
        if (stage != null)
        {
            // disconnect listeners
            stage.removeEventListener("Stage_VideosLoaded", stageVideosLoadedHandler);
            stage.removeEventListener("Stage_VideosUnloaded", stageVideosUnloadedHandler);

            EventDispatcher tour = stage.tour;
            if (tour != null)
            {
                tour
                        .removeEventListener("Tour_UserCanSeeLiveDataChanged",
                                userCanSeeLiveDataChangedHandler);
            }
        }

        // stage is read again after this call, so the listeners attach to whatever stage the base
        // class now holds.
        super.setStage(newStage);

        if (stage != null)
        {
            // connect listeners
            stage.addEventListener("Stage_VideosLoaded", stageVideosLoadedHandler);
            stage.addEventListener("Stage_VideosUnloaded", stageVideosUnloadedHandler);

            EventDispatcher tour = stage.tour;
            if (tour != null)
            {
                tour.addEventListener("Tour_UserCanSeeLiveDataChanged",
                        userCanSeeLiveDataChangedHandler);
            }

            // Runs only when a stage is present; with a null stage the list shown before is left
            // as it is.
            update();
        }
    }

    public void setVideos(ArrayList<Video> videos)
    {
        this.videos = videos;
        update();
    }

    protected void update()
    {
        // A null activity means the fragment is not attached, and the adapters below need a
        // context.
        if (getActivity() == null)
            return;

        // don't do anything till the fragment has been created
        if ((stage == null && videos == null) || !created)
        {
            return;
        }

        if (stage != null)
        {
            // When the tour hides videos, the list is emptied and the empty text comes from the
            // tour rather than from the stage's videos.
            if (stage.tour.userCanSeeVideos)
            {
                // ArrayList.clone makes a shallow copy, so later additions to or removals from the
                // stage's list do not change the rows already handed to the adapter.
                setListAdapter(new VideoArrayAdapter(getActivity(),
                        (List) ((ArrayList) (showVideosWithReplay ? this.stage
                                .getVideosWithReplay() : this.stage.getVideos())).clone()));
                setEmptyText(R.string.videos_empty_text);
            }
            else
            {
                setListAdapter(new VideoArrayAdapter(getActivity(), new ArrayList<Video>()));
                setEmptyText(StringHelper.getEmptyTextForUnavailableContent(this.stage.tour));
            }
        }
        else
        {
            // Same shallow copy for a list passed to setVideos.
            setListAdapter(new VideoArrayAdapter(getActivity(), (ArrayList<Video>) this.videos
                    .clone()));
            setEmptyText(R.string.videos_empty_text);
        }
    }
}
