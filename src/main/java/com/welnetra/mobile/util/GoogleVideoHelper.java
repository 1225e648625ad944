/*
 * Wraps the IMA SDK around one VideoPlayer to run either a VAST pre-roll followed by the main
 * video, or a DAI on-demand stream with stitched ads. Each start method builds a display container
 * and an AdsLoader, arms a 10-second answer timer and sends the request; the loaded listener then
 * hooks the resulting ads or stream manager to the shared error and event listeners. Boolean flags
 * shared by timer tasks, IMA callbacks and player callbacks make each outcome (main video, DAI
 * failure, ad break start or end, content start) take effect once per start. PlayerCallback relays
 * videoView's state to the callbacks IMA registered, and a connected cast session receives the DAI
 * stream URL.
 */
package com.welnetra.mobile.util;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.BaseDisplayContainer;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.views.VideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Google IMA around a VideoPlayer: a VAST pre-roll before the main video, or a DAI
 * video-on-demand stream (ads stitched into the stream).
 *
 * VAST: when the ad answer is an error, is empty, or does not come within AD_ANSWER_TIMEOUT ms,
 * the client is told to play the main video. DAI: when no stream comes, the client is told that
 * the DAI video failed.
 *
 * Events: "AdStarted" / "AdStopped" around each ad break, "ChapterComplete" at the start of each
 * ad break, "ContentStarted" when the content (not an ad) first plays.
 */
public class GoogleVideoHelper extends EventDispatcher
{
	/**
	 * Calls back to the screen that owns the player: cover and progress are shown when a request
	 * starts; progress is hidden on the first ad STARTED or when the DAI stream first plays.
	 * playMainVideo reaches the client at most once per VAST start, and daiVideoFailed at most
	 * once per DAI start.
	 */
	public interface Client
	{
		void showCover(boolean shouldShow);
		void showProgress(boolean shouldShow);
		void daiVideoFailed();
		void playMainVideo();
		void daiUrlAvailable(String daiUrl);
	}
	
	/**
	 * Milliseconds without any answer after which VAST falls back to the main video and DAI
	 * reports failure.
	 */
	private static final long AD_ANSWER_TIMEOUT = 10000;
	/**
	 * Milliseconds between ad progress reports to IMA, so four reports a second while an ad plays
	 * in videoView.
	 */
	private static final long AD_PROGRESS_INTERVAL = 250;
	
	private Activity activity;
	private VideoPlayer videoView;
	private ViewGroup adContainer;
	private View pausePlayOverlay;
	// true: ads play in videoView; false: in IMA's own player inside adContainer
	private boolean playAdsInVideoPlayer;
	private Client client;
	
	private AdsLoader adsLoader;
	private AdsManager adsManager;
	private StreamManager streamManager;
	private BaseDisplayContainer displayContainer;
	private Timer answerTimer;
	private Timer adProgressTimer;
	
	private boolean isDai = false;
	private boolean released = false;
	/**
	 * Set by the first sign of an answer (an ad starting, a break starting, a stream URL or the
	 * main video), so a pending answer timer that fires late does nothing.
	 */
	private boolean adAnswered = false;
	private boolean playingAd = false;
	private boolean adPaused = false;
	private boolean mainVideoStarted = false;
	private boolean contentStarted = false;
	/**
	 * Once true, failDai returns at once, so ad errors after the stream arrives never report a
	 * failed video.
	 */
	private boolean streamLoaded = false;
	private boolean daiFailed = false;
	/**
	 * Captured at each break start so the controls are switched back on only if they were visible
	 * before the ad.
	 */
	private boolean controlsWereVisible = false;
	private String streamURL;
	
	// the ad playing in videoView (VAST with playAdsInVideoPlayer)
	private AdMediaInfo currentAd;
	/**
	 * True only while videoView holds ad media; PlayerCallback uses it to tell ad events from
	 * content events.
	 */
	private boolean adInPlayer = false;
	/**
	 * Filled by IMA through PlayerAdPlayer and PlayerStreamPlayer; dispatch loops iterate over
	 * copies, so a callback that removes itself while being called does not break the iteration.
	 */
	private ArrayList<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>();
	private ArrayList<VideoStreamPlayer.VideoStreamPlayerCallback> streamCallbacks = new ArrayList<VideoStreamPlayer.VideoStreamPlayerCallback>();
	
	private CastContext castContext;
	private CastSession castSession;
	/**
	 * Added in onResumeChromecast and removed in onPauseChromecast, so it listens only while the
	 * screen is resumed.
	 */
	private SessionManagerListener<CastSession> castListener = new CastListener();
	
	public GoogleVideoHelper(Activity activity, VideoPlayer videoView, ViewGroup adContainer, View pausePlayOverlay, boolean playAdsInVideoPlayer, Client client)
	{
		this.activity = activity;
		this.videoView = videoView;
		this.adContainer = adContainer;
		this.pausePlayOverlay = pausePlayOverlay;
		this.playAdsInVideoPlayer = playAdsInVideoPlayer;
		this.client = client;
		// Registered once for the helper's lifetime; the same callback serves every later start.
		videoView.addPlayerCallback(new PlayerCallback());
		if (pausePlayOverlay != null)
		{
			// Hidden until an ad break starts; its clicks only act during an ad, because
			// togglePause returns otherwise.
			pausePlayOverlay.setVisibility(View.GONE);
			pausePlayOverlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					togglePause();
				}
			});
		}
	}
	
	//<ima>Starting</ima>
	
	/**
	 * Plays the ad of the VAST tag, then the main video (through Client.playMainVideo).
	 */
	public void startGoogleImaSDK_VAST(String vastTagUrl)
	{
		// Per-run flags are reset so one helper can be started again after an earlier run.
		isDai = false;
		released = false;
		mainVideoStarted = false;
		adAnswered = false;
		contentStarted = false;
		// An empty or null tag skips IMA entirely; releaseIma inside playMainVideo then finds
		// every field null and does nothing.
		if (vastTagUrl == null || vastTagUrl.length() == 0)
		{
			playMainVideo();
			return;
		}
		client.showCover(true);
		client.showProgress(true);
		try
		{
			ImaSdkFactory factory = ImaSdkFactory.getInstance();
			// Either videoView plays the ads through PlayerAdPlayer, or IMA's own player draws
			// them inside adContainer.
			VideoAdPlayer adPlayer = playAdsInVideoPlayer ? new PlayerAdPlayer() : ImaSdkFactory.createSdkOwnedPlayer(activity, adContainer);
			AdDisplayContainer container = ImaSdkFactory.createAdDisplayContainer(adContainer, adPlayer);
			setDisplayContainer(container);
			adsLoader = factory.createAdsLoader(activity, factory.createImaSdkSettings(), container);
			adsLoader.addAdErrorListener(adErrorListener);
			adsLoader.addAdsLoadedListener(adsLoadedListener);
			AdsRequest request = factory.createAdsRequest();
			request.setAdTagUrl(vastTagUrl);
			// Armed before requestAds so that a request which never calls back still falls back
			// after 10 seconds.
			startAnswerTimer();
			adsLoader.requestAds(request);
		}
		catch (Exception e)
		{
			// Any exception from SDK setup or the request falls back to the main video instead of
			// leaving the cover shown.
			LogUtils.log("GoogleVideoHelper VAST request failed: " + e.getMessage());
			playMainVideo();
		}
	}
	
	/**
	 * Requests the DAI stream of a video; the stream plays in videoView.
	 */
	public void startGoogleImaSDK_VOD(String cmsId, String videoId, String iuValue)
	{
		isDai = true;
		released = false;
		daiFailed = false;
		client.showCover(true);
		client.showProgress(true);
		try
		{
			ImaSdkFactory factory = ImaSdkFactory.getInstance();
			StreamDisplayContainer container = ImaSdkFactory.createStreamDisplayContainer(adContainer, new PlayerStreamPlayer());
			setDisplayContainer(container);
			adsLoader = factory.createAdsLoader(activity, factory.createImaSdkSettings(), container);
			adsLoader.addAdErrorListener(adErrorListener);
			adsLoader.addAdsLoadedListener(adsLoadedListener);
			StreamRequest request = factory.createVodStreamRequest(cmsId, videoId, null);
			// The iu ad-tag parameter is sent only when a non-empty value is given; otherwise the
			// request carries no extra parameters.
			if (iuValue != null && iuValue.length() > 0)
			{
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("iu", iuValue);
				request.setAdTagParameters(parameters);
			}
			startAnswerTimer();
			adsLoader.requestStream(request);
		}
		catch (Exception e)
		{
			// A setup or request exception is reported as a failed DAI video through the same
			// once-only path as the timeout.
			LogUtils.log("GoogleVideoHelper DAI request failed: " + e.getMessage());
			failDai();
		}
	}
	
	/**
	 * Kept so releaseIma can destroy it; the overlay is registered with IMA as video controls laid
	 * over the ad.
	 */
	private void setDisplayContainer(BaseDisplayContainer container)
	{
		displayContainer = container;
		if (pausePlayOverlay != null)
			container.registerVideoControlsOverlay(pausePlayOverlay);
	}
	
	//<ima>State</ima>
	
	public boolean isPlayingAd()
	{
		return playingAd;
	}
	
	/**
	 * The ads manager exists only in VAST, so in DAI only videoView is paused; in VAST it is
	 * paused only mid-break.
	 */
	public void onPause()
	{
		if (adsManager != null && playingAd)
			adsManager.pause();
		videoView.onPause();
	}
	
	public void onResume()
	{
		if (adsManager != null && playingAd)
			adsManager.resume();
		videoView.onResume();
	}
	
	/**
	 * Releases the IMA objects. The helper's own state stays usable, so onPause/onResume may still
	 * be called.
	 */
	public void destroyGoogleImaSDK()
	{
		// Set first, so timer tasks and IMA callbacks that arrive after this return early.
		released = true;
		cancelAnswerTimer();
		stopAdProgressTimer();
		releaseIma();
		// Ends an open break so AdStopped is still fired and the playback controls are restored.
		if (playingAd)
			adBreakEnded();
		currentAd = null;
		adInPlayer = false;
		adCallbacks.clear();
		streamCallbacks.clear();
	}
	
	/**
	 * Listeners are removed before each destroy so no further events reach this helper; every
	 * field is nulled, so a second call does nothing.
	 */
	private void releaseIma()
	{
		if (adsManager != null)
		{
			adsManager.removeAdEventListener(adEventListener);
			adsManager.removeAdErrorListener(adErrorListener);
			adsManager.destroy();
			adsManager = null;
		}
		if (streamManager != null)
		{
			streamManager.removeAdEventListener(adEventListener);
			streamManager.removeAdErrorListener(adErrorListener);
			streamManager.destroy();
			streamManager = null;
		}
		if (adsLoader != null)
		{
			adsLoader.removeAdErrorListener(adErrorListener);
			adsLoader.removeAdsLoadedListener(adsLoadedListener);
			adsLoader.release();
			adsLoader = null;
		}
		if (displayContainer != null)
		{
			displayContainer.destroy();
			displayContainer = null;
		}
	}
	
	//<ima>Flow</ima>
	
	private void startAnswerTimer()
	{
		// Cancelling first keeps at most one answer timer pending.
		cancelAnswerTimer();
		answerTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
		{
			@Override
			public void run()
			{
				// Covers a timer that fires after destroy or after an answer but before
				// cancellation took effect.
				if (released || adAnswered)
					return;
				LogUtils.log("GoogleVideoHelper: no ad answer in time");
				if (isDai)
					failDai();
				else
					playMainVideo();
			}
		}, AD_ANSWER_TIMEOUT);
	}
	
	private void cancelAnswerTimer()
	{
		if (answerTimer != null)
		{
			answerTimer.cancel();
			answerTimer = null;
		}
	}
	
	/**
	 * VAST: the ads are over (or never came); the client plays the main video, once.
	 */
	private void playMainVideo()
	{
		// Guard makes this once per VAST start: CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED,
		// errors and the timer can all reach it.
		if (mainVideoStarted)
			return;
		mainVideoStarted = true;
		adAnswered = true;
		cancelAnswerTimer();
		stopAdProgressTimer();
		if (playingAd)
			adBreakEnded();
		currentAd = null;
		adInPlayer = false;
		// Only pre-rolls are played, so the ads are done with.
		releaseIma();
		client.playMainVideo();
	}
	
	private void failDai()
	{
		// Reports at most once, and never after loadUrl has delivered a stream.
		if (daiFailed || streamLoaded)
			return;
		daiFailed = true;
		cancelAnswerTimer();
		client.daiVideoFailed();
	}
	
	private void adBreakStarted()
	{
		// Both CONTENT_PAUSE_REQUESTED and the DAI break signals can arrive for one break; the
		// guard fires ChapterComplete then AdStarted only once.
		if (playingAd)
			return;
		playingAd = true;
		adAnswered = true;
		cancelAnswerTimer();
		// Read before disabling, since disablePlaybackControls would otherwise make the saved
		// value false.
		controlsWereVisible = videoView.playbackControlsVisible();
		videoView.disablePlaybackControls();
		if (pausePlayOverlay != null)
			pausePlayOverlay.setVisibility(View.VISIBLE);
		dispatchEvent("ChapterComplete");
		dispatchEvent("AdStarted");
	}
	
	private void adBreakEnded()
	{
		if (!playingAd)
			return;
		playingAd = false;
		if (controlsWereVisible)
			videoView.enablePlaybackControls();
		if (pausePlayOverlay != null)
			pausePlayOverlay.setVisibility(View.GONE);
		dispatchEvent("AdStopped");
	}
	
	private void contentPlaying()
	{
		// Fires ContentStarted once, and only outside an ad break. In VAST it also waits for the
		// main video: an ad playing in videoView never gets here, and the first onPlay after
		// client.playMainVideo does.
		if (released || playingAd || contentStarted)
			return;
		if (!isDai && !mainVideoStarted)
			return;
		contentStarted = true;
		dispatchEvent("ContentStarted");
	}
	
	private void togglePause()
	{
		if (!playingAd)
			return;
		if (adsManager != null)
		{
			// With ads in videoView the player's own state decides; with IMA's player the PAUSED
			// and RESUMED events tracked in adPaused decide.
			if (playAdsInVideoPlayer ? videoView.isPlaying() : !adPaused)
				adsManager.pause();
			else
				adsManager.resume();
		}
		else if (videoView.isPlaying())
			videoView.pause();
		else
			videoView.start();
	}
	
	private AdsLoader.AdsLoadedListener adsLoadedListener = new AdsLoader.AdsLoadedListener()
	{
		@Override
		public void onAdsManagerLoaded(AdsManagerLoadedEvent event)
		{
			// A manager that loads after destroy is neither kept nor initialised.
			if (released)
				return;
			// DAI yields a stream manager and VAST an ads manager; init starts loading, and VAST
			// then starts ads on the LOADED event.
			if (isDai)
			{
				streamManager = event.getStreamManager();
				streamManager.addAdErrorListener(adErrorListener);
				streamManager.addAdEventListener(adEventListener);
				streamManager.init();
			}
			else
			{
				adsManager = event.getAdsManager();
				adsManager.addAdErrorListener(adErrorListener);
				adsManager.addAdEventListener(adEventListener);
				adsManager.init();
			}
		}
	};
	
	private AdErrorEvent.AdErrorListener adErrorListener = new AdErrorEvent.AdErrorListener()
	{
		@Override
		public void onAdError(AdErrorEvent event)
		{
			LogUtils.log("GoogleVideoHelper ad error: " + event.getError().getMessage());
			if (released)
				return;
			// In DAI an error before the stream arrives is a failure; any error also closes an
			// open break so the content controls return.
			if (isDai)
			{
				// Once the stream plays, a failed ad break leaves the stream running.
				failDai();
				if (playingAd)
					adBreakEnded();
			}
			else
				playMainVideo();
		}
	};
	
	private AdEvent.AdEventListener adEventListener = new AdEvent.AdEventListener()
	{
		@Override
		public void onAdEvent(AdEvent event)
		{
			if (released)
				return;
			switch (event.getType())
			{
				case LOADED:
					// Only VAST has an ads manager to start; the DAI stream starts through loadUrl
					// instead.
					if (adsManager != null)
						adsManager.start();
					break;
				case STARTED:
					// The first ad that actually starts counts as the answer and hides the
					// progress indicator.
					adAnswered = true;
					adPaused = false;
					cancelAnswerTimer();
					client.showProgress(false);
					break;
				case PAUSED:
					adPaused = true;
					break;
				case RESUMED:
					adPaused = false;
					break;
				case CONTENT_PAUSE_REQUESTED:
					adBreakStarted();
					break;
				// For a pre-roll either event means the ads are done; the second to arrive finds
				// mainVideoStarted set and does nothing.
				case CONTENT_RESUME_REQUESTED:
				case ALL_ADS_COMPLETED:
					if (!isDai)
						playMainVideo();
					break;
				// DAI breaks are also signalled through PlayerStreamPlayer; the guards in
				// adBreakStarted and adBreakEnded absorb the duplicates.
				case AD_BREAK_STARTED:
					if (isDai)
						adBreakStarted();
					break;
				case AD_BREAK_ENDED:
					if (isDai)
					{
						adBreakEnded();
						contentPlaying();
					}
					break;
				default:
					break;
			}
		}
	};
	
	//<ima>Ads in the VideoPlayer</ima>
	
	private VideoProgressUpdate progressOfPlayer()
	{
		int duration = videoView.getDuration();
		// A duration of zero or below means the media is not prepared yet, so IMA gets the
		// not-ready value.
		if (duration <= 0)
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		return new VideoProgressUpdate(videoView.getCurrentPosition(), duration);
	}
	
	private void startAdProgressTimer()
	{
		stopAdProgressTimer();
		adProgressTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
		{
			@Override
			public void run()
			{
				// Ticks that come between ads or after stopAd report nothing.
				if (!adInPlayer || currentAd == null)
					return;
				VideoProgressUpdate progress = progressOfPlayer();
				for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(adCallbacks))
					callback.onAdProgress(currentAd, progress);
			}
		}, AD_PROGRESS_INTERVAL, AD_PROGRESS_INTERVAL);
	}
	
	private void stopAdProgressTimer()
	{
		if (adProgressTimer != null)
		{
			adProgressTimer.cancel();
			adProgressTimer = null;
		}
	}
	
	private ArrayList<VideoAdPlayer.VideoAdPlayerCallback> adCallbacksCopy()
	{
		return new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(adCallbacks);
	}
	
	private ArrayList<VideoStreamPlayer.VideoStreamPlayerCallback> streamCallbacksCopy()
	{
		return new ArrayList<VideoStreamPlayer.VideoStreamPlayerCallback>(streamCallbacks);
	}
	
	/**
	 * Plays the VAST ads in videoView.
	 */
	private class PlayerAdPlayer implements VideoAdPlayer
	{
		@Override
		public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo)
		{
			// videoView starts as soon as it is prepared, so the ad is only opened in playAd.
			currentAd = adMediaInfo;
			adInPlayer = false;
		}
		
		@Override
		public void playAd(AdMediaInfo adMediaInfo)
		{
			// The same ad already in the player is resumed; any other ad is opened, and videoView
			// then starts it once prepared.
			if (adMediaInfo == currentAd && adInPlayer)
				videoView.start();
			else
			{
				currentAd = adMediaInfo;
				adInPlayer = true;
				videoView.setVideoURI(Uri.parse(adMediaInfo.getUrl()));
			}
			// Restarted on every play, so the pause in pauseAd and the restart here bracket each
			// paused stretch.
			startAdProgressTimer();
		}
		
		@Override
		public void pauseAd(AdMediaInfo adMediaInfo)
		{
			stopAdProgressTimer();
			if (adInPlayer)
				videoView.pause();
		}
		
		@Override
		public void stopAd(AdMediaInfo adMediaInfo)
		{
			// Clearing both fields makes later player events count as content events again.
			stopAdProgressTimer();
			if (adInPlayer)
				videoView.stopPlayback();
			adInPlayer = false;
			currentAd = null;
		}
		
		@Override
		public void release()
		{
		}
		
		@Override
		public void addCallback(VideoAdPlayerCallback callback)
		{
			adCallbacks.add(callback);
		}
		
		@Override
		public void removeCallback(VideoAdPlayerCallback callback)
		{
			adCallbacks.remove(callback);
		}
		
		@Override
		public VideoProgressUpdate getAdProgress()
		{
			if (!adInPlayer)
				return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
			return progressOfPlayer();
		}
		
		@Override
		public int getVolume()
		{
			return 100;
		}
	}
	
	/**
	 * Plays the DAI stream in videoView.
	 */
	private class PlayerStreamPlayer implements VideoStreamPlayer
	{
		@Override
		public void loadUrl(String url, List<HashMap<String, String>> subtitles)
		{
			// A stream URL that arrives after failure or destroy is ignored, so the client is
			// never given a stream it was told had failed.
			if (released || daiFailed)
				return;
			streamLoaded = true;
			adAnswered = true;
			cancelAnswerTimer();
			streamURL = url;
			client.daiUrlAvailable(url);
			videoView.setVideoURI(Uri.parse(url));
			// Casting starts here if a session is already connected; otherwise CastListener starts
			// it when one connects.
			castStream();
		}
		
		@Override
		public void pause()
		{
			videoView.pause();
		}
		
		@Override
		public void resume()
		{
			videoView.start();
		}
		
		@Override
		public void seek(long timeMs)
		{
			// Narrowed to int because the player seeks in int milliseconds.
			videoView.seekTo((int) timeMs);
		}
		
		@Override
		public void addCallback(VideoStreamPlayerCallback callback)
		{
			streamCallbacks.add(callback);
		}
		
		@Override
		public void removeCallback(VideoStreamPlayerCallback callback)
		{
			streamCallbacks.remove(callback);
		}
		
		@Override
		public void onAdBreakStarted()
		{
			adBreakStarted();
		}
		
		@Override
		public void onAdBreakEnded()
		{
			adBreakEnded();
			contentPlaying();
		}
		
		@Override
		public void onAdPeriodStarted()
		{
		}
		
		@Override
		public void onAdPeriodEnded()
		{
		}
		
		@Override
		public VideoProgressUpdate getContentProgress()
		{
			// Before loadUrl, videoView holds no stream, so its position must not be reported as
			// content progress.
			if (!streamLoaded)
				return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
			return progressOfPlayer();
		}
		
		@Override
		public int getVolume()
		{
			return 100;
		}
	}
	
	/**
	 * Passes what videoView does on to IMA's callbacks.
	 */
	private class PlayerCallback implements VideoPlayer.PlayerCallback
	{
		/**
		 * onPrepared only concerns ads, since videoView starts content on its own once prepared.
		 */
		@Override
		public void onPrepared()
		{
			if (adInPlayer && currentAd != null)
			{
				for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacksCopy())
					callback.onLoaded(currentAd);
			}
		}
		
		@Override
		public void onPlay()
		{
			if (adInPlayer && currentAd != null)
			{
				for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacksCopy())
					callback.onPlay(currentAd);
				return;
			}
			// The first content play of a loaded DAI stream hides the progress indicator.
			if (isDai && streamLoaded)
				client.showProgress(false);
			contentPlaying();
		}
		
		@Override
		public void onPause()
		{
			if (adInPlayer && currentAd != null)
			{
				for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacksCopy())
					callback.onPause(currentAd);
			}
			else if (isDai)
			{
				for (VideoStreamPlayer.VideoStreamPlayerCallback callback : streamCallbacksCopy())
					callback.onPause();
			}
		}
		
		@Override
		public void onResume()
		{
			if (adInPlayer && currentAd != null)
			{
				for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacksCopy())
					callback.onResume(currentAd);
			}
			else if (isDai)
			{
				for (VideoStreamPlayer.VideoStreamPlayerCallback callback : streamCallbacksCopy())
					callback.onResume();
			}
		}
		
		@Override
		public void onCompleted()
		{
			// The ad is copied and adInPlayer cleared before notifying, so a callback that loads
			// the next ad cannot change which ad is reported as ended.
			if (adInPlayer && currentAd != null)
			{
				stopAdProgressTimer();
				AdMediaInfo ad = currentAd;
				adInPlayer = false;
				for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacksCopy())
					callback.onEnded(ad);
			}
			else if (isDai)
			{
				for (VideoStreamPlayer.VideoStreamPlayerCallback callback : streamCallbacksCopy())
					callback.onContentComplete();
			}
		}
		
		@Override
		public void onError()
		{
			// Only ad errors are passed on; errors on content are left to the screen.
			if (adInPlayer && currentAd != null)
			{
				stopAdProgressTimer();
				AdMediaInfo ad = currentAd;
				adInPlayer = false;
				for (VideoAdPlayer.VideoAdPlayerCallback callback : adCallbacksCopy())
					callback.onError(ad);
			}
		}
	}
	
	//<ima>Chromecast</ima>
	
	/**
	 * Called only when casting is enabled. While a cast session is connected, the DAI stream plays
	 * on the cast device and the local player is paused.
	 */
	public void onCreateChromecast()
	{
		// Any exception, for example when casting is not set up, leaves both fields null, which
		// makes every other cast method return early.
		try
		{
			castContext = CastContext.getSharedInstance(activity);
			castSession = castContext.getSessionManager().getCurrentCastSession();
		}
		catch (Exception e)
		{
			castContext = null;
			castSession = null;
		}
	}
	
	public void onResumeChromecast()
	{
		if (castContext == null)
			return;
		// An already connected session is picked up here if none was known at create time.
		castContext.getSessionManager().addSessionManagerListener(castListener, CastSession.class);
		if (castSession == null)
			castSession = castContext.getSessionManager().getCurrentCastSession();
	}
	
	public void onPauseChromecast()
	{
		if (castContext == null)
			return;
		castContext.getSessionManager().removeSessionManagerListener(castListener, CastSession.class);
	}
	
	public void onDestroyChromecast()
	{
		// Removing the listener first keeps a later session callback from setting castSession
		// again.
		onPauseChromecast();
		castContext = null;
		castSession = null;
	}
	
	private void castStream()
	{
		// Casting needs both a connected session and a DAI stream URL, so whichever arrives second
		// triggers the load.
		if (castSession == null || !castSession.isConnected() || streamURL == null)
			return;
		RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		if (remoteMediaClient == null)
			return;
		// The stream URL serves as both content id and content URL, sent as an HLS playlist.
		MediaInfo mediaInfo = new MediaInfo.Builder(streamURL)
			.setContentUrl(streamURL)
			.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
			.setContentType("application/x-mpegurl")
			.build();
		remoteMediaClient.load(new MediaLoadRequestData.Builder()
			.setMediaInfo(mediaInfo)
			.setAutoplay(true)
			.setCurrentTime(Math.max(0, videoView.getCurrentPosition()))
			.build());
		// The local player is paused so the video does not play in two places.
		videoView.pause();
	}
	
	private class CastListener implements SessionManagerListener<CastSession>
	{
		@Override
		public void onSessionStarted(CastSession session, String sessionId)
		{
			castSession = session;
			castStream();
		}
		
		@Override
		public void onSessionResumed(CastSession session, boolean wasSuspended)
		{
			castSession = session;
			castStream();
		}
		
		@Override
		public void onSessionEnded(CastSession session, int error)
		{
			// Only the session this helper holds is cleared; an unrelated session ending leaves it
			// in place.
			if (session == castSession)
				castSession = null;
		}
		
		@Override
		public void onSessionEnding(CastSession session)
		{
		}
		
		@Override
		public void onSessionResumeFailed(CastSession session, int error)
		{
		}
		
		@Override
		public void onSessionResuming(CastSession session, String sessionId)
		{
		}
		
		@Override
		public void onSessionStartFailed(CastSession session, int error)
		{
		}
		
		@Override
		public void onSessionStarting(CastSession session)
		{
		}
		
		@Override
		public void onSessionSuspended(CastSession session, int reason)
		{
		}
	}
}
