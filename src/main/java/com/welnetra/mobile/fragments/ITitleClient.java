package com.welnetra.mobile.fragments;

/**
 * Lets the screen that pushes this one set its title.
 */
public interface ITitleClient {
	void setTitle(String title);
}
