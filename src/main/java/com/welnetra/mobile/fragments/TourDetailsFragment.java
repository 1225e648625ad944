/*
 * Shows a TourDetailsListView for the current tour. The tour is pushed into the view when the view
 * is created and again on each setTour.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.views.TourDetailsListView;

public class TourDetailsFragment extends BaseFragment{
	TourDetailsListView detailsListView;
	
	@Override
    public void onCreate(Bundle savedState) {
       super.onCreate(savedState);
       
       this.baseName = "TourViewController";
       this.useTour(true);
    }
	
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	this.detailsListView = new TourDetailsListView(this.getContext());
    	this.detailsListView.setFragment(this);
        this.update();
        return detailsListView;
    }
    
	@Override
	public void onDestroy() {
		// Clears the view's reference to this fragment when the fragment is destroyed.
		if (this.detailsListView != null) this.detailsListView.setFragment(null);
		super.onDestroy();
	}
      
    public void setTour(Tour val) {
      super.setTour(val);
      this.update();
    }
    
    @Override
    protected void update() {
    	if (this.detailsListView != null) {
	    	// A null tour leaves the view on whatever tour it last showed.
	    	if (this.tour != null) this.detailsListView.setTour(this.tour);
    	}
    }
}
