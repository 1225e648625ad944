/*
 * Compares dates by calendar day as seen at a given offset in minutes east of UTC. orderOfDay
 * shifts both instants with localToTimeZone, so that a default-zone calendar shows the wall time
 * at that offset, then compares year, month and day in turn. The before, after, same and between
 * helpers map its -1, 0 or 1 result, and the long overloads wrap milliseconds in Date.
 */
package com.welnetra.mobile.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressWarnings("deprecation")
public class DateUtils {
	public static boolean isDayBefore(Date date1, Date date2, long timeZoneOffset) {
		return orderOfDay(date1, date2, timeZoneOffset) == -1;
	}

	public static boolean isDayBefore(long dateMilliseconds1, long dateMilliseconds2, long timeZoneOffset) {
		return orderOfDay(dateMilliseconds1, dateMilliseconds2, timeZoneOffset) == -1;
	}

	public static boolean isDayAfter(Date date1, Date date2, long timeZoneOffset) {
		return orderOfDay(date1, date2, timeZoneOffset) == 1;
	}

	public static boolean isDayAfter(long dateMilliseconds1, long dateMilliseconds2, long timeZoneOffset) {
		return orderOfDay(dateMilliseconds1, dateMilliseconds2, timeZoneOffset) == 1;
	}

	public static boolean isDaySameAs(Date date1, Date date2, long timeZoneOffset) {
		return orderOfDay(date1, date2, timeZoneOffset) == 0;
	}

	public static boolean isDaySameAs(long dateMilliseconds1, long dateMilliseconds2, long timeZoneOffset) {
		return orderOfDay(dateMilliseconds1, dateMilliseconds2, timeZoneOffset) == 0;
	}

	public static boolean isDateTodayForUser(Date date) {
		// Date.getTimezoneOffset is positive west of UTC, so it is negated to get the minutes-east
		// offset that orderOfDay expects.
		return DateUtils.isDaySameAs(date, new Date(), -new Date().getTimezoneOffset());
	}

	public static boolean isDateTodayForUser(long dateMilliseconds) {
		return DateUtils.isDaySameAs(new Date(dateMilliseconds), new Date(), -new Date().getTimezoneOffset());
	}

	/**
	 * Both ends are inclusive: a target on the same day as date1 or date2 returns true. If date1
	 * falls after date2, no day passes both checks.
	 */
	public static boolean isDayBetween(Date targetDate, Date date1, Date date2, long timeZoneOffset) {
		if (orderOfDay(targetDate, date1, timeZoneOffset) == -1) {
			return false;
		}

		if (orderOfDay(targetDate, date2, timeZoneOffset) == 1) {
			return false;
		}

		return true;
	}

	public static boolean isDayBetween(long dateMilliseconds1, long dateMilliseconds2, long dateMilliseconds3, long timeZoneOffset) {
		if (orderOfDay(dateMilliseconds1, dateMilliseconds2, timeZoneOffset) == -1) {
			return false;
		}

		if (orderOfDay(dateMilliseconds1, dateMilliseconds3, timeZoneOffset) == 1) {
			return false;
		}

		return true;
	}

	public static int orderOfDay(Date dateA, Date dateB, long timeZoneOffsetInMins) {
		dateA = localToTimeZone(dateA, timeZoneOffsetInMins);
		dateB = localToTimeZone(dateB, timeZoneOffsetInMins);

		GregorianCalendar g1 = new GregorianCalendar();
		g1.setTimeInMillis(dateA.getTime());

		GregorianCalendar g2 = new GregorianCalendar();
		g2.setTimeInMillis(dateB.getTime());

		if (g1.get(Calendar.YEAR) < g2.get(Calendar.YEAR)) {
			return -1;
		} else if (g1.get(Calendar.YEAR) > g2.get(Calendar.YEAR)) {
			return 1;
		}

		if (g1.get(Calendar.MONTH) < g2.get(Calendar.MONTH)) {
			return -1;
		} else if (g1.get(Calendar.MONTH) > g2.get(Calendar.MONTH)) {
			return 1;
		}

		if (g1.get(Calendar.DAY_OF_MONTH) < g2.get(Calendar.DAY_OF_MONTH)) {
			return -1;
		} else if (g1.get(Calendar.DAY_OF_MONTH) > g2.get(Calendar.DAY_OF_MONTH)) {
			return 1;
		}

		return 0;
	}

	public static int orderOfDay(long dateMilliseconds1, long dateMilliseconds2, long timeZoneOffset) {
		return orderOfDay(new Date(dateMilliseconds1), new Date(dateMilliseconds2), timeZoneOffset);
	}

	/**
	 * Removes the default zone's offset and adds the target one. Example: in a UTC+2 default zone
	 * with an offset of 60, 23:30 UTC on 1 Jan becomes 22:30 UTC, which the default-zone calendar
	 * reads as 00:30 on 2 Jan, the UTC+1 wall time.
	 */
	public static Date localToTimeZone(Date date, long currentTimeZoneOffset) {
		long defaultZoneOffsetMillis = date.getTimezoneOffset() * 60L * 1000L;
		long degeneralized = date.getTime() + defaultZoneOffsetMillis;
		long generalized = degeneralized + currentTimeZoneOffset * 60 * 1000;
		return new Date(generalized);
	}

	public static int getYear(Date date) {
		// Date.getYear counts years from 1900.
		return date.getYear() + 1900;
	}
}
