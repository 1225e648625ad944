/*
 * Describes one video with its type text. The nested Videos container carries a version number
 * alongside the parsed lists.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

public class Video implements Timestamped {
	
	public long timestamp;

	public long video_id;
	public String caption;
	public String thumbnail;
	public String source;
	public String mpx_id;
	public String type; // replay, recap, interview, or other

	public long duration;
	
	public static String Video_Type_Replay = "replay";
	public static String Video_Type_Recap = "recap";
	public static String Video_Type_Interview = "interview";
	public static String Video_Type_Other = "other";
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
		
	/**
	 * Matching ignores case, so "Replay" also counts. type must not be null; VideosLoader sets it
	 * to "other" when the element is absent.
	 */
	public boolean isReplay() {
		return type.equalsIgnoreCase(Video_Type_Replay);
	}
	
	public boolean isRecap() {
		return type.equalsIgnoreCase(Video_Type_Recap);
	}
	
	public boolean isInterview() {
		return type.equalsIgnoreCase(Video_Type_Interview);
	}
	
	public boolean isOther() {
		return type.equalsIgnoreCase(Video_Type_Other);
	}
	
	static public class Videos {
		long version;
		ArrayList<Video> videos = new ArrayList<Video>();
		ArrayList<Video> allVideos = new ArrayList<Video>();
		ArrayList<Video> videosWithReplay = new ArrayList<Video>();
		
		public void clear() {
			allVideos.clear();
			videos.clear();
			videosWithReplay.clear();
			version = 0;
		}
		
		/**
		 * Copies only allVideos and version from the other container; videos and videosWithReplay
		 * keep their current contents.
		 */
		public void useData(Videos data) {
			allVideos.clear();
			allVideos.addAll(data.allVideos);
			version = data.version;
		}
		
	}
}
