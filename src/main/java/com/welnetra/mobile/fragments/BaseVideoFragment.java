package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.AdBreakClipInfo;
import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.VastAdsRequest;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.welnetra.mobile.activities.ExpandedControlsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.views.VideoPlayer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base of the video screens (LiveVideoFragment, VideoClipFragment). It inflates layout_file into
 * containerView and plays a URL either on the Chromecast, when a cast session is connected, or in
 * a VideoPlayer inside the layout. Over the player it shows a cover with a message, or a spinner
 * while a video connects. It follows the cast session and reports the end of a cast through
 * castFinished and castDisconnected.
 *
 * layout_file must contain base_video_fragment_layout_video_container (FrameLayout),
 * base_video_fragment_layout_cover (View), base_video_fragment_layout_message (TextView) and
 * base_video_fragment_layout_progress (ProgressBar); a missing one is skipped.
 */
public class BaseVideoFragment extends BaseFragment {

	/**
	 * Set by subclasses before onCreateContentView runs.
	 */
	protected int layout_file = R.layout.base_video_fragment_layout;
	protected View containerView;

	private FrameLayout videoContainerView;
	private View coverView;
	private TextView messageView;
	private ProgressBar progressView;
	private VideoPlayer videoView;

	private static final int Show_Message = 0;
	private static final int Show_Connecting = 1;
	private static final int Show_Video = 2;
	/**
	 * What the overlay shows; kept so it applies once the views exist.
	 */
	private int overlayState = Show_Message;
	private String videoMessage = "";
	/**
	 * Played instead when the inline player fails on the URL given to setVideoURL.
	 */
	private String fallbackURL;

	private CastContext castContext;
	/**
	 * True from loading a video on the receiver until that cast is reported finished or the
	 * session ends.
	 */
	private boolean castStarted = false;
	/**
	 * Set once the receiver reports the cast video loaded, so an idle status left over from an
	 * earlier video does not end this one.
	 */
	private boolean castHasPlayed = false;
	private String castThumbnail;
	private RemoteMediaClient registeredMediaClient;
	private final CastSessionListener castSessionListener = new CastSessionListener();
	private final RemoteMediaClient.Callback remoteMediaClientCallback = new RemoteMediaClientCallback();
	private final VideoPlayer.PlayerCallback playerCallback = new InlinePlayerCallback();

	// ===========================================================
	// Lifecycle
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Config.sCastEnabled) {
			try {
				castContext = CastContext.getSharedInstance(getActivity());
			} catch (Exception e) {
				// Without Google Play services there is no cast context, and casting stays off.
				castContext = null;
			}
		}
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		containerView = inflater.inflate(layout_file, container, false);

		videoContainerView = (FrameLayout) containerView.findViewById(R.id.base_video_fragment_layout_video_container);
		coverView = containerView.findViewById(R.id.base_video_fragment_layout_cover);
		messageView = (TextView) containerView.findViewById(R.id.base_video_fragment_layout_message);
		progressView = (ProgressBar) containerView.findViewById(R.id.base_video_fragment_layout_progress);

		if (coverView != null) {
			coverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTouchEvent();
				}
			});
		}
		if (messageView != null) {
			messageView.setText(videoMessage);
		}
		applyOverlayState();

		return containerView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (castContext != null) {
			castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
			registerMediaClientCallback();
		}
		if (videoView != null) {
			videoView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (castContext != null) {
			castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
			unregisterMediaClientCallback();
		}
		if (videoView != null) {
			// Keeps the position, so a clip prepared again after the pause continues from there.
			videoView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		destroyVideoView();
		containerView = null;
		videoContainerView = null;
		coverView = null;
		messageView = null;
		progressView = null;
		super.onDestroyView();
	}

	// ===========================================================
	// Hooks
	// ===========================================================

	/**
	 * Called when the video area (the cover over the player) is tapped. While a cast is playing
	 * this opens the cast controls.
	 */
	public void onTouchEvent() {
		if (Config.sCastEnabled && castIsActive()) {
			showExpandedCastControls();
		}
	}

	/**
	 * The inline player reached the end of the video, or gave up on it. The cover and the message
	 * come back.
	 */
	protected void videoPlayerDone() {
		showVideoMessage();
	}

	/**
	 * The video this fragment cast has ended on the receiver (played out, stopped or failed).
	 */
	protected void castFinished() {
		castStarted = false;
		castHasPlayed = false;
		update();
	}

	/**
	 * The cast session has ended.
	 */
	protected void castDisconnected() {
		castStarted = false;
		castHasPlayed = false;
		update();
	}

	// ===========================================================
	// Playing
	// ===========================================================

	protected void setVideoURL(String url, String title, String thumbnail, boolean isLive) {
		setVideoURL(url, title, thumbnail, 0L, isLive);
	}

	/**
	 * Plays url: on the Chromecast when a session is connected, otherwise in the inline player.
	 * The duration is not needed by either player, which read it from the stream.
	 */
	protected void setVideoURL(String url, String title, String thumbnail, long duration, boolean isLive) {
		fallbackURL = null;
		playVideo(url, title, thumbnail, isLive);
	}

	/**
	 * The form used with a stream looked up for Google DAI. The stream URL plays as above; when
	 * the inline player fails on it, contentIdFallback (also a playable URL) is tried. The DAI
	 * identifiers (cmsId, iuValue, daiForm) are needed only for ad insertion, which the full-screen
	 * player does; this player plays the stream as it is.
	 */
	protected void setVideoURL(String title, String thumbnail, long duration, String cmsId, String url, String iuValue, JSONObject daiForm, String contentIdFallback) {
		fallbackURL = contentIdFallback;
		playVideo(url, title, thumbnail, false);
	}

	private void playVideo(String url, String title, String thumbnail, boolean isLive) {
		if (url == null || url.length() == 0) {
			setVideoMessage(getResourceString(R.string.alert_video_clip_unavailable));
			showVideoMessage();
			return;
		}

		if (Config.sCastEnabled && castIsConnected()) {
			castThumbnail = thumbnail;
			if (startCast(url, title, "", null, isLive)) {
				return;
			}
		}

		playInline(url);
	}

	private void playInline(String url) {
		VideoPlayer player = getVideoView();
		if (player == null) {
			return;
		}
		showConnectingMessage();
		// VideoPlayer starts by itself once the stream is prepared.
		player.setVideoPath(url);
	}

	/**
	 * The inline player, created in the video container on first use. Null while there is no
	 * view.
	 */
	protected VideoPlayer getVideoView() {
		if (videoView != null) {
			return videoView;
		}
		if (videoContainerView == null || getActivity() == null) {
			return null;
		}
		videoView = new VideoPlayer(getActivity());
		videoView.addPlayerCallback(playerCallback);
		videoContainerView.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		return videoView;
	}

	protected boolean hasVideoView() {
		return videoView != null;
	}

	private void destroyVideoView() {
		if (videoView != null) {
			videoView.removePlayerCallback(playerCallback);
			videoView.stopPlayback();
			// Stops the player's progress timer.
			videoView.destroy();
			if (videoContainerView != null) {
				videoContainerView.removeView(videoView);
			}
			videoView = null;
		}
	}

	private void inlinePlaybackFailed() {
		if (fallbackURL != null && fallbackURL.length() > 0) {
			String url = fallbackURL;
			// Tried once only.
			fallbackURL = null;
			playInline(url);
			return;
		}
		setVideoMessage(getResourceString(R.string.alert_video_clip_unavailable));
		videoPlayerDone();
	}

	// ===========================================================
	// Messages
	// ===========================================================

	protected void setVideoMessage(String message) {
		videoMessage = (message != null) ? message : "";
		if (messageView != null) {
			messageView.setText(videoMessage);
		}
	}

	/**
	 * The cover and the message over the player.
	 */
	protected void showVideoMessage() {
		overlayState = Show_Message;
		applyOverlayState();
	}

	/**
	 * The cover and the spinner, while a video connects.
	 */
	protected void showConnectingMessage() {
		overlayState = Show_Connecting;
		applyOverlayState();
	}

	private void showVideo() {
		overlayState = Show_Video;
		applyOverlayState();
	}

	private void applyOverlayState() {
		if (coverView != null) {
			coverView.setVisibility(overlayState != Show_Video ? View.VISIBLE : View.INVISIBLE);
		}
		if (messageView != null) {
			messageView.setVisibility(overlayState == Show_Message ? View.VISIBLE : View.INVISIBLE);
		}
		if (progressView != null) {
			progressView.setVisibility(overlayState == Show_Connecting ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * "PlayVideoClip", then the caption and the mpx id when they are not empty, joined by "|||".
	 */
	protected String getPageViewNameBasedOnVideo(String caption, String mpxId) {
		String pageViewName = "PlayVideoClip";
		if (caption != null && caption.length() > 0) {
			pageViewName = pageViewName + "|||" + caption;
		}
		if (mpxId != null && mpxId.length() > 0) {
			pageViewName = pageViewName + "|||" + mpxId;
		}
		return pageViewName;
	}

	// ===========================================================
	// Cast
	// ===========================================================

	/**
	 * True when the app has a cast session connected to a receiver.
	 */
	public static boolean castIsConnected(Context context) {
		if (!Config.sCastEnabled || context == null) {
			return false;
		}
		try {
			CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
			return session != null && session.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	protected boolean castIsConnected() {
		return castIsConnected(getActivity());
	}

	/**
	 * True while the receiver has a video loaded: loading, buffering, playing or paused.
	 */
	protected boolean castIsActive() {
		RemoteMediaClient client = getRemoteMediaClient();
		if (client == null) {
			return false;
		}
		int state = client.getPlayerState();
		return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED
				|| state == MediaStatus.PLAYER_STATE_BUFFERING || state == MediaStatus.PLAYER_STATE_LOADING;
	}

	/**
	 * Loads url on the receiver and plays it. A non-empty imaUrl (a VAST ad tag) plays as a
	 * preroll. Returns false when no cast session is connected.
	 */
	protected boolean startCast(String url, String title, String subtitle, String imaUrl, boolean isLive) {
		if (!Config.sCastEnabled || url == null || url.length() == 0) {
			return false;
		}
		RemoteMediaClient client = getRemoteMediaClient();
		if (client == null) {
			return false;
		}

		try {
			MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
			if (title != null && title.length() > 0) {
				metadata.putString(MediaMetadata.KEY_TITLE, title);
			}
			if (subtitle != null && subtitle.length() > 0) {
				metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
			}
			if (castThumbnail != null && castThumbnail.length() > 0) {
				metadata.addImage(new WebImage(Uri.parse(castThumbnail)));
			}

			MediaInfo.Builder builder = new MediaInfo.Builder(url)
					.setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
					.setContentType(url.toLowerCase().contains(".m3u8") ? "application/x-mpegurl" : "video/mp4")
					.setMetadata(metadata);

			if (imaUrl != null && imaUrl.length() > 0) {
				// One ad break at the start, holding one clip that the receiver fetches from the
				// ad tag.
				AdBreakClipInfo clip = new AdBreakClipInfo.Builder("preroll_clip")
						.setVastAdsRequest(new VastAdsRequest.Builder().setAdTagUrl(imaUrl).build())
						.build();
				AdBreakInfo adBreak = new AdBreakInfo.Builder(0)
						.setId("preroll")
						.setBreakClipIds(new String[] {"preroll_clip"})
						.build();
				builder.setAdBreakClips(new ArrayList<AdBreakClipInfo>(Collections.singletonList(clip)));
				builder.setAdBreaks(new ArrayList<AdBreakInfo>(Collections.singletonList(adBreak)));
			}

			registerMediaClientCallback();
			client.load(new MediaLoadRequestData.Builder().setMediaInfo(builder.build()).setAutoplay(true).build());
		} catch (Exception e) {
			LogUtils.log("BaseVideoFragment failed to cast " + url + ": " + e);
			return false;
		} finally {
			castThumbnail = null;
		}

		castStarted = true;
		castHasPlayed = false;
		// The inline player is not needed while the video plays on the receiver.
		destroyVideoView();
		showVideoMessage();
		update();
		return true;
	}

	protected void showExpandedCastControls() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.startActivity(new Intent(activity, ExpandedControlsActivity.class));
		}
	}

	private RemoteMediaClient getRemoteMediaClient() {
		if (castContext == null) {
			return null;
		}
		CastSession session = castContext.getSessionManager().getCurrentCastSession();
		if (session == null || !session.isConnected()) {
			return null;
		}
		return session.getRemoteMediaClient();
	}

	private void registerMediaClientCallback() {
		RemoteMediaClient client = getRemoteMediaClient();
		if (client == registeredMediaClient) {
			return;
		}
		unregisterMediaClientCallback();
		if (client != null) {
			client.registerCallback(remoteMediaClientCallback);
			registeredMediaClient = client;
		}
	}

	private void unregisterMediaClientCallback() {
		if (registeredMediaClient != null) {
			registeredMediaClient.unregisterCallback(remoteMediaClientCallback);
			registeredMediaClient = null;
		}
	}

	private class RemoteMediaClientCallback extends RemoteMediaClient.Callback {
		@Override
		public void onStatusUpdated() {
			RemoteMediaClient client = registeredMediaClient;
			if (castStarted && client != null) {
				if (castIsActive()) {
					castHasPlayed = true;
				} else if (client.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
					// Idle with a reason ends the video: played out, stopped or replaced after it
					// played, or failed at any time.
					int reason = client.getIdleReason();
					if ((castHasPlayed && reason != MediaStatus.IDLE_REASON_NONE) || reason == MediaStatus.IDLE_REASON_ERROR) {
						castFinished();
						return;
					}
				}
			}
			update();
		}
	}

	private class CastSessionListener implements SessionManagerListener<CastSession> {
		@Override
		public void onSessionStarted(CastSession session, String sessionId) {
			registerMediaClientCallback();
			update();
		}

		@Override
		public void onSessionResumed(CastSession session, boolean wasSuspended) {
			registerMediaClientCallback();
			update();
		}

		@Override
		public void onSessionEnded(CastSession session, int error) {
			unregisterMediaClientCallback();
			castDisconnected();
		}

		@Override
		public void onSessionStarting(CastSession session) {
		}

		@Override
		public void onSessionStartFailed(CastSession session, int error) {
		}

		@Override
		public void onSessionEnding(CastSession session) {
		}

		@Override
		public void onSessionResuming(CastSession session, String sessionId) {
		}

		@Override
		public void onSessionResumeFailed(CastSession session, int error) {
		}

		@Override
		public void onSessionSuspended(CastSession session, int reason) {
		}
	}

	// ===========================================================
	// Inline player
	// ===========================================================

	private class InlinePlayerCallback implements VideoPlayer.PlayerCallback {
		@Override
		public void onPlay() {
			showVideo();
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onResume() {
			showVideo();
		}

		@Override
		public void onCompleted() {
			videoPlayerDone();
		}

		@Override
		public void onPrepared() {
		}

		@Override
		public void onError() {
			inlinePlaybackFailed();
		}
	}
}
