/*
 * Stand-in for the PhotoView library (com.github.chrisbanes.photoview.PhotoView), which no
 * registry here serves. Written from the app's calls (views/TourMapView, views/ProfileView,
 * views/BaseMapView): an ImageView that shows the whole of its image, centred in the view.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
