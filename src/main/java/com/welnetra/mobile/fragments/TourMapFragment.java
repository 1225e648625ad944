/*
 * Wraps a TourMapView in a FrameLayout host. The map view is created once in onCreate and reused
 * each time the content view is rebuilt. The fragment's pause, resume and destroy events are
 * forwarded to it.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.views.TourMapView;

public class TourMapFragment extends BaseFragment {
	private FrameLayout host;
	private TourMapView mapView;
	
	public void onCreate(Bundle savedState) {
	   super.onCreate(savedState);
	   this.baseName = "TourMapViewController";
	   this.pageViewNameOverride = "Tour Map";
	   this.setDefaultTitle(R.string.main_page_title_tour_map);

	   this.mapView = new TourMapView(this.getActivity());
	   this.mapView.setFragment(this);
	}

	@Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map view is reused, so it must be removed from the old host first; Android does not
		// allow a view with a parent to be added to another parent.
		if (this.host != null) this.host.removeAllViews();
		this.host = new FrameLayout(this.getActivity());
		this.host.addView(this.mapView);
        return this.host;
	}

	@Override
	public void onPause() {
		// The map needs the fragment's lifecycle calls to pause, resume and release itself.
		this.mapView.onPause();
        super.onPause();
	}

	@Override
	public void onResume() {
		this.mapView.onResume();
        super.onResume();
	}

	@Override
	public void onDestroy() {
		this.mapView.onDestroy();
        super.onDestroy();
	}

    public void pushFragment(Fragment fragment) {
		// Plays a click sound from the map view before the new fragment is pushed.
		this.mapView.playSoundEffect(SoundEffectConstants.CLICK);
    	super.pushFragment(fragment);
    }
}
