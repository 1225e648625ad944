/*
 * Embeds a video player that picks its engine from the URL. YouTube and Dailymotion links load an
 * embed page in a WebView, other URLs play in a VideoView with a MediaController, and when
 * autoPlay is false they wait behind a tappable cover. setVideoURL drives each load: it tears down
 * the previous player, lazily builds the needed view inside the container and shows a spinner. A
 * finished page load, or a delayed task after VideoView start, then reveals the video, while
 * VideoView errors or completion restore the message cover and notify the done listener. The host
 * must forward onPause, onResume and onDestroy.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.YouTubeParser;

public class ComplexVideoView extends FrameLayout {	
	/**
	 * HTML page wrapping a Dailymotion embed iframe, where $VIDEO_ID$ is the token to replace with
	 * the video id.
	 */
	public static final String DAILYMOTION_IFRAME_TEMPLATE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><meta http-equiv=\"Cache-Control\" content=\"no-cache\"/><meta http-equiv=\"Pragma\" content=\"no-cache\"/><meta name=\"viewport\" content=\"width=device-width\"/><style>html, body {margin: 0px;width: 100%;height: 100%;font-family: sans-serif;background-size: cover;background-color: black;}</style></head><body><iframe src=\"https://www.dailymotion.com/embed/video/$VIDEO_ID$\" width=\"100%\" height=\"100%\" frameBorder=\"0\"></iframe></body></html>";
    /**
     * Page that loads the Dailymotion player script asynchronously and creates a player for
     * $VIDEO_ID$ with autoplay off.
     */
    public static final String DAILYMOTION_TEMPLATE = "<!DOCTYPE html><html><body><div id='player' style='position:absolute;left:0;right:0;top:0;bottom:0'></div><script>(function() {var e = document.createElement('script');e.async = true;e.src = 'https://api.dmcdn.net/all.js';var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(e, s);}());window.dmAsyncInit = function() {var player = DM.player('player', {video: '$VIDEO_ID$', width: '100%', height: '100%', params: {autoplay: false}});player.addEventListener('apiready', function(e) { });};</script></body></html>";
    /**
     * Same page as the one above, but with autoplay on, and it also calls play once the player
     * fires apiready.
     */
    public static final String DAILYMOTION_TEMPLATE_AUTOPLAY = "<!DOCTYPE html><html><body><div id='player' style='position:absolute;left:0;right:0;top:0;bottom:0'></div><script>(function() {var e = document.createElement('script');e.async = true;e.src = 'https://api.dmcdn.net/all.js';var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(e, s);}());window.dmAsyncInit = function() {var player = DM.player('player', {video: '$VIDEO_ID$', width: '100%', height: '100%', params: {autoplay: true}});player.addEventListener('apiready', function(e) { e.target.play(); });};</script></body></html>";
    
    private boolean dailyMotionPauseOnLoaded;
	private WebView webView;
	/**
	 * Read by setVideoURL only for direct media URLs: when false, the URL is parked in pendingURL
	 * until the cover is tapped, and that tap sets the flag back to true.
	 */
	public boolean autoPlay = true;
	/**
	 * URL parked while waiting for a cover tap, cleared as soon as the tap starts it.
	 */
	private String pendingURL;
	/**
	 * Set true whenever setVideoURL starts a load, and set false only by a VideoView error or
	 * completion in videoPlayerDone.
	 */
	private boolean tryingToPlayVideo;
    
    /**
     * True for every URL that setVideoURL routes to the WebView: links that YouTubeParser
     * recognises, and any URL containing "dailymotion".
     */
    public static boolean urlIsSupported(String url) {
    	if(YouTubeParser.isYouTube(url)) {
    		return true;
    	}
    	if(isYouTubeVideo(url)) {
    		return true;
    	}
    	if(isDailyMotionVideo(url)) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isYouTubeVideo(String url) {
    	return YouTubeParser.isYouTube(url);
    }
    public static boolean isDailyMotionVideo(String url) {
    	// Case-sensitive substring test, so "dailymotion" anywhere in the URL matches; a null url
    	// throws.
    	return url.contains("dailymotion");
    }
    
    /**
     * Called from videoPlayerDone, which runs after VideoView completion or error.
     */
    public interface VideoPlayerDoneListener {
    	public void videoPlayerDone();
    }
    
	private View.OnClickListener onClickListener;
	private VideoView videoView;
	private TextView messageView;
	private View coverView;
	private FrameLayout rootView;
	private ProgressBar progressView;
	private View.OnClickListener onClickFullscreenListener;
	private String videoURL;
	private VideoPlayerDoneListener videoPlayerDoneListener;
	private FrameLayout videoContainerView;
	
	public ComplexVideoView(Context context, AttributeSet attrs,int defStyle) {
	    super(context, attrs, defStyle);
	    initView(context);
	}
	public ComplexVideoView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initView(context);
	}
	public ComplexVideoView(Context context) {
	    super(context);
	    initView(context);
	}
	
	private void initView(Context context) {
		// Inflated with no parent, then added with explicit params so it fills the width and wraps
		// its height.
		rootView = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.complex_video_view_layout,null);

		addView(rootView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		videoContainerView = rootView.findViewById(R.id.complex_video_view_video_container);
		progressView = rootView.findViewById(R.id.complex_video_view_progress);
		messageView = rootView.findViewById(R.id.complex_video_view_message);
		coverView = rootView.findViewById(R.id.complex_video_view_coverview);
		
		// The cover may be absent from the layout, and each show helper null-checks its view for
		// the same reason.
		if(coverView != null) {
			coverView.setClickable(true);
			coverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap replays the parked URL with autoPlay forced on, so setVideoURL takes
					// the VideoView branch instead of parking it again. The caller's listener then
					// runs on every tap, with this view as the source.
					if(pendingURL != null && pendingURL.length() > 0) {
						autoPlay = true;
						setVideoURL(pendingURL);
						pendingURL = null;
					}
					if(onClickListener != null) {
						onClickListener.onClick(ComplexVideoView.this);
					}
				}
			});
		}
	}
	
	/**
	 * Pauses whichever players exist; nothing in this class calls it, so the host must.
	 */
	public void onPause() {
		if(webView != null) {
			webView.onPause();
		}
		if(videoView != null) {
			videoView.pause();
		}
	}
	public void onResume() {
		if(webView != null) {
			webView.onResume();
		}
		if(videoView != null) {
			videoView.resume();
		}
	}
	/**
	 * Drops the status views first, so the show helpers become no-ops, then removes and releases
	 * the players.
	 */
	public void onDestroy() {
		rootView = null;
		progressView = null;
		messageView = null;
		coverView = null;
		destroyVideoViews();
	}
	/**
	 * Each player is removed from the container before it is released, and its field is nulled so
	 * the lazy getters build a fresh one next time.
	 */
	private void destroyVideoViews() {
		if(webView != null) {
			videoContainerView.removeView(webView);
			webView.destroy();
			webView = null;
		}
		if(videoView != null) {
			videoContainerView.removeView(videoView);
			videoView.stopPlayback();
			videoView = null;
		}
	}
	
	public void setVideoPlayerDoneListener(VideoPlayerDoneListener listener) {
		videoPlayerDoneListener = listener;
	}
	
	/**
	 * Stores the listener instead of registering it, so clicks reach the caller only through the
	 * cover tap.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
	}
	public void setOnClickFullscreenListener(View.OnClickListener listener) {
		onClickFullscreenListener = listener;
	}
	
	public void setVideoURL(String videoURL) {
		// A null or empty URL is ignored and the current player keeps running.
		if(videoURL == null || videoURL.length() == 0) {
			return;
		}
		
		// Clears any earlier player so only one engine sits in the container at a time.
		destroyVideoViews();

		this.videoURL = videoURL;
		
		tryingToPlayVideo = true;

		if(isYouTubeVideo(videoURL)) {
			getWebView().setBackgroundColor(0xff000000);
			getWebView().setVisibility(View.VISIBLE);

			String youtubeID = YouTubeParser.youtubeIDFromYouTubeURL(videoURL);
			String youtubeURL = "https://www.youtube.com/embed/" + youtubeID;
			
			getWebView().loadUrl(youtubeURL); 
			
			showProgress();
		}
		else if(isDailyMotionVideo(videoURL)) {
			// The id is everything after the last slash, so a URL ending in /video/x7tgad yields
			// x7tgad; a trailing slash gives an empty id.
			int videoIDLastSlash = videoURL.lastIndexOf("/");
			String videoID = videoURL.substring(videoIDLastSlash+1); 
			
			String playerID = StringUtils.getResourceString(R.string.daily_motion_player_id);
			
			// The id is passed as a query parameter to the player page named by the resource
			// player id; the HTML templates above are not used here.
			String dailyMotionURL = "https://geo.dailymotion.com/player/" + playerID + ".html?video=" + videoID;

			getWebView().setBackgroundColor(0xff000000);
			getWebView().setVisibility(View.VISIBLE);
			
			getWebView().loadUrl(dailyMotionURL); 
			
			showProgress();
		}
		else if(autoPlay) {
			// The VideoView prepares the file, and its prepared callback starts playback through
			// videoPlayerReady.
			getVideoView().setVideoPath(videoURL);
			showProgress();
		}
		else {
			// Wait for a tap on the cover before playing
			pendingURL = videoURL;
			
			setMessage(ResourceUtils.getResourceString(R.string.tap_to_start_video));
			showMessage();
		}
	}
	
	/**
	 * Leaves an empty message with the cover showing; tryingToPlayVideo keeps its last value.
	 */
	public void reset() {
		destroyVideoViews();
		setMessage("");
		showMessage();
	}
	
	public void stopPlayback() {
		destroyVideoViews();
	}
	
	/**
	 * Reports that a load began and has not yet ended through a VideoView error or completion.
	 * WebView loads, reset and stopPlayback leave it unchanged.
	 */
	public boolean isPlaying() {
		return tryingToPlayVideo;
	}

	/**
	 * Builds the VideoView once, wiring error, completion and prepared callbacks; it returns null
	 * if the container or context is missing.
	 */
	private VideoView getVideoView() {
		if(videoView != null) {
			return videoView;
		}
		if(videoContainerView == null) {
			return null;
		}
		Context context = getContext();
		if(context == null) {
			return null;
		}
		videoView = new VideoView(context);

		MediaController mediaController = new MediaController(getContext());
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoPlayerError();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and does not also fire the completion listener.
				return true;
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoPlayerDone();
			}
		});		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoPlayerReady();
			}
		});
		videoContainerView.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
		return videoView;
	}
	private WebView getWebView() {
		if(webView != null) {
			return webView;
		}
		if(videoContainerView == null) {
			return null;
		}
		Context context = getContext();
		if(context == null) {
			return null;
		}

		webView = new WebView(getContext());		
		webView.setBackgroundColor(ResourceUtils.getColor(R.color.pitch_black));
		// JavaScript must be on for the embed players to run, and file access is allowed as well.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Fires when the embed page has loaded, not when playback starts, and hides the
				// spinner and cover.
				showVideo();
			}
		});
		videoContainerView.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		return webView;
	}
	/**
	 * Each of the three show helpers sets cover, message and spinner together, so exactly one
	 * state shows: loading, message with cover, or video.
	 */
	private void showProgress() {
		showCover(false);
		showMessageView(false);
		showProgress(true);
	}
	private void showMessage() {
		showMessageView(true);
		showCover(true);
		showProgress(false);
	}
	private void showVideo() {
		showMessageView(false);
		showCover(false);
		showProgress(false);
	}
	public void setMessage(String message) {
		if(messageView != null) {
			messageView.setText(message);
		}
	}
	private void showProgress(boolean show) {
		if(progressView != null) {
			progressView.setVisibility(show?View.VISIBLE:View.INVISIBLE);
		}
	}
	private void showCover(boolean show) {
		if(coverView != null) {
			coverView.setVisibility(show?View.VISIBLE:View.INVISIBLE);
		}
	}
	private void showMessageView(boolean show) {
		if(messageView != null) {
			messageView.setVisibility(show?View.VISIBLE:View.INVISIBLE);
		}
	}
	private void videoPlayerError() {
		videoPlayerDone();
	}
	private void videoPlayerReady() {
		getVideoView().start();
		
		// Playback is started first, and the spinner and cover are hidden 1500 ms later on the
		// main thread.
		TaskUtils.runTaskInMainThread(new VideoPlayerStartedTask(), 1500L);
	}
	private void videoPlayerStarted() {
		showVideo();
	}
	private void videoPlayerDone() {
		// Shared end path for completion and error: it clears the flag, restores the cover and
		// message, then tells the listener.
		tryingToPlayVideo = false;

		showMessage();
		if(videoPlayerDoneListener != null) {
			videoPlayerDoneListener.videoPlayerDone();
		}
	}
	
	
	/**
	 * Wraps videoPlayerStarted so TaskUtils can schedule it with a delay.
	 */
	private class VideoPlayerStartedTask implements TaskUtils.ITask {
		@Override
		public void run() {
			videoPlayerStarted();
		}
	}
	
}
