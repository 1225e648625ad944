package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.torrerel.app.SampleParams;
import com.welnetra.mobile.activities.TourVideosActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The purchase gate before a stage's paid content, as an unpaid user meets it: recap, power
 * analysis and interviews need a coverage upgrade, videos and photos a data upgrade, time in breaks
 * a BASIC upgrade; the highlights replay is not offered; all videos and tour videos (in the Videos
 * tab of a race that puts them there) show the upgrade text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageContentGatesTest {
	private static final String COVERAGE = "Live coverage needs a PRO/TEAM upgrade. See the Upgrades page for more information.";
	private static final String DATA = "This information needs a PRO/TEAM upgrade. See the Upgrades page for more information.";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void unpaidUserMeetsTheGates() throws Exception {
		// a race that puts its tour videos in the Videos tab
		SampleParams.serveWith("show_tour_videos_in_videos_tab", "true");
		app = RunningApp.start();

		app.openLink("stages/1");
		app.waitFor("stage 1's menu", () -> app.shows("Power Analysis"));
		List<String> texts = app.visibleTexts();
		assertTrue(texts.containsAll(Arrays.asList("Stage Recap", "Power Analysis", "Interviews", "Videos", "Photos")));
		assertFalse(texts.contains("Full Replay"));

		assertGate("stages/1/recap", "Stage Recap", COVERAGE);
		assertGate("stages/1/analysis", "Power Analysis", COVERAGE);
		assertGate("stages/1/interviews", "Interviews", COVERAGE);
		assertGate("stages/1/videos", "Videos", DATA);
		assertGate("stages/1/photos", "Photos", DATA);
		assertGate("stages/2/breaktimes", "Time in Breakaways",
				"This information needs a BASIC/PRO/TEAM upgrade. See the Upgrades page for more information.");

		app.openLink("more");
		app.waitFor("the More menu", () -> app.shows("All Videos"));
		app.tap("All Videos");
		assertEquals(Arrays.asList("All Videos", "This content needs an upgrade. See the Upgrades page for more information."),
				app.visibleTexts().subList(0, 2));

		app.openLink("tour_videos");
		app.waitFor("the tour videos tab", () -> app.currentActivity() instanceof TourVideosActivity && app.shows("needs an upgrade"));
		assertEquals(Arrays.asList("Videos", "This content needs an upgrade. See the Upgrades page for more information."),
				app.visibleTexts().subList(0, 2));
	}

	private void assertGate(String link, String title, String text) {
		app.openLink(link);
		assertEquals(Arrays.asList(title, text), app.visibleTexts().subList(0, 2));
	}
}
