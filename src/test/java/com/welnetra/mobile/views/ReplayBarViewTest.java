/*
 * Checks that ReplayBarView.parseTimeString reads "H:MM" as epoch milliseconds on the stage's
 * calendar day, and gives 0 for text with seconds, hour 24, minute 60 or no colon.
 */
package com.welnetra.mobile.views;

import static org.junit.Assert.assertEquals;

import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

/** The time machine's time entry: "H:MM" on the stage's day; anything else is not a time. */
@RunWith(RobolectricTestRunner.class)
public class ReplayBarViewTest {

	@Test
	public void readsHoursAndMinutesOnTheStageDay() {
		Stage stage = new Stage(new Tour());
		// Months count from 0, so 6 is July; the 11:30 time of day is dropped, since "0:00" below
		// must give that day's midnight.
		stage.date = new GregorianCalendar(2025, 6, 5, 11, 30).getTime();

		assertEquals(new GregorianCalendar(2025, 6, 5, 14, 5).getTimeInMillis(), ReplayBarView.parseTimeString(stage, "14:05"));
		assertEquals(new GregorianCalendar(2025, 6, 5, 0, 0).getTimeInMillis(), ReplayBarView.parseTimeString(stage, "0:00"));

		assertEquals(0, ReplayBarView.parseTimeString(stage, "14:05:30"));
		assertEquals(0, ReplayBarView.parseTimeString(stage, "24:00"));
		assertEquals(0, ReplayBarView.parseTimeString(stage, "9:60"));
		assertEquals(0, ReplayBarView.parseTimeString(stage, "80"));
	}
}
