package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Virtual standings past the purchase gate (a PRO user): with today's stage on the road, the
 * Standings tab puts the standings as they would be now, from the groups on the road and today's
 * sprint and climb points, before the official ones; the setting "Show virtual standings" takes
 * them away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class VirtualStandingsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void virtualStandingsFollowTheRaceAndTheSetting() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		app.openLink("standings");
		app.waitFor("the virtual standings", () -> app.shows("Mountains classification (virtual)"));

		List<String> texts = app.visibleTexts();
		int top = texts.indexOf("General classification (virtual)");
		assertEquals(List.of("General classification (virtual)", "Mateo Rojas", "General classification", "Erik Dahl",
				"Sprint classification (virtual)", "Tom Hendriks", "Sprint classification", "Erik Dahl",
				"Mountains classification (virtual)", "Mateo Rojas", "Mountains classification", "Diego Ortiz"),
				texts.subList(top, top + 12));

		// the two riders of the break lead, 13 s apart as in the GC; today's points are added
		app.tap("General classification (virtual)");
		texts = app.visibleTexts();
		top = texts.indexOf("1");
		assertEquals(List.of("1", "Mateo Rojas", "#22 • Solano Pro Team • ▲ 6", "2", "Tom Hendriks", "#3 • Alpina Racing • ▲ 6", "+0:13",
				"3", "Erik Dahl"), texts.subList(top, top + 9));
		app.tapView(R.id.title_bar_view_left_side);
		app.tap("Mountains classification (virtual)");
		texts = app.visibleTexts();
		top = texts.indexOf("1");
		assertEquals(List.of("1", "Mateo Rojas", "#22 • Solano Pro Team", "4 pts", "2", "Diego Ortiz", "#21 • Solano Pro Team • ▼ 1", "3 pts"),
				texts.subList(top, top + 8));
		app.tapView(R.id.title_bar_view_left_side);

		app.openLink("more/settings");
		app.tap("More Settings");
		app.tap("Show virtual standings");
		app.openLink("standings");
		assertFalse(app.shows("(virtual)"));
		assertEquals("Erik Dahl", app.visibleTexts().get(app.visibleTexts().indexOf("General classification") + 1));
	}
}
