/*
 * Lists the course markers of the current stage, one row per marker, each with a title, a subtitle
 * of formatted measurements chosen by marker kind, and an optional arrival time as the row value.
 * update throws away the adapter and builds a new one. It runs on a stage change, a metric change,
 * and the Tracker profile settings event. A tapped row opens ClimbDetailsFragment or
 * SubscriptionRequiredForRoutesFragment, decided by whether the tour lets the user see routes. The
 * marker is passed as the row's detail data.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;

public class StageMarkersFragment extends BaseListFragmentTinted {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "CourseMarkersTableViewController";
        // Both the arrival times and the distance direction read Tracker settings, so rows are
        // rebuilt when those settings change.
        addUpdateEvent(Tracker.getInstance(), "Tracker_ProfileSettingsChanged");
        update();
    }

    @Override
    protected void metricChanged() {
        update();
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Data is cast straight to Stage; null passes through the cast and leaves the list as it
        // is, because update returns when there is no stage.
        setStage((Stage) data);
    }

    @Override
    public void setStage(Stage value) {
        super.setStage(value);
        update();
    }

    @Override
    protected void update() {
        if (getActivity() == null) {
            return;
        }

        // Before the created flag is set, or with no stage, nothing is built; onCreate calls
        // update once setup is done.
        if (!created || stage == null) {
            return;
        }

        ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
        for (CourseMarker cm : stage.course.markersWithoutPois) {
            // The choice depends only on the tour, so every row of one stage opens the same detail
            // class.
            Class detailClass = stage.tour.userCanSeeRoutes ? ClimbDetailsFragment.class : SubscriptionRequiredForRoutesFragment.class;
            BaseArrayAdapterItem item = new BaseArrayAdapterItem(getTitle(cm), getSubtitle(cm), ImageHelper.imageForCourseMarker(cm), detailClass, cm);
            item.value = getValue(cm);
            items.add(item);
        }
        setListAdapter(new BaseArrayAdapter(getActivity(), items));
    }

    private String getTitle(CourseMarker cm) {
        return StringHelper.nameForCourseMarker(cm);
    }

    private String getValue(CourseMarker cm) {
        // An arrival time is shown only when estimated arrivals are enabled, the stage is not a
        // time trial, and eta is positive; in every other case the value is an empty string.
        if (Tracker.getInstance().getShowEstimatedArrivals() && !cm.course.stage.isTimeTrial()) {
            if (cm.eta > 0) {
                return StringUtils.formatDate(cm.eta, R.string.formatter_time);
            }
        }
        return "";
    }

    /**
     * Kinds are tested in this order and the first match decides the subtitle. A start or split
     * shows only the distance. A climb adds its length, average grade and maximum grade, each of
     * which is an empty string when its value is not positive.
     */
    private String getSubtitle(CourseMarker cm) {
        if (cm.isStart()) {
            return distance(cm);
        }

        if (cm.isClimb()) {
            return StringUtils.appendWithDot(
                    StringUtils.appendWithDot(
                            StringUtils.appendWithDot(
                                    StringUtils.appendWithDot(distance(cm)
                                            , climbLength(cm))
                                    , averageGrade(cm))
                            , maxGrade(cm))
                    , "");
        }

        if (cm.isSprint()) {
            return StringUtils.appendWithDot(distance(cm), "");
        }

        if (cm.isPoints()) {
            return StringUtils.appendWithDot(distance(cm), "");
        }

        if (cm.isBonus()) {
            return StringUtils.appendWithDot(distance(cm), "");
        }

        if (cm.isSplit()) {
            return distance(cm);
        }

        if (cm.isPoi()) {
            return StringUtils.appendWithDot(distance(cm), "");
        }

        if (cm.isFinish()) {
            // For a finish, the elevation part is filled only above 1000 in the marker's elevation
            // units. For example, 850 gives an empty string and 1200 is formatted.
            return StringUtils.appendWithDot(
                    StringUtils.appendWithDot(distance(cm), elevation(cm, 1000))
                    , "");
        }

        if (cm.isSegment()) {
            return StringUtils.appendWithDot(
                    StringUtils.appendWithDot(
                            StringUtils.appendWithDot(distance(cm), segmentType(cm))
                            , segmentLength(cm))
                    , "");
        }

        return distance(cm);
    }

    private String distance(CourseMarker cm) {
        // Distances are counted back from the end only when both the intermediate-list parameter
        // and the backwards-drawing setting are on. For example, a marker 40 into a 180 course
        // then shows 140.
        boolean reversed = Tracker.getInstance().getParamBooleanForKey("showReversedDistancesInIntermediateList", false)
                && Tracker.getInstance().getDrawDistanceBackwards();
        return StringUtils.formatDistanceOnRoute(reversed ? cm.course.length - cm.location.distance : cm.location.distance, true, false);
    }

    private String elevation(CourseMarker cm, float thresholdElevation) {
        double elevation = cm.location.elevation;
        return elevation > thresholdElevation ? StringUtils.formatElevation(elevation, true, false) : "";
    }

    private String averageGrade(CourseMarker cm) {
        double grade = cm.averageGrade;
        return grade > 0 ? StringUtils.formatGrade(grade) : "";
    }

    private String maxGrade(CourseMarker cm) {
        double grade = cm.maxGrade;
        return grade > 0 ? StringUtils.formatGrade(grade) : "";
    }

    private String climbLength(CourseMarker cm) {
        double length = cm.climbLength;
        return length > 0 ? StringUtils.formatLength(length, true, false) : "";
    }

    private String segmentLength(CourseMarker cm) {
        double length = cm.segmentLength;
        return length > 0 ? StringHelper.formatSegmentLength(length) : "";
    }

    private String segmentType(CourseMarker cm) {
        // An empty segment type gives an empty string without calling the lookup; the field is
        // read with length(), so it is expected to be non-null.
        return cm.segmentType.length() > 0 ? StringHelper.stringForSegmentType(cm.segmentType) : "";
    }
}
