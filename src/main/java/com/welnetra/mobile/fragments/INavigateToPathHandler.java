/*
 * Callback contract for an object that can navigate to a path given as a string.
 */
package com.welnetra.mobile.fragments;

public interface INavigateToPathHandler {
	void navigateToPath(String path);
}
