package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * A stage's interviews, past the purchase gate (a PRO user): the stage's interview reports by
 * title, each opening its text; a stage without any says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class InterviewsTest {
	private static final String TITLE = "Erik Dahl: \"I rode the climb at my own pace\"";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void interviewsListTheReportsAndOpenOne() throws Exception {
		// a PRO user: the purchase as the store marks it
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("stages/2/interviews");
		assertEquals(Arrays.asList("Interviews", "There are no interviews yet."), app.visibleTexts().subList(0, 2));

		app.openLink("stages/1/interviews");
		app.waitFor("the interviews", () -> app.shows(TITLE));
		assertEquals(Arrays.asList("Interviews", TITLE), app.visibleTexts().subList(0, 2));

		app.tap(TITLE);
		assertEquals(Arrays.asList(TITLE, "\"I knew the course suited me, so I rode the climb at my own pace and gave everything on the way"
				+ " back to Valmont. Four seconds is not much; tomorrow the team will have to defend the jersey over the Col du Rocher.\""),
				app.visibleTexts().subList(0, 2));
	}
}
