/*
 * A VideoView that starts playback as soon as content is prepared, tracks a stopped, paused or
 * playing state, and relays playback changes to registered PlayerCallback objects. A one-second
 * Timer started in init hands each tick to the main thread, which reads position and duration and
 * posts progress milestones through an event dispatcher, each name at most once per instance. Pip
 * and back-key events from the media controller are dispatched again under this view's own event
 * types. Completion and error listeners are installed on the superclass in init, and the public
 * setters for them throw. destroy is the only place the timer is cancelled.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends VideoView implements IEventDispatcher
{

    /**
     * Milestone names travel as the payload of a VideoProgressReport event, while PipTouched and
     * BackKeyPressed are dispatched as event types of their own.
     */
    public static String VideoProgress25 = "videoMilestone25";
    public static String VideoProgress50 = "videoMilestone50";
    public static String VideoProgress75 = "videoMilestone75";
    public static String VideoProgress95 = "videoMilestone95";
    public static String VideoProgressComplete = "videoComplete";
    public static String VideoProgressLoaded = "videoLoaded";
    public static String VideoProgressStarted = "videoStarted";
    public static String VideoProgressChapterComplete = "videoChapterBreak";
    public static String VideoProgressReport =  "videoProgressReport";
    public static String PipTouched = "PipTouched";
    public static String BackKeyPressed = "BackKeyPressed";
    
    private Timer progressTimer;   
    /**
     * Only the presence of a key matters, and nothing clears this map, so replaying in the same
     * instance never reports a milestone again.
     */
    Map<String, String> progressEventsReported = new HashMap<String, String>();
    
    /**
     * Runs on the Timer's background thread and posts its work through TaskUtils, so position and
     * duration are read on the main thread.
     */
    private class ProgressTimerTask extends TimerTask {
        @SuppressWarnings("unchecked")
        public void run() {
            TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                public void run() {
                    float position = VideoPlayer.this.getCurrentPosition();
                    // A position of zero or less means nothing has played yet; on the first tick
                    // with a positive position, Loaded and Started are both reported together.
                    if (position <= 0) {
                        return;
                    }
                    postProgressReport(VideoProgressLoaded);
                    postProgressReport(VideoProgressStarted);

                    float duration = VideoPlayer.this.getDuration();
                    // Skipping a zero or negative duration, such as one not yet known, keeps the
                    // percentage below from dividing by zero or going negative.
                    if (duration <=0) {
                        return;
                    }

                    // Percent of playback, e.g. position 13000 ms of duration 50000 ms gives 26,
                    // which is past the 25 milestone. Each milestone is reported on the first tick
                    // at or past it, so a tick that jumps over a milestone still reports it.
                    double percentPosition = (100*position)/duration;
                    if (percentPosition >= 25 ) {
                    	postProgressReport(VideoProgress25);
                    }
                    if (percentPosition >= 50 ) {
                    	postProgressReport(VideoProgress50);
                    }
                    if (percentPosition >= 75 ) {
                        postProgressReport(VideoProgress75);
                    }
                    if (percentPosition >= 95 ) {
                        postProgressReport(VideoProgress95);
                    }

                }
            });
        }
    }

    private enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING
    };
    /**
     * The value held before a start decides whether callbacks get onPlay (from STOPPED) or
     * onResume (from PAUSED).
     */
    private PlaybackState mPlaybackState;

    /**
     * Set only in onPrepared, so it stays null until the first content is prepared, which onPause
     * allows for.
     */
    private MediaPlayer mediaPlayer;

    private MyMediaController mMediaController;

    public VideoPlayer(Context context)
    {
        super(context);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Cancels the timer so its thread stops ticking; the null check makes a second call do
     * nothing.
     */
    public void destroy()
    {        
        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Tracks whether the controller is currently attached through setMediaController, kept in step
     * by the enable and disable methods.
     */
    private boolean mMediaControllerVisible = true;

    /**
     * Written by onPause and consumed and reset by the next onPrepared, so a resume seeks back at
     * most once.
     */
    private int positionWhenOnPauseCalled;

    private void init(Context context)
    {
        this.mPlaybackState = PlaybackState.STOPPED;

        mMediaController = new MyMediaController(context);
        mMediaController.setAnchorView(this);
        // Re-dispatches the controller's event under this view's PipTouched type without passing
        // the original event on.
        mMediaController.addEventListener("PipTouched", new IEventListener() {
            @Override
            public void handleEvent(Event e) {
                eventDispatcher.dispatchEvent(PipTouched);
            }
        });
        mMediaController.addEventListener("BackKeyPressed", new IEventListener() {
            @Override
            public void handleEvent(Event e) {
                eventDispatcher.dispatchEvent(BackKeyPressed);
            }
        });

        // Attaches the controller from the start, so the flag above begins true and matches.
        enablePlaybackControls();

        // -- listener for media player preparing content (ie. File loaded, ready to play)
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Callbacks receive onPrepared before the seek and before playback starts.
                mediaPlayer = mp;
                for (PlayerCallback callback : mVideoPlayerCallbacks)
                    callback.onPrepared();

                // after having called onPause earlier, set the playback to where it left off.
                if (positionWhenOnPauseCalled > 0)
                    mediaPlayer.seekTo(positionWhenOnPauseCalled);
                // Cleared so a later prepare starts from the beginning unless onPause records a
                // new position.
                positionWhenOnPauseCalled = 0;

                mediaPlayer.start();// -- start playback automagically

                // For example, a prior PAUSED state fires onResume, while a prior PLAYING state
                // fires no callback.
                PlaybackState prevState = mPlaybackState;
                mPlaybackState = PlaybackState.PLAYING;

                switch (prevState)
                {
                    case STOPPED :
                        for (PlayerCallback callback : mVideoPlayerCallbacks)
                            callback.onPlay();

                        break;
                    case PAUSED :
                        for (PlayerCallback callback : mVideoPlayerCallbacks)
                            callback.onResume();

                        break;
                    default :
                        break;
                }
            }
        });

        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // If the controller is attached it is detached around reset and setDisplay and
                // then attached again, leaving it as it was; reset returns the MediaPlayer to its
                // idle state and setDisplay rebinds the view's surface.
                boolean controlsVisible = playbackControlsVisible();
                if (controlsVisible) disablePlaybackControls();
                mp.reset();
                mp.setDisplay(getHolder());
                if (controlsVisible) enablePlaybackControls();

                // STOPPED here makes the next start or prepare report onPlay rather than onResume.
                mPlaybackState = PlaybackState.STOPPED;
                postProgressReport(VideoProgressComplete);
                for (PlayerCallback callback : mVideoPlayerCallbacks){
                    callback.onCompleted();
                	}
            }
        });

        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPlaybackState = PlaybackState.STOPPED;
                for (PlayerCallback callback : mVideoPlayerCallbacks)
                    callback.onError();

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        progressTimer = new Timer();
        // The first tick runs at once and then every 1000 ms until destroy cancels the timer.
        progressTimer.schedule(new ProgressTimerTask(), 0, 1000);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // video events
    // //////////////////////////////////////////////////////////////////////////////////////////////

    private EventDispatcher eventDispatcher = new EventDispatcher();
    
    public void addEventListener(String eventType, IEventListener listener)
    {
        eventDispatcher.addEventListener(eventType, listener);
    }

    public void removeEventListener(String eventType, IEventListener listener)
    {
        eventDispatcher.removeEventListener(eventType, listener);
    }

    public void removeAllListeners()
    {
        eventDispatcher.removeAllListeners();
    }    
    
    private void postProgressReport(String progressName )
    {
    	// Progress reports from this class all go through here, so each name is dispatched only
    	// once.
    	this.postProgressReport(progressName, true);
    }
    
    private void postProgressReport(String progressName, boolean singleEvent)
    {
        // With singleEvent false the name is dispatched every time yet still recorded, so later
        // single-event calls for it are dropped.
        if (singleEvent && progressEventsReported.get(progressName) != null)
            return;// -- report just this once

        progressEventsReported.put(progressName, "true");// -- flag as reported
        // Listeners register for VideoProgressReport and tell milestones apart by the name carried
        // in the event.
        eventDispatcher.dispatchEvent(new Event(VideoProgressReport, progressName));
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // increase the touchability of the view
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true consumes every touch whatever the superclass returned, so the view keeps
        // getting the rest of each gesture.
        super.onTouchEvent(event);
        return true;
    }


    public void toggleMediaControlsVisibility()
    {
        if (mMediaController.isShowing())
            mMediaController.hide();
        else
            mMediaController.show();
    }

    public void showLive( boolean show ) {
    	this.mMediaController.showLive(show);
    }
    
    public void showPip( boolean show ) {
    	this.mMediaController.showPip(show);
    }
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Playback Control Methods
    // //////////////////////////////////////////////////////////////////////////////////////////////

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        // init has already installed the completion listener, so callers learn of completion
        // through PlayerCallback.onCompleted or the VideoProgressComplete report.
        throw new UnsupportedOperationException();
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        // init owns the error listener; callers learn of errors through PlayerCallback.onError.
        throw new UnsupportedOperationException();
    }

    public void play()
    {
        start();
    }

    public void start()
    {
        // The superclass starts first, then state and callbacks follow; calling start while
        // already PLAYING fires no callback.
        super.start();
        PlaybackState prevState = mPlaybackState;
        mPlaybackState = PlaybackState.PLAYING;

        switch (prevState) {
            case STOPPED :
                for (PlayerCallback callback : mVideoPlayerCallbacks)
                    callback.onPlay();

                break;
            case PAUSED :
                for (PlayerCallback callback : mVideoPlayerCallbacks)
                    callback.onResume();

                break;
            default :
                break;
        }
    }

    public void onResume()
    {
    }

    public void onPause()
    {
        try {
            // Records where the underlying player is without pausing it; with no prepared player
            // it stores 0, so the next prepare seeks nowhere, and an exception from an invalid
            // player state leaves the previous value.
            this.positionWhenOnPauseCalled = this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition() : 0;
        }
        catch (Exception ex) {
            // -- do nothing
        }
    }

    public void pause()
    {
        // Callbacks get onPause on every call, even when playback was already paused.
        super.pause();
        mPlaybackState = PlaybackState.PAUSED;
        for (PlayerCallback callback : mVideoPlayerCallbacks)
            callback.onPause();

    }

    public void stopPlayback()
    {
        super.stopPlayback();
        // Moves to STOPPED without notifying callbacks, so a later start fires onPlay.
        mPlaybackState = PlaybackState.STOPPED;
    }

    public boolean playbackControlsVisible()
    {
        // The controller is created in init, so in practice this returns the attachment flag.
        return (mMediaController != null && mMediaControllerVisible);
    }

    public void disablePlaybackControls()
    {
        // Passing null detaches the controller from the VideoView, so it no longer appears for
        // this view.
        setMediaController(null);
        mMediaControllerVisible = false;
    }

    public void enablePlaybackControls()
    {
        setMediaController(mMediaController);
        mMediaControllerVisible = true;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // External Events for the MediaPlayer
    // //////////////////////////////////////////////////////////////////////////////////////////////

    public static interface PlayerCallback {
        public void onPlay();

        public void onPause();

        public void onResume();

        public void onCompleted();

        public void onPrepared();

        public void onError();
    }

    /**
     * Callbacks are called in the order they were added; the same object may be added twice, and
     * remove drops only its first entry.
     */
    private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<PlayerCallback>(1);

    public void addPlayerCallback(PlayerCallback callback)
    {
        this.mVideoPlayerCallbacks.add(callback);
    }

    public void removePlayerCallback(PlayerCallback callback)
    {
        this.mVideoPlayerCallbacks.remove(callback);
    }

}
