/*
 * Decides when to prompt the user to rate the app, keeping its progress in UserDefaults so it
 * spans launches. Each launched() call counts one launch. Once enough launches and days have
 * passed, and at least five days have gone by since the last prompt, it schedules askUser on the
 * main thread after a delay. askUser shows a four-item list dialog, and ListClickListener turns
 * the choice into a dispatched RateApplication event, a later retry date, a permanent stop, or
 * nothing. Listeners receive the events through the inherited EventDispatcher.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.content.DialogInterface;

import com.welnetra.mobile.application.IActivityProvider;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.Date;

public class Appirator extends EventDispatcher {

	private static final String SHARED_PREFERENCES_APPIRATOR_IS_DONE = "appirator_done";
	private static final String SHARED_PREFERENCES_APPIRATOR_LAUNCHES_REQUIRED = "appirator_launches";
	private static final String SHARED_PREFERENCES_APPIRATOR_TARGET_TIME = "appirator_target_time";

	private static final String SHARED_PREFERENCES_APPIRATOR_USER_ASK_TIME = "appirator_ask_time";

	public static String RateApplication = "Appirator_RateApplication";
	public static String EmailSupport = "Appirator_EmailSupport";

	/**
	 * With the defaults below, the prompt comes on the 10th launch or later, no sooner than 5 days
	 * after the first counted launch, and 2 minutes after launched(). daysToWaitForRetry is how
	 * far "later" pushes the target.
	 */
	public static int launchesRequired;
	public static int daysRequired;
	public static int daysToWaitForRetry;
	public static double minutesBeforeAsk;

	private IActivityProvider activityProvider;
	private ListClickListener listClickListener;
	/**
	 * Set while an ask is scheduled, so repeated launched() calls on this instance don't queue a
	 * second dialog.
	 */
	private boolean waitingToAskUser;

	static {
		launchesRequired = 10;
		daysRequired = 5;
		daysToWaitForRetry = 2;
		minutesBeforeAsk = 2.0;
	}

	public Appirator(IActivityProvider activityProvider) {
		super();

		listClickListener = new ListClickListener();

		this.activityProvider = activityProvider;
	}

	public void launched() {
        // In debug mode all the checks are skipped and the user is always asked.
        if (!sDebug) {
			UserDefaults userDefaults = UserDefaults.getInstance();

			if (userDefaults.getBoolean(SHARED_PREFERENCES_APPIRATOR_IS_DONE, false)) {
				return;
			}

			if (waitingToAskUser) {
				return;
			}

			// The target is fixed on the first counted launch; later launches leave it alone until
			// resetTime moves it.
			long target_time = userDefaults.getLong(SHARED_PREFERENCES_APPIRATOR_TARGET_TIME, 0);

			if (target_time == 0) {
				target_time = new Date().getTime() + Conversions.daysToMilliseconds(daysRequired);
				userDefaults.setLong(SHARED_PREFERENCES_APPIRATOR_TARGET_TIME, target_time);
			}

			// The counter keeps rising past launchesRequired and is never reset, so after the
			// first prompt only the time checks gate later ones.
			int launches = userDefaults.getInt(SHARED_PREFERENCES_APPIRATOR_LAUNCHES_REQUIRED, 0) + 1;
			userDefaults.setInt(SHARED_PREFERENCES_APPIRATOR_LAUNCHES_REQUIRED, launches);
			if (launches < launchesRequired) {
				return;
			}

			if (new Date().getTime() < target_time) {
				return;
			}

	        long userAskTime = userDefaults.getLong(SHARED_PREFERENCES_APPIRATOR_USER_ASK_TIME, 0);
	        if (userAskTime > 0) {
	            // Example: if the user was asked on day 0, the next prompt can come no earlier
	            // than day 5, whatever the target time says.
	            if (System.currentTimeMillis() < userAskTime + (5L * 24 * 60 * 60 * 1000)) {
	                // Only ask the user every five days.
	                return;
	            }
	        }

	        // The ask time is recorded when the prompt is scheduled, not when it is shown; askUser
	        // clears it if no activity is available.
	        userDefaults.setLong(SHARED_PREFERENCES_APPIRATOR_USER_ASK_TIME, System.currentTimeMillis());
        }

		waitingToAskUser = true;

		// Ask after a delay of minutesBeforeAsk.
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			@Override
			public void run() {
				askUser();
			}
		}, (long) (minutesBeforeAsk * 60.0 * 1000.0));
	}

	private void askUser() {
		Context activity = activityProvider.getActivity();

		waitingToAskUser = false;

		// With no activity to show the dialog in, clearing the ask time lets the next launch try
		// again without the five-day wait.
		if (activity == null) {
			UserDefaults.getInstance().setLong(SHARED_PREFERENCES_APPIRATOR_USER_ASK_TIME, 0);
			return;
		}

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		items.add(new BaseArrayAdapterItem(StringUtils.getResourceString(R.string.rate_app_yes_button)));
		items.add(new BaseArrayAdapterItem(StringUtils.getResourceString(R.string.rate_app_no_button)));
		items.add(new BaseArrayAdapterItem(StringUtils.getResourceString(R.string.rate_app_later_button)));
		items.add(new BaseArrayAdapterItem(StringUtils.getResourceString(R.string.rate_app_never_button)));

		// Item order must match the which values checked in ListClickListener: 0 rate, 1 no, 2
		// later, 3 never.
		Alert.showListDialog(activity, activity.getResources().getString(R.string.rate_app_prompt), items, listClickListener);
	}

	/**
	 * Pushes the target to now plus daysToWaitForRetry; with the defaults the five-day ask gap is
	 * longer, so the gap still decides when the next prompt comes.
	 */
	private void resetTime() {
		long target_time = new Date().getTime() + Conversions.daysToMilliseconds(daysToWaitForRetry);
		UserDefaults.getInstance().setLong(SHARED_PREFERENCES_APPIRATOR_TARGET_TIME, target_time);
	}

	private void neverAskAgain() {
		UserDefaults.getInstance().setBoolean(SHARED_PREFERENCES_APPIRATOR_IS_DONE, true);
	}

	/**
	 * Dispatches the event for a listener to act on, then marks the flow done so launched()
	 * returns early from then on outside debug mode.
	 */
	private void showRatingPage() {
		dispatchEvent(RateApplication);

		UserDefaults.getInstance().setBoolean(SHARED_PREFERENCES_APPIRATOR_IS_DONE, true);
	}

	private void createSupportEmail() {
		dispatchEvent(EmailSupport);

		UserDefaults.getInstance().setBoolean(SHARED_PREFERENCES_APPIRATOR_IS_DONE, true);
	}

    /**
     * When true, launched() skips every stored check and schedules a prompt on each call.
     */
    public static boolean sDebug;

	private class ListClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();

			// "No" leaves all stored state unchanged, so a prompt can follow after the five-day
			// gap; any index above 2 falls through to never-ask.
			if (which == 0) {
				showRatingPage();
			} else if (which == 1) {
				// "No" only closes the dialog.
			} else if (which == 2) {
				resetTime();
			} else {
				neverAskAgain();
			}
		}
	}
}
