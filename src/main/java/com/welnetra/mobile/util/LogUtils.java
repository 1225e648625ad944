/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.welnetra.mobile.util;

import android.util.Log;

public class LogUtils
{
	
	static public void log(String message)
	{
		Log.d("Tour Tracker Log", message);
	}

}
