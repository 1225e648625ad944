/*
 * Shows a centred upgrade message for data: the shared data-upgrade string, with $UPGRADE$ filled
 * by a tier list and the upgrades note appended. The text is rebuilt on each content view
 * creation.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;

public class SubscriptionRequiredForDataFragment extends CenteredMessageFragment {

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateContentView(inflater, container, savedInstanceState);
        // The placeholder gets PRO/TEAM when megaSubscriptionEnabled is true and PRO otherwise,
        // without the BASIC tier used for basic data.
        setMessage(StringHelper.appendSeeWelneTraUpgrades(ResourceUtils.getResourceString(
                R.string.subscription_data_requires_upgrade,
                "$UPGRADE$",
                Tracker.getInstance().megaSubscriptionEnabled() ? "PRO/TEAM" : "PRO")));
        return v;
    }
}
