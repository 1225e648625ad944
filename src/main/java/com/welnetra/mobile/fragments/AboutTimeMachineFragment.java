/*
 * Shows the bundled time machine page and intercepts its links: any URL containing "timemachine"
 * switches the application to tour tdf2024 and navigates to a fixed path inside it.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.webkit.WebView;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;

public class AboutTimeMachineFragment extends WebViewFragment {
	
	public static int tdf2024 = 978;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.more_page_about_time_machine);
		
		setData("bundle://extras/timemachine.html?accent_color=accent_color_value&dark_mode=dark_mode_value");
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Other URLs return false, so they are not handled here.
		if (url.contains("timemachine")) {
			BaseApplication.getInstance().switchToTourAndNavigateToPath(tdf2024, "timemachine/stage/4/km/100");
			return true;		
		}
		else return false;
	}
	
}
