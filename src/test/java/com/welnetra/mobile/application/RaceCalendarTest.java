/*
 * Walks one running app through four ways of reaching a race and checks which tour the Tracker
 * holds after each. The search and the category picker filter the same list in place, so the
 * search text is cleared before the picker opens. The helpers read and click the latest
 * AlertDialog's ListView by row text. waitForTour blocks each switch until the Tracker's tour has
 * the wanted id and tabs exist.
 */
package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The race calendar: Home's "Show All" opens the list of tours.xml with its search (the word
 * "live") and its category picker (the fantasy_include_category_* params); picking a race there,
 * in Home's calendar, or in the title bar's Races list loads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class RaceCalendarTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void calendarListsFiltersAndSwitchesRaces() throws Exception {
		app = RunningApp.start();
		app.openLink("home");
		app.tap("Show All");
		assertTrue(app.shows("Coast Classic"));
		assertTrue(app.shows("Tour of the Three Valleys"));
		assertTrue(app.shows("Lakes Grand Prix"));

		// Search: "live" keeps the races with live coverage.
		app.activity.findViewById(R.id.title_bar_view_layout_search_image).performClick();
		EditText search = (EditText) app.currentActivity().findViewById(R.id.search_bar_view_edit_text);
		search.setText("live");
		app.settle();
		assertFalse(app.shows("Coast Classic"));
		assertTrue(app.shows("Tour of the Three Valleys"));
		assertTrue(app.shows("Lakes Grand Prix"));
		// Clearing the search restores the full list, so the category filter below starts from
		// every race rather than from the live-coverage subset.
		search.setText("");
		app.settle();

		// Categories: the enabled ones are offered; Monuments keeps the Coast Classic only.
		app.currentActivity().findViewById(R.id.search_bar_view_magic_button).performClick();
		app.settle();
		// The picker's rows are read back as the adapter items' toString values, in adapter order.
		assertEquals(List.of("All Races", "WorldTour", "Monuments"), rows(latestList()));
		pick(latestList(), "Monuments");
		assertTrue(app.shows("Coast Classic"));
		assertFalse(app.shows("Tour of the Three Valleys"));

		app.tap("Coast Classic");
		waitForTour(1003);
		assertTrue(app.shows("Details"));
		// The Coast Classic's tabs include Details but not Stages, unlike the Tour of the Three
		// Valleys checked at the end.
		assertFalse(app.shows("Stages"));

		// Home's calendar: another race's row loads it.
		app.openLink("home");
		app.tap("Lakes Grand Prix");
		waitForTour(1004);

		// The title bar's Races list.
		View races = app.activity.findViewById(R.id.title_bar_view_layout_races_button);
		assertTrue(races.isShown());
		races.performClick();
		app.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Select a Race", shadowOf(dialog).getTitle().toString());
		List<String> listed = rows(dialog.getListView());
		// containsAll rather than equality, so the dialog may list further races and in any order.
		assertTrue(listed.containsAll(List.of("Coast Classic", "Tour of the Three Valleys", "Lakes Grand Prix")));
		pick(dialog.getListView(), "Tour of the Three Valleys");
		waitForTour(1001);
		assertTrue(app.shows("Stages"));
	}

	private void waitForTour(long id) {
		// The tab count keeps the wait going until tabs exist for the loaded race, not only until
		// the Tracker's tour id matches.
		app.waitFor("tour " + id, () -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == id
				&& app.tabs().getTabCount() > 0);
		// Settling after the wait lets pending work finish before the caller asserts on visible
		// text.
		app.settle();
	}

	private static ListView latestList() {
		return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
	}

	/**
	 * Reads every adapter item, not only the child views on screen, so rows outside the visible
	 * part of the list are included.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	private void pick(ListView list, String row) {
		// performItemClick is given the row's child view, which is indexed from the first visible
		// position; e.g. position 2 with the first visible at 0 is child 2. The picked row
		// therefore has to be on screen.
		int position = rows(list).indexOf(row);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		app.settle();
	}
}
