/*
 * Opens a rider from the name list and checks his page by fixed positions in the visible texts. It
 * then visits the large photo, the results and the palmarès, returning with back() after each so
 * the next tap finds the rider page again. photoWidth lets waitFor poll until an image has really
 * loaded. The test ends at the favourite star's gate and confirms the favourites list stays
 * without him.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LoaderImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * A rider's page for an unpaid user (riders/name → Erik Dahl): his details from teams.xml and his
 * places from the standings, his photo (riders/12.jpg, 60 × 80) which opens large, his stage
 * results and his palmarès; the favourite star asks for an upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RiderPageTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void riderPageShowsDetailsPhotoResultsAndPalmares() throws Exception {
		app = RunningApp.start();
		app.openLink("riders/name");
		app.tap("Erik Dahl");

		List<String> texts = app.visibleTexts();
		// The name comes twice at the top, before the label–value pairs start.
		assertEquals(List.of("Erik Dahl", "Erik Dahl", "Team", "Nordwind Cycling", "Speciality", "General classification",
				"Nationality", "Norway"), texts.subList(0, 8));
		// The rest is found from "Born". Labels alternate with values, and each classification
		// value pairs a place with a time or points.
		int born = texts.indexOf("Born");
		assertEquals(List.of("Born", "February 14, 1998", "Height", "1.88 m", "Weight", "74 kg", "Bib number", "12",
				"General classification", "1st • 21:58", "Points classification", "1st • 20 points",
				"Mountains classification", "2nd • 1 point", "Results", "Palmarès"), texts.subList(born, born + 16));

		// Width 60 matches the photo's 60 px bitmap. It stays 0 while the view has no bitmap yet.
		app.waitFor("the rider's photo", () -> photoWidth(R.id.rider_item_photo) == 60);
		app.tapView(R.id.rider_item_photo);
		assertEquals("Erik Dahl Photo", app.visibleTexts().get(0));
		app.waitFor("the large photo", () -> photoWidth(R.id.rider_big_image) == 60);
		// Returning here is needed because "Results" is tapped on the rider page, not on the photo
		// screen.
		back();

		app.tap("Results");
		assertEquals(List.of("Results", "1", "Individual time trial", "Stage: 1st • GC: 1st"), app.visibleTexts().subList(0, 4));
		back();
		app.tap("Palmarès");
		assertEquals(List.of("Palmarès", "National time trial champion."), app.visibleTexts().subList(0, 2));
		back();

		app.tapView(R.id.rider_item_star);
		AlertDialog gate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(gate).getMessage().toString().startsWith("This content needs an upgrade."));
		// Dismissing the gate without upgrading must leave the favourites list empty of him.
		gate.dismiss();
		app.openLink("riders/favorites");
		assertFalse(app.shows("Erik Dahl"));
	}

	/** The width of the bitmap a shown photo view holds, or 0. */
	private int photoWidth(int id) {
		// The instanceof check also covers a missing view, because findViewById gives null and
		// null fails instanceof. That lets waitFor poll before the screen exists.
		View view = app.currentActivity().findViewById(id);
		if (!(view instanceof LoaderImageView))
			return 0;
		LoaderImageView photo = (LoaderImageView) view;
		// Only the first ImageView child holding a BitmapDrawable counts. A drawable of any other
		// type, such as a placeholder, yields 0.
		for (int i = 0; i < photo.getChildCount(); i++) {
			if (photo.getChildAt(i) instanceof ImageView) {
				Drawable image = ((ImageView) photo.getChildAt(i)).getDrawable();
				if (image instanceof BitmapDrawable)
					return ((BitmapDrawable) image).getBitmap().getWidth();
			}
		}
		return 0;
	}

	private void back() {
		app.tapView(R.id.title_bar_view_left_side);
	}
}
