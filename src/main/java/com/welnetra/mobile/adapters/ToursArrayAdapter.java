package com.welnetra.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

/**
 * This class is the list adapter
 * for the tour selection list.
 * 
 *
 */
 public class ToursArrayAdapter extends BaseArrayAdapter<Tour>
{
	/**
	 * These public flags are read on every getTitle, getImage and getValue call. A change applies
	 * to rows drawn after it.
	 */
	public boolean showTeamOrPro = true;
	public boolean showLiveOrNot = false;
 	public boolean hideYearInToursList = false;
 	public boolean useAdminNameInToursList = false;
 	public boolean hideFlagsInToursList = false;

	/**
	 * Constructor.<br/>
	 * 
	 * @param context Context  reference.
	 * @param contentArray List of tours.
	 */
	public ToursArrayAdapter(Context context, List<Tour> contentArray)
	{
		super(context, R.layout.dialog_item_layout, true, contentArray);
	}

	/**
	 * Returns the value to be displayed in the text view within the list.
	 * Override to define to customize.
	 *
	 * @param tour Tour from which to extract string.
	 * @return String value for this selection.
	 */
	@Override
	public String getTitle(Tour tour)
	{
		String retval = null;
		
		// Precedence: the admin name first, then the bare name, then the name with a four-digit
		// year prefix.
		if (this.useAdminNameInToursList)
		{
			retval = tour.adminName;
		}
		else if (hideYearInToursList)
		{
			retval = tour.name;
		}
		else
		{
			retval = StringUtils.formatDate(tour.date, "yyyy") + " " + tour.name;
		}
		
		return retval;
	} 

	/**
	 * Returns the value to be displayed in the subtitle view within the list.
	 * Override to customize.
	 *
	 * @param tour Tour from which to extract string.
	 * @return String value for this selection.
	 */
	@Override
	public String getSubtitle(Tour tour)
	{
		String retval = null;
		
		// A tour counts as a single day when it has one stage or its start and finish times are
		// equal. Otherwise the subtitle shows a range from date to finishTime.
		if (tour.numStages == 1 || tour.startTime == tour.finishTime)
		{
			//One-day race
			retval = StringUtils.formatDate(tour.date, R.string.formatter_month_date);
		}
		else
		{
			//Stage race
			retval = StringUtils.formatDate(tour.date, R.string.formatter_month_date) + " - " + StringUtils.formatDate(tour.finishTime, R.string.formatter_month_date);
		}
		
		return retval;
	} 

	/**
	 * Returns the icon/image to display in the list dialog.
	 * Defaults to country flag, but you can easily override.
	 * 
	 * @param tour Tour for flags.
	 * @return Flag drawable for the tour's nationality, or null if flags are hidden.
	 */
	@Override
	public Drawable getImage(Tour tour)
	{
		if (hideFlagsInToursList)
		{
			return null;
		}
		
		return ImageHelper.imageForNationality(tour.nationalityCode);
	} 

	@Override
	public String getValue(Tour entry)
	{
		// showTeamOrPro takes precedence. If showLiveOrNot is also set, tours without live
		// coverage get the fixed marker string in place of the tier name.
		if (showTeamOrPro)
		{
			if (showLiveOrNot && !entry.hasLiveCoverage)
			{
				return "\uD83C\uDFC1\uD83C\uDFC1";
			}
			else
			{
				// Bonus races show the team tier, free races show the free tier, and all others
				// show pro.
				return StringUtils.getResourceString(entry.isBonusRace() ? R.string.upgrade_name_team : (entry.isFreeRace() ? R.string.upgrade_name_free : R.string.upgrade_name_pro));
			}
		}
		
		if (showLiveOrNot)
		{
			// With only showLiveOrNot set, tours without live coverage get an empty string rather
			// than null.
			return (entry.hasLiveCoverage) ? StringUtils.getResourceString(R.string.select_race_live_coverage) : "";
		}
		
		// With neither flag set, there is no side text.
		return null;
	}
}
