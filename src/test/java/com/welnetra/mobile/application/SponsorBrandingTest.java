/*
 * Starts the app with no stored purchase and waits until the advert container is shown and holds
 * the view brandingImage picks. It then compares that image's bitmap size with the
 * default_branding_portrait resource and checks that the separator is shown. After a further
 * settle it checks that the container is still shown.
 */
package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sponsor branding for a user who has bought nothing: below the tabs' pages the advert area shows
 * the app's default branding (the default_branding_portrait drawable in portrait), and keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorBrandingTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void unpaidUserSeesTheDefaultBranding() throws Exception {
		app = RunningApp.start();
		ViewGroup adverts = app.activity.getAdvertisementContainerView();
		app.waitFor("the branding", () -> adverts.isShown() && brandingImage(adverts) != null);

		assertTrue(Tracker.getInstance().userNeedsToBuySubscription());
		Bitmap shown = ((BitmapDrawable) brandingImage(adverts).getDrawable()).getBitmap();
		Bitmap branding = ((BitmapDrawable) ResourceUtils.getResourceDrawable("default_branding_portrait")).getBitmap();
		// Only width and height are compared, not pixels, so any bitmap of the resource's size
		// passes.
		assertEquals(branding.getWidth(), shown.getWidth());
		assertEquals(branding.getHeight(), shown.getHeight());
		assertTrue(app.activity.getAdvertisementSeparator().isShown());

		app.settle();
		assertTrue(adverts.isShown());
	}

	/**
	 * Views with an id are skipped, as is an ImageView still without a drawable, so null comes
	 * back until the branding image is in place; the wait in the test depends on that.
	 */
	private static ImageView brandingImage(ViewGroup adverts) {
		for (int i = 0; i < adverts.getChildCount(); i++) {
			View child = adverts.getChildAt(i);
			if (child instanceof ImageView && child.getId() == View.NO_ID && ((ImageView) child).getDrawable() != null)
				return (ImageView) child;
		}
		return null;
	}
}
