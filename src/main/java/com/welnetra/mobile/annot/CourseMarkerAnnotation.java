/*
 * Shows a CourseMarker as an annotation. The title and short label both use the marker's display
 * name. The subtitle comes from details(), which picks the figures to show by marker type. label()
 * builds the profile text: the name, then an optional ETA, then distance and any type-specific
 * figures, all joined with appendWithDot. Two public flags decide whether the distance and the ETA
 * appear on profile labels.
 */
package com.welnetra.mobile.annot;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

public class CourseMarkerAnnotation extends BaseAnnotation{
	/**
	 * Read by every override without a null check, so it must be set and must have a location.
	 */
	public CourseMarker courseMarker;
	/**
	 * Read once at the start of label() and applied to every marker type.
	 */
	public boolean includeDistanceOnProfileLabels = true;
	/**
	 * Only affects markers that are not the start, and only when their eta is above 0.
	 */
	public boolean showEtaOnProfileLabels = false;
	
	public CourseMarkerAnnotation(CourseMarker marker){
		this.courseMarker = marker;
	}
	
	@Override
	public CoursePoint location() {
		return courseMarker.location;
	}
	
	@Override
	public String type(){
		return courseMarker.type;
	}
	
	@Override
	public int image() {
		return ImageHelper.imageForCourseMarkerAnnotation(courseMarker);
	}
	
	@Override
	public String title() {
		return StringHelper.nameForCourseMarker(courseMarker);
	}
	
	@Override
	public String subtitle() {
		return details();
	}
	
	/**
	 * The helpers below return "" when a value is 0 or negative, so missing figures add no text.
	 * The suppressDetails flag empties the subtitle for every marker type.
	 */
	public String details(){
		if(suppressDetails){
			return "";
		}
		else if(courseMarker.isStart()){
			return distance();
		}
		else if(courseMarker.isFinish()){
			// The finish is the only type whose subtitle carries elevation.
			return StringUtils.appendWithDot(distance(), elevation());
		}
		else if(courseMarker.isClimb()){
			// The order is distance, then climb length, then average grade; a figure of zero or
			// less is left out.
			return StringUtils.appendWithDot(StringUtils.appendWithDot(distance(), climbLength()), averageGrade());
		}
		else if(courseMarker.isSprint()){
			return distance();
		}
		else if(courseMarker.isPoints()){
			return distance();
		}
		else if(courseMarker.isBonus()){
			return distance();
		}
		else if(courseMarker.isSplit()){
			return distance();
		}
		else if(courseMarker.isFeedZone()){
			return distance();
		}
		else if(courseMarker.isSegment()){
			return StringUtils.appendWithDot(StringUtils.appendWithDot(distance(), segmentType()), segmentLength());
		}
		else if(courseMarker.isEvent()){
			return "";
		}
		else if(courseMarker.isPoi()){
			return "";
		}
		return "";
	}
	
	@Override
	public String shortLabel() {
		return StringHelper.nameForCourseMarker(courseMarker);
	}

	@Override
	public String label() {
		// An empty string here still goes into appendWithDot below, so a marker's label can end
		// with its name alone.
		String distance = includeDistanceOnProfileLabels ? distance() : "";
		String result = StringHelper.nameForCourseMarker(courseMarker);
		// The start marker takes the first branch, so it never shows an ETA.
		if(courseMarker.isStart()){
			result = StringUtils.appendWithDot(result, distance);
		}
		else{
			if(showEtaOnProfileLabels){
				if(courseMarker.eta > 0){
					// The ETA is formatted as a time of day with the formatter_time pattern, and
					// it comes right after the name, before any distance.
					String eta = StringUtils.formatDate(courseMarker.eta, R.string.formatter_time);
					result = StringUtils.appendWithDot(result, eta);
				}
			}
			// Unlike details(), the finish label leaves out elevation, and events and points of
			// interest do get a distance here.
			if(courseMarker.isFinish()){
				result = StringUtils.appendWithDot(result, distance);
			}
			else if(courseMarker.isClimb()){
				result = StringUtils.appendWithDot(StringUtils.appendWithDot(StringUtils.appendWithDot(result, distance), climbLength()), averageGrade());
			}
			else if(courseMarker.isSprint()){
				result = StringUtils.appendWithDot(result, distance);
			}
			else if(courseMarker.isPoints()){
				result = StringUtils.appendWithDot(result, distance);
			}
			else if(courseMarker.isBonus()){
				result = StringUtils.appendWithDot(result, distance);
			}
			else if(courseMarker.isSplit()){
				result = StringUtils.appendWithDot(result, distance);
			}
			else if(courseMarker.isFeedZone()){
				result = StringUtils.appendWithDot(result, distance);
			}
			else if(courseMarker.isSegment()){
				result = StringUtils.appendWithDot(StringUtils.appendWithDot(StringUtils.appendWithDot(result, distance), segmentType()), segmentLength());
			}
			else if(courseMarker.isEvent()){
				result = StringUtils.appendWithDot(result, distance);
			}
			else if(courseMarker.isPoi()){
				result = StringUtils.appendWithDot(result, distance);
			}
		}
		return result;
	}
	

	private String distance(){
		// Formats the marker's distance along the route, taken from its location.
		return StringUtils.formatDistanceOnRoute(this.courseMarker.location.distance, true, false);
	}
	private String elevation(){
		double val = this.courseMarker.location.elevation;
		return val > 0 ? StringUtils.formatElevation(val, true, false) : "";
	}
	private String averageGrade(){
		double val = this.courseMarker.averageGrade;
		return val > 0 ? StringUtils.formatGrade(val) : "";
	}
	private String climbLength(){
		double val = this.courseMarker.climbLength;
		return val > 0 ? StringUtils.formatLength(val, true, false) : "";
	}

	private String segmentLength(){
		double val = this.courseMarker.segmentLength;
		return val > 0 ? StringHelper.formatSegmentLength(val) : "";
	}
	
	private String segmentType(){
		// segmentType must not be null. An empty type gives an empty string without calling the
		// lookup.
		return courseMarker.segmentType.length() > 0 ? StringHelper.stringForSegmentType(courseMarker.segmentType) : "";
	}

}
