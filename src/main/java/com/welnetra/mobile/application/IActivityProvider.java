package com.welnetra.mobile.application;

import android.app.Activity;

/**
 * Gives helpers that have no screen of their own the activity currently in front.
 */
public interface IActivityProvider {
	Activity getActivity();
}
