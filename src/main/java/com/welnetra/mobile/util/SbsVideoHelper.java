package com.welnetra.mobile.util;

import com.welnetra.mobile.model.Tracker;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Looks up how to play a broadcaster video id (a clip's sbs_id or a live DAI asset key).
 *
 * The lookup URL is the param "sbs_video_config_url", with $VIDEO_ID$ replaced by the id. Its
 * answer is a JSON object:
 *   { "dai_video_id": "...", "dai_cms_id": "...", "stream_url": "...", "stream_name": "..." }
 * (every key optional). Without the param, or when the lookup fails, the id itself is reported
 * as the DAI video id, as the app's own clip data does.
 *
 * The callback receives (DAI video id, DAI CMS id, stream URL, the JSON answer or null, stream
 * name), always on the main thread.
 */
public class SbsVideoHelper
{
	public interface Callback
	{
		void sbsVideoConfigDone(String daiVideoId, String daiCmsId, String streamUrl, JSONObject response, String streamName);
	}
	
	private static final String CONFIG_URL_KEY = "sbs_video_config_url";
	private static final String VIDEO_ID_TOKEN = "$VIDEO_ID$";
	private static final long TIMEOUT = 15;
	
	public SbsVideoHelper()
	{
	}
	
	/**
	 * Fetches on the calling thread; callers run it in the background.
	 */
	public void callSbsVideoStream(String videoId, final Callback callback)
	{
		String daiVideoId = (videoId != null) ? videoId : "";
		String daiCmsId = "";
		String streamUrl = "";
		String streamName = "";
		JSONObject json = null;
		
		String template = Tracker.getInstance().getParamStringForKey(CONFIG_URL_KEY, "");
		if (template != null && template.length() > 0 && videoId != null && videoId.length() > 0)
		{
			try
			{
				String url = template.replace(VIDEO_ID_TOKEN, URLEncoder.encode(videoId, "UTF-8"));
				String body = NetUtils.slurpURL(url, TIMEOUT);
				json = new JSONObject(body);
				daiVideoId = json.optString("dai_video_id", "");
				daiCmsId = json.optString("dai_cms_id", "");
				streamUrl = json.optString("stream_url", "");
				streamName = json.optString("stream_name", "");
			}
			catch (Exception e)
			{
				LogUtils.log("SbsVideoHelper lookup failed for " + videoId + ": " + e.getMessage());
				json = null;
			}
		}
		
		final String s1 = daiVideoId;
		final String s2 = daiCmsId;
		final String s3 = streamUrl;
		final JSONObject response = json;
		final String name = streamName;
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
		{
			@Override
			public void run()
			{
				callback.sbsVideoConfigDone(s1, s2, s3, response, name);
			}
		});
	}
}
