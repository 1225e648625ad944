/*
 * Builds a scrolling support page with two sections. The first is a contact section whose button
 * either opens a configured support URL or starts a support email. The second is a rating section
 * whose button opens the rating page.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;

public class SupportFragment extends ScrollingInfoFragment {
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// The base name is set to this value as it stands.
		baseName = "ShareViewController";
	}
	
	@Override
	protected void addViews() {
		final String url = getResourceString(R.string.support_url);
		
		// A non-empty support_url resource gives a button that opens that URL. An empty one falls
		// back to a mail button that composes a support email. Both branches show the same
		// description and spacer.
		if(url.length() > 0) {
			addTextView(R.string.support_description);
			addSpacer(15);
			addImageButton(R.drawable.share_share, true, new View.OnClickListener() {
	            public void onClick(View v) {
	            	BaseApplication.getInstance().navigateToURL(url);
	            }
	        });
		}
		else {
			addTextView(R.string.support_description);
			addSpacer(15);
			addImageButton(R.drawable.share_mail, true, new View.OnClickListener() {
	            public void onClick(View v) {
	            	BaseApplication.getInstance().sendSupportEmail(SupportFragment.this.getActivity());
	            }
	        });
		}
		
		// The rating section is added in every case, after whichever contact button was chosen.
		addSpacer(15);
		addTextView(R.string.rate_description);
		addSpacer(15);
		addImageButton(R.drawable.share_play, true, new View.OnClickListener() {
            public void onClick(View v) {
            	BaseApplication.getInstance().showRatingPage(SupportFragment.this.getActivity());
            }
        });
	}
}
