/*
 * Shows a centered message explaining that routes are unavailable, using the shared empty-text
 * helper.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.util.StringHelper;

public class SubscriptionRequiredForRoutesFragment extends CenteredMessageFragment {

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateContentView(inflater, container, savedInstanceState);
		
		// Runs after the superclass has built the view, so the message goes onto the view that is
		// returned.
		setMessage(StringHelper.getEmptyTextForUnavailableRoutes());
		 
		return rootView;
	}

}
