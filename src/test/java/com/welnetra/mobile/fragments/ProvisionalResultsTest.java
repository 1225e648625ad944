package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;

import com.torrerel.app.RunningApp;
import com.torrerel.app.SampleParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Provisional results of today's stage, past the purchase gate (a PRO user): while the stage has no
 * official results, its results menu offers the provisional winners, and they open as a list with
 * their bonus seconds (sent in milliseconds, as the results loader keeps them).
 * The server sends them once the riders are in; the sample race is still on the road, so this
 * test serves a copy of the sample data whose provisional results are today's stage's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ProvisionalResultsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void provisionalWinnersShowBeforeTheOfficialResults() throws Exception {
		SampleParams.serveWith();
		Files.write(Paths.get(System.getProperty("app.data"), "tours/1001/xml/results/provisional.xml"), (
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results number=\"2\" version=\"1\">\n  <stage>\n    <standings>\n"
				+ "      <rider bib=\"22\" time=\"16280\" gap=\"0\" bonus=\"10000\" penalty=\"0\"/>\n"
				+ "      <rider bib=\"3\" time=\"16280\" gap=\"0\" bonus=\"6000\" penalty=\"0\"/>\n"
				+ "      <rider bib=\"12\" time=\"16395\" gap=\"115\" bonus=\"4000\" penalty=\"0\"/>\n"
				+ "    </standings>\n  </stage>\n</results>\n").getBytes(StandardCharsets.UTF_8));
		// a PRO user: the purchase as the store marks it
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("stages/2/results");
		app.waitFor("the provisional results", () -> app.shows("Provisional Results"));
		List<String> texts = app.visibleTexts();
		assertEquals("Mateo Rojas", texts.get(texts.indexOf("Provisional Results") + 1));

		app.tap("Provisional Results");
		texts = app.visibleTexts();
		assertEquals(Arrays.asList("Stage Results", "1", "Mateo Rojas", "#22 • 10 bonus seconds", "4:31:20", "2", "Tom Hendriks",
				"#3 • 6 bonus seconds", "s.t.", "3", "Erik Dahl", "#12 • 4 bonus seconds", "+1:55"), texts.subList(0, 13));
	}
}
