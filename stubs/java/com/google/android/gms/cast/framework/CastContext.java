/*
 * Stand-in for the Cast framework's CastContext. The served play-services-cast-framework loads its
 * implementation from the Google Play services app, which no machine here has (nor Robolectric),
 * so its CastContext never starts and none of the app's cast code would run. This stand-in, written
 * from the app's calls (MainTabsActivity, BaseVideoFragment, GoogleVideoHelper,
 * MyCastOptionsProvider, ExpandedControlsActivity), builds its options through the provider that
 * the manifest names, as the real one does, and publishes one stand-in receiver (StandInReceiver)
 * to the real androidx MediaRouter, so the MediaRouteButton and its dialogs run as on a phone.
 * The value classes of play-services-cast (MediaInfo, MediaStatus, …) are the real ones.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final MediaRouteSelector selector;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new ArrayList<>();

    private CastContext(Context context, CastOptions options) {
        String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        MediaRouter.getInstance(context).addProvider(new StandInReceiver(context, category, sessionManager));
    }

    /** Main thread only. */
    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            Context application = context.getApplicationContext();
            sharedInstance = new CastContext(application, optionsFromManifest(application));
        }
        return sharedInstance;
    }

    private static CastOptions optionsFromManifest(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String providerName = (metaData != null) ? metaData.getString(OPTIONS_PROVIDER_KEY) : null;
            if (providerName == null) {
                throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_KEY);
            }
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to initialize CastContext", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    /** The routes of this context's receiver application, for the route buttons. */
    MediaRouteSelector getMergedSelector() {
        return selector;
    }

    void castStateChanged(int newState) {
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(newState);
        }
    }
}
