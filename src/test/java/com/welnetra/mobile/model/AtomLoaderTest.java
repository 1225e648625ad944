/*
 * Feeds hand-built RSS files straight into AtomLoader.loadFromXMLWithData and inspects the items
 * it keeps, without any fetch over the network. Each test first calls start to set the query
 * string appended to links, then killAllRequests. That way only the parsed document reaches the
 * loader. The two helpers assemble the document from a build date and concatenated item elements.
 */
package com.welnetra.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welnetra.mobile.util.xml.XML;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The news feed's reading of an RSS document: which items are kept, their dates, links and
 * thumbnails, and when a reload replaces them.
 */
@RunWith(RobolectricTestRunner.class)
public class AtomLoaderTest {

	/**
	 * Writes the document to a temporary UTF-8 file and parses it with XML.fromFile, the form the
	 * loader takes; an empty build date still produces an empty lastBuildDate element.
	 */
	private static XML rss(String lastBuildDate, String items) throws Exception {
		File file = File.createTempFile("rss", ".xml");
		file.deleteOnExit();
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>News</title>"
				+ "<lastBuildDate>" + lastBuildDate + "</lastBuildDate>" + items + "</channel></rss>";
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return XML.fromFile(file.getPath());
	}

	/**
	 * Extra markup such as an enclosure or content:encoded goes after the link; title and
	 * description are inserted as given, so any entity must already be escaped.
	 */
	private static String item(String title, String description, String pubDate, String link, String extra) {
		return "<item><title>" + title + "</title><description>" + description + "</description><pubDate>" + pubDate
				+ "</pubDate><link>" + link + "</link>" + extra + "</item>";
	}

	@Test
	public void keepsTitledDescribedItemsWithTheirDatesLinksAndThumbnails() throws Exception {
		AtomLoader loader = new AtomLoader();
		// start sets the query string; the request for the (empty) address is dropped at once
		loader.start("", 300, "src=app");
		loader.killAllRequests();
		// Of the four items, the one with an empty description is dropped, leaving three in
		// document order.
		loader.loadFromXMLWithData(rss("Thu, 18 Jun 2026 12:00:00 GMT",
				item("Dahl &amp;amp; Martel", "Time trial", "Thu, 18 Jun 2026 11:55:00 GMT", "https://news.example/a.html",
						"<enclosure url=\"https://news.example/a.jpg\" type=\"image/jpeg\"/>")
				+ item("No description", "", "Thu, 18 Jun 2026 11:00:00 GMT", "https://news.example/b.html", "")
				+ item("Break", "Two riders clear", "Thu, 18 Jun 2026 13:55:00 +0200", "https://news.example/c.html?id=3",
						"<content:encoded><![CDATA[<p>Text</p><img src=\"https://news.example/c.jpg\"/>]]></content:encoded>")
				+ item("Plain", "No picture", "not a date", "https://news.example/d.html", "")), null);

		assertEquals(3, loader.items.size());
		AtomItem first = loader.items.get(0);
		// The title is written escaped twice; the XML parser undoes one level and one more level
		// is decoded after parsing, leaving a plain ampersand.
		assertEquals("Dahl & Martel", first.title);
		assertEquals(1781783700000L, first.timestamp);
		// The query string is joined with ? when the link has none, and with & when it already has
		// one, as the second item shows.
		assertEquals("https://news.example/a.html?src=app", first.linkWithQueryString);
		// Taken from the enclosure's url attribute.
		assertEquals("https://news.example/a.jpg", first.thumbnail);

		AtomItem second = loader.items.get(1);
		assertEquals("Break", second.title);
		// 13:55 at +0200 is 11:55 GMT
		assertEquals(1781783700000L, second.timestamp);
		assertEquals("https://news.example/c.html?id=3&src=app", second.linkWithQueryString);
		// With no enclosure, the thumbnail is the src of the first img inside content:encoded.
		assertEquals("https://news.example/c.jpg", second.thumbnail);

		AtomItem third = loader.items.get(2);
		// An unparsable pubDate keeps the item but leaves its timestamp at 0, and with neither
		// enclosure nor image the thumbnail stays null.
		assertEquals(0L, third.timestamp);
		assertNull(third.thumbnail);
	}

	@Test
	public void replacesItemsOnlyWhenTheBuildDateChanges() throws Exception {
		AtomLoader loader = new AtomLoader();
		loader.start("", 300, "");
		loader.killAllRequests();
		loader.loadFromXMLWithData(rss("Thu, 18 Jun 2026 12:00:00 GMT",
				item("First", "One", "Thu, 18 Jun 2026 11:55:00 GMT", "https://news.example/1.html", "")), null);

		// Same build date as the first load, so this document is ignored and the first item stays.
		loader.loadFromXMLWithData(rss("Thu, 18 Jun 2026 12:00:00 GMT",
				item("Second", "Two", "Thu, 18 Jun 2026 12:05:00 GMT", "https://news.example/2.html", "")), null);
		assertEquals(1, loader.items.size());
		assertEquals("First", loader.items.get(0).title);
		assertEquals("https://news.example/1.html", loader.items.get(0).linkWithQueryString);

		// A new build date replaces the list rather than adding to it, so one item remains.
		loader.loadFromXMLWithData(rss("Thu, 18 Jun 2026 12:10:00 GMT",
				item("Second", "Two", "Thu, 18 Jun 2026 12:05:00 GMT", "https://news.example/2.html", "")), null);
		assertEquals(1, loader.items.size());
		assertEquals("Second", loader.items.get(0).title);

		// a feed without a build date is read again on every reload
		loader.loadFromXMLWithData(rss("",
				item("Third", "Three", "Thu, 18 Jun 2026 12:15:00 GMT", "https://news.example/3.html", "")), null);
		loader.loadFromXMLWithData(rss("",
				item("Fourth", "Four", "Thu, 18 Jun 2026 12:20:00 GMT", "https://news.example/4.html", "")), null);
		assertEquals("Fourth", loader.items.get(0).title);
	}

	@Test
	public void readsTheFeedsEnglishDatesOnADeviceInAnotherLanguage() throws Exception {
		// Saved here and restored in finally so the changed default locale cannot leak into other
		// tests in the same JVM.
		Locale deviceLocale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			AtomLoader loader = new AtomLoader();
			loader.start("", 300, "");
			loader.killAllRequests();
			loader.loadFromXMLWithData(rss("Thu, 18 Jun 2026 12:00:00 GMT",
					item("First", "One", "Thu, 18 Jun 2026 11:55:00 GMT", "https://news.example/1.html", "")), null);
			// Same value as under the test's usual locale: the English day and month names still
			// parse with a German default.
			assertEquals(1781783700000L, loader.items.get(0).timestamp);
		} finally {
			Locale.setDefault(deviceLocale);
		}
	}
}
