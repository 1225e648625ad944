package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The live time-trial times. The sample's time trial was yesterday, so the time machine
 * takes the race back to an hour after its start; the Live tab then follows the time trial and
 * its times tab (live/stage1timetrialresults.xml) has the start list, the splits and the finish,
 * whose rows open the rider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeTrialTabTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void showsStartListSplitsAndFinish() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		long anHourIn = Tracker.getInstance().tour.getStageByIndex(0).startTime + 60 * 60 * 1000L;
		app.openLink("timemachine/time/" + anHourIn);
		app.openLink("live/times");
		app.waitFor("the times tabs", () -> app.shows("Start List") && app.shows("Finish"));
		assertTrue(app.shows("7.0 km"));
		assertTrue(app.shows("12.5 km"));

		app.tap("Finish");
		app.waitFor("the finish times", () -> app.shows("21:58.4"));
		List<String> texts = app.visibleTexts();
		assertTrue(texts.indexOf("Erik Dahl") < texts.indexOf("Lucas Martel"));
		assertTrue(app.shows("+0:03.7"));

		app.tap("Erik Dahl");
		app.waitFor("the rider", () -> app.shows("Nordwind Cycling") && app.shows("Bib number"));
	}
}
