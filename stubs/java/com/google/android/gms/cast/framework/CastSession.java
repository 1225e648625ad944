/*
 * Stand-in for the Cast framework's CastSession (see CastContext): a session with the stand-in
 * receiver, and the media client that plays on it while it is connected.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

    private final String deviceName;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private boolean connected = false;

    CastSession(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
