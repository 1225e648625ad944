/*
 * Checks DateUtils' calendar-day comparisons, whose last argument is a UTC offset in minutes that
 * decides which local day a timestamp falls on.
 */
package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateUtilsTest {
	private static final long HOUR = 60L * 60L * 1000L;
	// 2024-07-01 00:00 UTC
	private static final long JULY_FIRST = 1719792000000L;

	@Test
	public void comparesCalendarDaysInTheGivenOffset() {
		long lateEvening = JULY_FIRST + 23 * HOUR + 30 * 60 * 1000; // 23:30 UTC
		long noon = JULY_FIRST + 12 * HOUR;

		assertTrue(DateUtils.isDaySameAs(lateEvening, noon, 0));
		// one hour east of UTC, 23:30 UTC is already 00:30 on the next day
		assertTrue(DateUtils.isDayAfter(lateEvening, noon, 60));
		assertTrue(DateUtils.isDayBefore(noon, lateEvening, 60));
		// At one hour west, 23:30 UTC becomes 22:30 and noon becomes 11:00, both on the same local
		// day, so the order is 0.
		assertEquals(0, DateUtils.orderOfDay(lateEvening, noon, -60));
	}

	@Test
	public void dayBetweenIncludesBothEnds() {
		long first = JULY_FIRST + 12 * HOUR;
		long third = first + 48 * HOUR;

		assertTrue(DateUtils.isDayBetween(first, first, third, 0));
		assertTrue(DateUtils.isDayBetween(third, first, third, 0));
		assertFalse(DateUtils.isDayBetween(third + 24 * HOUR, first, third, 0));
		assertFalse(DateUtils.isDayBetween(first - 24 * HOUR, first, third, 0));
	}
}
