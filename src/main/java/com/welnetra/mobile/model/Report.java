package com.welnetra.mobile.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * A text report for a stage. A report whose type is Summary is the stage recap; any other is an
 * interview.
 */
public class Report implements Timestamped
{
	public static final String Summary = "summary";
	
	public long report_id;
	public long timestamp;
	public Date date;
	public String title;
	public String text;
	public String type;
	
	@Override
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public static class Reports
	{
		long version;
		ArrayList<Report> reports = new ArrayList<Report>();		// Visible at the replay time
		ArrayList<Report> allReports = new ArrayList<Report>();		// In order reports were received from server
		
		public void clear()
		{
			allReports.clear();
			reports.clear();
			version = 0;
		}
		
		/**
		 * Copies only allReports and version; the visible list is left unchanged.
		 */
		public void useData(Reports other)
		{
			allReports.clear();
			allReports.addAll(other.allReports);
			version = other.version;
		}
	}
}
