/*
 * Shows a list of Result rows for riders or teams, building a new ResultArrayAdapter from a copy
 * of the results each time update runs. setResults stores the list and calls update, which also
 * checks whether any row has a standings change, picks the detail screen from the first row, and
 * sets up the search bar and the empty text. Tour and Tracker events are registered in onCreate
 * through addUpdateEvent. The live-data visibility event is handled here and only refreshes the
 * empty text. The adapter turns each Result into a title, a subtitle with colored change arrows, a
 * value, an index and an image, reading Tracker settings each time a row is rendered.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

    public abstract class BaseResultsFragment extends BaseListFragment implements IEventListener {

        /**
         * Used as detailClass when the first result holds a rider or a team respectively.
         */
        public  Class<?> riderDetailClass = RiderFragment.class;
        public  Class<?> teamDetailClass = TeamFragment.class;

        public boolean highlightFavorites = true;
        /**
         * When true, update leaves detailClass null whatever the results contain.
         */
        protected boolean preventDetailClass = false;

        protected ArrayList<Result> results;
        /**
         * Computed by update over the whole list and read by the adapter's getChangeString, so one
         * changed row turns change text on for every row.
         */
        protected boolean showStandingsChanges = false;

        public BaseResultsFragment() {
            super();
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            baseName = "Results";

            setEmptyText(R.string.results_empty_text);

            // Tour events are registered only if a tour exists at creation time.
            if (Tracker.getInstance().tour != null)
            {
                addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
                addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
                addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
            }

            addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");
            addUpdateEvent(Tracker.getInstance(), "Tracker_ShowSameTimeIndicatorChanged");
            addUpdateEvent(Tracker.getInstance(), "Tracker_ShowBibInResultsChanged");

            // Registered with this fragment as listener and removed in onDestroy; handleEvent
            // reacts only to this event type.
            Tracker.getInstance().addEventListener("Tracker_UserCanSeeLiveDataChanged", this);

            update();
        }

        public void handleEvent(Event e) {
            if (e.type.equals("Tracker_UserCanSeeLiveDataChanged"))
                updateEmptyText();
        }

        public void onDestroy() {
            Tracker.getInstance().removeEventListener("Tracker_UserCanSeeLiveDataChanged", this);
            super.onDestroy();
        }

        public void setResults(ArrayList<Result> results){
            this.results = results;
            update();
        }

        protected void update()
        {
        	// Results set before the activity is attached or before creation are stored and picked
        	// up by the update call at the end of onCreate.
        	if (this.getActivity() == null) return;
            if (!this.created) return;

        	if (results != null)
        	{
        		// Reset first so that a new list without changes clears the flag; for change
        		// values 0, 0, 2 the flag becomes true at the third row and the loop stops.
        		showStandingsChanges= false;
        		for (Result result : results)
        		{
        			if (result.change != 0 || result.gapChange != 0)
            		{
        				showStandingsChanges = true;
        				break;
            		}
        		}

            	// The detail screen is chosen from the first row only: a rider there gives
            	// riderDetailClass, a team gives teamDetailClass, neither leaves null.
            	this.detailClass = null;

            	if (!this.preventDetailClass && this.results.size() != 0)
                {
                    if (this.results.get(0).rider != null)
                        this.detailClass = riderDetailClass;
                    else if (this.results.get(0).team != null)
                        this.detailClass = teamDetailClass;
                }

                // ArrayList.clone is shallow, so the adapter gets its own list while sharing the
                // Result objects.
                ResultArrayAdapter adapter = getResultListAdapter((ArrayList<Result>)this.results.clone());

                this.setListAdapter(adapter);

                this.setSearchBarEnabled(true);
                this.setSearchMagicImageAndText(R.drawable.goldstar, "favorites");

                // The hint is also taken from the first row: riders, fantasy teams or plain teams.
                if (this.results.size() > 0)
                    this.setSearchHintText(this.results.get(0).rider != null
                                            ? getResourceString(R.string.search_hint_riders)
                                            : this.results.get(0).team != null && this.results.get(0).team.isFantasyTeam ? getResourceString(R.string.search_hint_fantasy_teams) :  getResourceString(R.string.search_hint_teams));
                else
                {
                    // An empty result list disables search and clears the hint, unlike a null
                    // list, which also sets the hint to null.
                    this.setSearchBarEnabled(false);
                    this.setSearchHintText("");
                }
            }
            else
            {
            	this.setListAdapter(null);
                this.setSearchHintText(null);
                this.setSearchBarEnabled(false);
            }

            updateEmptyText();
        }

        protected void updateEmptyText()
        {
            // The unavailable-results text applies only when a tour exists and the user may not
            // see results; otherwise the standard empty text is used.
            if (Tracker.getInstance().tour != null && !Tracker.getInstance().tour.userCanSeeResults){
                setEmptyText(StringHelper.getEmptyTextForUnavailableResults());
            }
            else {
                setEmptyText(R.string.results_empty_text);
            }
        }

        protected ResultArrayAdapter getResultListAdapter(ArrayList<Result> results) {
            return new ResultArrayAdapter(getActivity(), results);
        }

        protected class ResultArrayAdapter extends BaseArrayAdapter<Result> {

            /**
             * Read lazily from a Tracker parameter on the first subtitle, default true, and then
             * fixed for this adapter; because update builds a new adapter, a changed parameter
             * applies from the next update.
             */
            private boolean putStandingsChangeAtEnd = true;
            private boolean haveSetPutStandingsChangeAtEnd = false;

            public ResultArrayAdapter(Context context, List<Result> objects) {
                super(context, objects);
            }

            public int getBackgroundColor(Result item)
            {
            	// Highlighting needs both the fragment flag and the Tracker setting; a rider takes
            	// precedence over a team, and rows with neither use the default color.
            	if (highlightFavorites && Tracker.getInstance().getHighlightFavoriteRiders())
                {
                    Rider rider = item.rider;

                    if (rider != null)
                    	return RiderArrayAdapter.getBackgroundColorForRider(rider, super.getBackgroundColor(item));

                    Team team = item.team;

            		if (team != null)
            			return TeamArrayAdapter.getBackgroundColorForTeam(team, super.getBackgroundColor(item));
                }

            	return super.getBackgroundColor(item);
            }

            public String getTitle(Result view){
                Rider rider = view.rider;
                return rider != null ? rider.fullName : view.team != null ? view.team.name : "";
            }

            /**
             * Only the first arrow character is colored, green for up and red for down; a subtitle
             * without an arrow, such as one with only the diamond marker, yields null.
             */
            public SpannableString getSpannableSubtitle(Result view) {
                String baseString = getSubtitle(view);

                if (baseString.contains("▲")){
                    int pos1 = baseString.indexOf("▲");

                    SpannableString bulletText = new SpannableString(baseString);
                    bulletText.setSpan(new ForegroundColorSpan(Color.parseColor("#00a651")), pos1, pos1+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    return bulletText;

                } else if (baseString.contains("▼")) {
                    int pos1 = baseString.indexOf("▼");

                    SpannableString bulletText = new SpannableString(baseString);
                    bulletText.setSpan(new ForegroundColorSpan(Color.parseColor("#ed1c24")), pos1, pos1+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    return bulletText;

                } else {
                    return null;
                }

            }

            public String getSubtitle(Result view){
                Boolean showBib = Tracker.getInstance().getShowBibInResults();

                String changeDescription = getChangeString(view);

                Rider rider = view.rider;

                // For rider time results a bonus wins over a penalty, and both are divided by 1000
                // to show whole seconds, so a bonus of 4000 shows as 4; these branches put the
                // change text first whatever putStandingsChangeAtEnd says.
                if (rider != null && view.type == Result.Type_Time)
                {
                    if (view.bonus > 0)
                        return StringUtils.appendWithDot(changeDescription, StringUtils.appendWithDot(showBib ? StringHelper.riderBibString(view.rider) : view.rider.team.name, BaseResultsFragment.this.getResourceString(R.string.subtitle_n_bonus_seconds, "$SECONDS$", (int)(view.bonus / 1000))));

                    if (view.penalty > 0)
                        return StringUtils.appendWithDot(changeDescription, StringUtils.appendWithDot(showBib ? StringHelper.riderBibString(view.rider) : view.rider.team.name, ResourceUtils.getResourceString(R.string.subtitle_n_penalty_seconds, "$SECONDS$", (int)(view.penalty / 1000))));
                }

                // A rider gives a bib or the team name depending on the setting, a team gives
                // nationality and code joined with a dot, and anything else gives an empty string.
                String baseSubtitle = rider != null ? (showBib ? StringHelper.teamBibForRider(rider) : rider.team.name) : (view.team != null ? StringUtils.appendWithDot(view.team.nationality, view.team.code) : "");

                if (!haveSetPutStandingsChangeAtEnd)
                {
                	haveSetPutStandingsChangeAtEnd = true;
                	putStandingsChangeAtEnd = Tracker.getInstance().getParamBooleanForKey("putStandingsChangeAtEnd", true);
                }

                if (!putStandingsChangeAtEnd)
                    return StringUtils.appendWithDot(changeDescription , baseSubtitle);

                return StringUtils.appendWithDot(baseSubtitle, changeDescription);

            }

            private String getChangeString(Result view)
            {
                // Returns null when no row in the list changed or the style key turns changes off.
                if (!showStandingsChanges || !StyleManager.instance.booleanForKeyWithDefault("showStandingsChanges", true))
                    return null;

                String rankingChangeString = null;
                String gapChangeString = null;

                // gapChange is multiplied by 1000 before formatting and its sign is inverted for
                // display: gapChange -12 gives a plus sign with 12000 ms formatted, and 5 gives a
                // minus sign.
                if (view.gapChange < 0)
                    gapChangeString = "+" + StringUtils.formatTimeFromMillis(Math.abs(view.gapChange * 1000), true);
                else if (view.gapChange > 0)
                    gapChangeString = "-" + StringUtils.formatTimeFromMillis(Math.abs(view.gapChange * 1000), true);

                // A negative change means moving up: change -3 gives "▲ 3" and change 2 gives "▼
                // 2"; with change -2 and gapChange 5 the result is "▲ 2" followed by the gap text
                // in parentheses.
                if (view.change < 0)
                    rankingChangeString = "▲ " + Math.abs(view.change);
                else if (view.change > 0)
                    rankingChangeString = "▼ " + Math.abs(view.change);
                else if (gapChangeString != null)
                {
                    // Marks a row whose rank stayed the same while its gap moved, so the gap has
                    // something to attach to.
                    rankingChangeString = "◇ –";
                }

                if (rankingChangeString != null && gapChangeString != null)
                    rankingChangeString += " (" + gapChangeString + ")";
                else if (rankingChangeString == null)
                    rankingChangeString = gapChangeString;

                return rankingChangeString;
            }

            public String getValue(Result view) {

            	// A zero value shows nothing in the value column.
            	if (view.value == 0) return null;

                // The same-time marker is suppressed during a search and for favorite or fantasy
                // riders, so those rows show their real time or gap.
                int showSameTime = Tracker.getInstance().getShowSameTimeIndicator() && !searchIsActive ? 1 : 0;

                Rider rider = view.rider;

                if (rider != null && (rider.getFavorite() || rider.fantasy))
                    showSameTime = 0;

                // Time results give the marker or a formatted time or gap, ordinal results an
                // ordinal, seconds results the number followed by a double quote (12 gives 12"),
                // and any other type formatted points.
                return view.type == Result.Type_Time
                	? showSameTime != 0 && view.isSameTime
                                    ? BaseResultsFragment.this.getResourceString(R.string.results_same_time_marker)
                                    : StringUtils.formatTimeOrGap(view.value, view.gap)
                    : view.type == Result.Type_Ordinal ? StringUtils.formatOrdinalNumber(view.value)
                    : view.type == Result.Type_Seconds ? view.value + "\""
                                    : StringUtils.formatPoints(view.value, true,false);

            }

            public String getIndex(Result view)
            {
                // A position of zero or below leaves the index empty.
                return view.position > 0 ? Long.toString(view.position) : null;
            }

            public Drawable getImage(Result view) {

                Drawable image = null;

                if (view.rider != null)
                {
                    // With highlighting on, favorites are marked by background color, so the icon
                    // is just the flag; otherwise the icon shows green star for favorite plus
                    // fantasy, gold star for favorite, the fantasy icon, or the flag.
                    if (Tracker.getInstance().getHighlightFavoriteRiders())
                        image = ImageHelper.imageForNationality(view.rider.nationalityCode);
                    else
                    {
                        if (view.rider.getFavorite() && view.rider.fantasy)
                            image = ResourceUtils.getResourceDrawable(R.drawable.greenstar);
                        else if (view.rider.getFavorite())
                            image = ResourceUtils.getResourceDrawable(R.drawable.goldstar);
                        else
                        {
                            if (view.rider.fantasy)
                                image = ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);
                            else
                                image = ImageHelper.imageForNationality(view.rider.nationalityCode);
                        }

                    }
                }
                else if (view.team != null)
                {
                    // Same scheme as riders, but teams check isMyFantasyTeam instead of a fantasy
                    // flag and fall back to the team image.
                    if (Tracker.getInstance().getHighlightFavoriteRiders())
                        image = ImageHelper.imageForTeam(view.team);
                    else
                    {
                        if (view.team.getFavorite() && view.team.isMyFantasyTeam)
                            image = ResourceUtils.getResourceDrawable(R.drawable.greenstar);
                        else if (view.team.getFavorite())
                            image = ResourceUtils.getResourceDrawable(R.drawable.goldstar);
                        else
                        {
                            if (view.team.isMyFantasyTeam)
                                image = ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);
                            else
                                image = ImageHelper.imageForTeam(view.team);
                        }
                    }
                }

                return image;
            }

            protected boolean includeItemInSearch(Result item, String q)
            {
                Rider rider = item.rider;

                if (rider != null)
                    return rider.includeInSearch(q);

                Team team = item.team;

                if (team != null)
                    return team.includeInSearch(q);

                // Rows with neither a rider nor a team match every query.
                return true;
            }
        }
    }
