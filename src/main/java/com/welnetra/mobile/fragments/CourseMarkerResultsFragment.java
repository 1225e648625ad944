/*
 * Shows results for one course marker and refreshes them when the marker's stage reports that
 * results are loaded. setCourseMarker removes the listener and clears the results for any previous
 * marker. It then attaches a listener to the new stage, asks that stage for results and shows
 * marker.results at once. onDestroy removes the listener and drops the marker.
 */
package com.welnetra.mobile.fragments;

import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class CourseMarkerResultsFragment extends BaseResultsFragment {
		private CourseMarker marker;
		
		
		@Override
		public void onDestroy() {
			if ( stageListener != null && marker != null && marker.course != null && marker.course.stage != null )
				marker.course.stage.removeEventListener( "Stage_ResultsLoaded", stageListener);
			stageListener = null;
			marker = null;
			super.onDestroy();
		}
		
		@Override
		public void setData(Object data) {
			super.setData(data);
			setCourseMarker( (CourseMarker)data );
		}
		
		public void setCourseMarker( CourseMarker thisV )
		{
			if ( marker != null ) {
				if ( stageListener != null && marker.course != null && marker.course.stage != null )
					marker.course.stage.removeEventListener( "Stage_ResultsLoaded", stageListener);	
				stageListener = null;
				
				setResults(null);
			}
			
			marker = thisV;

			if ( marker != null ) {
				if ( stageListener == null )
					stageListener =  new StageResultsLoadedEventListener();
				
				if ( marker.course != null && marker.course.stage != null ) {
					marker.course.stage.addEventListener( "Stage_ResultsLoaded", stageListener);	
					// Results already held in marker.results show right away. When the stage later
					// raises Stage_ResultsLoaded, the listener runs update.
					marker.course.stage.getResults();
				}
					
					setResults( marker.results );
			}
			
		}
		private StageResultsLoadedEventListener stageListener;

		
		
		private class StageResultsLoadedEventListener implements IEventListener
		{
			public void handleEvent(Event event) {
				update();
			}
		}
		
}
