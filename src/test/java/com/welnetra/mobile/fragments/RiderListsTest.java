/*
 * Drives a started app through the Riders tab's rider lists, opening each one by its link, and
 * checks their order by reducing each screen to the sample riders' names with riderNames. A single
 * test walks the lists in turn, and each openLink replaces the screen before it. The search field
 * is only looked up after the search icon is tapped, so that tap has to come first.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The rider lists of the Riders tab (riders/name, bib, age, country, type) on the sample race's
 * nine riders: each in its order, the countries with their counts, and the search of the title
 * bar narrowing a list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RiderListsTest {
	/**
	 * Listed in bib order, so this serves both as the filter in riderNames and as the expected
	 * order of riders/bib. A rider added to the sample but not here would be dropped from every
	 * list without any error.
	 */
	private static final List<String> NAMES = List.of("Lucas Martel", "Marco Bellini", "Tom Hendriks", "Jonas Vermeer", "Erik Dahl",
			"Sam Whitfield", "Diego Ortiz", "Mateo Rojas", "Luka Novak");

	private RunningApp app;

	@After
	public void tearDown() {
		// app stays null if start threw, and this guard keeps the teardown from failing on top of
		// that error.
		if (app != null)
			app.stop();
	}

	@Test
	public void riderListsSortAndSearch() throws Exception {
		app = RunningApp.start();

		app.openLink("riders/name");
		// The name list sorts by surname, so Bellini and Dahl come before Martel even though
		// Martel comes first in NAMES.
		assertEquals(List.of("Marco Bellini", "Erik Dahl", "Tom Hendriks", "Lucas Martel", "Luka Novak", "Diego Ortiz", "Mateo Rojas",
				"Jonas Vermeer", "Sam Whitfield"), riderNames());
		app.tapView(R.id.title_bar_view_layout_search_image);
		EditText search = app.currentActivity().findViewById(R.id.search_bar_view_edit_text);
		search.setText("nor");
		// settle lets the typed filter take effect before the list is read again.
		app.settle();
		// Nordwind's riders, and Dahl is Norwegian too
		assertEquals(List.of("Erik Dahl", "Jonas Vermeer", "Sam Whitfield"), riderNames());
		// The query "dnf" matches no name, yet it leaves only Novak, the one rider shown elsewhere
		// as DNF.
		search.setText("dnf");
		app.settle();
		assertEquals(List.of("Luka Novak"), riderNames());

		app.openLink("riders/bib");
		assertEquals(NAMES, riderNames());
		List<String> texts = app.visibleTexts();
		// The four texts from the first "21" are bib, name, team and gap. An earlier text equal to
		// "21" would shift this window.
		assertEquals(List.of("21", "Diego Ortiz", "Solano Pro Team", "+0:11"), texts.subList(texts.indexOf("21"), texts.indexOf("21") + 4));

		// youngest first
		app.openLink("riders/age");
		assertEquals(List.of("Mateo Rojas", "Sam Whitfield", "Luka Novak", "Tom Hendriks", "Erik Dahl", "Lucas Martel", "Jonas Vermeer",
				"Marco Bellini", "Diego Ortiz"), riderNames());

		app.openLink("riders/country");
		texts = app.visibleTexts();
		// Sixteen texts make eight countries, each with its count line. The count is worded
		// "rider" or "riders" and adds abandons in parentheses, as for Slovenia.
		assertEquals(List.of("Colombia", "1 rider", "France", "1 rider", "Italy", "1 rider", "Netherlands", "2 riders", "Norway", "1 rider",
				"Slovenia", "1 rider (1 abandon)", "Spain", "1 rider", "United Kingdom", "1 rider"),
				texts.subList(texts.indexOf("Colombia"), texts.indexOf("Colombia") + 16));
		app.tap("Netherlands");
		assertEquals(List.of("Jonas Vermeer", "Tom Hendriks"), riderNames());

		app.openLink("riders/type");
		texts = app.visibleTexts();
		// Twenty-one texts make three speciality headers plus nine riders with two lines each.
		// Within each group the riders run by surname, e.g. Hendriks, Novak, Whitfield.
		assertEquals(List.of("General classification", "Marco Bellini", "#2 • Alpina Racing", "Erik Dahl", "#12 • Nordwind Cycling",
				"Lucas Martel", "#1 • Alpina Racing", "Jonas Vermeer", "#11 • Nordwind Cycling", "Sprinter", "Tom Hendriks",
				"#3 • Alpina Racing", "Luka Novak", "#23 • Solano Pro Team", "Sam Whitfield", "#13 • Nordwind Cycling", "Climber",
				"Diego Ortiz", "#21 • Solano Pro Team", "Mateo Rojas", "#22 • Solano Pro Team"),
				texts.subList(texts.indexOf("General classification"), texts.indexOf("General classification") + 21));
	}

	/** The sample riders' names shown, in order. */
	private List<String> riderNames() {
		// Keeps screen order and skips team names and other texts. A name shown twice would be
		// counted twice.
		List<String> names = new ArrayList<>();
		for (String text : app.visibleTexts())
			if (NAMES.contains(text))
				names.add(text);
		return names;
	}
}
