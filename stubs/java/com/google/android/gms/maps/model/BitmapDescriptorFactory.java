/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (maps stand-in renderer;
 * see com.google.android.gms.maps.MapView for why). Written from the app's calls: makes a marker
 * image from a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
