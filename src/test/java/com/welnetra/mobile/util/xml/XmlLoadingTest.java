/*
 * Writes small XML files to temporary folders, or serves them from a local DataServer. It then
 * runs them through ToursLoader, KeyValueLoader and VersionsManager and checks what ends up in the
 * model. The loader tests register listeners by event type and wait with RunningApp.waitFor until
 * the asynchronous load has reported. The versions test points the platform documents folder at a
 * fresh temporary directory, so each run starts without local copies.
 */
package com.welnetra.mobile.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.ToursLoader;
import com.welnetra.mobile.util.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.DataServer;

/** The XML plumbing as the loaders use it: typed values, key-values, events, versions. */
@RunWith(RobolectricTestRunner.class)
public class XmlLoadingTest {
	/**
	 * Creates missing parent folders, so names with subpaths such as results/standings.xml can be
	 * written.
	 */
	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void typedValuesFallBackToTheirDefaults() throws Exception {
		File dir = Files.createTempDirectory("xml").toFile();
		File tours = write(dir, "tours.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tours>"
				+ "<tour><id>1001</id><name>Tour &amp; Co</name><timezone>-300</timezone><numStages>x</numStages></tour></tours>");
		ToursLoader loader = new ToursLoader();
		loader.clearToursAndLoadFromXML(XML.fromFile(tours.getPath()));
		Tour tour = loader.toursOldToNew.get(0);
		assertEquals(1001, tour.tour_id);
		assertEquals("Tour & Co", tour.name);
		assertEquals(-300, tour.timezone);
		assertEquals(0, tour.numStages);
		assertEquals("men", tour.gender);
		assertEquals("public", tour.status);
		assertTrue(tour.hasLiveCoverage);
	}

	@Test
	public void keyValuesFollowTheDocumentAndRefuseStaleOnes() throws Exception {
		File dir = Files.createTempDirectory("kv").toFile();
		KeyValueDictionary params = new KeyValueDictionary();
		params.setValue("gone", "1");
		// Loading replaces the whole dictionary: the key set beforehand is gone afterward, and a
		// CDATA value is read as plain text.
		assertTrue(KeyValueLoader.loadDictionaryFromXML(params, XML.fromFile(write(dir, "a.xml",
				"<keyvalues timestamp=\"200\"><keyvalue key=\"hide_maps\"><![CDATA[true]]></keyvalue></keyvalues>").getPath())));
		assertEquals("true", params.valueForKey("hide_maps"));
		assertEquals(null, params.valueForKey("gone"));
		// A document whose timestamp is older than the one already loaded, 150 against 200, is
		// refused: false is returned and the value stays.
		assertFalse(KeyValueLoader.loadDictionaryFromXML(params, XML.fromFile(write(dir, "b.xml",
				"<keyvalues timestamp=\"150\"><keyvalue key=\"hide_maps\">false</keyvalue></keyvalues>").getPath())));
		assertEquals("true", params.valueForKey("hide_maps"));
	}

	@Test
	public void aLoaderReportsLoadedOrError() throws Exception {
		File dir = Files.createTempDirectory("events").toFile();
		File tours = write(dir, "tours.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tours><tour><id>7</id></tour></tours>");
		List<String> events = new ArrayList<>();
		ToursLoader loader = new ToursLoader();
		loader.addEventListener(ToursLoader.Loaded, e -> events.add(e.type));
		loader.addEventListener(ToursLoader.Error, e -> events.add(e.type));
		// Each load runs asynchronously and is awaited through its event; the missing file of the
		// second load fires Error, and the tours from the first load stay in place.
		loader.loadString("file://" + tours.getPath());
		RunningApp.waitFor("the tours", () -> events.size() == 1);
		loader.loadString("file://" + new File(dir, "missing.xml").getPath());
		RunningApp.waitFor("the error", () -> events.size() == 2);
		assertEquals(List.of(ToursLoader.Loaded, ToursLoader.Error), events);
		assertEquals(7, loader.toursOldToNew.get(0).tour_id);
	}

	@Test
	public void versionsManagerFetchesOnlyWhatIsNewer() throws Exception {
		File remote = Files.createTempDirectory("remote").toFile();
		write(remote, "versions.xml", "<versions><file name=\"results/standings.xml\" version=\"2\"/></versions>");
		write(remote, "results/standings.xml", "<results version=\"2\"/>");
		DataServer server = DataServer.start(remote, 0);
		// A fresh documents folder ensures no local copy exists before the first request.
		NetUtils.PLATFORM_DOCUMENTS = Files.createTempDirectory("documents").toFile().getPath() + "/";
		VersionsManager versions = new VersionsManager();
		versions.localRoot = "tours/1/xml/";
		versions.remoteRoot = server.getBaseUrl();
		List<String> events = new ArrayList<>();
		versions.addEventListener("VersionsManager_Loaded", e -> events.add(e.type));
		// Fetches the remote versions list; the Loaded event marks when it is known.
		versions.load();
		RunningApp.waitFor("the versions", () -> !events.isEmpty());

		String url = server.getBaseUrl() + "results/standings.xml";
		String local = "file://" + NetUtils.PLATFORM_DOCUMENTS + "tours/1/xml/results/standings.xml";
		// Before any request the local version is 0; urlForString then downloads the listed file
		// and returns its local file URL, after which the local version matches the remote 2.
		assertEquals(0, versions.getLocalVersionForURL(url));
		assertEquals(local, versions.urlForString(url, 5, 5, false));
		assertEquals(2, versions.getLocalVersionForURL(url));
		// a current copy is used without asking the server
		server.stop();
		assertEquals(local, versions.urlForString(url, 5, 5, false));
		// a file the versions don't list is the loader's to fetch
		assertEquals(null, versions.urlForString(server.getBaseUrl() + "live/gps.xml", 5, 5, false));
	}
}
