package com.welnetra.mobile.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.android.gms.cast.framework.CastContext;
import com.torrerel.app.RunningApp;
import com.welnetra.mobile.fragments.BaseVideoFragment;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chromecast where the Cast framework cannot start (no Google Play services, as on this host): the
 * title bar drops its MediaRoute button, and videos see no cast session, so they play on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CastButtonTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void withoutCastTheTitleBarHasNoMediaRouteButton() throws Exception {
		app = RunningApp.start();
		try {
			CastContext.getSharedInstance(app.activity);
			fail("the Cast framework started");
		} catch (RuntimeException expected) {
		}

		assertNotNull(app.activity.getTitleBarView());
		assertNull(app.activity.getTitleBarView().findViewById(R.id.media_route_button));
		assertNull(app.activity.getMediaRouteButton());
		assertFalse(BaseVideoFragment.castIsConnected(app.activity));
	}
}
