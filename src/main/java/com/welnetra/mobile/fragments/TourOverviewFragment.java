/*
 * Builds the tour overview menu as a list of entries that each open another fragment. Which
 * entries appear depends on the tour's preview, stage count and first stage. A tour with more than
 * one stage gets a route map plus browsers that page across stages. A single-stage tour gets
 * fragments that open the first stage's description, map and profile directly. The list is rebuilt
 * on each setTour.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;

public class TourOverviewFragment extends BaseListFragmentTinted
{
	@Override
	public void onCreate(Bundle savedState) {
	   super.onCreate(savedState);
       this.useTour(true);
	}
	
    public void setTour(Tour val) {
       super.setTour(val);
       this.update();
    }

    @Override
    protected void update() {
		if (this.getActivity() == null) return;
		// With no activity or no tour, the existing list is left as it is.
		if (this.tour == null) return;

	    ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();
        
        // The preview entry appears only when the tour has preview text; the statistics entry
        // below is always added.
        if (this.tour.getPreview().length() > 0) list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_race_preview), R.drawable.stage_reports, TourPreviewFragment.class, null, "preview"));

        list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_race_statistics), R.drawable.stage_schedule, TourDetailsFragment.class, null, "statistics"));

	    // Tours with zero or one stage go to the else branch, which relies on getFirstStage.
	    if (this.tour.numStages > 1) {
	        list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_race_route), R.drawable.stage_map, TourMapFragment.class, null, "route"));
	        // Only the first stage's description is checked when deciding whether to offer the
	        // description browser for all stages.
	        if (this.tour.getFirstStage().longDescription.length() > 0) list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_course_descriptions), R.drawable.stage_description, DataBrowserFragment.DescriptionBrowser.class, null, "description"));
	        list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_course_maps), R.drawable.stage_map, DataBrowserFragment.MapBrowser.class, null, "map"));
	        list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_course_profiles), R.drawable.stage_profile, DataBrowserFragment.ProfileBrowser.class, null, "profile"));
	    }
	    else {
	        // Here the description text itself is the item's data for TextViewFragment, while the
	        // map and profile entries receive the stage object.
	        if (this.tour.getFirstStage().longDescription.length() > 0) list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_course_description), R.drawable.stage_description, TextViewFragment.class, this.tour.getFirstStage().longDescription, "description"));
	        list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_course_map), R.drawable.stage_map, StageMapFragment.class, this.tour.getFirstStage(), "map"));
	        list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_course_profile), R.drawable.stage_profile, ProfileFragment.class, this.tour.getFirstStage(), "profile"));
	    }
	    FragmentActivity activity = this.getActivity();

	    this.setListAdapter(new BaseArrayAdapter(activity, list));
    }
}
