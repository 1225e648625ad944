/*
 * Opens the data browser once and visits its browsers in turn, returning to the list between them.
 * In each it checks the stage shown first (Valmont - Lac-Bleu) and the stage one arrow tap of the
 * stage navigation bar reaches: the left arrow leads to Valmont - Valmont, the right to Lac-Bleu -
 * Pic-Blanc. The standings, which have no results for the first stage shown, are checked after the
 * left arrow.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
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
 * The data browser (More → Data Browser, path "more/data_browser"): its four browsers open on
 * today's stage and step from stage to stage with the arrows of the stage bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DataBrowserTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void browsersStepThroughTheStages() throws Exception {
		app = RunningApp.start();
		app.openLink("more/data_browser");
		assertEquals(List.of("Data Browser", "Course Descriptions", "Course Maps", "Course Profiles", "Standings"),
				app.visibleTexts().subList(0, 5));

		app.tap("Course Descriptions");
		assertTrue(app.shows("Valmont - Lac-Bleu"));
		assertTrue(app.shows("The first road stage crosses two valleys."));
		app.tapView(R.id.stage_navigation_bar_left_arrow);
		assertTrue(app.shows("Valmont - Valmont"));
		assertTrue(app.shows("A short individual time trial around Valmont"));
		back();

		app.tap("Course Maps");
		assertTrue(app.shows("Valmont - Lac-Bleu"));
		app.tapView(R.id.stage_navigation_bar_right_arrow);
		assertTrue(app.shows("Lac-Bleu - Pic-Blanc"));
		back();

		app.tap("Course Profiles");
		assertTrue(app.shows("Valmont - Lac-Bleu"));
		app.tapView(R.id.stage_navigation_bar_left_arrow);
		assertTrue(app.shows("Valmont - Valmont"));
		back();

		// today's stage has no results yet; the standings after stage 1 have
		app.tap("Standings");
		assertTrue(app.shows("There are no results yet."));
		app.tapView(R.id.stage_navigation_bar_left_arrow);
		List<String> texts = app.visibleTexts();
		// The standings rows are located from the stage title's index rather than from the top, so
		// texts above it do not shift the checked slice; the seven texts cover the first place in
		// full and the second rider's name.
		int top = texts.indexOf("Valmont - Valmont");
		assertEquals(List.of("Valmont - Valmont", "1", "Erik Dahl", "#12 • Nordwind Cycling", "21:58", "2", "Lucas Martel"),
				texts.subList(top, top + 7));
	}

	/**
	 * Returns to the browser list, so the next app.tap finds the next browser's row.
	 */
	private void back() {
		app.tapView(R.id.title_bar_view_left_side);
	}
}
