/*
 * Parses a tours XML document into Tour objects and keeps them in four lists that share the same
 * instances: one in document order and three sorted copies. A successful load goes through
 * clearToursAndLoadFromXML and then dispatches Loaded on the main thread. An error only dispatches
 * Error and leaves the lists untouched. Each load clears all four lists first, so afterwards they
 * hold only that document's tours.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class ToursLoader extends BaseLoader {

	public static final String Error = "ToursLoader_Error";
	public static final String Loaded = "ToursLoader_Loaded";
	
	/**
	 * Each list holds the same Tour objects, so a change to one tour shows in all four; only their
	 * order differs.
	 */
	public ArrayList<Tour> toursOldToNew = new ArrayList<Tour>();
	public ArrayList<Tour> toursNewToOld = new ArrayList<Tour>();
	public ArrayList<Tour> toursByYear = new ArrayList<Tour>();
	public ArrayList<Tour> toursInOriginalOrder = new ArrayList<Tour>();
	
	public void clearTours() {
		toursOldToNew.clear();
		toursNewToOld.clear();
		toursByYear.clear();
		toursInOriginalOrder.clear();
	}
	
	/**
	 * Worked out once at parse time from the current clock, so isLive stays a snapshot until the
	 * next load.
	 */
	private boolean tourIsLive(Tour tour) {
		Date nowDate = new Date();
		Date startDate = new Date(tour.startTime);
		Date endDate = new Date(tour.finishTime);
		int timezone = tour.timezone;
		return DateUtils.isDayBetween(nowDate, startDate, endDate, timezone);
	}
	
	@Override
	protected void loadErrorXMLWithData(XML xml, Object passedData) throws Exception {
		dispatchEventOnMainThread(Error);
	}
	
	@Override
	protected void loadFromXMLWithData(XML xml, Object passedData) throws Exception {
		clearToursAndLoadFromXML( xml );
		dispatchEventOnMainThread(Loaded);
	}
	
	public void clearToursAndLoadFromXML(XML xml) {
		
		clearTours();
		
		// With no tours element, the lists stay empty after the clear above.
		XML toursXML = xml.getChild("tours");
		if (toursXML != null) {

			Iterator<XML> iterator = toursXML.getChildrenIterator("tour");
			while (iterator.hasNext()) {
				
				XML tourXML = iterator.next();
				Tour tour = new Tour();
				
				tour.tour_id = tourXML.getChildLong("id", 0);
				tour.name = tourXML.getChildString("name", "");
				// adminName falls back to the name just read, so name must be parsed first.
				tour.adminName = tourXML.getChildString("adminName", tour.name);
				tour.startTime = tourXML.getChildLong("startTime", 0);
				tour.finishTime = tourXML.getChildLong("finishTime", 0);
				// A missing startTime gives 0, so the date becomes the epoch.
				tour.date = new Date(tour.startTime);
				tour.timezone = tourXML.getChildInt("timezone", 0);
				tour.gender = tourXML.getChildString("gender", "men");
				tour.nationalityCode = tourXML.getChildString("nationality", "");
				tour.nationality = Nationalities.nationalityForCode(tour.nationalityCode);
				tour.startCity = tourXML.getChildString("startCity", "");
				tour.finishCity = tourXML.getChildString("finishCity", "");
				tour.type = tourXML.getChildString("type", "");
				tour.status = tourXML.getChildString("status", "public");
				tour.numStages = tourXML.getChildLong("numStages", 0);
				tour.hasLiveCoverage = tourXML.getChildBoolean("hasLiveCoverage", true);
				tour.isLive = tourIsLive(tour);
				
				tour.setProperty("categoriesCSV", tourXML.getChildString("categories", ""));
				
				toursOldToNew.add(tour);
				toursInOriginalOrder.add(tour);
				
				toursNewToOld.add(tour);
				toursByYear.add(tour);
				
			}

			// Explicit comparisons avoid casting a long difference to int, which could overflow.
			// Collections.sort is stable, so tours with equal start times keep document order; for
			// example, start times 300, 100, 200 become 100, 200, 300.
			Collections.sort(toursOldToNew, new Comparator<Tour>() {
				@Override
				public int compare(Tour o1, Tour o2) {
					if (o1.startTime < o2.startTime) {
						return -1;
					}
					if (o1.startTime > o2.startTime) {
						return 1;
					}
					return 0;
				}
			});

			// This is the same ordering reversed: 300, 100, 200 become 300, 200, 100.
			Collections.sort(toursNewToOld, new Comparator<Tour>() {
				@Override
				public int compare(Tour o1, Tour o2) {
					if (o1.startTime < o2.startTime) {
						return 1;
					}
					if (o1.startTime > o2.startTime) {
						return -1;
					}
					return 0;
				}
			});

			// Years sort newest first, and tours within a year sort by start time, oldest first.
			// getYear uses the default time zone, not tour.timezone.
			Collections.sort(toursByYear, new Comparator<Tour>() {
				@Override
				public int compare(Tour o1, Tour o2) {
					if (o1.date.getYear() < o2.date.getYear()) {
						return 1;
					}
					if (o1.date.getYear() > o2.date.getYear()) {
						return -1;
					}
					if (o1.startTime < o2.startTime) {
						return -1;
					}
					if (o1.startTime > o2.startTime) {
						return 1;
					}
					return 0;
				}
			});
		}
	}
}
