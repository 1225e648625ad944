/*
 * Shows the current tour's preview text in a TextViewFragment and refreshes it each time a
 * non-null tour is set.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

public class TourPreviewFragment extends TextViewFragment {

	/**
	 * True when the Tracker's current tour has preview text; this needs a tour to be loaded, or it
	 * throws.
	 */
	public static boolean makeAvailableInMoreTab() {
		return (Tracker.getInstance().tour.getPreview().length() > 0);
    }
	
	public void onCreate(Bundle savedState) {
	   super.onCreate(savedState);
	   this.baseName = "TourPreviewViewController";
       this.useTour(true);
	}

	public void setTour(Tour val) {
       super.setTour(val);
       if (this.tour != null) this.update();
    }
    
    @Override
    protected void update() {
    	if (this.tour == null) return;
    	
    	this.setText((this.tour.getPreview().length() > 0) ? this.tour.getPreview() : "");
    }
}
