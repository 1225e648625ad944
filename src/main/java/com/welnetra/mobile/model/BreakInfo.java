package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * One timed report of the race situation; breakInfo is an array-of-dictionaries info string.
 */
public class BreakInfo
{
	public long timestamp;
	public String breakInfo;
	
	public static class BreakInfos
	{
		long version;
		ArrayList<BreakInfo> breakInfos = new ArrayList<BreakInfo>();		// In order received from server
		
		public void clear()
		{
			breakInfos.clear();
			version = 0;
		}
		
		public void useDataFrom(BreakInfos other)
		{
			breakInfos.clear();
			breakInfos.addAll(other.breakInfos);
			version = other.version;
		}
	}
}
