package com.welnetra.mobile.annot;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

/**
 * Tour-map marker for one stage: a round badge with the stage's short name (number, or the
 * prologue letter), placed halfway along the stage route. The tour map zooms to the stage when it
 * is tapped.
 */
public class StageAnnotation extends BaseAnnotation {
	public Stage stage;
	private CoursePoint location;

	public StageAnnotation(Stage stage) {
		this.stage = stage;
	}

	@Override
	public String type() {
		return "stage";
	}

	/**
	 * The point at half the course length, computed once. The tour map adds this annotation only
	 * for stages whose route has been loaded.
	 */
	@Override
	public CoursePoint location() {
		if (location == null) {
			location = stage.course.coursePointAtDistance(stage.course.length / 2.0);
		}
		return location;
	}

	@Override
	public String title() {
		return StringHelper.localizedStageName(stage);
	}

	/**
	 * "Start - Finish" when both cities are known, otherwise whichever is known.
	 */
	@Override
	public String subtitle() {
		String start = stage.startCity != null ? stage.startCity : "";
		String finish = stage.finishCity != null ? stage.finishCity : "";
		if (start.length() > 0 && finish.length() > 0) {
			return start + " - " + finish;
		}
		return start.length() > 0 ? start : finish;
	}

	@Override
	public String shortLabel() {
		return StringHelper.oneLetterNameForStage(stage);
	}

	@Override
	public String label() {
		return StringUtils.appendWithDot(title(), subtitle());
	}

	@Override
	public long getHash() {
		return stage.stage_id;
	}

	/**
	 * White text on the map route colour, in a circle of at least 22dp.
	 */
	@Override
	public Bitmap bitmap() {
		return createAnnotationBitmap(shortLabel(), Color.WHITE, ResourceUtils.getColor(R.color.map_route_color), Color.WHITE, 12, 22, null);
	}
}
