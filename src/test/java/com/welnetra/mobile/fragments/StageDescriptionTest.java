/*
 * Opens stage 2's description by link and, once "Overview" shows, checks that the second visible
 * text holds the whole description: its start, the line of course figures and its closing long
 * text.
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

import java.util.List;

/**
 * A stage's description: its start, the figures worked out from its course (length, climbing,
 * highest point, steepest grade, climbs, sprints, bonus seconds) and its long description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageDescriptionTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void descriptionShowsTheStageFigures() throws Exception {
		app = RunningApp.start();

		app.openLink("stages/2/description");
		app.waitFor("the description", () -> app.shows("Overview"));
		List<String> texts = app.visibleTexts();
		assertEquals("Description", texts.get(0));
		// The description is one text whose parts are separated by newlines. Each assert passes
		// that text as its message, so a failure prints it in full.
		String text = texts.get(1);
		assertTrue(text, text.startsWith("Hilly stage with the Col du Rocher\n"));
		// Surrounding newlines make this line match only as a whole line. The bonus seconds read
		// as three values, 10, 6 and 4.
		assertTrue(text, text.contains("\n180.0 kilometers • 1,203 m of climbing • highest point 1,314 m • steepest grade 10.2%"
				+ " • 2 categorised climbs • 1 intermediate sprint • Bonus seconds: 10\",6\",4\"\n"));
		assertTrue(text, text.endsWith("Overview\nThe first road stage crosses two valleys. After the intermediate sprint in Saint-Aubin come"
				+ " the Côte de Beauregard and the long Col du Rocher, 32 km from the finish on the shore of Lac-Bleu."));
	}
}
