/*
 * Summarises a tour as label/value rows. update() walks the tour's stages to tally stage types,
 * shortest and longest course length, total distance, ascent, climbs and sprints. It then walks
 * the riders for age extremes and distinct nationality codes. It builds the rows in a fixed order
 * and sets a new BaseArrayAdapter over them. Each constructor calls update(), which returns at
 * once while no tour is set, so the list fills only once setTour supplies one.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.ITourClient;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TourDetailsListView extends BaseListView implements ITourClient {
	/**
	 * Source of every row; null until setTour is called, and update() does nothing while it stays
	 * null.
	 */
	private Tour tour;

	public TourDetailsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		update();
	}

	public TourDetailsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		update();
	}

	public TourDetailsListView(Context context) {
		super(context);
		update();
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void setTour(Tour tour) {
		this.tour = tour;
		// Rebuilds the whole adapter from the new tour; passing null leaves the previous rows in
		// place, because update() returns early.
		update();
	}

	protected void update() {
		if (getContext() == null) {
			return;
		}
		if (tour == null) {
			return;
		}
		long teamTimeTrials = 0;
		long timeTrials = 0;
		long flatStages = 0;
		long hillyStages = 0;
		long mountainStages = 0;
		double shortestStage = 0;
		double longestStage = 0;
		double totalDistance = 0;
		double totalAscent = 0;
		long numKoms = 0;
		long numSprints = 0;

		//
		// Loop through stages
		//
		for (Stage stage : tour.stages) {
			// Team time trial is tested before plain time trial, and both before terrain, so each
			// stage lands in at most one bucket; a stage whose terrain matches none of the three
			// strings is counted in none.
			if (stage.isTeamTimeTrial()) {
				teamTimeTrials++;
			} else if (stage.isTimeTrial()) {
				timeTrials++;
			} else if (stage.terrain.equalsIgnoreCase("flat")) {
				flatStages++;
			} else if (stage.terrain.equalsIgnoreCase("hills")) {
				hillyStages++;
			} else if (stage.terrain.equalsIgnoreCase("mountains")) {
				mountainStages++;
			}
			// Zero means no value yet, so the first stage seeds the minimum and maximum; lengths
			// 180, 25 and 210 give shortest 25 and longest 210.
			if (shortestStage == 0) {
				shortestStage = stage.course.length;
			} else {
				shortestStage = Math.min(shortestStage, stage.course.length);
			}
			if (longestStage == 0) {
				longestStage = stage.course.length;
			} else {
				longestStage = Math.max(longestStage, stage.course.length);
			}
			totalDistance += stage.course.length;
			totalAscent += stage.course.totalAscent;
			numKoms += stage.course.numKoms;
			numSprints += stage.course.numSprints;
		}

		// Update rider info
		long oldestRider = 0;
		long youngestRider = 0;
		// Used as a set: the stored value is never read, and a code raises the count only the
		// first time it is seen, so codes A, A, B give 2.
		Map<String, String> nationalityCodes = new HashMap<>();
		long nationalities = 0;

		for (Rider rider : tour.riders) {
			// Ages use the same zero-as-unset seeding, so riders aged 24, 31 and 19 give youngest
			// 19 and oldest 31.
			if (oldestRider == 0) {
				oldestRider = rider.age;
			} else {
				oldestRider = Math.max(oldestRider, rider.age);
			}
			if (youngestRider == 0) {
				youngestRider = rider.age;
			} else {
				youngestRider = Math.min(youngestRider, rider.age);
			}
			if (nationalityCodes.get(rider.nationalityCode) == null) {
				nationalityCodes.put(rider.nationalityCode, "found");
				nationalities++;
			}
		}

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

		items.add(new BaseArrayAdapterItem(
				getResourceString(R.string.tour_details_country), null,
				tour.nationality));

		// The label is singular when exactly one category exists and plural otherwise; with no
		// categories the row is omitted.
		if (tour.categories().length > 0) {
			items.add(new BaseArrayAdapterItem(
					getResourceString(tour.categories().length == 1 ? R.string.tour_details_category
							: R.string.tour_details_categories), null, StringHelper
					.getCategoriesString(tour)));
		}

		// The per-stage breakdown appears only for multi-stage tours; a single-stage tour goes
		// straight to the totals below.
		if (tour.numStages > 1) {
			items.add(new BaseArrayAdapterItem(
					getResourceString(R.string.tour_details_num_stages), null, ""
							+ tour.numStages));
			addValue(items, flatStages, R.string.tour_details_flat_stages);
			addValue(items, hillyStages, R.string.tour_details_hilly_stages);
			addValue(items, mountainStages,
					R.string.tour_details_mountain_stages);
			addValue(items, timeTrials, R.string.tour_details_time_trials);
			addValue(items, teamTimeTrials,
					R.string.tour_details_team_time_trials);
			addDistance(items, shortestStage,
					R.string.tour_details_shortest_stage);
			addDistance(items, longestStage,
					R.string.tour_details_longest_stage);
		}

		addDistance(items, totalDistance, R.string.tour_details_total_distance);
		addElevation(items, totalAscent, R.string.tour_details_total_elevation_gain);
		addValue(items, numKoms,
				R.string.tour_details_intermediate_climbs);
		addValue(items, numSprints,
				R.string.tour_details_intermediate_sprints);
		addValue(items, tour.teams.size(),
				R.string.tour_details_num_teams);
		addValue(items, tour.riders.size(),
				R.string.tour_details_num_riders);
		addValue(items, youngestRider,
				R.string.tour_details_youngest_rider);
		addValue(items, oldestRider,
				R.string.tour_details_oldest_rider);
		addValue(items, nationalities,
				R.string.tour_details_rider_nationalities);

		setListAdapter(new BaseArrayAdapter<>(getContext(),
				R.layout.tour_details_item_layout, true, items));
	}

	void addValue(ArrayList<BaseArrayAdapterItem> items, long value, int resourceId) {
		// Zero or negative values add no row, so a tour without mountain stages has no mountain
		// row rather than a 0.
		if (value > 0) {
			items.add(new BaseArrayAdapterItem(getResourceString(resourceId),
					null, "" + value));
		}
	}

	/**
	 * Same zero filter as addValue, with the number formatted as a distance; addElevation below
	 * does the same for elevation.
	 */
	void addDistance(ArrayList<BaseArrayAdapterItem> items, double value, int resourceId) {
		if (value > 0) {
			items.add(new BaseArrayAdapterItem(getResourceString(resourceId),
					null, StringUtils.formatDistance(value, true, false)));
		}
	}

	void addElevation(ArrayList<BaseArrayAdapterItem> items, double value, int resourceId) {
		if (value > 0) {
			items.add(new BaseArrayAdapterItem(getResourceString(resourceId),
					null, StringUtils.formatElevation(value, true, false)));
		}
	}


}
