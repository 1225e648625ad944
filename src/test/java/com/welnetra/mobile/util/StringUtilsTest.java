/*
 * Exercises StringUtils' formatting and parsing helpers: times and gaps, distances, path
 * splitting, pipe-separated info strings and resource strings with tokens.
 */
package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
	@Test
	public void timesAndGaps() {
		assertEquals("4:05:09", StringUtils.formatTimeFromMillis((4 * 3600 + 5 * 60 + 9) * 1000L));
		// Under an hour the hour field is dropped: 200 000 ms is 3 min 20 s, shown as 3:20.
		assertEquals("3:20", StringUtils.formatTimeFromMillis(200_000));
		// With the extra flag, a time under a minute shows as seconds followed by a double quote.
		assertEquals("12\"", StringUtils.formatTimeFromMillis(12_000, true));
		// a rider with a gap shows the gap; the leader shows his time; nothing known shows nothing
		assertEquals("+3:20", StringUtils.formatTimeOrGap(15_000_000, 200_000));
		// A zero gap means the leader, so 15 000 000 ms, which is 4 h 10 min, is shown as a full
		// time.
		assertEquals("4:10:00", StringUtils.formatTimeOrGap(15_000_000, 0));
		assertEquals("", StringUtils.formatTimeOrGap(0, 0));
	}

	@Test
	public void distancesInBothUnitSystems() {
		// the model holds miles
		assertEquals("16.1 km", StringUtils.formatDistance(10, true, false, 1, true));
		// Across these three calls, the last flag picks km over mi and the third picks the long
		// unit name.
		assertEquals("10.0 mi", StringUtils.formatDistance(10, true, false, 1, false));
		assertEquals("10.0 miles", StringUtils.formatDistance(10, true, true, 1, false));
		// a climb's segment length is held in miles too, and shows in the user's units
		boolean metric = StringUtils.metric;
		// The static metric flag is switched for the check and restored in finally, so other tests
		// keep their setting.
		try {
			StringUtils.metric = true;
			assertEquals("2.0 km", StringHelper.formatSegmentLength(Conversions.kilometersToMiles(2)));
			StringUtils.metric = false;
			assertEquals("1.2 mi", StringHelper.formatSegmentLength(Conversions.kilometersToMiles(2)));
		} finally {
			StringUtils.metric = metric;
		}
	}

	@Test
	public void pathHeadAndTail() {
		assertEquals("stages", StringUtils.navigateToPathHead("/stages/2/results"));
		assertEquals("2/results", StringUtils.navigateToPathTail("/stages/2/results"));
		// A path with no slash has no tail, and an empty path has no head.
		assertNull(StringUtils.navigateToPathTail("live"));
		assertNull(StringUtils.navigateToPathHead(""));
	}

	@Test
	public void infoStrings() {
		// Info strings alternate key and value separated by |, and only | splits them, so the
		// URL's ? and = stay in the value.
		KeyValueDictionary weather = StringUtils.dictionaryFromInfoString("description|Sunny|temperature|24|iconLink|http://h/x.png?a=1");
		assertEquals("Sunny", weather.valueForKey("description"));
		assertEquals("http://h/x.png?a=1", weather.valueForKey("iconLink"));
		// ;; separates one dictionary from the next, giving two here, in order.
		ArrayList<KeyValueDictionary> sponsors = StringUtils.arrayOfDictionariesFromInfoString("codes|FR,BE|key|EU;;codes|*|key|WORLD");
		assertEquals(2, sponsors.size());
		assertEquals("WORLD", sponsors.get(1).valueForKey("key"));
	}

	@Test
	public void resourceStringsGetTheirTokensFilled() {
		ResourceUtils.context = RuntimeEnvironment.getApplication();
		String offer = StringUtils.getResourceString(R.string.pro_team_trial_offer, "$COUNT$", 14);
		assertEquals(ResourceUtils.getResourceString(R.string.pro_team_trial_offer).replace("$COUNT$", "14"), offer);
		// looked up by the name the code writes
		assertEquals(ResourceUtils.getResourceString(R.string.welcome_no_live_race),
				ResourceUtils.getResourceString("R.string.welcome_no_live_race"));
		// An unknown name gives an empty string rather than an error.
		assertEquals("", ResourceUtils.getResourceString("R.string.no_such_string"));
	}
}
