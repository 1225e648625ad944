/*
 * Runs TourLoader and StandingsLoader against a local DataServer filled with the sample data.
 * Every fired event goes into one shared list, so each step waits for the list to grow by one and
 * then reads the newest entry. The order of steps matters, since the tour load yields the Tour
 * whose stages the route requests and the standings loader then use. A second test builds a Course
 * by hand to check how markers are sorted and filtered.
 */
package com.welnetra.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.DataServer;
import standin.server.SampleData;

/** The sample race read by the tour loader, its routes on request, and the standings built on it. */
@RunWith(RobolectricTestRunner.class)
public class TourLoaderTest {
	@Test
	public void tourTeamsRoutesAndStandings() throws Exception {
		File folder = Files.createTempDirectory("tour").toFile();
		DataServer server = DataServer.start(folder, 0);
		SampleData.copy(new File("stubs/data"), folder, server.getBaseUrl(), System.currentTimeMillis());
		// $TOUR_ID$ and $STAGE_NUMBER$ stay as tokens for the loader to fill; with tour ID 1001
		// the stage template resolves into the tours/1001/xml/stages folder used below.
		String root = server.getBaseUrl() + "tours/$TOUR_ID$/xml/";
		List<Event> events = new ArrayList<>();

		TourLoader loader = new TourLoader();
		loader.tourTemplate = root + "tour_noteams_noroutes.xml";
		loader.teamsTemplate = root + "teams.xml";
		loader.stageTemplate = root + "stages/stage$STAGE_NUMBER$.xml";
		// One listener per event type, all appending to the same list, so each event's index
		// reflects the order of completion.
		for (String type : new String[] {TourLoader.Loaded, TourLoader.Error, TourLoader.RouteLoaded, TourLoader.RouteEmpty})
			loader.addEventListener(type, events::add);
		loader.loadWithTourID(1001);
		// A single Loaded is expected even though this tour file has no teams or routes; the team
		// and rider counts below show the teams template filled them in.
		RunningApp.waitFor("the tour", () -> events.size() == 1);
		assertEquals(TourLoader.Loaded, events.get(0).type);

		Tour tour = loader.tour;
		assertEquals(3, tour.stages.size());
		assertEquals("time-trial", tour.stages.get(0).type);
		assertEquals(3, tour.teams.size());
		assertEquals(9, tour.riders.size());
		// Each rider must be linked both ways, held in its own team's riders list.
		for (Rider rider : tour.riders)
			assertTrue(rider.team.riders.contains(rider));

		Stage second = tour.getStageByNumber("2");
		loader.routeRequested(second);
		RunningApp.waitFor("the route", () -> events.size() == 2);
		assertEquals(TourLoader.RouteLoaded, events.get(1).type);
		// handed to the course as the tracker does, which measures it
		second.course.setRoute((CoursePoint[]) events.get(1).data);
		CoursePoint[] route = second.course.getRoute();
		assertTrue(route.length > 10);
		// Strictly increasing distances along the route confirm that setRoute measured it.
		for (int i = 1; i < route.length; i++)
			assertTrue(route[i].distance > route[i - 1].distance);
		// a stage whose route file is missing has an empty route
		new File(folder, "tours/1001/xml/stages/stage3.xml").delete();
		loader.routeRequested(tour.getStageByNumber("3"));
		RunningApp.waitFor("no route", () -> events.size() == 3);
		assertEquals(TourLoader.RouteEmpty, events.get(2).type);

		StandingsLoader standingsLoader = new StandingsLoader();
		standingsLoader.tour = tour;
		standingsLoader.template = root + "results/standings.xml";
		// reloaded every minute, as the tracker sets it from the config
		standingsLoader.delay = 60;
		standingsLoader.addEventListener(StandingsLoader.StandingsLoaded, events::add);
		standingsLoader.loadStandings();
		RunningApp.waitFor("the standings", () -> events.size() == 4);
		// The standings arrive as the event's data, not as a field of the loader.
		Standings standings = (Standings) events.get(3).data;
		assertEquals("12", standings.gcLeaders.get(0).rider.bib);
		assertEquals("1", standings.gcLeaders.get(1).rider.bib);
		assertEquals(4000, standings.gcLeaders.get(1).gap);
		server.stop();
	}

	/**
	 * Builds a marker with only a type and a distance; nothing else is set on its location.
	 */
	private static CourseMarker marker(String type, double distance) {
		CourseMarker marker = new CourseMarker();
		marker.type = type;
		// an empty name as read from a stage file, not the literal
		marker.name = new String("");
		marker.location = new CoursePoint();
		marker.location.distance = distance;
		return marker;
	}

	@Test
	public void markersGoInDistanceOrderPastPointsOfInterestAndTheFinishIsNamed() {
		ResourceUtils.context = RuntimeEnvironment.getApplication();
		Course course = new Stage(new Tour(1001)).course;
		// Added out of distance order: finish at 100, points of interest at 10 and 20, sprint at
		// 50.
		course.addMarker(marker(CourseMarker.Finish, 100));
		course.addMarker(marker(CourseMarker.Poi, 10));
		course.addMarker(marker(CourseMarker.Poi, 20));
		course.addMarker(marker(CourseMarker.Sprint, 50));
		// All four are kept in markers, while markersWithoutPois drops the two points of interest
		// and orders the rest by distance, sprint at 50 before finish at 100.
		assertEquals(4, course.markers.size());
		assertEquals(CourseMarker.Sprint, course.markersWithoutPois.get(0).type);
		assertEquals(CourseMarker.Finish, course.markersWithoutPois.get(1).type);
		// The finish gets its name from the string resources even though it was added with an
		// empty name, which is why the context is set first.
		assertEquals("Finish", course.finish.name);
	}
}
