/*
 * Shows riders as list rows with a title, a bib subtitle, a time or points value and an image,
 * where public flags set by the caller pick which value and image appear. Favorite and fantasy
 * riders are marked either by background colour or by an icon, depending on the tracker's
 * highlight setting, so the two static helpers split that job between them.
 */
package com.welnetra.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

public class RiderArrayAdapter extends BaseArrayAdapter<Rider> {

	public Boolean showJerseys = false;
	public Boolean showFantasyPoints = false;
	public Boolean hideValues = false;
	public Boolean highlightFavorites = true;
	public boolean showNationality = false;
	public boolean showTeamName = true;
	/**
	 * Static, so it applies to every instance: when jerseys are shown, it picks the rider image
	 * instead of the team image.
	 */
	public static boolean ShowLeaderJerseysWhenShowingJerseys = true;

	public RiderArrayAdapter(Context context, List<Rider> data) {
		super(context, data);
	}

	public static int getBackgroundColorForRider(Rider rider, int defaultColor) {
		// Favorite and fantasy together beat either one alone; a rider with neither keeps
		// defaultColor, as does every rider when tracker highlighting is off.
		if (Tracker.getInstance().getHighlightFavoriteRiders()) {
			if (rider.getFavorite() && rider.fantasy) {
				return ResourceUtils.getColor(R.color.fantasy_favorite_rider_color);
			} else if (rider.getFavorite()) {
				return ResourceUtils.getColor(R.color.favorite_rider_color);
			} else if (rider.fantasy) {
				return ResourceUtils.getColor(R.color.fantasy_rider_color);
			}
		}
		return defaultColor;
	}
	
	@Override
	public int getBackgroundColor(Rider rider) {
		// The per-adapter highlightFavorites flag must also be on for the colour; otherwise the
		// base colour is used.
		if (highlightFavorites) {
			return getBackgroundColorForRider(rider, super.getBackgroundColor(rider));
		}
		return super.getBackgroundColor(rider);
	}
	
	@Override
	public String getTitle(Rider rider) {
		return rider.fullName;
	}

	@Override
	public String getIndex(Rider rider) {
		return null;
	}

	@Override
	public String getSubtitle(Rider rider) {
		return getSubtitleForRider(rider, showTeamName, showNationality);
	}

	@Override
	public String getValue(Rider rider) {
		String value = "";
		// Order matters: hideValues beats fantasy points, then position 0 gives null rather than
		// an empty string, DNF gives its label, and any other position shows the total time or
		// gap.
		if (hideValues) {
			value = "";
		} else if (showFantasyPoints) {
			value = StringUtils.formatPoints(rider.fantasyPoints, true, false);
		} else if (rider.position == 0) {
			value = null;
		} else if (rider.position == Rider.Position_DNF) {
			value = ResourceUtils.getResourceString(R.string.rider_list_dnf);
		} else {
			value = StringUtils.formatTimeOrGap(rider.totalTime, rider.timeGap);
		}
		return value;
	}

	@Override
	public Drawable getImage(Rider rider) {
		// With jerseys on, the static flag picks the rider or team image; otherwise
		// highlightFavorites routes to getImageForRider, and without it every rider gets a
		// nationality image.
		return (showJerseys ? (ShowLeaderJerseysWhenShowingJerseys ? ImageHelper.imageForRider(rider) : ImageHelper.imageForTeam(rider.team)) :
			highlightFavorites ? getImageForRider(rider) : ImageHelper.imageForNationality(rider.nationalityCode));
	}

	@Override
	protected boolean includeItemInSearch(Rider rider, String filter) {
		return rider.includeInSearch(filter);
	}

	public static Drawable getImageForRider(Rider rider) {
		// When the tracker highlights favourites by background colour, the icons are skipped and
		// the nationality image is used; the star and fantasy icons appear only when that colour
		// highlighting is off.
		if (Tracker.getInstance().getHighlightFavoriteRiders()) {
			return ImageHelper.imageForNationality(rider.nationalityCode);
		}
		if (rider.getFavorite() && rider.fantasy) {
			return ResourceUtils.getResourceDrawable(R.drawable.greenstar);
		} else if (rider.getFavorite()) {
			return ResourceUtils.getResourceDrawable(R.drawable.goldstar);
		} else if (rider.fantasy) {
			return ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);
		} else {
			return ImageHelper.imageForNationality(rider.nationalityCode);
		}
	}

	public static String getSubtitleForRider(Rider rider, boolean showTeam, boolean showNationality) {
		// Starts with the bib string and appends the nationality and then the team name with
		// appendWithDot, each only when asked.
		String result = StringHelper.riderBibString(rider);
		if (showNationality) {
			result = StringUtils.appendWithDot(result, rider.nationality);
		}
		if (showTeam) {
			result = StringUtils.appendWithDot(result, rider.team.name);
		}
		return result;
	}
}
