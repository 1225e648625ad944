/*
 * A Play record with timestamp, distance, text and media fields, exposed through Timestamped.
 * Plays keeps received plays in two lists, together with a version number.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;
import java.util.Date;

public class Play implements Timestamped
{
	public long play_id;
	public long timestamp;
	public double distanceToGo;
	public String comment;
	public String videoURL;
	public String imageURL;
	public Date date;
	public String title;
	public String breakInfo;
	
	@Override
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public static class Plays
	{
		ArrayList<Play> plays = new ArrayList<Play>();			// Sorted
		ArrayList<Play> allPlays = new ArrayList<Play>();		// In order plays were received from server
		long version = 0;
		
		public void clear()
		{
			allPlays.clear();
			plays.clear();
			version = 0;
		}
		/**
		 * Copies the allPlays references and the version, but leaves the sorted plays list as it
		 * was; the Play objects are shared, not cloned.
		 */
		public void useDataFrom(Plays other)
		{
			allPlays.clear();
			allPlays.addAll(other.allPlays);
			version = other.version;
		}
	}
}
