package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torrerel.app.RunningApp;
import com.torrerel.app.SampleParams;
import com.torrerel.app.ShownDialogs;
import com.welnetra.mobile.views.TitleBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A phone whose country (FR, looked up before) is in a sponsor region of the params
 * (sponsors_info) shows the region's title-bar icons from the sponsor images on the server, and the
 * left icon opens the params' left-button page in the about view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SponsorIconsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void regionIconsShowAndTheLeftOneOpensItsPage() throws Exception {
		RunningApp.settings().edit().putString("countryCode", "FR").commit();
		SampleParams.serveWith("sponsors_info", "key|fr|codes|BE,FR", "left_button_title_android", "Our sponsor",
				"left_button_url_android", "{{server}}/social/index.html");
		app = RunningApp.start();
		TitleBarView bar = app.activity.getTitleBarView();
		app.waitFor("the sponsor icons", () -> bar.getLeftButton().isShown() && colour(bar.getLeftButton()) != 0
				&& colour(bar.getRightButton()) != 0);

		assertEquals(0xFF6A1B9A, colour(bar.getLeftButton()));
		assertEquals(0xFFF9A825, colour(bar.getRightButton()));

		bar.getLeftButton().performClick();
		app.settle();
		Dialog page = ShownDialogs.reading("Our sponsor");
		assertNotNull(page);
		assertEquals(app.server.getBaseUrl().replaceAll("/$", "") + "/social/index.html",
				shadowOf(RunningApp.shownWebView(page.getWindow().getDecorView())).getLastLoadedUrl());
	}

	/** The colour at the left edge, half-way down, of the icon's image; 0 while it has none. */
	private static int colour(ImageView icon) {
		if (!(icon.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap image = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		return image.getPixel(2, image.getHeight() / 2);
	}
}
