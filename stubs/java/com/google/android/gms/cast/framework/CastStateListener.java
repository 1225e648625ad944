/*
 * Stand-in for the Cast framework's CastStateListener (see CastContext); the states are CastState's.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
