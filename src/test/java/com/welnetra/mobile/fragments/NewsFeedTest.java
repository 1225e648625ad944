/*
 * Checks one news feed on three screens: the News tab's web view, filled with generated HTML, then
 * Home's news rows, then More's cycling news. On the first two, opening an item is checked through
 * the started-activity queue, which is cleared first so only the item's intent is read. The page
 * URL both intents must carry is built once from the test server's base URL.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The news feed from the RSS file on the data server: Home's news rows, the News tab's page and
 * More's cycling news; an item opens its page (in the browser, as news is set to do by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class NewsFeedTest {
	/**
	 * FIRST must come before SECOND on the News page; both titles are also looked for as Home's
	 * rows.
	 */
	private static final String FIRST = "Rojas and Hendriks in front on the road to Lac-Bleu";
	private static final String SECOND = "Dahl takes the lead in Valmont";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void newsItemsShowAndOpenTheirPages() throws Exception {
		app = RunningApp.start();
		// One trailing slash is removed from the base URL before the item's path is appended.
		String page = app.server.getBaseUrl().replaceAll("/$", "") + "/news/stage2-break.html";

		app.tapTab("News");
		// shownHtml gives "" until the web view has been handed data, so this polls until the
		// feed's HTML arrives.
		app.waitFor("the news page", () -> shownHtml().contains(FIRST));
		String html = shownHtml();
		// If SECOND were missing its index would be -1, so this fails too, not only on a wrong
		// order.
		assertTrue(html.indexOf(FIRST) < html.indexOf(SECOND));
		assertTrue(html.contains("Two riders went clear early on stage 2"));
		WebView web = RunningApp.shownWebView(app.activity.getWindow().getDecorView());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Calling the client's override hook directly: true means the app handled the URL itself
		// instead of loading it in the web view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
		assertEquals(page, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		app.tapTab("Home");
		app.waitFor("Home's news", () -> app.shows(FIRST));
		assertTrue(app.shows(SECOND));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		app.tap(FIRST);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(page, opened.getDataString());

		app.openLink("more/cycling_news");
		assertTrue(app.shows("Cycling News"));
		app.waitFor("More's cycling news", () -> shownHtml().contains(SECOND));
	}

	/**
	 * Reads the data of the last loadDataWithBaseURL call recorded by Robolectric; with no shown
	 * web view, or no such call yet, it gives "".
	 */
	private String shownHtml() {
		WebView web = RunningApp.shownWebView(app.activity.getWindow().getDecorView());
		if (web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null)
			return "";
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
