/*
 * Stand-in for a Cast receiver on the network: one device, published to the real androidx
 * MediaRouter by CastContext, whose route carries the Cast category of the options' receiver
 * application. Picking it in the route chooser starts a CastSession; stopping or disconnecting it
 * from the route button's dialog ends that session. No video is decoded.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

final class StandInReceiver extends MediaRouteProvider {

    static final String ROUTE_ID = "stand-in-receiver";
    static final String DEVICE_NAME = "Living Room TV";

    private final SessionManager sessionManager;

    StandInReceiver(Context context, String castCategory, SessionManager sessionManager) {
        super(context);
        this.sessionManager = sessionManager;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(castCategory);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, DEVICE_NAME)
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (!ROUTE_ID.equals(routeId)) {
            return null;
        }
        return new RouteController() {
            @Override
            public void onSelect() {
                sessionManager.startSession(DEVICE_NAME);
            }

            @Override
            public void onUnselect(int reason) {
                sessionManager.endCurrentSession();
            }
        };
    }
}
