/*
 * Stand-in for the Cast framework's CastButtonFactory (see CastContext): points a route button at
 * the routes of the Cast context's receiver application.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu has no item " + menuResourceId);
        }
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        provider.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
        return item;
    }
}
