package com.welnetra.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

/**
 * This class is the list adapter
 * for the tabbed stage group view
 * (one element in the list, per group).
 *
 */
public class RiderGroupArrayAdapter extends BaseArrayAdapter<RiderGroup>
{
    /**
     * Constructor.
     *
     * @param context      Context reference.
     * @param contentArray List of content objects.
     */
    public RiderGroupArrayAdapter(Context context, List<RiderGroup> contentArray)
    {
        // Rows inflate group_item_layout; getView looks up the group_item_* ids in it and skips
        // any that are missing.
        super(context, contentArray);
        viewResource = R.layout.group_item_layout;
    }

    /**
     * For subsetting the adapter based
     * on a user-entered search string.
     *
     * @param obj RiderGroup object to check for inclusion.
     * @param searchStr Input search string to match.
     * @return True if this group should be visible based on search string.
     */
    @Override
    protected boolean includeItemInSearch(RiderGroup obj, String searchStr)
    {
        boolean retval = false;

        // A group matches if any one of its riders matches the search. A group with no riders
        // never matches.
        for (Rider r : obj.riders)
        {
            if (r.includeInSearch(searchStr))
            {
                retval = true;
                break;
            }
        }

        return retval;
    }

    /**
     * Override of the standard array adapter method.
     * Use the default view inflater, but then get the other fields too.
     *
     * @param position The index to obtain the view which is displaying data at the specified position within the data set.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
     * @param parent The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = getView(parent, viewResource);

        // If no view could be obtained, a plain empty View is returned so the list is never handed
        // null.
        if (v != null)
        {
            RiderGroup grp = getItem(position);

            //----- Group Name
            TextView tv = (TextView)v.findViewById(R.id.group_item_name);
            if (tv != null)
            {
                tv.setText(grp.getFancyName());
            }

            //----- Group info
            tv = (TextView)v.findViewById(R.id.group_item_info);
            boolean sprinterExists = false;

            if (tv != null)
            {
                final boolean useDistance = true;
                final boolean useLastSprinted = true;
                final boolean showTimeBehind = true;

                String infoStr = StringHelper.subtitleForRiderGroup(grp, useDistance, useLastSprinted, showTimeBehind);
                tv.setText(infoStr);
                // The info line is hidden when the subtitle comes back empty.
                tv.setVisibility((tv.getText().length() > 0) ? View.VISIBLE : View.GONE);
                // Records whether the info line is showing, so the rider section knows whether the
                // row would otherwise be blank.
                sprinterExists = (tv.getVisibility() == View.VISIBLE);
            }

            //----- Rider list
            tv = (TextView)v.findViewById(R.id.group_item_riders);

            if (tv != null)
            {
                tv.setText(getRidersString(grp));
                tv.setVisibility((tv.getText().length() > 0) ? View.VISIBLE : View.GONE);
                // The "empty group" text appears only when both the info line and the rider list
                // are empty, so a row never shows no text at all.
                if ((tv.getVisibility() == View.GONE) && !sprinterExists)
                {
                    tv.setText(R.string.groups_empty_text);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            //----- Jersey images
            showImageIfIncluded(v, R.id.group_item_jersey_leader,   Sponsor.GCLeader,    grp.includesLeader());
            showImageIfIncluded(v, R.id.group_item_jersey_kom,      Sponsor.ClimbLeader, grp.includesKomLeader());
            showImageIfIncluded(v, R.id.group_item_jersey_sprint,   Sponsor.SprintLeader, grp.includesSprintLeader());
            showImageIfIncluded(v, R.id.group_item_jersey_points,   Sponsor.PointsLeader, grp.includesPointsLeader());
            showImageIfIncluded(v, R.id.group_item_jersey_young,    Sponsor.YoungLeader,  grp.includesYoungLeader());

            //----- Favorite rider star
            boolean hasFavorite = false;
            // The gold star shows if at least one rider is a favorite. A group with no riders
            // shows no star.
            for (Rider rider : grp.riders)
            {
                if (rider.getFavorite())
                {
                    hasFavorite = true;
                    break;
                }
            }
            showImageIfIncluded(v, R.id.group_item_jersey_goldstar, hasFavorite);

            //----- Fantasy rider star
            boolean hasFantasy = false;
            // The blue star shows if at least one rider is a fantasy rider.
            for (Rider rider : grp.riders)
            {
                if (rider.fantasy)
                {
                    hasFantasy = true;
                    break;
                }
            }
            showImageIfIncluded(v, R.id.group_item_jersey_bluestar, hasFantasy);
        }
        else
        {
            //----------------------------------------------------------------------------------------
            // If something unexpected prevented creation of the view, return a blank one here.
            //----------------------------------------------------------------------------------------
            v = new View(getContext());
        }

        return v;
    }

    /**
     * Optional method displays a leader image
     * for the given sponsor, if included in the list.
     *
     * @param parentView Parent view.
     * @param imageviewId Resource id of image view to be toggled.
     * @param sponsorname Name of sponsor, to determine image to include.
     * @param included Should this image be displayed?
     *
     */
    public void showImageIfIncluded(View parentView, int imageviewId, String sponsorname, boolean included)
    {
        View tmp = parentView.findViewById(imageviewId);

        // An id missing from the layout is skipped quietly.
        if (tmp != null)
        {
            try 
            {
                // If the image lookup fails or returns null, the layout's existing drawable stays.
                // Visibility below is still applied in either case.
                Drawable image = ImageHelper.imageForLeader(sponsorname);

                if (image != null)
                {
                    ((ImageView)tmp).setImageDrawable(image);
                }
            }
            catch (Exception e) { }

            tmp.setVisibility(included ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the given image view.
     *
     * @param parentView Parent view.
     * @param imageviewId Resource id of image view to be toggled.
     * @param included Should this image be displayed?
     *
     */
    public void showImageIfIncluded(View parentView, int imageviewId, boolean included)
    {
        View tmp = parentView.findViewById(imageviewId);

        if (tmp != null)
        {
            tmp.setVisibility(included ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Common method for getting a string identifier for the given rider.
     *
     * @param r Rider to display.
     * @param showBib Should we include bib number?
     * @return A string identifier for the given rider.
     */
    public String getRiderString(Rider r, Boolean showBib)
    {
        // When showBib is true, r.team must be non-null because its code goes into the string. The
        // result has the form "#<bib> <full name> (<team code>)".
        String retVal = r.fullName;

        if (showBib)
        {
            retVal = "#" + r.bib + " " + r.fullName + " (" + r.team.code + ")";
        }

        // timeGap is in milliseconds, so gaps under one second are left out. For example, 65000
        // adds " +" followed by the formatted time for 65 seconds.
        if (r.timeGap >= 1000)
        {
            retVal += (" +" + StringUtils.formatTimeFromMillis(r.timeGap));
        }

        return retVal;
    }

    /**
     * For the given stage group, returns a string
     * identifying the first N riders in the group
     * using getRiderString, followed by a count of the remaining riders.
     *
     * @param grp Group to display.
     * @return List of at most $maxRiderNames riders in the group.
     */
    public String getRidersString(RiderGroup grp)
    {
        // At most 10 rider names are listed. Riders beyond that are covered by the count line.
        int maxRiderNames = 10;
        Boolean showBib = true;
        int maxRidersToCheck = 5;

        String retVal = "";

        // The headline count is the larger of the listed riders and the reported count. For
        // example, 4 listed with 40 reported gives 40; 3 listed with 0 reported gives 3.
        long riderCount = Math.max(grp.riders.size(), grp.reportedRiderCount);

        if (riderCount == 0)
        {
            //This is not valuable information, let's not print it.
        }
        else if (grp.riders.size() == 1 && riderCount == 1)
        {
            //One in group, one listed.
            Rider r = grp.riders.get(0);

            // A lone listed rider who is no longer racing produces an empty string.
            if (r.isStillRacing())
            {
                retVal = getRiderString(r, showBib);
                if (grp.numRidersUnknown)
                {
                    retVal += (" " + StringUtils.getResourceString(R.string.groups_plus_additional_riders));
                }
            }
        }
        else
        {
            // For the peloton, only riders placed 1 to 5 are named; position 0 falls outside that
            // range. Other groups accept position 0 and up to the fixed upper bound.
            long minPosToShowSolo = grp.isPeloton() ? 1 : 0;
            long maxPosToShowSolo = grp.isPeloton() ? maxRidersToCheck : 665;

            //One or more in group, one or more listed.
            long additionalSoloRidersExcluded = 0;
            long listedSoloRiderCount = 0;
            //Add the given solos, ignore the rest.
            for (Rider rider : grp.riders)
			{
				//Riders no longer racing are skipped, but counted.
				if (!rider.isStillRacing())
				{
					// Riders who are out are left out of the count line, because they are
					// subtracted from riderCount below.
					++additionalSoloRidersExcluded;
					continue;
				}

                //-------------------------------------------------------------------
                // First, check whether this rider is the leader,
                // and if so, always show them regardless of position.
                //-------------------------------------------------------------------
                boolean alwaysInclude = (rider.position == 1) || (rider.komPosition == 1) || (rider.sprintPosition == 1);

                // A rider leading the overall, KOM or sprint standings is named even when outside
                // the position range.
                if ((listedSoloRiderCount < maxRiderNames) && (alwaysInclude ||
                        !((rider.position < minPosToShowSolo) || (rider.position > maxPosToShowSolo))))
                {
                    if (retVal.length() > 0)
                    {
                        retVal += "\n";
                    }

                    retVal += getRiderString(rider, showBib);
                    ++listedSoloRiderCount;
                }
			}

            // When the group size is unknown, no number is printed. The "plus additional" line is
            // added only if at least one name was listed.
            if (grp.numRidersUnknown)
            {
                if (retVal.length() > 0)
                {
                    retVal += ("\n" + ResourceUtils.getResourceString(R.string.groups_plus_additional_riders));
                }
            }
            else
            {
                //----- Put a line for the remaining riders.
                long remainingRidersCount = riderCount - listedSoloRiderCount - additionalSoloRidersExcluded;

                if (remainingRidersCount > 0)
                {
                    // With no names listed the string is still empty, so the count goes in without
                    // the "\n+ " prefix.
                    if (listedSoloRiderCount == 0)
                    {
                        if (remainingRidersCount == 1)
                        {
                            retVal += (ResourceUtils.getResourceString(R.string.groups_1_rider));
                        }
                        else
                        {
                            // "$COUNT$" in the resource text is replaced by the remaining count.
                            retVal += (ResourceUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", ("" + remainingRidersCount)));
                        }
                    }
                    else
                    {
                        if (remainingRidersCount == 1)
                        {
                            retVal += ("\n+ " + ResourceUtils.getResourceString(R.string.groups_1_rider));
                        }
                        else
                        {
                            retVal += ("\n+ " + ResourceUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", ("" + remainingRidersCount)));
                        }
                    }
                }
            }
        }

        return retVal;
    }
}
