package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A stage's recap, past the purchase gate (a PRO user): the stage's summary report, its rider and
 * team names linked to the rider and the team; a stage without a summary yet says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageRecapTest {
	private static final String SUMMARY = "Erik Dahl (Nordwind Cycling) won the 18 km time trial in Valmont";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void recapShowsTheSummaryWithLinks() throws Exception {
		// a PRO user: the purchase as the store marks it
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("stages/2/recap");
		assertEquals("The stage recap is not available yet.", app.visibleTexts().get(1));

		app.openLink("stages/1/recap");
		app.waitFor("the recap", () -> app.shows(SUMMARY));
		assertEquals("Stage Recap", app.visibleTexts().get(0));
		tapLink("Diego Ortiz");
		assertEquals("Diego Ortiz", app.visibleTexts().get(0));
		assertTrue(app.shows("Solano Pro Team"));

		app.openLink("stages/1/recap");
		app.waitFor("the recap", () -> app.shows(SUMMARY));
		tapLink("Alpina Racing");
		assertEquals("Alpina Racing", app.visibleTexts().get(0));
		assertTrue(app.shows("Lucas Martel"));
	}

	/** Taps the link over the given words of the shown summary. */
	private void tapLink(String words) {
		TextView view = summaryView(app.activity.getWindow().getDecorView());
		Spanned text = (Spanned) view.getText();
		int start = text.toString().indexOf(words);
		ClickableSpan[] links = text.getSpans(start, start + words.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(view);
		app.settle();
	}

	private static TextView summaryView(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(SUMMARY))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = summaryView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
