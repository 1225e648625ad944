/*
 * Writes a tours.xml into a fresh temporary directory, points NetUtils.PLATFORM_BUNDLE at it, and
 * runs a new ToursManager's loadTours on it to see which tour it reports through its TourSelected
 * event. The inputs to the choice are set beforehand in UserDefaults: lastTourID and lastTimeUsed,
 * plus replayTourID and replayTime for the replay case. Every date is an offset from the test's
 * own now, so each case means the same whenever it runs.
 */
package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ToursManager's choice of race when no race is open, from a bundled tours list: the race in
 * replay at the last exit comes first, a remembered race past the recent window yields to the
 * live race with most stages, without a live race the race remembered within a day is taken, and
 * otherwise a race just finished is kept until the switch time before the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class ToursManagerChoiceTest {
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;
	/**
	 * Fixed once per test instance, so the remembered times and the tour dates share one
	 * reference; e.g. liveStageRace runs from now − 24 h to now + 24 h.
	 */
	private final long now = System.currentTimeMillis();

	/**
	 * Each tour is written with timezone 0 and live coverage on, so only id, dates and stage count
	 * differ between cases.
	 */
	private String tour(long id, long start, long finish, int stages) {
		return "<tour><id>" + id + "</id><name>Race " + id + "</name><startTime>" + start + "</startTime><finishTime>" + finish
				+ "</finishTime><timezone>0</timezone><numStages>" + stages + "</numStages><hasLiveCoverage>true</hasLiveCoverage></tour>";
	}

	private String finishedClassic() {
		return tour(1003, now - 20 * DAY, now - 20 * DAY + 5 * HOUR, 1);
	}

	private String liveStageRace() {
		return tour(1001, now - DAY, now + DAY, 3);
	}

	private String liveClassic() {
		return tour(1005, now - DAY, now + DAY, 1);
	}

	/**
	 * Times are given in hours before now: remember(1003, 10) sets lastTimeUsed to now −
	 * 36,000,000 ms.
	 */
	private void remember(long tourID, long hoursAgo) {
		UserDefaults.getInstance().setLong("lastTourID", tourID);
		UserDefaults.getInstance().setLong("lastTimeUsed", now - hoursAgo * HOUR);
	}

	private long chosen(String... tours) throws Exception {
		File bundle = Files.createTempDirectory("bundle").toFile();
		Files.write(new File(bundle, "tours.xml").toPath(),
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tours>" + String.join("", tours) + "</tours>").getBytes(StandardCharsets.UTF_8));
		NetUtils.PLATFORM_BUNDLE = bundle.getAbsolutePath() + "/";

		ToursManager manager = new ToursManager(null);
		// Set to false so the manager does not run as on the first launch of a major version; the
		// cases vary only the remembered and replay values.
		manager.isFirstLaunchOfMajorVersion = false;
		AtomicReference<Tour> selected = new AtomicReference<>();
		manager.addEventListener(ToursManager.TourSelected, e -> selected.set((Tour) e.data));
		manager.loadTours("bundle://", "");
		// Gives the load up to 20 s, idling the main looper every 20 ms so work posted to it can
		// run; if nothing is selected in time, chosen returns 0 and the caller's assertion fails
		// on that.
		long deadline = System.currentTimeMillis() + 20_000;
		while (selected.get() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return selected.get() == null ? 0 : selected.get().tour_id;
	}

	@Test
	public void theRaceInReplayAtExitIsResumedFirst() throws Exception {
		remember(1001, 1);
		UserDefaults.getInstance().setLong("replayTourID", 1003);
		UserDefaults.getInstance().setLong("replayTime", now - 20 * DAY + 2 * HOUR);
		assertEquals(1003, chosen(finishedClassic(), liveStageRace()));
	}

	@Test
	public void aRaceRememberedPastTheRecentWindowYieldsToTheLiveRaceWithMostStages() throws Exception {
		remember(1003, 10);
		// 1005 and 1001 are both live; 1001 has 3 stages to 1005's 1, so 1001 is expected even
		// though it is listed last.
		assertEquals(1001, chosen(liveClassic(), finishedClassic(), liveStageRace()));
	}

	@Test
	public void withoutALiveRaceTheRaceRememberedWithinADayIsTaken() throws Exception {
		remember(1003, 10);
		assertEquals(1003, chosen(finishedClassic(), tour(1004, now + 12 * DAY, now + 12 * DAY + 5 * HOUR, 1)));
	}

	@Test
	public void aRaceJustFinishedIsKeptUntilTheSwitchToTheNextOne() throws Exception {
		String finishedYesterday = tour(1003, now - 2 * DAY, now - DAY, 1);
		String inTwelveDays = tour(1004, now + 12 * DAY, now + 12 * DAY + 5 * HOUR, 1);
		// The next race is twelve days off in both checks: a race finished one day ago is kept,
		// one finished three days ago is not, so the switch time falls between those two.
		assertEquals(1003, chosen(finishedYesterday, inTwelveDays));
		String finishedThreeDaysAgo = tour(1003, now - 4 * DAY, now - 3 * DAY, 1);
		assertEquals(1004, chosen(finishedThreeDaysAgo, inTwelveDays));
	}
}
