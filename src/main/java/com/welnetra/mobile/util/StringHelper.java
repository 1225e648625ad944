/*
 * Builds the user-facing text for a cycling race tracker: upgrade prompts, names for course
 * markers, stages and riders, subtitles for rider groups, stage summaries, and the message shown
 * over a stage instead of the live view. Most text comes from string resources whose placeholders,
 * such as $COUNT$, $TOUR$ or $UPGRADE$, are filled here. Settings and subscription flags are read
 * from the Tracker singleton on each call, so the class keeps no state of its own.
 * liveMessageForStage is the main decision path: it picks one of several private builders, each of
 * which fills tour placeholders through replaceCommon and may add a next-tour invitation through
 * addNextTour.
 */
package com.welnetra.mobile.util;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

public class StringHelper {
    /**
     * Builds the expired-trial notice from up to three parts: an optional basic-subscription
     * description, a line saying when the trial ended, and the upgrades pointer. With the default
     * limit of 14 and 20 days since expiry, all three parts appear; with 1 day, only the generic
     * "trial done" text and the pointer appear.
     */
    public static String getTrialReallyExpiredMessage() {
        Tracker tracker = Tracker.getInstance();
        String result = "";

        // A limit of 0 disables the extra description; the next message describes the situation
        long maxDaysOfFreeloading = tracker.getParamLongForKey("maxDaysOfFreeloading", 14);
        // The basic description is added only after the trial has been expired for longer than the
        // allowed number of days. The blank line after it makes the next part start a new
        // paragraph.
        if (maxDaysOfFreeloading > 0) {
            if (tracker.daysSinceFreeTrialExpired() > tracker.getParamLongForKey("maxDaysOfFreeloading", 14)) {
                result = StringUtils.getResourceString(R.string.subscription_basic_description_text) + "\n\n";
            }
        }
        long daysExpired = tracker.daysSinceFreeTrialExpired();

        // Counts above 1 use the resource that takes $COUNT$. A count of 0 or 1 day, or a negative
        // count, falls back to the wording without a number.
        if (daysExpired > 1) {
            result = StringUtils.appendWithSeparator(result, StringUtils.getResourceString(R.string.subscription_trial_done_days_ago, "$COUNT$", daysExpired), "\n\n");
        } else {
            result = StringUtils.appendWithSeparator(result, StringUtils.getResourceString(R.string.subscription_trial_done), "\n\n");
        }

        return appendSeeWelneTraUpgrades(result);
    }

    /**
     * Uses the same coming-soon resource that getEmptyTextForUnavailableContent uses for tours
     * that are not bonus races.
     */
    public static String getEmptyTextForUnavailableSubRequired() {
        return appendSeeWelneTraUpgrades(R.string.subscription_coming_soon_message);
    }

    /**
     * Adds one space and then the pointer to the upgrades page, so every upgrade prompt in this
     * class ends the same way.
     */
    public static String appendSeeWelneTraUpgrades(String s) {
        return s + " " + StringUtils.getResourceString(R.string.visit_upgrades_page_for_more_info);
    }

    /**
     * Overload for callers that hold only a resource id; the text is looked up first.
     */
    public static String appendSeeWelneTraUpgrades(int resourceID) {
        return appendSeeWelneTraUpgrades(StringUtils.getResourceString(resourceID));
    }

    /**
     * Routes, rosters and results each name the tiers that unlock them and then point to the
     * upgrades page.
     */
    public static String getEmptyTextForUnavailableRoutes() {
        return appendSeeWelneTraUpgrades(getEmptyTextForUnavailableStuff(R.string.subscription_routes_requires_upgrade));
    }

    public static String getEmptyTextForUnavailableRosters() {
        return appendSeeWelneTraUpgrades(getEmptyTextForUnavailableStuff(R.string.subscription_rosters_requires_upgrade));
    }

    public static String getEmptyTextForUnavailableResults() {
        return appendSeeWelneTraUpgrades(getEmptyTextForUnavailableStuff(R.string.subscription_results_requires_upgrade));
    }

    /**
     * Fills $UPGRADE$ in the given resource with the tiers that unlock the content, based on which
     * subscription types the Tracker has enabled. Both types enabled gives "BASIC/PRO/TEAM", only
     * basic gives "BASIC/PRO", only mega gives "PRO/TEAM", and neither gives "PRO".
     */
    private static String getEmptyTextForUnavailableStuff(int resourceID) {
        Tracker tracker = Tracker.getInstance();
        String requiredForContent = tracker.basicSubscriptionEnabled() && tracker.megaSubscriptionEnabled() ?
                                    "BASIC/PRO/TEAM" :
                                    tracker.basicSubscriptionEnabled() ?
                                        "BASIC/PRO" :
                                        tracker.megaSubscriptionEnabled() ?
                                            "PRO/TEAM" :
                                            "PRO";

        return ResourceUtils.getResourceString(resourceID, "$UPGRADE$", requiredForContent);
    }

    /**
     * Uses the same substitution for live coverage, except that the basic tier never counts here.
     * With mega enabled, a bonus race needs "TEAM" and other races need "PRO/TEAM"; without mega,
     * the answer is always "PRO".
     */
    public static String getEmptyTextForUnavailableLiveCoverage(Tour tour) {
        Tracker tracker = Tracker.getInstance();
        String requiredForContent = tracker.megaSubscriptionEnabled() &&
                                    tour.isBonusRace() ?
                                    "TEAM" :
                                    tracker.megaSubscriptionEnabled() ?
                                        "PRO/TEAM" :
                                        "PRO";

        String s = ResourceUtils.getResourceString(R.string.subscription_coverage_requires_upgrade, "$UPGRADE$", requiredForContent);
        return appendSeeWelneTraUpgrades(s);
    }

    /**
     * Bonus races get their own coming-soon wording; all other tours share the general one.
     */
    public static String getEmptyTextForUnavailableContent(Tour tour) {
        if (tour.isBonusRace()) {
            return appendSeeWelneTraUpgrades(R.string.subscription_coming_soon_message_bonus);
        }

        return appendSeeWelneTraUpgrades(R.string.subscription_coming_soon_message);
    }

    public static String formatSegmentLength(double miles) {
        return StringUtils.formatLength(miles, true, false);
    }

    /**
     * Start, climb, sprint, points, bonus, finish and segment markers show their own name when it
     * is non-empty, and otherwise a generic label for the type. Feed zones always use the generic
     * label, and splits defer to nameForSplit. A marker matching none of the types returns its
     * name as it is, even if empty. Because the checks run in this order, a marker that reports
     * more than one type is named after the first match.
     */
    public static String nameForCourseMarker(CourseMarker marker) {
        if (marker.isStart()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_start);
        } else if (marker.isClimb()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_climb);
        } else if (marker.isSprint()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_sprint);
        } else if (marker.isPoints()) {
		    return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_points);
        } else if (marker.isBonus()) {
            return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_bonus);
        } else if (marker.isFeedZone()) {
            return ResourceUtils.getResourceString(R.string.intermediate_feedzone);
        } else if (marker.isSplit()) {
            return nameForSplit(marker);
        } else if (marker.isFinish()) {
		    return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_finish);
        } else if (marker.isSegment()) {
		    return marker.name.length() > 0 ? marker.name : ResourceUtils.getResourceString(R.string.intermediate_segment);
        } else {
            return marker.name;
        }
    }

    /**
     * A split name counts as real only if it is non-empty and does not start with "split" or "km",
     * in any letter case. Generated names such as "KM 50" or "Split 2" therefore get the generic
     * split label.
     */
    public static boolean splitHasRealName(CourseMarker marker) {
    	if (marker.name.length() == 0)
    		return false;
    	else if (marker.name.toLowerCase().startsWith("split"))
    		return false;
    	else if (marker.name.toLowerCase().startsWith("km"))
    		return false;

    	return true;
    }

    public static String nameForSplit(CourseMarker marker) {
    	if (splitHasRealName(marker)) {
    		return marker.name;
        } else {
    		return ResourceUtils.getResourceString(R.string.intermediate_split);
        }
    }

    /**
     * Matches the type without regard to case. Unknown types give an empty string rather than
     * null, so callers can join the result directly.
     */
    public static String stringForSegmentType(String segmentType) {
        if (segmentType.equalsIgnoreCase("cobbles"))
            return ResourceUtils.getResourceString(R.string.segment_type_cobbles);
        else if (segmentType.equalsIgnoreCase("gravel"))
            return ResourceUtils.getResourceString(R.string.segment_type_gravel);
        else if (segmentType.equalsIgnoreCase("dirt"))
            return ResourceUtils.getResourceString(R.string.segment_type_dirt);
        else
            return "";
    }

    /**
     * stage.index is zero-based. With a prologue, index 0 becomes the prologue letter and later
     * indexes are shown as they are, so index 1 is "1". Without a prologue, 1 is added, so index 0
     * is "1".
     */
    public static String oneLetterNameForStage(Stage stage) {
        String name;
        if (stage.tour.hasPrologue()) {
            if (stage.index == 0) {
                name = ResourceUtils.getResourceString(R.string.stage_list_prologue_letter);
            } else {
                name = Integer.toString(stage.index);
            }
        } else {
            name = Integer.toString(stage.index + 1);
        }
        return name;
    }

    /**
     * One-day races show the tour name. Otherwise a non-empty short description is preferred over
     * the localized stage name.
     */
    public static String localizedStageNameOrDescription(Stage stage) {
        Tour tour = stage.tour;

        if (tour.numStages == 1) {
            return tour.name;
        } else if (stage.shortDescription.length() > 0) {
            return stage.shortDescription;
        }

        return localizedStageName(stage);
    }

    /**
     * Names starting with "Stage " are rebuilt from the resource using the stage's key number, so
     * that the word is localized. Any other name, such as a custom title, is returned unchanged.
     */
    public static String localizedStageName(Stage stage) {
        Tour tour = stage.tour;

        if (tour.numStages == 1) {
            return tour.name;
        }

        String name = stage.name;

        if (name.startsWith("Stage ")) {
            return StringUtils.getResourceString(R.string.stage_n, "$NUMBER$", "" + stage.getKeyNumber());
        }

        return name;
    }

    /**
     * Gives "bib · team" when the rider has a bib that can be shown, and just the team name
     * otherwise.
     */
    public static String teamBibForRider(Rider rider) {
        String bibString = riderBibString(rider);
        if (bibString.length() > 0) {
            return StringUtils.appendWithDot(bibString, rider.team.name);
        } else {
            return rider.team.name;
        }
    }

    public static String riderBibString(Rider rider) {
        // Null, empty and "0" bibs all count as missing, which gives an empty string.
        if (rider.bibWithoutZeros != null && rider.bibWithoutZeros.length() > 0 && !rider.bibWithoutZeros.equals("0")) {
            return StringUtils.getResourceString(R.string.rider_list_bib_n, "$BIB$", rider.bibWithoutZeros);
        }

        return "";
    }

    /**
     * Picks the message shown over a stage, or returns null when the live race view should show
     * instead. The order matters. Cancellation of the tour or stage comes first, and an operator
     * override message can replace it. Then come missing coverage, missing subscription access and
     * an active replay.
     */
    public static String liveMessageForStage(Stage stage) {
        if (stage.tour.getCancelled()) {
            if (getOverrideMessage() != null)
                return getOverrideMessage();

            return tourCancelled(stage.tour);
        }

        if (stage.getCancelled()) {
            if (getOverrideMessage() != null)
                return getOverrideMessage();

            return stageCancelled(stage);
        }

        Tour tour = stage.tour;
        if (!tour.hasLiveCoverage) {
            return welcomeNoLiveCoverageRace(tour);
        }

        if (!tour.userCanSeeGps) {
            return welcomeRaceUnavailable(tour);
        }

        // While a replay is playing, no message covers the race view.
        if (stage.replayActive)
            return null;

        long currentTime = System.currentTimeMillis();

        // When the Tracker reports a replay time, that time replaces the clock, so the time checks
        // below judge the stage as of the replay moment.
        if (Tracker.getInstance().getReplayTime() > 0)
            currentTime = Tracker.getInstance().getReplayTime();

        // This applies only when the parameter enables it: a time trial more than one hour
        // (3,600,000 ms) before its start gets a not-started message.
        if (stage.isTimeTrial() &&
            Tracker.getInstance().getParamBooleanForKey("race_situation_show_time_trial_countdown", false) &&
                currentTime < stage.startTime - 3600*1000) {
            // Time trial, and more than one hour before start time
            return ResourceUtils.getResourceString(R.string.welcome_timetrial_not_started);
        }

        boolean showedWelcomeBeforeStageIsRaced = false;

        // Show welcome screen starting X minutes before start time?
        boolean showWelcomeBeforeStart = Tracker.getInstance().getParamBooleanForKey("race_situation_show_welcome_before_stage_start", false);
        if (showWelcomeBeforeStart) {
            // For example, a 30-minute window is 1,800,000 ms. For a stage starting at 10:00, the
            // flag stays set until 9:30 and is cleared after that.
            long minutesBeforeStart = Tracker.getInstance().getParamLongForKey("race_situation_show_riders_minutes_before_race", Tracker.RaceSituationShowRidersMinutesBeforeRace_Default);
            long millisBeforeStart = minutesBeforeStart * 60 * 1000;
            if (currentTime < stage.startTime - millisBeforeStart)
                showedWelcomeBeforeStageIsRaced = true;
        }

        // A live stage with no winners yet shows the race (null), unless the time is still before
        // the welcome window. Otherwise the first matching case wins: override message, tour not
        // started, final stage with results or tour over, stage finished, rest day, and finally,
        // for multi-stage tours, the stage-not-started notice inside the welcome window.
        if (stage.getIsLive() && stage.getResults().stageWinners.size() == 0 && !showedWelcomeBeforeStageIsRaced) {
            return null;
        } else if (getOverrideMessage() != null) {
            return getOverrideMessage();
        } else if (!tour.hasStarted) {
            return tourNotStartedString(tour);
        } else if (stage == tour.getFinalStage() && stage.hasResults()) {
            return tourOverString(tour);
        } else if (tour.isOver) {
            return tourOverString(tour);
        } else if (stage.getResults().stageWinners.size() > 0) {
            return stageOverString(stage);
        } else if (tour.isRestDay) {
            return isRestDay();
        } else if (showedWelcomeBeforeStageIsRaced && tour.numStages > 1) {
            return stageHasNotStarted(stage);
        } else {
            // Race has started, in progress, whatever. Don't show welcome message
            return null;
        }
    }

    /**
     * Reads the operator message parameter; an empty value means there is no override, which gives
     * null. Literal backslash-n sequences in the value become real line breaks.
     */
    private static String getOverrideMessage() {
        String s = Tracker.getInstance().getParamStringForKey("race_situation_message", "");
        if (s.length() > 0)
            return s.replace("\\n", "\n");
        return null;
    }

    /**
     * The rest-day text passes isLive as true, so only a next tour that is already live is
     * advertised.
     */
    private static String isRestDay() {
        String message = StringUtils.getResourceString("R.string.welcome_rest_day");
        return addNextTour(message, true);
    }

    /**
     * Says that this tour has no live coverage and invites the user to the next tour, whether it
     * is live or upcoming.
     */
    private static String welcomeNoLiveCoverageRace(Tour tour) {
        String message = StringUtils.getResourceString("R.string.welcome_no_live_race");

        message = addNextTour(message);

        return replaceCommon(message, tour, null);
    }

    /**
     * Chooses the wording the same way as getEmptyTextForUnavailableLiveCoverage. With mega
     * subscriptions enabled, bonus races get the bonus notice and other races the PRO/TEAM notice;
     * without mega, the plain subscription notice is used. The upgrades pointer comes last.
     */
    private static String welcomeRaceUnavailable(Tour tour) {
        String message = Tracker.getInstance().megaSubscriptionEnabled() && tour.isBonusRace() ? StringUtils.getResourceString(R.string.welcome_bonus_race_unavailable) :
                         Tracker.getInstance().megaSubscriptionEnabled() ? StringUtils.getResourceString(R.string.welcome_need_pro_team_subscription) : StringUtils.getResourceString(R.string.welcome_need_subscription);

        message = replaceCommon(message, tour, null);

        return appendSeeWelneTraUpgrades(message);
    }

    /**
     * Tour placeholders are filled before the next-tour paragraph is added. That paragraph has its
     * own $TOUR$ and $DATE$ filled inside addNextTour.
     */
    private static String tourCancelled(Tour tour) {
        String s = StringUtils.getResourceString("R.string.welcome_tour_cancelled");

        s = replaceCommon(s, tour, null);

        s = addNextTour(s);

        return s;
    }

    /**
     * Passing isLive as true means a cancelled stage only advertises a next tour that is already
     * live, not one that is merely upcoming.
     */
    private static String stageCancelled(Stage stage) {
        String s = StringUtils.getResourceString("R.string.welcome_stage_cancelled");

        Tour tour = stage.tour;

        s = addNextTour(s, true);

        return replaceCommon(s, tour, stage);
    }

    /**
     * One-day races and stage races use separate wording. Both get tour placeholders and any
     * next-tour invitation.
     */
    private static String tourNotStartedString(Tour tour) {
        String s;
        if (tour.numStages == 1) {
            s = StringUtils.getResourceString("R.string.welcome_one_day_not_started");
        } else {
            s = StringUtils.getResourceString("R.string.welcome_tour_not_started");
        }

        s = replaceCommon(s, tour, null);

        s = addNextTour(s);

        return s;
    }

    private static String tourOverString(Tour tour) {
        String s;
        if (tour.numStages == 1) {
            s = StringUtils.getResourceString("R.string.welcome_one_day_over");
        } else {
            s = StringUtils.getResourceString("R.string.welcome_tour_over");
        }

        s = replaceCommon(s, tour, null);

        s = addNextTour(s);

        return s;
    }

    private static String stageHasNotStarted(Stage stage) {
        String s = StringUtils.getResourceString("R.string.welcome_stage_not_started");

        return replaceCommon(s, stage.tour, stage);
    }

    private static String addNextTour(String s) {
        return addNextTour(s, false);
    }

    /**
     * Adds a paragraph, after a blank line and starting with a ¶ character, that invites the user
     * to the Tracker's next tour, with its name and start date filled in. A live next tour is
     * always advertised; an upcoming one only when isLive is false. If there is no next tour, s is
     * returned unchanged.
     */
    private static String addNextTour(String s, boolean isLive) {
        Tour nextTour = Tracker.getInstance().getNextTour();
        if (nextTour != null) {
            if (nextTour.isLive) {
                s += "\n\n¶" + StringUtils.getResourceString("R.string.join_live_tour").
                        replace("$TOUR$", nextTour.name).
                        replace("$DATE$", StringUtils.formatDate(nextTour.startTime, R.string.formatter_month_date));
            } else if (!isLive) {
                s += "\n\n¶" + StringUtils.getResourceString("R.string.join_next_tour").
                        replace("$TOUR$", nextTour.name).
                        replace("$DATE$", StringUtils.formatDate(nextTour.startTime, R.string.formatter_month_date));
            }
        }

        return s;
    }

    /**
     * Fills the shared placeholders: $YEAR$ as four digits from tour.date, $TOUR$, $START$ and
     * $FINISH$ as month and date, and $APP$ with the sponsor title. $STAGE$ is filled only when a
     * stage is given, so with a null stage any $STAGE$ token stays in the text. Each replace
     * covers every occurrence of its token.
     */
    public static String replaceCommon(String aString, Tour tour, Stage stage) {
        aString = aString.replace("$YEAR$", StringUtils.formatDate(tour.date, "yyyy"));
        aString = aString.replace("$TOUR$", tour.name);
        aString = aString.replace("$START$", StringUtils.formatDate(tour.startTime, R.string.formatter_month_date));
        aString = aString.replace("$FINISH$", StringUtils.formatDate(tour.finishTime, R.string.formatter_month_date));
        aString = aString.replace("$APP$", SponsorHelper.titleForTracker());
        if (stage != null) {
            aString = aString.replace("$STAGE$", localizedStageName(stage));
        }
        return aString;
    }

    /**
     * After the over message, a paragraph naming the tour's next stage and its day and time is
     * added when there is a next stage. After that, a live next tour may also be advertised.
     */
    private static String stageOverString(Stage stage) {
        String s;
        if (stage.tour.numStages == 1) {
            s = StringUtils.getResourceString("R.string.welcome_one_day_over");
        } else {
            s = StringUtils.getResourceString("R.string.welcome_stage_over");
        }

        s = replaceCommon(s, stage.tour, stage);

        if (stage.tour.nextStage != null) {
            s += "\n\n" + StringUtils.getResourceString("R.string.join_next_stage").
                    replace("$STAGE$", localizedStageName(stage.tour.nextStage)).
                    replace("$DAY_TIME$", StringUtils.formatDate(stage.tour.nextStage.startTime, R.string.formatter_day_time));
        }

        s = addNextTour(s, true);

        return s;
    }

    /**
     * Builds a dot-joined subtitle for a group. The lead group shows distance to go from 0.2
     * upward, and chasing groups show a positive time gap and any distance gap over 0.1. Speed
     * appears only between 5 and 50, both excluded, and gradient only at 5% or steeper, up or
     * down. For example, a chase group of 8 riders with a time gap, moving at 27 mph on the flat,
     * gives the count, then +time, then the speed.
     */
    public static String subtitleForRiderGroup(RiderGroup riderGroup, boolean includeNumRiders, boolean includeSpeed, boolean includeGradient) {
        if (riderGroup.numRidersUnknown)
            includeNumRiders = false;

        String result = "";
        // Takes the larger of the listed riders and the reported count; for example, 3 listed and
        // 12 reported gives 12.
        long actualNumRiders = Math.max(riderGroup.riders.size(), riderGroup.reportedRiderCount);
        // The peloton and single riders get no count at the front.
        if (includeNumRiders && !riderGroup.isPeloton() && actualNumRiders > 1) {
            result = StringUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", actualNumRiders + "");
        }

        if (riderGroup.isLeadGroup) {
            if (riderGroup.distanceToGo >= .2) {
                result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.groups_n_togo, "$DISTANCE$", StringUtils.formatDistance(riderGroup.distanceToGo, true, false)));
            }
        } else {
            if (riderGroup.timeGap > 0) {
                result = StringUtils.appendWithDot(result, "+" + StringUtils.formatTimeFromMillis(riderGroup.timeGap));
            }

            if (riderGroup.distanceGap > .1) {
                result = StringUtils.appendWithDot(result, "+" + StringUtils.formatDistance(riderGroup.distanceGap, true, false));
            }
        }

        if (includeSpeed) {
            double mph = riderGroup.location.speed;
            if (mph > 5 && mph < 50) {
                result = StringUtils.appendWithDot(result, StringUtils.formatSpeed(mph, true));
            }
        }

        if (includeGradient) {
            if (riderGroup.grade >= .05 || riderGroup.grade <= -.05) {
                result = StringUtils.appendWithDot(result, StringUtils.formatGrade(riderGroup.grade));
            }
        }

        // If nothing else was added, the subtitle falls back to a count, this time including the
        // peloton and a one-rider wording. A count of 0 still leaves the subtitle empty.
        if (result.length() == 0 && includeNumRiders) {
            if (actualNumRiders > 1) {
                result = StringUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", actualNumRiders + "");
            } else if (actualNumRiders == 1) {
                result = StringUtils.getResourceString(R.string.groups_1_rider);
            }
        }

        return result;
    }

    /**
     * Shows a single item, and the first match wins: time gap, then distance back, then, for the
     * lead group, distance to go when it is over 0.2. Otherwise the result is empty.
     */
    public static String shortSubtitleForRiderGroup(RiderGroup riderGroup) {
        String result = "";

        if (riderGroup.timeGap > 0) {
            result = "+" + StringUtils.formatTimeFromMillis(riderGroup.timeGap);
        } else if (riderGroup.distanceGap > 0) {
            result = StringUtils.getResourceString(R.string.groups_n_back, "$DISTANCE$", StringUtils.formatDistance(riderGroup.distanceGap, true, false));
        } else if (riderGroup.isLeadGroup) {
            if (riderGroup.distanceToGo > .2) {
                return StringUtils.getResourceString(R.string.groups_n_togo, "$DISTANCE$", StringUtils.formatDistance(riderGroup.distanceToGo, true, false));
            }
        }

        return result;
    }

    /**
     * Maps the reason code without regard to case. Unknown codes give null when
     * returnNullIfUnknown is set, and otherwise the abandoned wording.
     */
    public static String dnfReasonForRider(Rider rider, boolean returnNullIfUnknown) {
	    if (rider.dnfReason.equalsIgnoreCase("crash")) {
		    return StringUtils.getResourceString("R.string.dnf_reason_crashed");
	    } else if (rider.dnfReason.equalsIgnoreCase("time")) {
		    return StringUtils.getResourceString(R.string.dnf_reason_time_cut);
	    } else if (rider.dnfReason.equalsIgnoreCase("disqualified")) {
		    return StringUtils.getResourceString(R.string.dnf_reason_disqualified);
	    } else if (rider.dnfReason.equalsIgnoreCase("abandon")) {
			return StringUtils.getResourceString(R.string.dnf_reason_abandoned);
		} else if (rider.dnfReason.equalsIgnoreCase("didnotstart")){
		    return StringUtils.getResourceString(R.string.dnf_reason_did_not_start);
	    } else {
		    if (returnNullIfUnknown)
			    return null;
		    return StringUtils.getResourceString(R.string.dnf_reason_abandoned);
	    }
    }

    /**
     * Returns an empty string when the course length is 0. Otherwise it starts from the formatted
     * length and dot-appends, in order: total climbing and max elevation above 1000, max grade
     * above 5%, climb and sprint counts (with singular wording for exactly one), then bonus
     * seconds and points when they are present.
     */
    public static String getStageDetails(Stage stage) {
        double length = stage.course.length;
        if (length == 0)
            return "";

        String result = StringUtils.formatDistance(length, true, true);

        double totalAscent = stage.course.totalAscent;
        if (totalAscent > 1000) {
            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_n_total_climbing, "$ELEVATION$", StringUtils.formatElevation(totalAscent, true, false)));
        }

        double maxElevation = stage.course.maxElevation;
        if (maxElevation > 1000) {
            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_n_max_elevation, "$ELEVATION$", StringUtils.formatElevation(maxElevation, true, false)));
        }

        double maxGrade = stage.course.maxGrade;
        if (maxGrade > .05) {
            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_n_max_grade, "$GRADE$", StringUtils.formatGrade(maxGrade)));
        }

        if (stage.course.numKoms == 1) {
            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_one_climb));
        } else if (stage.course.numKoms > 1) {
            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_n_climbs, "$COUNT$", "" + stage.course.numKoms));
        }

        if (stage.course.numSprints == 1) {
            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_one_sprint));
        } else if (stage.course.numSprints > 1) {
            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_n_sprints, "$COUNT$", "" + stage.course.numSprints));
        }

	    if (stage.bonusSeconds != null && stage.bonusSeconds.length() > 0 ) {
			result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_bonus_seconds) + " " + formatBonusSeconds(stage.bonusSeconds));
		}

        if (stage.pointsAvailable != null && stage.pointsAvailable.length() > 0) {
            String pointsAvailableString = formatPointsAvailable(stage.pointsAvailable);
            // formatPointsAvailable joins the values with bare commas, so a space is added after
            // each one; for example, "25,20,15" becomes "25, 20, 15".
            pointsAvailableString = pointsAvailableString.replaceAll(",", ", ");

            result = StringUtils.appendWithDot(result, StringUtils.getResourceString(R.string.stage_description_points) + " " + pointsAvailableString);
        }

        return result;
    }

    /**
     * Types other than gc, sprint and kom fall back to the all-around label.
     */
    public static String stringForRiderType(String riderType) {
        if (riderType.equalsIgnoreCase("gc"))
            return StringUtils.getResourceString(R.string.rider_type_gc);
        else if (riderType.equalsIgnoreCase("sprint"))
            return StringUtils.getResourceString(R.string.rider_type_sprints);
        else if (riderType.equalsIgnoreCase("kom"))
            return StringUtils.getResourceString(R.string.rider_type_mountains);
        else
            return StringUtils.getResourceString(R.string.rider_type_all_around);
    }

    /**
     * Splits on commas and joins the pieces again through appendWithSeparator, using a comma as
     * the separator.
     */
    public static String formatPointsAvailable(String pointsAvailable) {
        String result = "";
        String[] points = pointsAvailable.split(",");
        for (int i = 0; i < points.length; i++) {
            result = StringUtils.appendWithSeparator(result, points[i], ",");
        }
        return result;
    }

	/**
	 * Works like formatPointsAvailable but adds a double quote to each value as the seconds sign;
	 * for example, 10,6,4 becomes 10",6",4".
	 */
	public static String formatBonusSeconds(String bonusSecondsString) {
		String result = "";
		String[] bonusSeconds = bonusSecondsString.split(",");
		for (int i = 0; i < bonusSeconds.length; i++) {
			result = StringUtils.appendWithSeparator(result, bonusSeconds[i] + "\"", ",");
		}
		return result;
	}

    /**
     * Known category codes map to localized names without regard to case; any other category is
     * returned as it is.
     */
    public static String stringForTourCategory(String category) {
        if (category.equalsIgnoreCase("WorldTour")) {
            return ResourceUtils.getResourceString(R.string.tours_world_tour);
        } else if (category.equalsIgnoreCase("GrandTour")) {
            return ResourceUtils.getResourceString(R.string.tours_grand_tours);
        } else if (category.equalsIgnoreCase("SpringClassic")) {
            return ResourceUtils.getResourceString(R.string.tours_spring_classics);
        } else if (category.equalsIgnoreCase("CobbledClassic")) {
            return ResourceUtils.getResourceString(R.string.tours_cobbled_classics);
        } else if (category.equalsIgnoreCase("Monument")) {
            return ResourceUtils.getResourceString(R.string.tours_monuments);
        } else {
            return category;
        }
    }

    /**
     * Walks Tour.Categories in its fixed order, so the output order follows that list; the names
     * are joined with a comma and a space.
     */
    public static String getCategoriesString(Tour tour) {
        String result = "";
        for (String category : Tour.Categories) {
            if (tour.hasCategory(category))
                result = StringUtils.appendWithSeparator(result, stringForTourCategory(category), ", ");
        }
        return result;
    }
}
