/*
 * Fetches a stage's video feed, turns each video element into a Video and sends the result out as
 * a StageEvent. loadVideos passes the Stage along as the load's data. loadFromXMLWithData casts it
 * back so the event is tagged with that stage. Only allVideos and version of the sent Videos are
 * filled.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;

public class VideosLoader extends BaseLoader {

	public static final String VideosLoaded = "VideosLoader_VideosLoaded";
	
	public void loadVideos(Stage stage) {
		String urlString = getURL(stage);
		// A null or empty URL means no request is made and no event is sent.
		if (urlString != null && urlString.length() > 0) {
			loadString(urlString, stage, getRetryRule(stage), getRetryDelay(stage));
		}
	}
	
	@Override
	protected void loadFromXMLWithData(XML xml, Object passedData) {
		
		Stage stage = (Stage) passedData;

		// Assumes a videos element is present; its version attribute defaults to 0.
		XML videosXML = xml.getChild("videos");

		Video.Videos data = new Video.Videos();
		
		data.version = videosXML.getAttributeLong("version", 0);
		
		Iterator<XML> iterator = videosXML.getChildrenIterator("video");
		while (iterator.hasNext()) {
			XML videoXML = iterator.next();
			loadVideoForStage(stage, data.allVideos, videoXML);
		}

		StageEvent event = new StageEvent(stage, VideosLoaded, data);
		dispatchEventOnMainThread( event );
	}

	void loadVideoForStage(Stage s, ArrayList<Video> videos, XML videoXML) {
		
		Video video = new Video();

		video.video_id = videoXML.getChildLong("id", 0);
		video.timestamp = videoXML.getChildLong("timestamp", 0);
		video.caption = videoXML.getChildString("caption", "");
		video.thumbnail = videoXML.getChildString("thumbnail", "");
		// Prefers source_android, falls back to source_ios, then to an empty string; surrounding
		// whitespace is trimmed.
		video.source = videoXML.getChildString("source_android", videoXML.getChildString("source_ios", "")).trim();
		video.mpx_id = videoXML.getChildString("sbs_id", "");
		video.type = videoXML.getChildString("type", Video.Video_Type_Other);
		
		video.duration = videoXML.getChildLong("duration", 0);
				
		videos.add(video);
		
	}

}
