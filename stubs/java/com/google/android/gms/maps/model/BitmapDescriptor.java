/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (maps stand-in renderer; see
 * com.google.android.gms.maps.MapView for why). Written from the app's calls: the image of a
 * marker, made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
