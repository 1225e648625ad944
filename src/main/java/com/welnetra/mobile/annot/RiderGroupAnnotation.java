/*
 * Shows a RiderGroup as an annotation. The icon depends on whether the group contains the leader.
 * Two hashes summarise its state: getHash covers the riders, their count, the gap or distance to
 * go, and the facing side, while getProfileHash covers only leader presence. The subtitle and
 * label pick their wording by whether the rider count is unknown and by how many riders are
 * listed.
 */
package com.welnetra.mobile.annot;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

public class RiderGroupAnnotation extends BaseAnnotation{
	public RiderGroup riderGroup;
	
	@Override
	public CoursePoint location() {
		return riderGroup.location;
	}
	
	@Override
	public String type(){
		return riderGroup.name;
	}
	
	@Override
	public int image() {
		return riderGroup.includesLeader() ? R.drawable.marker_bike_leader_annotation : R.drawable.marker_bike_annotation;
	}
	
	/**
	 * There are only two possible values, the hashes of "" and "L", so this changes only when the
	 * leader joins or leaves the group.
	 */
	@Override
	public long getProfileHash(){
		String value = "";
		if(riderGroup.includesLeader())value = value + "L";
		return value.hashCode();
	}
	
	@Override
	public long getHash(){
		String value = "";
		// Bibs are joined without separators. For example, bibs 11 and 23, a reported count of 5,
		// a time gap of 30000 and a bearing of 200 give "1123530000270".
		for(Rider rider : riderGroup.riders){
			value = value + rider.bib;
		}
		value = value + riderGroup.reportedRiderCount;
		if(riderGroup.isLeadGroup){
			value = value + riderGroup.distanceToGo;
		}
		else {
			value = value + riderGroup.timeGap;
		}
		// The bearing is reduced to two buckets, so only a move across 180 degrees changes the
		// hash.
		value += riderGroup.location.bearing > 180 ? 270 : 90;
		return value.hashCode();
	}
	
	@Override
	public String title() {
		return riderGroup.fancyName;
	}
	
	@Override
	public String subtitle() {
		// With no group attached, the subtitle is empty.
		if(riderGroup == null){
			return "";
		}
		else if(riderGroup.numRidersUnknown){
			return StringHelper.shortSubtitleForRiderGroup(riderGroup);
		}
		else if(riderGroup.riders.size() > 1){
			// The "$COUNT$" placeholder in the resource string is replaced by the number of listed
			// riders.
			return StringUtils.appendWithDot(StringUtils.getResourceString(R.string.groups_n_riders).replace("$COUNT$", Integer.toString(riderGroup.riders.size())),StringHelper.shortSubtitleForRiderGroup(riderGroup));
		}
		else if(riderGroup.riders.size() == 1){
			return StringUtils.appendWithDot(riderGroup.riders.get(0).fullName, StringHelper.subtitleForRiderGroup(riderGroup, true, true, true));
		}
		else{
			return StringHelper.subtitleForRiderGroup(riderGroup, true, true, true);
		}
	}
	
	@Override
	public String shortLabel() {
		return label();
	}

	@Override
	public String label() {
		String name;
		if(riderGroup.numRidersUnknown){
			name = riderGroup.fancyName;
		}
		else if(riderGroup.riders.size() == 1){
			name = riderGroup.riders.get(0).lastName;
		}
		else if(riderGroup.isPeloton()){
			name = riderGroup.fancyName;
		}
		else if(riderGroup.riders.size() > 1){
			name = StringUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", Integer.toString(riderGroup.riders.size()));
		}
		else{
			name = riderGroup.fancyName;
		}
		
		// A positive time gap wins, even for the lead group. The distance to go is shown only when
		// there is no gap and it is above 0.2, so 0.15 adds nothing.
		if(riderGroup.timeGap > 0){
			name = StringUtils.appendWithDot(name, "+" + StringUtils.formatTimeFromMillis(riderGroup.timeGap));
		}
		else if(riderGroup.isLeadGroup){
			double distanceToGo = riderGroup.distanceToGo;
			if(distanceToGo > 0.2){
				name = StringUtils.appendWithDot(name, StringUtils.formatDistance(distanceToGo, false, false));
			}
		}
		
	    return name;
	}
	
	public RiderGroupAnnotation(RiderGroup riderGroup){
		// Set before the group is stored, so every rider-group annotation starts with keepOnTop
		// true.
		keepOnTop = true;
		this.riderGroup = riderGroup;
	}
	
	@Override
	public float profilePositionHeight() {
		// 10 units above the base class default of 40.
		return 50.0F;
	}
}
