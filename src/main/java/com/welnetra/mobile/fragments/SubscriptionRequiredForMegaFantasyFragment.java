/*
 * Shows a centred message for fantasy content, made of the fantasy_requires_mega string with the
 * upgrades note appended.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;

public class SubscriptionRequiredForMegaFantasyFragment extends CenteredMessageFragment {

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateContentView(inflater, container, savedInstanceState);
        // That string is used as is, with no $UPGRADE$ substitution.
        setMessage(StringHelper.appendSeeWelneTraUpgrades(ResourceUtils.getResourceString(
                R.string.fantasy_requires_mega)));
        return v;
    }
}
