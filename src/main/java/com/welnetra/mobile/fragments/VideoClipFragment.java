/*
 * Plays a single video clip. tryToPlay is called from onCreate, onAttach, onCreateContentView and
 * setData, and it starts playback only once, when an activity, the container view and the Video
 * are all present, whichever of those calls comes last. A video with an mpx_id is resolved in the
 * background through SbsVideoHelper, which calls back into sbsVideoConfigDone to pick a stream.
 * Any other video plays its source URL. When casting is enabled, update shows a casting or
 * connecting message, and the fragment pops itself 200 ms after a cast finishes or disconnects.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.TaskUtils;

import org.json.JSONObject;

public class VideoClipFragment extends BaseVideoFragment implements SbsVideoHelper.Callback {

    private SbsVideoHelper sbsVideoHelper = new SbsVideoHelper();
    private Video video = null;
    /**
     * Once set, this flag stops the repeated tryToPlay calls from the lifecycle methods and
     * setData from starting playback a second time.
     */
    private boolean hasPlayed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "VideoClipLaunchView";

        tryToPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        tryToPlay();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View content = super.onCreateContentView(inflater, parent, savedInstanceState);

        tryToPlay();

        return content;
	}

    @Override
    public void setData(Object data) {
        super.setData(data);

        video = (Video)data;

        tryToPlay();
    }

    @Override
    protected void update() {
        if (Config.sCastEnabled) {
            if (castIsActive()) {
                setVideoMessage(getResourceString(R.string.casting_to_chromecast));
                showVideoMessage();
            } else {
                setVideoMessage("Connecting to Chromecast...");
                showVideoMessage();
            }
        }
    }

    @Override
    protected void castFinished() {
        super.castFinished();

        // Popping is posted to the main thread with a 200 ms delay rather than run directly inside
        // the cast callback.
        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            public void run() {
                popFragment();
            }
        }, 200);
    }

    @Override
    protected void castDisconnected() {
        super.castDisconnected();

        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            public void run() {
                popFragment();
            }
        }, 200);
    }

    protected void tryToPlay() {
        if (hasPlayed) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (containerView == null) {
            return;
        }
        if (video == null) {
            return;
        }

        // The flag is set before the background request starts, so a lifecycle call that lands
        // while the request is pending cannot start a second one.
        hasPlayed = true;

        String mpxId = video.mpx_id;
        if (mpxId != null && mpxId.length() > 0) {
            // The helper call runs off the main thread and reports back through this fragment's
            // sbsVideoConfigDone.
            TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
                public void run() {
                    sbsVideoHelper.callSbsVideoStream(video.mpx_id, VideoClipFragment.this);
                }
            });
        } else {
            setVideoURL(video.source, video.caption, video.thumbnail, video.duration, false);
        }

        // This runs after the guards above, so the page view is reported at most once per
        // fragment, and only when a name is derived from the caption and mpx_id.
        String pageViewName = getPageViewNameBasedOnVideo(video.caption, video.mpx_id);

        if (pageViewName != null) {
            reportPageView(pageViewName);
        }
    }

    @Override
    public void sbsVideoConfigDone(String url, String googleDaiCmsId, String googleDaiContentIdFallback, JSONObject googleDaiForm, String googleDaiVideoId) {
        // A google_dai_cms_id tracker parameter takes precedence, and the CMS id from the helper
        // is used as the default.
        String cmsId = Tracker.getInstance().getParamStringForKey("google_dai_cms_id", googleDaiCmsId);
        String iuValue = Tracker.getInstance().getParamStringForKey("google_dai_iu_value", "");

        // The stream URL with its DAI settings is preferred. If it is missing or empty, the
        // fallback content id is played as a plain URL. If that is also empty, the video's own
        // source is played.
        if (url != null && url.length() > 0) {
            setVideoURL(video.caption, video.thumbnail, video.duration, cmsId, url, iuValue, googleDaiForm, googleDaiContentIdFallback);
        } else if (googleDaiContentIdFallback != null && googleDaiContentIdFallback.length() > 0) {
            setVideoURL(googleDaiContentIdFallback, video.caption, video.thumbnail, video.duration, false);
        } else {
            setVideoURL(video.source, video.caption, video.thumbnail, video.duration, false);
        }
    }
}
