/*
 * A list view showing one stage's time trial data (start list, on course, finish or split times);
 * its rows and empty text depend on the type string. setStage moves event subscriptions from the
 * old stage, its tour and the global Tracker onto the new ones, and each of those events calls
 * update. update pulls the rows for type and splitIndex from the stage, builds the matching
 * adapter, picks a detail screen from the first row and sets the empty text. Adapters hand all row
 * formatting to static helpers, so the static s-methods give the same rows and text without an
 * instance. Changing type or splitIndex refreshes nothing until the next update.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.adapters.TeamArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.RiderFragment;
import com.welnetra.mobile.fragments.RidersFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeTrialResultsListView extends BaseListView implements IStageClient {

    /**
     * A null type makes update return without touching the list.
     */
    public String type = TimeTrialResults.FINISH_TIMES;

    protected Stage stage;
    /**
     * Passed with type to the stage's time trial results to pick which split's rows are shown.
     */
    public int splitIndex;
    /**
     * Records the tour that received the standings listener, so it is removed from that same tour
     * even if stage.tour has changed since.
     */
    private Tour tourWeWereListeningTo = null;
    /**
     * One instance serves the fantasy-rider, favourite-rider, favourite-team and highlight events,
     * because each only needs a full refresh.
     */
    private NeedUpdateListener needUpdateListener = new NeedUpdateListener();
    private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();
    private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
    private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();

    public TimeTrialResultsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimeTrialResultsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeTrialResultsListView(Context context) {
        super(context);
    }

    public void onCreate() {
        super.onCreate();
        // Gives the empty list a message before any stage has been set.
        setEmptyText(R.string.timetrial_finish_times_empty_text);
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {

        // Listeners are taken off the old stage before new ones are added, so setting the same
        // stage again re-registers each listener instead of stacking a second copy.
        if (this.stage != null) {
            this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
            if (this.stage.tour != null) {
                this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
                this.stage.tour.removeEventListener("Tour_FantasyRidersChanged", needUpdateListener);
                this.stage.tour.removeEventListener("Tour_FavoriteRidersChanged", needUpdateListener);
                this.stage.tour.removeEventListener("Tour_FavoriteTeamsChanged", needUpdateListener);
            }
            if (this.tourWeWereListeningTo != null) {
                this.tourWeWereListeningTo.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
                this.tourWeWereListeningTo = null;
            }
            Tracker.getInstance().removeEventListener("HighlightFavoriteRidersChanged", needUpdateListener);
        }

        // Passing null only unsubscribes. update is not called, so the last adapter stays on
        // screen.
        this.stage = stage;

        if (stage != null) {

            stage.addEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
            if (this.stage.tour != null) {
                this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
                this.stage.tour.addEventListener("Tour_FantasyRidersChanged", needUpdateListener);
                this.stage.tour.addEventListener("Tour_FavoriteRidersChanged", needUpdateListener);
                this.stage.tour.addEventListener("Tour_FavoriteTeamsChanged", needUpdateListener);
            }
            this.tourWeWereListeningTo = this.stage.tour;
            if (this.tourWeWereListeningTo != null)
                this.tourWeWereListeningTo.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
            // The Tracker is a process-wide singleton, so this view refreshes when the global
            // highlight setting changes.
            Tracker.getInstance().addEventListener("HighlightFavoriteRidersChanged", needUpdateListener);

            update();

        }

    }

    protected void update() {
        // Events can arrive after the view has lost its context; this guard then skips the
        // refresh.
        if (getContext() == null)
            return;

        if (this.stage == null || this.type == null)
            return;

        TimeTrialResults timeTrialResults = this.stage.getTimeTrialResults();
        // The result is used without a null check, so getDataForTypeAndIndex must return a list,
        // even if empty.
        ArrayList<TimeTrialResult> data = timeTrialResults.getDataForTypeAndIndex(this.type, splitIndex);

        /* Create a list adapter for this data from this source */
        BaseListAdapter adapter = getListAdapterForType(this.type, data);
        setListAdapter(adapter);

        // An empty list, or a first row with neither rider nor team, leaves this null, which
        // clears any detail class from a previous update.
        Class detailFragmentClass = null;
        if (data.size() != 0) {
            // the top item will tell us what detail screen we want to link to
            if (data.get(0).rider != null)
                detailFragmentClass = RiderFragment.class;
            else if (data.get(0).team != null)
                detailFragmentClass = RidersFragment.class;
        }
        // detailClass is inherited from BaseListView and decides which screen a row tap opens.
        detailClass = detailFragmentClass;

        setEmptyText(getEmptyTextForType(this.stage, this.type, timeTrialResults));
    }

    protected String getEmptyTextForType(Stage stage, String type, TimeTrialResults timeTrialResults) {
        return sGetEmptyTextForType(stage, type, timeTrialResults);
    }

    public static String sGetEmptyTextForType(Stage stage, String type, TimeTrialResults timeTrialResults) {
        // When the tour denies time trial results, the live-coverage message replaces every
        // type-specific text. stage.tour must be non-null here.
        if (!stage.tour.userCanSeeTimeTrialResults)
            return StringHelper.getEmptyTextForUnavailableLiveCoverage(stage.tour);

        if (type.equals(TimeTrialResults.START_LIST)) {
            // hasRiders picks between the all-started text and the empty start list text.
            return ResourceUtils.getResourceString(timeTrialResults.hasRiders() ?
                            R.string.timetrial_startlist_all_riders_started : R.string.timetrial_startlist_empty_text);
        } else if (type.equals(TimeTrialResults.ON_COURSE)) {
            return ResourceUtils.getResourceString(R.string.timetrial_times_empty_text);
        } else if (type.equals(TimeTrialResults.FINISH_TIMES)) {
            return ResourceUtils.getResourceString(R.string.timetrial_finish_times_empty_text);
        } else if (type.equals(TimeTrialResults.RECENT_FINISH_TIMES)) {
            return ResourceUtils.getResourceString(R.string.timetrial_finish_times_empty_text);
        } else if (type.equals(TimeTrialResults.SPLIT_TIMES)) {
            return ResourceUtils.getResourceString(R.string.timetrial_split_empty_text);
        } else if (type.equals(TimeTrialResults.RECENT_SPLIT_TIMES)) {
            return ResourceUtils.getResourceString(R.string.timetrial_split_empty_text);
        } else {
            return ResourceUtils.getResourceString(R.string.timetrial_times_empty_text);
        }
    }

    protected BaseListAdapter getListAdapterForType(String type, ArrayList<TimeTrialResult> data) {
        return sGetListAdapterForType(getContext(), type, data);
    }

    /**
     * type must be non-null. Recent variants reuse the full-list adapters, and unknown types get a
     * FinishTimesAdapter.
     */
    public static BaseListAdapter sGetListAdapterForType(Context context, String type, ArrayList<TimeTrialResult> data) {
        if (type.equals(TimeTrialResults.START_LIST)) {
            return new StartListAdapter(context, data);
        } else if (type.equals(TimeTrialResults.ON_COURSE)) {
            return new OnCourseAdapter(context, data);
        } else if (type.equals(TimeTrialResults.FINISH_TIMES)) {
            return new FinishTimesAdapter(context, data);
        } else if (type.equals(TimeTrialResults.RECENT_FINISH_TIMES)) {
            return new FinishTimesAdapter(context, data);
        } else if (type.equals(TimeTrialResults.SPLIT_TIMES)) {
            return new SplitTimesAdapter(context, data);
        } else if (type.equals(TimeTrialResults.RECENT_SPLIT_TIMES)) {
            return new SplitTimesAdapter(context, data);
        } else {
            return new FinishTimesAdapter(context, data);
        }
    }

    /**
     * Supplies background colour, title and search matching, which every adapter below shares.
     */
    public static class BaseListAdapter extends BaseArrayAdapter<TimeTrialResult> {

        public BaseListAdapter(Context context, List<TimeTrialResult> items) {
            super(context, items);
        }

        public int getBackgroundColor(TimeTrialResult item) {
            return TimeTrialResultsListView.getBackgroundColor(item);
        }

        public String getTitle(TimeTrialResult item) {
            return TimeTrialResultsListView.getTitle(item);
        }

        protected boolean includeItemInSearch(TimeTrialResult item, String filter) {
            return sIncludeItemInSearch(item, filter);
        }


    }

    /**
     * Rows show an image, the rider's overall standing, the scheduled start clock time, and fading
     * once the start has passed.
     */
    public static class StartListAdapter extends BaseListAdapter {

        public StartListAdapter(Context context, List<TimeTrialResult> items) {
            super(context, items);
        }

        public Drawable getImage(TimeTrialResult item) {
            return TimeTrialResultsListView.getImage(item);
        }

        public String getSubtitle(TimeTrialResult item) {
            return getSubtitleForStartList(item);
        }

        public String getValue(TimeTrialResult item) {
            return getValueForStartList(item);
        }

        public boolean getFaded(TimeTrialResult item) {
            return getFadedForStartList(item);
        }


    }

    /**
     * Adds an image and shows the times-empty resource string as the subtitle of every row; it
     * defines no value column.
     */
    public static class OnCourseAdapter extends BaseListAdapter {

        public OnCourseAdapter(Context context, List<TimeTrialResult> items) {
            super(context, items);
        }

        public Drawable getImage(TimeTrialResult item) {
            return TimeTrialResultsListView.getImage(item);
        }

        public String getSubtitle(TimeTrialResult item) {
            return ResourceUtils.getResourceString(R.string.timetrial_times_empty_text);
        }


    }

    /**
     * Rows show the finishing position as index, time and speed as subtitle, and time or gap as
     * value.
     */
    public static class FinishTimesAdapter extends BaseListAdapter {

        public FinishTimesAdapter(Context context, List<TimeTrialResult> items) {
            super(context, items);
        }

        public String getIndex(TimeTrialResult item) {
            return TimeTrialResultsListView.getIndex(item);
        }

        public String getSubtitle(TimeTrialResult item) {
            return TimeTrialResultsListView.getSubtitle(item);
        }

        public String getValue(TimeTrialResult item) {
            return TimeTrialResultsListView.getValue(item);
        }


    }

    /**
     * Adds nothing to FinishTimesAdapter, so split rows format exactly like finish rows.
     */
    public static class SplitTimesAdapter extends FinishTimesAdapter {

        public SplitTimesAdapter(Context context, List<TimeTrialResult> items) {
            super(context, items);
        }


    }

    /*
    ------------ Static Arrayadapter Methods
     */

    public static int getBackgroundColor(TimeTrialResult item) {
        // Transparent unless the Tracker's highlight setting is on. Then rider colouring is tried
        // first, and team colouring only when there is no rider.
        int bgColor = Color.TRANSPARENT;
        if (Tracker.getInstance().getHighlightFavoriteRiders()) {
            if (item.rider != null)
                bgColor = RiderArrayAdapter.getBackgroundColorForRider(item.rider, 0);
            else if (item.team != null)
                bgColor = TeamArrayAdapter.getBackgroundColorForTeam(item.team, 0);
        }
        return bgColor;
    }

    public static Drawable getImage(TimeTrialResult item) {
        // Rider images take priority over team images; a row with neither gets null.
        Drawable image = null;
        if (item.rider != null)
            image = RiderArrayAdapter.getImageForRider(item.rider);
        else if (item.team != null)
            image = TeamArrayAdapter.getImageForTeam(item.team, true);

        return image;
    }

    public static String getIndex(TimeTrialResult item) {
        return Long.toString(item.position);
    }

    public static String getTitle(TimeTrialResult item) {
        // Rows with neither rider nor team get an empty title rather than null.
        String title = "";
        if (item.rider != null)
            title = item.rider.fullName;
        else if (item.team != null)
            title = item.team.name;
        return title;
    }

    public static String getSubtitle(TimeTrialResult item) {
        // Speed is formatted only when positive. Otherwise null is passed on as the speed part.
        String speedString = null;
        if (item.averageSpeed > 0)
            speedString = StringUtils.formatSpeed(item.averageSpeed, true);

        // Rider rows nest appendWithDot to join bib, total time and speed. Team rows drop the bib,
        // and rows with neither return null.
        if (item.rider != null) {
            return StringUtils.appendWithDot(StringHelper.riderBibString(item.rider),
                    StringUtils.appendWithDot(StringUtils.formatTimeFromMillisWithTenths(item.totalTime), speedString));
        } else if (item.team != null) {
            return StringUtils.appendWithDot(StringUtils.formatTimeFromMillisWithTenths(item.totalTime), speedString);
        }
        return null;
    }

    public static String getValue(TimeTrialResult item) {
        return StringUtils.timeOrGapForTimeAndGapWithTenths(item.totalTime, item.timeGap);
    }

    public static String getSubtitleForStartList(TimeTrialResult item) {
        if (item.rider != null) {
            // A positive totalTime means the rider holds an overall time. The $POSITION$
            // placeholder is replaced with the ordinal of the rider's position, and the overall
            // time or gap is appended in parentheses.
            if (item.rider.totalTime > 0) {
                String s = ResourceUtils.getResourceString(R.string.timetrial_overall_position)
                        .replace("$POSITION$", StringUtils.formatOrdinalNumber(item.rider.position));
                String s2 = s + "("
                        + StringUtils.formatTimeOrGap(item.rider.totalTime, item.rider.timeGap) + ")";
                return StringUtils.appendWithDot(StringHelper.riderBibString(item.rider), s2);
            } else {
                // Riders without an overall time show their team bib string instead.
                return StringHelper.teamBibForRider(item.rider);
            }
        } else if (item.team != null) {
            return item.team.nationality;
        } else {
            return null;
        }
    }

    public static String getValueForStartList(TimeTrialResult item) {
        // A start time of 0 or less means none is known, so the value column is left blank.
        if (item.startTime > 0) {
            return StringUtils.formatDate(new Date(item.startTime), R.string.formatter_time);
        } else {
            return "";
        }
    }

    public static boolean getFadedForStartList(TimeTrialResult item) {
        // When the Tracker hides starters, no row is faded.
        if (Tracker.getInstance().getHideTimeTrialStarters()) {
            return false;
        } else if (item.startTime > 0
                && ((Tracker.getInstance().getReplayTime() > 0) ? Tracker.getInstance().getReplayTime() : System.currentTimeMillis())
                - Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS)
                > item.startTime) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean sIncludeItemInSearch(TimeTrialResult item, String filter) {
        if (item.rider != null)
            return item.rider.includeInSearch(filter);
        if (item.team != null)
            return item.team.includeInSearch(filter);
        // Rows with neither rider nor team match every filter.
        return true;
    }

    /**
     * All four handler classes just call update; each one keeps its own instance so it can be
     * removed for its specific events.
     */
    private class NeedUpdateListener implements IEventListener {
        public void handleEvent(Event event) {
            update();
        }
    }

    private class ResultsLoadedHandler implements IEventListener {
        public void handleEvent(Event event) {
            update();
        }
    }

    private class StandingsLoadedHandler implements IEventListener {
        public void handleEvent(Event event) {
            update();
        }
    }

    private class UserCanSeeLiveDataChangedHandler implements IEventListener {
        public void handleEvent(Event event) {
            update();
        }
    }
}
