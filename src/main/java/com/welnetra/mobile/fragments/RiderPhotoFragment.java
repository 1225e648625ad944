/*
 * Shows a full-size photo of one rider, titled with the rider's name and " Photo". setData and
 * onCreateContentView can run in either order; update() only fills the view once both the layout
 * and the rider exist.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.util.LoaderImageView;

public class RiderPhotoFragment extends BaseFragment {
	Rider rider;
	View riderView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RiderPhotoViewController";
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		riderView = inflater.inflate(R.layout.rider_photo_layout, container, false);
		update();
		return riderView;
	}

	private LoaderImageView getImage() {
		return (LoaderImageView) riderView.findViewById(R.id.rider_big_image);
	}

	public void setData(Object data) {
		super.setData(data);
		// The data is cast directly, so any non-null object that is not a Rider raises a
		// ClassCastException.
		rider = (Rider) data;
		update();
	}
	
	protected void update() {
		if (riderView == null || rider == null)
			return;
		
		setTitle(rider.fullName + " Photo");
		setLoaderImage(R.id.rider_big_image, rider.photosURLs);
	}

	private void setLoaderImage(int imageViewId, String[] urls) {
		LoaderImageView tv = (LoaderImageView) riderView.findViewById(imageViewId);
		if (tv != null)
			tv.setImageURLs(urls);					
	}

}
