package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;

/**
 * Commentary tab of the live screen: the plays of today's stage, or of the first stage before the
 * race starts.
 */
public class LivePlaysFragment extends PlaysFragment {

	public LivePlaysFragment() {
		setDefaultTitle(R.string.main_page_title_live);

		onlyReportPageViewOnce = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		useTodaysStageOrFirst(true);
	}

	@Override
	public void onDestroy() {
		// Undoes the true set in onCreate, before the base teardown runs.
		useTodaysStageOrFirst(false);
		super.onDestroy();
	}

}
