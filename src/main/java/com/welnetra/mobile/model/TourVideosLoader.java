package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads the tour-wide video list. It uses the stage video format and fires the same
 * VideosLoaded type as VideosLoader, but its data is the plain ArrayList of {@link Video}s for the
 * tour.
 */
public class TourVideosLoader extends VideosLoader {

	/**
	 * Does nothing without a tour or a template. Without a delay of its own it reloads at the
	 * default media delay.
	 */
	public void loadVideos() {
		String urlString = getURL();
		if (urlString != null && urlString.length() > 0) {
			long retryDelay = (delay > 0) ? delay : Config.kDefaultMediaDelay;
			loadString(urlString, tour, RetryForever, retryDelay);
		}
	}
	
	@Override
	protected void loadFromXMLWithData(XML xml, Object passedData) {
		
		Tour tour = (Tour) passedData;

		XML videosXML = xml.getChild("videos");

		ArrayList<Video> videos = new ArrayList<Video>();
		
		Iterator<XML> iterator = videosXML.getChildrenIterator("video");
		while (iterator.hasNext()) {
			XML videoXML = iterator.next();
			loadVideoForStage(null, videos, videoXML);
		}

		dispatchEventOnMainThread( new TourEvent(tour, VideosLoaded, videos) );
	}

}
