package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The choice of race at launch, on a phone that ran this version an hour ago on the finished Coast
 * Classic: the race used within the last few hours is reopened, ahead of the race that is live.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class TourChoiceAtLaunchTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void theRaceUsedAnHourAgoIsReopened() throws Exception {
		RunningApp.settings().edit()
				.putString("versionNameInstalled", "1.0")
				.putString("lastTourID", "1003")
				.putString("lastTimeUsed", Long.toString(System.currentTimeMillis() - 60 * 60 * 1000))
				.commit();
		app = RunningApp.start();
		app.openLink("home");

		assertEquals(1003, Tracker.getInstance().tour.tour_id);
		assertTrue(app.visibleTexts().containsAll(List.of("Coast Classic", "Official Results", "Details")));
		assertFalse(app.shows("Stages"));
	}
}
