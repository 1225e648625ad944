/*
 * Opens stage 2's climbs and sprints and checks the figures line that follows each marker name. It
 * then taps a climb to check its detail labels, and opens stage 1's time checks. Values are found
 * as the text right after their label or name, so a reordered layout breaks these checks.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * A road stage's intermediates (climbs and sprints with distance and climb figures), a climb's
 * details, and a time trial's time checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageIntermediatesTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void intermediatesListTheMarkersAndOpenAClimb() throws Exception {
		app = RunningApp.start();

		app.openLink("stages/2/intermediates");
		app.waitFor("the intermediates", () -> app.shows("Col du Rocher"));
		List<String> texts = app.visibleTexts();
		assertEquals("Climbs and Sprints", texts.get(0));
		// A sprint shows only its km. A climb adds length and two grades, the second matching the
		// stage's steepest grade of 10.2%. The finish shows its km and altitude.
		assertEquals("km 62.0", texts.get(texts.indexOf("Saint-Aubin") + 1));
		assertEquals("km 88.0 • 4.2 km • 5.8% • 8.5%", texts.get(texts.indexOf("Côte de Beauregard") + 1));
		assertEquals("km 148.0 • 11.5 km • 6.9% • 10.2%", texts.get(texts.indexOf("Col du Rocher") + 1));
		assertEquals("km 180.0 • 655 m", texts.get(texts.indexOf("Lac-Bleu") + 1));

		app.tap("Col du Rocher");
		texts = app.visibleTexts();
		assertEquals("Col du Rocher", texts.get(0));
		assertTrue(texts.containsAll(Arrays.asList("Time Machine", "Results", "Gradients")));
		// Each detail value is the text right after its label.
		assertEquals("1", texts.get(texts.indexOf("Category") + 1));
		assertEquals("794 m", texts.get(texts.indexOf("Elevation gain") + 1));
		assertEquals("10,8,6,4,2,1", texts.get(texts.indexOf("Points") + 1));
		// 32.0 km comes from the 180 km finish minus the climb at km 148.
		assertEquals("32.0 km", texts.get(texts.indexOf("Distance to finish") + 1));

		app.openLink("stages/1/splits");
		app.waitFor("the time checks", () -> app.shows("Time Checks"));
		texts = app.visibleTexts();
		// indexOf picks the first "Time Check". In the time trial a climb sits between the checks
		// at km 7.0 and km 12.5.
		int first = texts.indexOf("Time Check");
		assertEquals(Arrays.asList("Time Check", "km 7.0", "Côte de Sarre", "km 10.2 • 2.1 km • 5.3% • 7.5%", "Time Check", "km 12.5"),
				texts.subList(first, first + 6));
	}
}
