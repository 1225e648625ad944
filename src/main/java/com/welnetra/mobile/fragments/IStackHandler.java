/*
 * Contract for a fragment back stack: push, pop one or all, and check whether going back is
 * possible.
 */
package com.welnetra.mobile.fragments;

import androidx.fragment.app.Fragment;

public interface IStackHandler {
	void pushFragment(Fragment fragment);
	boolean canGoBack();
	void popFragment();
	void popAllFragments();
	void selectedWhenSelected();
}
