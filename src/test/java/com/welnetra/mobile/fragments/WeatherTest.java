/*
 * Checks the weather values on the live header and on a stage's weather page. After start the test
 * waits for the header temperature and clicks the weather image to open today's report, then
 * checks its values. Last, it opens stage 1's weather by link and checks the other report.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The weather from the current_weather_stage_N params: the live header's icon and
 * temperature for today's stage open its report; the stage row of yesterday's stage shows its.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void headerIconAndStageRowShowTheReport() throws Exception {
		app = RunningApp.start();
		app.openLink("live/situation");
		app.waitFor("the weather in the header", () -> app.shows("24°C"));

		// Clicked by view id rather than by text, since the image has no label to tap.
		app.currentActivity().findViewById(R.id.race_situation_view_weather_image).performClick();
		app.waitFor("today's report", () -> app.shows("Sunny"));
		assertTrue(app.shows("45%"));
		assertTrue(app.shows("18.0 km/h"));
		assertTrue(app.shows("Southwest"));

		app.openLink("stages/1/weather");
		app.waitFor("yesterday's report", () -> app.shows("Overcast"));
		assertTrue(app.shows("19°C"));
		assertTrue(app.shows("West"));
	}
}
