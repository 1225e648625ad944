package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The Standings tab (path "standings") for an unpaid user on the sample race: each classification
 * with its leader from results/standings.xml, then the stage winners; no virtual standings, which
 * need an upgrade, though today's stage is on the road. A classification opens its list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TourStandingsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void standingsShowEachLeaderAndOpenTheirLists() throws Exception {
		app = RunningApp.start();
		app.openLink("standings");
		app.waitFor("the standings", () -> app.shows("General classification"));

		List<String> texts = app.visibleTexts();
		int top = texts.indexOf("General classification");
		assertEquals(List.of("General classification", "Erik Dahl", "Sprint classification", "Erik Dahl",
				"Mountains classification", "Diego Ortiz", "Young rider classification", "Sam Whitfield",
				"Team classification", "Nordwind Cycling", "Stage Results", "1", "Individual time trial", "Erik Dahl"),
				texts.subList(top, top + 14));
		assertFalse(app.shows("(virtual)"));

		app.tap("General classification");
		texts = app.visibleTexts();
		top = texts.indexOf("General classification");
		assertEquals(List.of("1", "Erik Dahl", "#12 • Nordwind Cycling", "21:58", "2", "Lucas Martel", "#1 • Alpina Racing", "+0:04"),
				texts.subList(top + 1, top + 9));
		assertEquals(List.of("8", "Tom Hendriks", "#3 • Alpina Racing", "+0:57"), texts.subList(top + 29, top + 33));
		app.tapView(R.id.title_bar_view_left_side);

		// the stage winner's row opens that stage's results
		app.tap("Individual time trial");
		assertTrue(app.shows("Valmont - Valmont"));
		assertTrue(app.shows("At the end of the stage"));
	}
}
