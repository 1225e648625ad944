/*
 * Lists every stage's videos under stage headers and plays a tapped clip. setTour moves one shared
 * UpdateListener from the old tour and each of its stages to the new ones, so both a live-data
 * change and any stage's video load rebuild the whole list. The static showVideoClipFullScreen
 * flag chooses between launching FullScreenVideoActivity directly and the base class click
 * handling; rows are built with VideoClipFragment as their detail class.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class AllVideosFragment extends BaseListFragment {

	/**
	 * Static, so the setting applies to every instance.
	 */
	public static boolean showVideoClipFullScreen = true;

	public AllVideosFragment()
	{
		super();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseName = "All Videos";
		
		setEmptyText(R.string.videos_empty_text);
		
		useTour(true);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id, String idString) {
		if (showVideoClipFullScreen == true) {
			BaseArrayAdapterItem arrayAdapterItem = (BaseArrayAdapterItem)l.getItemAtPosition(position);
			// Headers carry no video, so tapping one does nothing.
			if (arrayAdapterItem.isSegmentHeader)
				return;
			
			Video video = (Video)arrayAdapterItem.detailData;
			
			// The ad URL is read from tracker parameters on each tap, falling back to an empty
			// string.
			String videoClipsGoogleImaUrl = Tracker.getInstance().getParamStringForKey("video_clips_google_ima_url", "");
			FullScreenVideoActivity.playVideoClip(getActivity(), video, videoClipsGoogleImaUrl, video.isReplay());
			
			// The page view name joins caption and id with "|||": caption "Finale" and mpx_id
			// "abc" give "PlayVideoClip|||Finale|||abc"; an empty id drops the last part.
			if (video.mpx_id.length() > 0)
				this.reportPageView("PlayVideoClip|||"+video.caption+"|||"+video.mpx_id);
			else
				this.reportPageView("PlayVideoClip|||"+video.caption);
		}
		else {
			super.onListItemClick(l, v, position, id, idString);
		}
	}
	
	@Override 
	public void setTour(Tour tour)
	{		
		// The old tour and each of its stages are unsubscribed while this.tour still refers to
		// them.
		if (this.tour != null)
		{
			this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", updateListener);
			for(Stage stage : this.tour.stages) {
				stage.removeEventListener("Stage_VideosLoaded", updateListener);
			}
		}
		
		super.setTour(tour);
		
		if (this.tour != null)
		{
			this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", updateListener);
			for(Stage stage : this.tour.stages) {
				stage.addEventListener("Stage_VideosLoaded", updateListener);
			}		
		}
		
		this.update();
	}

	@Override
	protected void update()
	{
		if (getActivity() == null) 
			return;
		
		if ((created == true) && (tour != null)) {
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

			for(Stage stage : tour.stages) {
				boolean segmentAdded = false;
				
				for(Video video : stage.getVideos()) {
				
					// The header is added with the first video, so stages without videos get no
					// header.
					if (segmentAdded == false) {
						segmentAdded = true;
						items.add(BaseArrayAdapterItem.segmentHeader(StringHelper.localizedStageName(stage), null));
					}
				
					String duration = null;
					// A duration of 0 or less leaves the subtitle null.
					if (video.duration > 0) {
						duration = StringUtils.formatMillisWithWords(video.duration);
					}
					
					BaseArrayAdapterItem item = new BaseArrayAdapterItem(video.caption, duration, VideoClipFragment.class, video, video.caption);
					
					items.add(item);
					
				}
			}
			
			setListAdapter(new BaseArrayAdapter(getActivity(), items));
		}

		// Unavailable-content text is shown when the tour does not allow videos.
		if ((tour != null) && (tour.userCanSeeVideos == false))
			setEmptyText(StringHelper.getEmptyTextForUnavailableContent(tour));
		else
			setEmptyText(R.string.videos_empty_text);
	}

	private class UpdateListener implements IEventListener {
		public void handleEvent(Event event) {
			update();
		}
	}
	
	/**
	 * One instance serves every subscription, so each removeEventListener call matches its add.
	 */
	private UpdateListener updateListener = new UpdateListener();
	
}
