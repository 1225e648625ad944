/*
 * Opens the user guide by link, checks its rows and one bundled page, then follows Support to the
 * e-mail chooser and reads the send intent it wraps. Shown views are found by walking the
 * activity's decor view with shown and collect, and Robolectric shadows supply the web view's last
 * address and the next started activity.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.torrerel.app.RunningApp;
import com.torrerel.app.ShownDialogs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The help pages (more/user_guide): the guide's rows, a row opening its bundled page from the
 * expanded extras (src/main/extras), and Support writing an e-mail to the support address with the
 * app, build, device and race.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HelpPagesTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void userGuideOpensItsPagesAndSupportWritesAnEmail() throws Exception {
		app = RunningApp.start();
		ShownDialogs.dismissAll();

		app.openLink("more/user_guide");
		// The guide's rows appear only after loading, so the test waits for one of them before
		// reading the texts.
		app.waitFor("the user guide", () -> app.shows("Jersey Competitions"));
		List<String> texts = app.visibleTexts();
		// The rows are located from Cycling Terms, one text after the User Guide title, so texts
		// above the guide do not shift the comparison; if it were missing, indexOf gives -1, from
		// becomes -2 and subList throws.
		int from = texts.indexOf("Cycling Terms") - 1;
		assertEquals(Arrays.asList("User Guide", "Cycling Terms", "Jersey Competitions", "Support"), texts.subList(from, from + 4));

		app.tap("Jersey Competitions");
		// The first shown web view holds the page; String.valueOf turns a null address into the
		// text null, so the next assertion fails with it as its message.
		String url = String.valueOf(shadowOf(shown(WebView.class).get(0)).getLastLoadedUrl());
		assertTrue(url, url.startsWith("file:") && url.contains("/extras/jerseys.html?accent_color="));
		// The path of the file address is the expanded page on disk, whose folder the loop below
		// checks for its sibling pages.
		File page = new File(Uri.parse(url).getPath());
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("<h1>Jersey Competitions</h1>"));
		// every page the help, about and More screens open was expanded with it
		for (String name : new String[] {"help", "race_terms", "jerseys", "welnetra", "tos", "privacy", "new", "timemachine"})
			assertTrue(name, new File(page.getParentFile(), name + ".html").isFile());

		app.openLink("more/user_guide");
		app.tap("Support");
		assertTrue(app.shows("Questions or problems? Get in touch and we will be glad to help."));
		shown(ImageButton.class).get(0).performClick();
		// getNextStartedActivity returns the intent the Support button started, or null when none
		// was started.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("App support request", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body must end with the race's name in brackets.
		assertTrue(body, body.contains("Tour Tracker") && body.contains("Android ") && body.endsWith("(Tour of the Three Valleys)"));
	}

	/**
	 * Gathers every shown view of the type and fails the test when there is none, so callers can
	 * take index 0 without a check.
	 */
	private <T extends View> List<T> shown(Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(app.activity.getWindow().getDecorView(), type, found);
		assertTrue("nothing shown is a " + type.getSimpleName(), found.size() > 0);
		return found;
	}

	/**
	 * Depth first in child order; a hidden view cuts off its whole subtree, while a matching group
	 * is still searched, so matches nested inside it are added too.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (!view.isShown())
			return;
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}
}
