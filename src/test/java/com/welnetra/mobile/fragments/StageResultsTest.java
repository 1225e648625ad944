/*
 * Drives a started app through stage 1's results page and the lists it opens, comparing the
 * visible texts in the order they are shown. Each list is reached by reopening the results link
 * and tapping one of its headings. Rider and team rows in those lists then open the rider's or the
 * team's page. The app is stopped after the test.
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
 * A stage's results (free to every user): the stage winners, the climb's results, the abandons and
 * the standings at the end of the stage; a rider row opens the rider, a team row the team.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageResultsTest {
	/**
	 * Shared with tearDown, and set only once start returns.
	 */
	private RunningApp app;

	@After
	public void tearDown() {
		// If start throws, app stays null and there is nothing to stop.
		if (app != null)
			app.stop();
	}

	@Test
	public void resultsListTheStagesResultsAndOpenRidersAndTeams() throws Exception {
		app = RunningApp.start();

		app.openLink("stages/1/results");
		// "At the end of the stage" is the last of the eight texts compared below, so the test
		// waits for it before reading the list.
		app.waitFor("the results", () -> app.shows("At the end of the stage"));
		List<String> texts = app.visibleTexts();
		// Texts above "Stage Results" are skipped by its index. If the heading is missing, indexOf
		// gives -1 and subList throws.
		int from = texts.indexOf("Stage Results");
		assertEquals(Arrays.asList("Stage Results", "Erik Dahl", "Côte de Sarre", "Diego Ortiz", "Abandons", "1 rider",
				"Standings", "At the end of the stage"), texts.subList(from, from + 8));

		app.tap("Stage Results");
		texts = app.visibleTexts();
		// Index 0 is skipped. Each row reads rank, name, bib • team and time: the leader has a
		// time, the others a gap.
		assertEquals(Arrays.asList("1", "Erik Dahl", "#12 • Nordwind Cycling", "21:58", "2", "Lucas Martel", "#1 • Alpina Racing", "+0:04"),
				texts.subList(1, 9));
		// A row's time sits two texts after its name, past the bib • team text.
		assertEquals("+0:57", texts.get(texts.indexOf("Tom Hendriks") + 2));
		app.tap("Lucas Martel");
		texts = app.visibleTexts();
		assertEquals("Lucas Martel", texts.get(0));
		assertEquals("Alpina Racing", texts.get(texts.indexOf("Team") + 1));

		// The link is reopened so that each heading is tapped from the results page.
		app.openLink("stages/1/results");
		app.tap("Côte de Sarre");
		assertEquals(Arrays.asList("Côte de Sarre", "1", "Diego Ortiz", "#21 • Solano Pro Team", "2 pts", "2", "Erik Dahl"),
				app.visibleTexts().subList(0, 7));

		app.openLink("stages/1/results");
		app.tap("Abandons");
		assertEquals(Arrays.asList("Abandons", "Luka Novak", "#23 • Solano Pro Team"), app.visibleTexts().subList(0, 3));

		app.openLink("stages/1/results");
		app.tap("At the end of the stage");
		texts = app.visibleTexts();
		// A classification's leader is the text right after its heading.
		assertEquals("Sam Whitfield", texts.get(texts.indexOf("Young rider classification") + 1));
		app.tap("Team classification");
		assertEquals(Arrays.asList("Team classification", "1", "Nordwind Cycling", "Netherlands • NRD", "1:07:01", "2", "Alpina Racing"),
				app.visibleTexts().subList(0, 7));
		app.tap("Alpina Racing");
		texts = app.visibleTexts();
		assertEquals("Alpina Racing", texts.get(0));
		assertTrue(texts.containsAll(Arrays.asList("Lucas Martel", "Marco Bellini", "Tom Hendriks")));
	}
}
