package com.welnetra.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

/**
 * This class is the list adapter
 * for the tabbed teams/riders view
 * (one element in the list, per team).
 * 
 *
 */
public class TeamArrayAdapter extends BaseArrayAdapter<Team>
{
	/**
	 * Set once in the constructor. It decides jersey versus flag in getImage.
	 */
	protected boolean useJerseys;

	/**
	 * Constructor.
	 * 
	 * @param context Context reference.
	 * @param contentArray List of content objects.
	 * @param useJerseys If true, team jerseys are shown, otherwise nationality flags.
	 */
	public TeamArrayAdapter(Context context, List<Team> contentArray, boolean useJerseys)
	{
		super(context, contentArray);
		this.useJerseys = useJerseys;
	}

	/**
	 * Returns the value to be displayed in the text view within the list.
	 * Override to define to customize.
	 *
	 * @param tm Team from which to extract string.
	 * @return String value for this selection.
	 */
	@Override
	public String getTitle(Team tm)
	{
		return tm.name;
	} 

	/**
	 * Returns the value to be displayed in the subtitle view within the list.
	 * Override to customize.
	 *
	 * @param tm Team from which to extract string.
	 * @return String value for this selection.
	 */
	@Override
	public String getSubtitle(Team tm)
	{
		//----- Nationality, appended with team code
		return StringUtils.appendWithDot(tm.nationality, tm.code);
	} 
	
	/**
	 * Returns the background color to display for the team.
	 * 
	 * @param tm Team for flags.
	 * @param original Original color, returned when no highlighting applies.
	 * @return Color to be displayed, highlighting favorite and fantasy teams.
	 */
	public static int getBackgroundColorForTeam(Team tm, int original)
	{
		// Colors apply only when favorite highlighting is enabled. Fantasy takes precedence over
		// favorite, so a team that is both gets the fantasy color.
		if (Tracker.getInstance().getHighlightFavoriteRiders())
		{
			if (tm.isMyFantasyTeam)
			{
				return ResourceUtils.getColor(R.color.fantasy_rider_color);
			}
			else if (tm.getFavorite())
			{
				return ResourceUtils.getColor(R.color.favorite_rider_color);
			}
		}

		return original;
	}

	/**
	 * Returns the background color to display for the team.
	 * 
	 * @param tm Team for flags.
	 * @return Color to be displayed, highlighting favorite and fantasy teams.
	 */
	@Override
	public int getBackgroundColor(Team tm)
	{
		// The base color is passed through unchanged when no highlighting applies.
		int original = super.getBackgroundColor(tm);
		
		return getBackgroundColorForTeam(tm, original);
	}

	/**
	 * Returns the icon/image to display in the list dialog.
	 * 
	 * @param tm Team for flags.
	 * @param useJerseys If true, use the team jersey instead of the nationality flag.
	 * @return Drawable to be displayed, using the team whether to toggle favorite stars and/or fantasy team jersey.
	 */
	public static Drawable getImageForTeam(Team tm, Boolean useJerseys)
	{
		Drawable retval = null;

		// With highlighting on, favorite and fantasy state is carried by the row color from
		// getBackgroundColorForTeam, so the icon stays the plain jersey or flag.
		if (Tracker.getInstance().getHighlightFavoriteRiders())
		{
			if (useJerseys)
			{
				retval = ImageHelper.imageForTeam(tm);
			}
			else
			{
				retval = ImageHelper.imageForNationality(tm.nationalityCode);
			}
		}
		else
		{
			//----- Starred, fantasy
			if (tm.getFavorite() && tm.isMyFantasyTeam)
			{
				retval = ResourceUtils.getResourceDrawable(R.drawable.greenstar);
			}
			//----- Starred, not fantasy
			else if (tm.getFavorite())
			{
				retval = ResourceUtils.getResourceDrawable(R.drawable.goldstar);	
			}
			//----- Not starred, fantasy
			else if (tm.isMyFantasyTeam)
			{
				retval = ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);	
			}
			//Jersey or flags?
			else if (useJerseys)
			{
				retval = ImageHelper.imageForTeam(tm);				
			}
			else
			{
				retval = ImageHelper.imageForNationality(tm.nationalityCode);				
			}
		}
		
		return retval;
	}
	
	/**
	 * Returns the icon/image to display in the list dialog.
	 * 
	 * @param tm Team for flags.
	 * @return Drawable to be displayed, using the team whether to toggle favorite stars and/or fantasy team jersey.
	 */
	@Override
	public Drawable getImage(Team tm)
	{
		return getImageForTeam(tm, useJerseys);
	} 
	
	/**
	 * For subsetting the adapter based 
	 * on a user-entered search string.
	 * 
	 * @param obj Team object to check for inclusion.
	 * @param searchStr Input search string to match.
	 * @return True if this team should be visible based on search string.
	 */
	@Override
	protected boolean includeItemInSearch(Team obj, String searchStr)
	{
		return obj.includeInSearch(searchStr);
	}

	/**
	 * Teams list shows no index.
	 * 
	 * @param obj Any object/type.
	 * @return Null.
	 */
	@Override
	public String getIndex(Team obj) 
	{
		// Returning null gives the teams list no index.
		return null;
	}

	/**
	 * Teams list shows no side text.
	 * 
	 * @param obj Any object/type.
	 * @return Null.
	 */
	@Override
	public String getValue(Team obj) 
	{
		// Returning null gives rows no side text.
		return null;
	}
}
