/*
 * Shows a centred upgrade message for data using the shared data-upgrade string, with the upgrades
 * note appended by StringHelper.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;

public class SubscriptionRequiredForMegaDataFragment extends CenteredMessageFragment {

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateContentView(inflater, container, savedInstanceState);
        // The placeholder is always filled with TEAM; unlike the other data messages,
        // megaSubscriptionEnabled is not consulted.
        setMessage(StringHelper.appendSeeWelneTraUpgrades(ResourceUtils.getResourceString(
                R.string.subscription_data_requires_upgrade,
                "$UPGRADE$",
                "TEAM")));
        return v;
    }
}
