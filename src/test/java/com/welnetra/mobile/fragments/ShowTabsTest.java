/*
 * Checks that turning a tab on from Settings → Choose Tabs adds its tab label at once while the
 * More screen stays in front, and that turning a Home section off removes its content from Home.
 * tabLabels reads the labels by walking the tab bar's views through collect.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.MoreActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Choosing the tabs and the Home sections (Settings → Choose Tabs, offered by the params'
 * showCustomizeTabsButton): a tab turned on is built at once while More stays open, and a Home
 * section turned off leaves Home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShowTabsTest {
	/**
	 * This Home news headline shows whether the News section is on.
	 */
	private static final String NEWS_ITEM = "Rojas and Hendriks in front on the road to Lac-Bleu";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void chosenTabsAndHomeSectionsRebuild() throws Exception {
		app = RunningApp.start();
		app.tapTab("Home");
		// Waiting until the news shows first means its absence later comes from the switch, not
		// from a load that hadn't finished.
		app.waitFor("Home's news", () -> app.shows(NEWS_ITEM));
		assertFalse(tabLabels().contains("UCI"));

		app.tapTab("More");
		app.tap("Settings");
		app.tap("Choose Tabs");
		assertTrue(app.shows("- Open the live race at start"));
		// The tab label appears without leaving Choose Tabs, as the next two checks confirm.
		app.tap("UCI Teams");
		assertTrue(tabLabels().contains("UCI"));
		assertTrue(app.currentActivity() instanceof MoreActivity);
		assertTrue(app.shows("Choose Tabs"));

		app.tap("- News");
		app.tapTab("Home");
		// The race title still shows, so Home itself is up. Only the news headline has gone.
		assertTrue(app.shows("Tour of the Three Valleys"));
		assertFalse(app.shows(NEWS_ITEM));
	}

	private List<String> tabLabels() {
		List<String> labels = new ArrayList<String>();
		collect(app.tabs(), labels);
		return labels;
	}

	/**
	 * Depth first, in child order, this adds the text of every TextView under the tab bar. Views
	 * that aren't text add nothing.
	 */
	private static void collect(View view, List<String> labels) {
		if (view instanceof TextView)
			labels.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), labels);
	}
}
