package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.views.StageMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stage map. A climb's marker (placed from the stage file) shows its info window,
 * which opens the climb's details; the peloton's marker (from the GPS feed) opens its riders.
 * On a phone's width every sub-tab label reads in full (the tab bar scrolls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStageMapTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void markersOpenTheClimbAndTheGroup() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		app.openLink("live/map");
		app.waitFor("the map", () -> LiveScreen.shown(LiveScreen.root(app), StageMapView.class) != null);
		app.settle();
		TabWidget tabs = LiveScreen.liveTab(app).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView label = tabs.getChildTabViewAt(i).findViewById(R.id.tabsText);
			assertEquals(label.getText().toString(), 0, label.getLayout().getEllipsisCount(0));
		}

		LiveScreen.tapMarkerInfo(app, 45.38382, 6.68940);
		app.waitFor("the climb's details", () -> app.shows("Côte de Beauregard"));
		assertTrue(app.shows("4.2 km"));
		assertTrue(app.shows("km 88.0"));

		app.currentActivity().onBackPressed();
		app.settle();
		LiveScreen.tapMarkerInfo(app, 45.38329, 6.94208);
		app.waitFor("the peloton's riders", () -> app.shows("Erik Dahl") && app.shows("Sam Whitfield"));
		assertFalse(app.shows("Tom Hendriks"));
	}
}
