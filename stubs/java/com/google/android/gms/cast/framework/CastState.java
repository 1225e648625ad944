/*
 * Stand-in for the Cast framework's CastState (see CastContext): the states that CastStateListener
 * hears. The stand-in receiver is always there, so there is always a device to cast to.
 */
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private CastState() {
    }
}
