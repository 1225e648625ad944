/*
 * Shows a detail list for one course marker and rebuilds its rows from the marker's fields each
 * time update runs. setData and setMarker store the marker and move a replay-availability listener
 * from the previous marker's stage to the new one, so a stage event runs update again. update
 * waits until an activity exists and the base class marks the view created. It then adds rows only
 * where the marker has data: some are plain label and value pairs, others open another fragment
 * with the marker or its results.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class ClimbDetailsFragment  extends BaseListFragment {
	private CourseMarker marker;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseName = "ClimbDetailsTableViewController";
		
		update();
	}
	
	@Override
	public void setData(Object data)
	{
		super.setData( data );
		
		setMarker( (CourseMarker)data );
	}
	/**
	 * Detaches the listener from the old stage before the marker is replaced, so the old stage
	 * stops updating this fragment. A null marker only detaches and refreshes.
	 */
	public void setMarker( CourseMarker thisV)
	{
		if ( marker!= null )
		{
			if ( (marker.course != null) && (marker.course.stage != null) )
				marker.course.stage.removeEventListener( "Stage_ReplayAvailableChanged", replayAvailableChangedHandler );	
		}

		
		marker = thisV;

		if ( marker!= null )
		{
			if ( (marker.course != null) && (marker.course.stage != null) )
				marker.course.stage.addEventListener( "Stage_ReplayAvailableChanged", replayAvailableChangedHandler );	
		}

		update();
	}
	
	private class ReplayAvailableChangedHandler implements IEventListener
	{
		public void handleEvent(Event event) {
			 update();
		}
	}
	
	/**
	 * The same instance is passed to both addEventListener and removeEventListener, so removal
	 * finds the registered listener.
	 */
	private ReplayAvailableChangedHandler replayAvailableChangedHandler = new ReplayAvailableChangedHandler();

	@Override
	protected void update() {
		if (getActivity() == null) return;
		
		// Rows are built only after the base class sets created. Earlier calls from onCreate or
		// setMarker do nothing, and a later update fills the list.
		if ( created )
		{

			if ( marker != null )
			{
				Tour tour = marker.course.stage.tour;
				
				setTitle( StringHelper.nameForCourseMarker(marker) );
				
				ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

				if ( StringHelper.nameForCourseMarker(marker).length() > 0 )
					items.add( new BaseArrayAdapterItem( getResourceString(R.string.climb_details_name), null, StringHelper.nameForCourseMarker(marker) ));
				
				// The estimated arrival row needs the tracker option on, a stage that is not a
				// time trial, a marker that is not the start and a positive eta. An eta of 0 adds
				// no row.
				if ( Tracker.getInstance().getShowEstimatedArrivals() && !(marker.course.stage.isTimeTrial()||marker.isStart())  && marker.eta > 0 ) {
					items.add(new BaseArrayAdapterItem(getResourceString(R.string.climb_details_eta), null,
							StringUtils.formatDate(marker.eta, R.string.formatter_time)));
				}

				if ( marker.canStartReply() && Tracker.getInstance().replayEnabled )
				{
					// Preloading runs on every update that shows the replay row, before the user
					// opens ReplayStartFragment.
					marker.course.stage.preloadReplayData();
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.title_stage_data_replay), null, null, null, ReplayStartFragment.class, marker));
				}

				if ( marker.showResults )
				{
					// The else-if order picks at most one results row: split markers first, then
					// intermediates, then finishes. Split and intermediate rows appear even with
					// an empty list when the tour has the matching feature, while a finish row
					// needs at least one result.
					if ( marker.isSplit() && (marker.splitResults.size() > 0||tour.hasFeature("hasTimeTrialSplits")) )
						items.add( new BaseArrayAdapterItem(getResourceString(R.string.title_timetrial_splits), null, null, null, TimeTrialSplitResultsFragment.class, marker.splitResults ));		
					else if ( marker.isIntermediate() && (marker.results.size() > 0||tour.hasFeature("hasIntermediateResults")) )
						items.add( new BaseArrayAdapterItem(getResourceString(R.string.title_stage_results), null, null, null, ResultsFragment.class, marker.results));		
					else if ( marker.isFinish() && marker.results.size() > 0 )
						items.add( new BaseArrayAdapterItem(getResourceString(R.string.title_stage_results), null, null, null, ResultsFragment.class, marker.results));		
					
				};
				
				// the finish may have no climb length; default to the last 2 km
				if ( marker.isFinish() && marker.climbLength == 0)
				{
					// This writes into the marker itself, so later updates see a nonzero
					// climbLength and skip this default. Example: for a finish at distance 100,
					// the length becomes about 1.24 and the climb starts at 98.76.
					marker.climbLength = Conversions.kilometersToMiles(2);
					marker.climbStartDistance = marker.location.distance-marker.climbLength;
				}
				

				
				// The gradients row needs a positive climb start and climb length and a route with
				// more than two entries. Users without gradient access get the subscription
				// fragment, passed a placeholder object, instead of ProfileFragment.
				if ( marker.climbStartDistance>0 && marker.climbLength>0 && marker.course.getRoute() != null && marker.course.getRoute().length > 2)
				{
					if ( Tracker.getInstance().tour.userCanSeeGradients )
						items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_gradients), null, null, null, ProfileFragment.class, marker));
					else
						items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_gradients), null, null, null, SubscriptionRequiredForRoutesFragment.class, new Object()));
				}
				
				if ( marker.category.length() > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_category), null, marker.category));
				
				if ( marker.isClimb() && marker.climbLength > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_length), null, StringUtils.formatLength(marker.climbLength, true, false)));

				if ( marker.segmentType.length() > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_segment_type), null, StringHelper.stringForSegmentType(marker.segmentType)));
				
				if ( marker.segmentRating.length() > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_segment_rating), null, marker.segmentRating));

				if ( marker.segmentLength > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_length), null, StringHelper.formatSegmentLength(marker.segmentLength)));
				
				// One threshold controls three rows. An average grade of 0.025 hides elevation
				// gain, average grade and maximum grade, while 0.03 shows whichever of them are
				// positive.
				Boolean steepGrade = marker.averageGrade >= .03;
				if ( steepGrade && marker.elevationGain > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_elevation_gain), null, StringUtils.formatElevation(marker.elevationGain, true, false)));
				
				if ( steepGrade && marker.averageGrade > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_average_grade), null, StringUtils.formatGradeWithSpace(marker.averageGrade)));
				
				if ( steepGrade && marker.maxGrade > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_maximum_grade), null, StringUtils.formatGradeWithSpace(marker.maxGrade)));					
				
				if ( marker.pointsAvailable.length() > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_points), null, StringHelper.formatPointsAvailable(marker.pointsAvailable)));
				
				if ( marker.bonusSeconds !=null && marker.bonusSeconds.length() > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_bonus_seconds), null, StringHelper.formatBonusSeconds(marker.bonusSeconds)));
				
				if ( marker.location.distance > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_distance), null, StringUtils.formatDistanceOnRoute(marker.location.distance, true, false)));

				// Distance to go is the course length minus the marker distance; for example, 180
				// minus 150 gives 30. The row is left out when the marker is at or past the course
				// length.
				if ( marker.location.distance > 0 && marker.course != null && marker.course.length > marker.location.distance )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_distance_to_go), null, StringUtils.formatDistance(marker.course.length-marker.location.distance, true, false)));
						
				if ( marker.location.elevation > 0 )
					items.add( new BaseArrayAdapterItem(getResourceString(R.string.climb_details_elevation), null, StringUtils.formatElevation(marker.location.elevation, true, false)));

				// Each update replaces the adapter, so rows never pile up across refreshes.
				setListAdapter(new BaseArrayAdapter(getActivity(), R.layout.climb_item_layout, true, items));
			}
		}
	}
	
}
