/*
 * Reads a RemoteMessage from the launching intent's msg extra and finishes the activity when there
 * are no extras, no message, no notification in the message, or reading the body throws; otherwise
 * onCreate returns and the activity stays open.
 */
package com.welnetra.mobile.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;

public class NotificationActivity extends AppCompatActivity {

    private Activity context = null;

    // Checks the tapped notification's message and finishes if any part of it is missing
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            context.finish();
            return;
        }

        Object obj = extras.get("msg");
        // A null extra passes the cast and is caught by the null check below; a non-null extra of
        // another type fails the cast.
        RemoteMessage msg = (RemoteMessage) obj;
        if (msg == null) {
            context.finish();
            return;
        }

        RemoteMessage.Notification notification = msg.getNotification();
        if (notification == null) {
            context.finish();
            return;
        }

        try {
            notification.getBody();
        } catch (Exception e) {
            context.finish();
            return;
        }

        notification.getTitle();
    }
}
