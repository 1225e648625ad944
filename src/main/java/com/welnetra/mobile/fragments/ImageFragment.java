/*
 * Shows a single image in a LoaderImageView. The image comes either from a URL passed to setData
 * or from a drawable passed to setImageDrawable. Both inputs are held in fields and applied by
 * update once rootView exists, so they may arrive before onCreateContentView and still be shown
 * when the view is built.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LoaderImageView;

public class ImageFragment extends BaseFragment {
    private View rootView;
    private String url;
    private Drawable pendingDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "ImageViewController";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_layout, container, false);

        update();

        return rootView;
    }

    public void setImageDrawable(Drawable drawable) {
        pendingDrawable = drawable;
        update();
    }

    private LoaderImageView getImage() {
        return (LoaderImageView) rootView.findViewById(R.id.image_view);
    }

    public void setData(Object data) {
        super.setData(data);

        // Throws ClassCastException if data is not a String; null leaves no URL to load.
        url = (String) data;

        update();
    }

    protected void update() {
        if (rootView == null)
            return;

        // A pending URL wins over a pending drawable. Each is cleared after it is applied so a
        // later update does not reapply it. If both are pending, the drawable stays queued and is
        // applied on the next update.
        if (url != null) {
            getImage().setImageURL(url);

            url = null;
        } else if (pendingDrawable != null) {
            getImage().setImageDrawable(pendingDrawable);

            pendingDrawable = null;
        }
    }
}
