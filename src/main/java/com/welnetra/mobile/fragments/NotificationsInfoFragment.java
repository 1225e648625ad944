/*
 * Explains notifications and lists one checkbox per NotificationHelper option. Clicks change the
 * in-memory list, and onDestroy writes that list back.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.NotificationHelper;

import java.util.ArrayList;

public class NotificationsInfoFragment extends ScrollingInfoFragment {

    /**
     * This method is public, static and takes no arguments, so MoreFragment.classIsSupported can
     * call it by reflection to decide whether this screen is listed. The Tracker parameter
     * defaults to true.
     */
    public static boolean makeAvailableInMoreTab() {
        return Tracker.getInstance().getParamBooleanForKey("includeNotificationsAndroid", true);
    }

    ArrayList<NotificationHelper.Option> options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "NotificationViewController";
    }

    @Override
    public void onDestroy() {
        NotificationHelper.setNotificationOptions(options);
        super.onDestroy();
    }

    @Override
    protected void addViews() {
        addTextView(R.string.notification_info_description);
        addSpacer(20);

        addOptions();

        // The free-trial note appears only when notifications are not free for this user and the
        // user is on a free trial.
        if (!Tracker.getInstance().userCanSeeNotificationsFree && Tracker.getInstance().userUsingFreeTrial()) {
            addSpacer(20);
            addTextView(R.string.notification_info_free_trial);
        }
    }

    protected void addOptions() {
        options = NotificationHelper.getNotificationOptions();
        for (final NotificationHelper.Option option: options) {
            addCheckbox(option.name, option.enabled, new View.OnClickListener() {
                public void onClick(View v) {
                    setTagEnabled(option.tag, ((CheckBox) v).isChecked());
                }
            });
        }
    }

    private void setTagEnabled(String tag, boolean enabled) {
        NotificationHelper.setTagEnabled(options, tag, enabled);
    }
}
