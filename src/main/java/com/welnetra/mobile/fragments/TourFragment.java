/*
 * Inflates the tour item layout and fills its name, date text and details list from the current
 * tour. The three view getters look up a child of tourView on each call, so they work only after
 * onCreateContentView has set it. update runs only when both the view and a tour exist.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.views.TourDetailsListView;

public class TourFragment extends BaseFragment {
	View tourView;
	
	@Override
    public void onCreate(Bundle savedState) {
       super.onCreate(savedState);
       
       this.baseName = "TourViewController";
       this.useTour(true);
    }
	
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.tourView = inflater.inflate(R.layout.tour_item_layout, container, false);
    	this.getDetails().setFragment(this);
        this.update();
        return tourView;
    }
    
	@Override
	public void onDestroy() {
		// Guarded because getDetails reads through tourView, which is null if no content view was
		// ever created.
		if (this.tourView != null) this.getDetails().setFragment(null);
		super.onDestroy();
	}
	
    /**
     * Looks the view up on each call; calling it before tourView is set throws a
     * NullPointerException.
     */
    private TextView getName() {
    	return (TextView)this.tourView.findViewById(R.id.tour_item_name);
    }

    private TextView getInfo() {
    	return (TextView)this.tourView.findViewById(R.id.tour_item_info);
    }

    private TourDetailsListView getDetails() {
    	return (TourDetailsListView)this.tourView.findViewById(R.id.tour_item_details);
    }
    
    public void setTour(Tour val) {
      super.setTour(val);
      this.update();
    }
      
    /**
     * Needs a non-null tour. A single-stage tour, or one whose start and finish times are equal,
     * gives one date. Otherwise the text runs from tour.date to finishTime, both in the
     * month-and-date format: a three-stage tour with different times gives "<date> - <finish>".
     */
    public String getDateString() {
        String dateStr = "";
        if ((this.tour.numStages == 1) || (this.tour.startTime == this.tour.finishTime))  dateStr = StringUtils.formatDate(this.tour.date, R.string.formatter_month_date);
        else dateStr = StringUtils.formatDate(this.tour.date, R.string.formatter_month_date) + " - " + StringUtils.formatDate(this.tour.finishTime, R.string.formatter_month_date);
        return dateStr;
    }
    
    @Override
    protected void update() {
      // Both checks are needed because the getters read tourView and the texts read the tour.
      if ((this.tourView != null) && (this.tour != null)) {
    	this.setTitle(R.string.title_race_statistics);
        this.getName().setText(this.tour.name);
        this.getInfo().setText(this.getDateString());
        this.getDetails().setTour(this.tour);
      }
    }
}
