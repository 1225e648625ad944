/*
 * Stand-in for the Cast framework's RemoteMediaClient (see CastContext): what the stand-in
 * receiver plays. load keeps the media it is given and plays it, stop ends it; each change is a
 * new MediaStatus (the real value class), reported to the callbacks on the main thread afterwards,
 * as a receiver's answer arrives. No video is decoded.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private MediaStatus mediaStatus;

    public void load(MediaLoadRequestData request) {
        report(request.getMediaInfo(), MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void stop() {
        if (mediaStatus != null && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
            report(mediaStatus.getMediaInfo(), MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        }
    }

    /** The receiver's last status, or null before anything was loaded. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public int getPlayerState() {
        return (mediaStatus != null) ? mediaStatus.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public int getIdleReason() {
        return (mediaStatus != null) ? mediaStatus.getIdleReason() : MediaStatus.IDLE_REASON_NONE;
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void report(MediaInfo mediaInfo, int playerState, int idleReason) {
        mediaStatus = new MediaStatus.Builder()
                .setMediaInfo(mediaInfo)
                .setPlayerState(playerState)
                .setIdleReason(idleReason)
                .build();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onStatusUpdated();
                }
            }
        });
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }
}
