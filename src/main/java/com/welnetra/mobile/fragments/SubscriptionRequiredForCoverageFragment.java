/*
 * Shows a centred message about unavailable live coverage. StringHelper builds the text from the
 * Tracker's current tour each time the content view is created.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;

public class SubscriptionRequiredForCoverageFragment extends CenteredMessageFragment {

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateContentView(inflater, container, savedInstanceState);
        setMessage(StringHelper.getEmptyTextForUnavailableLiveCoverage(Tracker.getInstance().tour));
        return v;
    }
}
