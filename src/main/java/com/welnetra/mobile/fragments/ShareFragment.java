/*
 * Shows a short description, a gap and one image button that asks BaseApplication to share the app
 * from the hosting activity.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;

public class ShareFragment extends ScrollingInfoFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set after super.onCreate so this value is not overwritten by the superclass during its
		// own setup.
		baseName = "ShareViewController";
	}

	@Override
	protected void addViews() {
		addTextView(R.string.share_description);
		
		addSpacer(15);

		addImageButton(R.drawable.share_share,true,new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity() is read when the button is clicked, so the share uses whichever
				// activity hosts the fragment at that moment.
				BaseApplication.getInstance().shareTheApp(getActivity());
			}
		});
	}


}
