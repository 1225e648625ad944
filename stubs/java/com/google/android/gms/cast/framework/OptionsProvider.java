/*
 * Stand-in for the Cast framework's OptionsProvider (see CastContext): the app's class that the
 * manifest names, which CastContext asks for its options.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
