/*
 * Shows a tour's videos in a list and rebuilds that list whenever the attached tour raises
 * Tour_VideosLoaded or Tour_UserCanSeeLiveDataChanged. setTour moves the single shared listener
 * from the old tour to the new one, then calls update. update does nothing until an activity, a
 * tour and the created flag are all present. When the tour's userCanSeeVideos flag is false, the
 * list is emptied and StringHelper supplies the empty text for that tour.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.VideoArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class TourVideosFragment extends VideosFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseName = "Tour Videos";
        setEmptyText(R.string.videos_empty_text);
        useTour(true);

        makeAvailableInMoreTab();
    }

    @Override
    public void setTour(Tour tour) {
        // Detaching from the previous tour first keeps its events from refreshing a list that now
        // shows another tour.
        if (this.tour != null) {
            this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", updateListener);
            this.tour.removeEventListener("Tour_VideosLoaded", updateListener);
        }
        super.setTour(tour);
        if (this.tour != null) {
            this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", updateListener);
            this.tour.addEventListener("Tour_VideosLoaded", updateListener);
        }

        update();
    }

    @Override
    protected void update() {
        if (getActivity() == null) {
            return;
        }
        if (tour == null) {
            return;
        }
        if (!created) {
            return;
        }

        if (tour.userCanSeeVideos) {
            // The adapter gets a clone of the tour's video list rather than the list object
            // itself.
            setListAdapter(new VideoArrayAdapter(getActivity(), (List<Video>) tour.getVideos().clone()));
            setEmptyText(R.string.videos_empty_text);
        } else {
            setListAdapter(new VideoArrayAdapter(getActivity(), new ArrayList<Video>()));
            setEmptyText(StringHelper.getEmptyTextForUnavailableContent(tour));
        }
    }

    /**
     * One listener instance is kept in a field so that the remove calls in setTour pass the same
     * object the add calls registered.
     */
    private UpdateListener updateListener = new UpdateListener();
    private class UpdateListener implements IEventListener {
        public void handleEvent(Event e) {
            update();
        }
    }

    /**
     * Reads the tracker parameter show_tour_videos_in_extras, passing false as the default.
     */
    public static boolean makeAvailableInMoreTab() {
        return Tracker.getInstance().getParamBooleanForKey("show_tour_videos_in_extras", false);
    }
}
