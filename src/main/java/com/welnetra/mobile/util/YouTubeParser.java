/*
 * Fetches the video info for a YouTube link and turns it into a map of title, author, thumbnail,
 * watermark images and MP4 stream URLs keyed by quality. h264DetailsFromYouTubeURL takes the video
 * ID from the link and downloads the info text on a background task. It then passes the text to
 * h264DetailsFromYouTubeURL_Result on the main thread, which stores the map in details and
 * dispatches Loaded. Fault is dispatched when the download throws, the text does not parse or the
 * text carries an errorcode. Results come only as events, so listeners must be added before the
 * request starts.
 */
package com.welnetra.mobile.util;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeParser extends EventDispatcher
{	
	public static String Fault = "YouTubeParser_Fault";
	public static String Loaded = "YouTubeParser_Loaded";
	
	private String kUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_2) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/537.4";
	/**
	 * The %@ placeholder is replaced with the video ID inside the background task.
	 */
	private String kYoutubeInfoURL = "https://www.youtube.com/get_video_info?video_id=%@";
	/**
	 * Set only after a successful parse and left unchanged on Fault. Keys are title, author,
	 * thumbnail, watermark-img (a nested map) and one decoded quality string for each stream that
	 * is kept.
	 */
	public HashMap<String, Object> details;
	
	public static boolean isYouTube(String url)
	{
		// A plain substring test, so any string that contains either host name counts, wherever
		// the name appears.
		return (url.indexOf("youtube.com") >= 0)
				|| (url.indexOf("youtu.be") >= 0);
	}
	
	public void h264DetailsFromYouTubeURL(String url)
	{
		final String youtubeID = youtubeIDFromYouTubeURL(url);
		// A missing or empty ID returns without dispatching anything, so listeners get no event in
		// that case.
		if ((youtubeID != null) && (youtubeID.length() > 0))
		{
			TaskUtils.runTaskInBackground( new TaskUtils.ITask() {
				
				@Override
				public void run()
				{
					String infoURL = kYoutubeInfoURL.replace("%@", youtubeID);
					try
					{
						// Any exception from the download reaches the catch below and becomes a
						// Fault event.
						final String result = NetUtils.slurpUserAgent(infoURL, 15, kUserAgent);
						// Parsing moves back to the main thread, so details is written and Loaded
						// or Fault is dispatched there.
						TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
							
							@Override
							public void run() {
								h264DetailsFromYouTubeURL_Result(result);
							}
						});
					}
					catch (Exception e)
					{
						dispatchEventOnMainThread(new Event(Fault));
					}					
				}
			});
		}
	}
	
	protected void h264DetailsFromYouTubeURL_Result(String info)
	{	
		HashMap<String, Object> values = new HashMap<String, Object>();
		
		// Parse the URL query string
		HashMap<String, String> query = StringUtils.dictionaryFromQueryString(info);
		if (query == null) {
			dispatchEvent(new Event(Fault));
			return;
		}
		// A response that carries errorcode ends the parse with Fault, with the reason text as the
		// event data (null if there is none).
		if (query.get("errorcode") != null) {
			String reason = query.get("reason");
			dispatchEvent(new Event(Fault, reason));
			return;
		}
		values.put("title", query.get("title"));
		values.put("author", query.get("author"));
		values.put("thumbnail", query.get("thumbnail_url"));
		
		// Parse watermark details
		String wm = query.get("watermark");
		// A missing watermark list gives no images, so watermark-img is then an empty map.
		String[] wmImages = (wm != null) ? wm.split(",") : new String[0];
		HashMap<String, String> watermarks = new HashMap<String, String>();
		for (String s : wmImages) {
			// A later image overwrites an earlier one stored under the same key.
			if (s.indexOf("youtube_hd_watermark") >= 0)
				watermarks.put("watermark-hd", s);
			if (s.indexOf("youtube_watermark") >= 0)
				watermarks.put("watermark", s);
		}
		values.put("watermark-img", watermarks);
		
		// Parse the stream url info
		String urlMap = query.get("url_encoded_fmt_stream_map");
		String[] streams = (urlMap != null) ? urlMap.split(",") : new String[0];
		for (String s : streams) {
			HashMap<String, String> streamQuery = StringUtils.dictionaryFromQueryString(s);
			// Keeps only streams that are not marked stereo3d and whose decoded type contains mp4.
			if ((streamQuery.get("stereo3d") != null) ||
					(StringUtils.stringByDecodingURLFormat(streamQuery.get("type")).indexOf("mp4") < 0))
				continue;
			String url = StringUtils.stringByDecodingURLFormat(streamQuery.get("url"));
			// When present, the itag value is appended to the URL as a signature parameter.
			if (streamQuery.get("itag") != null)
				url = url + "&signature=" + streamQuery.get("itag");
			boolean throttled = url.indexOf("algorithm=throttle-factor") >= 0;
			String quality = StringUtils.stringByDecodingURLFormat(streamQuery.get("quality"));
			// Streams are keyed by quality, so when two kept streams share a quality, the later
			// one in the list wins.
			if (! throttled) // This excludes the throttled streams.
				values.put(quality, url);
		}
		
		details = values;
		dispatchEvent(new Event(Loaded));
	}
	
	public static String youtubeIDFromYouTubeURL(String url)
	{
		if (! url.startsWith("http://"))
			url = "http://" + url;
		if (url.indexOf("youtu.be") >= 0)
		{
			String [] directories = directoriesForURL(url);
			if ((directories != null) && (directories.length > 0))
				return directories[0];
			else
				return null;
		}
		else
			return StringUtils.queryValueFromURL(url, "v");
	}
	
	public static String[] directoriesForURL(String url)
	{
		ArrayList<String> directories = new ArrayList<String>();

		Pattern re = Pattern.compile("(?<=\\/)(\\w+)(?=\\/)", Pattern.DOTALL);
		Matcher m = re.matcher(url);
		if (m.find()) {
			for (int i = 1; i <= m.groupCount(); i++) {
				directories.add(m.group(i));
			}
		}
		String [] results = new String[directories.size()];
		for (int i = 0; i < directories.size(); i++)
			results[i] = directories.get(i);
		return results;
	}
}
