/*
 * Supplies the Cast framework configuration: media notifications and the expanded controller both
 * open ExpandedControlsActivity, and the receiver application id is taken from the tracker when it
 * provides one.
 */
package com.welnetra.mobile.activities;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.welnetra.mobile.model.Tracker;

import java.util.List;

public class MyCastOptionsProvider implements OptionsProvider {

	 @Override
	 public CastOptions getCastOptions(Context context) {
	
		 // The notification's target activity and the expanded controller activity are the same
		 // class.
		 NotificationOptions notificationOptions = new NotificationOptions.Builder()
		 .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
		 .build();

		 CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
		 .setNotificationOptions(notificationOptions)
		 .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
		 .build();

		 // default media receiver, unless the tracker supplies its own receiver application id
		 String applicationID = "CC1AD845";
		 // A null or empty tracker value keeps the default id; any non-empty string replaces it.
		 if (Tracker.getInstance().castMediaReceiverApplicationID != null && Tracker.getInstance().castMediaReceiverApplicationID.length() > 0)
			 applicationID = Tracker.getInstance().castMediaReceiverApplicationID;
		 
		 CastOptions castOptions = new CastOptions.Builder()
		 .setReceiverApplicationId(applicationID)
		.setCastMediaOptions(mediaOptions)
		.build();

		 return castOptions;
	 }

	 @Override
	 public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		 return null;	// no additional session providers
	 }
	}
