/*
 * Shows a centered message saying the stage is cancelled. The text is set right after the base
 * class builds the view that is returned.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;

public class StageCancelledFragment extends CenteredMessageFragment {
	
	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateContentView(inflater, container, savedInstanceState);
		
		this.setMessage(getString(R.string.stage_cancelled));
		
		return result;
	}
}
