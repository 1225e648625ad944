package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * The results at one intermediate time check of a time trial. Both lists start empty, never null.
 */
public class TimeTrialSplit
{
	public double distance;
	public ArrayList<TimeTrialResult> results = new ArrayList<TimeTrialResult>();
	// if time of day times are available, latest first
	public ArrayList<TimeTrialResult> recentResults = new ArrayList<TimeTrialResult>();
}
