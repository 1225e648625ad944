package com.torrerel.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the app comes up on the sample data to its tabs; a link given as -Dapp.link is then
 * opened; the screen is printed as text and written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void startsToItsTabs() throws Exception {
		app = RunningApp.start();
		String link = System.getProperty("app.link", "");
		if (link.contains("/app/"))
			link = link.substring(link.indexOf("/app/") + "/app/".length());
		if (!link.isEmpty())
			app.openLink(link);
		app.settle();

		System.out.println("---- " + app.activity.getTitle() + " ----");
		for (String text : app.visibleTexts())
			System.out.println(text);
		app.screenshot(new File("target/screen.png"), 720, 1280);

		assertTrue(app.tabs().getTabCount() > 1);
	}
}
