package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The branding and adverts are off for a user who has bought the TEAM upgrade (stored as bought,
 * as the purchase sets it): the advert area stays hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertsOffAfterPurchaseTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void teamUserSeesNoAdverts() throws Exception {
		RunningApp.settings().edit().putString("team_yearly_purchased", "true").commit();
		app = RunningApp.start();
		app.waitFor("the purchase to be read", () -> Tracker.getInstance().getSubscriptionPurchaseStatus() == 3);
		app.settle();

		assertTrue(Tracker.getInstance().megaSubscriptionPurchased());
		ViewGroup adverts = app.activity.getAdvertisementContainerView();
		assertEquals(View.GONE, adverts.getVisibility());
		assertFalse(app.activity.getAdvertisementSeparator().isShown());
	}
}
