/*
 * Receives Firebase Cloud Messaging callbacks. New tokens go to NotificationHelper. A data message
 * is split into its fields and, when at least one of message, tag or path is present, passed to
 * BaseApplication on the main thread.
 */
package com.welnetra.mobile.application;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welnetra.mobile.util.NotificationHelper;
import com.welnetra.mobile.util.TaskUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        NotificationHelper.onNewToken(token);
    }    
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

		final String tag;
		final String message;
		final String path;
		final String detail; 
		final long tour_id;
				
        tag = remoteMessage.getData().get("tag");
        message = remoteMessage.getData().get("message");
        path = remoteMessage.getData().get("path");       
        detail = remoteMessage.getData().get("detail");  
        tour_id = getTourID(remoteMessage.getData().get("tour_id"));

        if (message != null || tag != null || path!= null) {
			// Switches to the main thread for the application callback; the local values are final
			// so the anonymous task can capture them.
			TaskUtils.runTaskInMainThread( new TaskUtils.ITask() {
				@Override
				public void run() {
					BaseApplication.getInstance().notificationReceived(message, tag, path, detail, tour_id, true);
				}		
			});
        }
    }
    
    /**
     * Returns 0 for a null, empty or unparsable tour_id.
     */
    private long getTourID(String tourID) {
    	try {
    		if (tourID != null && tourID.length() > 0) {
    			return Long.parseLong(tourID);
    		}
    	} catch (Exception e) {}
    	
    	return 0;
    }
}
