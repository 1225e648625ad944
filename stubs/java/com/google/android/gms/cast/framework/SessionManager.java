/*
 * Stand-in for the Cast framework's SessionManager (see CastContext): holds the current
 * CastSession, which the stand-in receiver starts and ends, and tells the listeners of each step.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount = 0;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    /** Every session here is a CastSession. */
    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    void startSession(String deviceName) {
        endCurrentSession();
        CastSession session = new CastSession(deviceName);
        castContext.castStateChanged(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        session.setConnected(true);
        currentSession = session;
        castContext.castStateChanged(CastState.CONNECTED);
        // Ids come from a counter here (session-1, session-2, ...), where the public framework
        // takes them from the receiver.
        String sessionId = "session-" + (++sessionCount);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    /** Stops what the receiver plays and ends the session. */
    void endCurrentSession() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        session.getRemoteMediaClient().stop();
        session.setConnected(false);
        currentSession = null;
        castContext.castStateChanged(CastState.NOT_CONNECTED);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
