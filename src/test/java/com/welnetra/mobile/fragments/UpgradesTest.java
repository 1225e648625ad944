/*
 * Drives the upgrades screen end to end in a started app. The race params are served with the
 * partner flag before the app starts. The test then opens the page by link, checks which offers
 * are listed, taps PRO and expects a no-purchase dialog. Finally it redeems a code through the
 * partner dialog and waits for the refusal. The running app sits in one field so the teardown can
 * stop it even when an assertion fails.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torrerel.app.RunningApp;
import com.torrerel.app.SampleParams;
import com.torrerel.app.ShownDialogs;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.RedeemCodeDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Upgrades (more/upgrades) for a user who has bought nothing: the TEAM and PRO offers without a
 * store price, since the billing client reaches no store here (BASIC is offered only with a price);
 * buying finds no product; a partner code goes to the coupon service, which refuses it, and the
 * user stays unpaid. The race's params turn the partner button on (showOutsideButton).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class UpgradesTest {
	/**
	 * Set only once start returns; it stays null if the test fails before that, which is why
	 * tearDown checks it.
	 */
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void upgradesOfferTeamAndProAndRefuseAPartnerCode() throws Exception {
		// Served before start, so the flag is already in the params when the app first reads them.
		SampleParams.serveWith("showOutsideButton", "true");
		app = RunningApp.start();
		// Clears any dialog raised during start-up, so the later lookups by text and by last-shown
		// dialog see only what the taps open.
		ShownDialogs.dismissAll();

		app.openLink("more/upgrades");
		app.waitFor("the upgrades page", () -> app.shows("Upgrade to follow every race live."));
		assertTrue(app.visibleTexts().contains("TEAM adds live video, fantasy cycling, chat and the Time Machine to everything in PRO."));
		assertTrue(app.visibleTexts().contains("PRO adds live race coverage to everything in BASIC."));
		assertFalse(app.shows("BASIC gives you"));
		assertTrue(app.shows("Restore purchase"));

		button("PRO").performClick();
		app.settle();
		assertNotNull(ShownDialogs.reading("No purchase was found for this account."));
		ShownDialogs.dismissAll();

		button("Partner Login").performClick();
		app.settle();
		// The partner tap opens a new dialog on top, so the last entry of the shown list is taken;
		// the instanceof check guards that assumption.
		Dialog codeDialog = ShownDialogs.showing().get(ShownDialogs.showing().size() - 1);
		assertTrue(codeDialog instanceof RedeemCodeDialog);
		((EditText) codeDialog.findViewById(R.id.code)).setText("VALLEYS24");
		codeDialog.findViewById(R.id.buttonRedeem).performClick();
		// The coupon service answers asynchronously, so the test polls for any dialog mentioning a
		// partner account before checking the exact wording.
		app.waitFor("the coupon service's answer", () -> ShownDialogs.reading("partner account") != null);
		assertNotNull(ShownDialogs.reading("Your partner account does not include an upgrade."));
		// The refusal leaves the purchase state as it was: the user still has to buy, and the
		// status stays 1.
		assertTrue(Tracker.getInstance().userNeedsToBuySubscription());
		assertEquals(1, Tracker.getInstance().getSubscriptionPurchaseStatus());
	}

	/**
	 * Searches the whole activity window and fails the test, naming the title, when nothing
	 * matches, so callers can click the result directly.
	 */
	private Button button(String title) {
		Button found = button(app.activity.getWindow().getDecorView(), title);
		assertNotNull("no button " + title, found);
		return found;
	}

	/**
	 * Depth-first search that skips any view not shown, together with its whole subtree, and
	 * returns the first Button whose text equals the title exactly, trying children in index
	 * order. For example, a hidden container holding a PRO button yields null for that branch, and
	 * the search moves on to the next sibling.
	 */
	private static Button button(View view, String title) {
		if (!view.isShown())
			return null;
		if (view instanceof Button && ((Button) view).getText().toString().equals(title))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), title);
				if (found != null)
					return found;
			}
		return null;
	}
}
