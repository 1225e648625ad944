/*
 * Checkbox screen for notification options. addViews loads the options and adds one checkbox per
 * option. Each click updates that option's tag in the loaded list, and onDestroy writes the whole
 * list back through NotificationHelper. addViews therefore has to run before any click or destroy.
 */
package com.welnetra.mobile.fragments;

import android.view.View;
import android.widget.CheckBox;

import com.welnetra.mobile.util.NotificationHelper;

import java.util.ArrayList;

public class NotificationOptionsFragment extends ScrollingInfoFragment {

    ArrayList<NotificationHelper.Option> options;

    @Override
    public void onDestroy() {
        NotificationHelper.setNotificationOptions(options);
        super.onDestroy();
    }

    @Override
    protected void addViews() {
        options = NotificationHelper.getNotificationOptions();
        for (final NotificationHelper.Option option: options) {
            addCheckbox(option.name, option.enabled, new View.OnClickListener() {
                public void onClick(View v) {
                    setTagEnabled(option.tag, ((CheckBox)v).isChecked());
                }
            });
        }
    }

    private void setTagEnabled(String tag, boolean enabled) {
        NotificationHelper.setTagEnabled(options, tag, enabled);
    }


}
