/*
 * Stand-in for the Cast framework's SessionProvider (see CastContext): the app offers none of its
 * own, so the stand-in only names the type.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
