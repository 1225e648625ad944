/*
 * Shows a centered message saying that data replay needs the Mega tier, with a pointer to the
 * upgrades appended to that text.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;

public class SubscriptionRequiredForMegaTimeMachineFragment extends CenteredMessageFragment {

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateContentView(inflater, container, savedInstanceState);
		
		// The message is set after the superclass has built the root view, and that root view is
		// returned unchanged.
		setMessage(StringHelper.appendSeeWelneTraUpgrades(ResourceUtils.getResourceString(R.string.data_replay_requires_mega)));
		 
		return rootView;
	}

}
