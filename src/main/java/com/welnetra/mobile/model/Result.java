/*
 * Holds one ranked rider or team entry in a standings list, plus static helpers that work on lists
 * of them. The two sort helpers order a list by value, renumber positions from 1, optionally
 * record each entry's move from its previous position, and fill in the gap to the leader. The
 * other helpers look up an entry by bib, compare two lists over their top entries, collect the
 * nations present, and build a renumbered per-nation copy. Entries are cloned shallowly, so clones
 * share Rider and Team objects with the originals.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Nationalities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Represents a single rider's result.
 */
public class Result {

    /**
     * The type field holds one of these codes, for example Type_Points for the fantasy riders
     * built in ResultsLoader.
     */
    public static int Type_Time = 0;
    public static int Type_Points = 1;
    public static int Type_Dnf = 2;
    public static int Type_BestMost = 3;
    public static int Type_Ordinal = 4;
    public static int Type_Seconds = 5;

    /**
     * The helpers below check rider first and fall back to team, so a result carrying both is
     * treated as a rider result.
     */
    public Rider rider;	            //-- rider could be NULL if this is a team result
    public Team team;		        //-- team could be NULL if this is a rider result
    /**
     * 1-based after sorting; a value of 0 or less counts as unranked, and no change is computed
     * from it.
     */
    public long position;			//-- the position of the rider (ranked)
    public int change;				//-- new position - previous position
    public long value;				//-- rider value (time, points, whatever)
    /**
     * Measured to the leader: for times it is value minus the leader's value, for points it is the
     * leader's value minus this value.
     */
    public long gap;				//-- rider gap to winner
    public int gapChange;           //-- gap change vs. last update
    public int type;				//-- the type of result this is (time, points, dnf, ...)
    public String stageNumber;
    public long bonus;              //-- bonus seconds
    public long penalty;            //-- penalty seconds
    public boolean isSameTime;

    public Result() {
    }

    //-------------------------------------------------------------------------
    @Override
    public Result clone() {
        // Rider and team references are shared, not copied, so changing the Rider through a clone
        // changes it for the original too.
        Result result = new Result();
        result.team = team;
        result.rider = rider;
        result.value = value;
        result.gap = gap;
        result.gapChange = gapChange;
        result.change = change;
        result.type = type;
        result.position = position;
        result.stageNumber = stageNumber;
        result.bonus = bonus;
        result.penalty = penalty;
        result.isSameTime = isSameTime;
        return result;
    }

    //-------------------------------------------------------------------------
    public static Result findResultInResults(ArrayList<Result> list, Rider rider) {
        // The rider must not be null, because its bib is read directly.
        return findResultInResults(list, rider.bib);
    }

    //-------------------------------------------------------------------------
    public static Result findResultInResults(ArrayList<Result> list, String bib) {
        // Bib matching ignores case and team-only results are skipped; the first match wins, and
        // null means no match.
        for (Result result : list) {
            if ((result.rider != null) && result.rider.bib.equalsIgnoreCase(bib))
                return result;
        }
        return null;
    }

    //-------------------------------------------------------------------------
    public static void sortPointResults(ArrayList<Result> results, boolean calcPosChange) {
        // Higher values come first, and positions are then assigned 1..n in that order.
        // Collections.sort is stable, so tied entries keep their input order but still get
        // distinct positions. For example, points 50, 42, 42 become positions 1, 2, 3 with gaps 0,
        // 8, 8. If calcPosChange is set and the entry previously sat 5th and is now 2nd, change
        // becomes 2 - 5 = -3.
        Collections.sort(results, new ResultPointsValueCompare());
        int lastAge = 1;
        Result lastResult = null;
        for (Result result : results) {
            if (calcPosChange && (result.position > 0))
                result.change = lastAge - (int)result.position;
            result.position = lastAge++;
            // lastResult is set only once, for the leader, so every gap is measured to first place
            // and not to the entry just ahead.
            if (lastResult == null) {
                result.gap = 0;
                lastResult = result;
            } else
                result.gap = lastResult.value - result.value;
        }
    }

    //-------------------------------------------------------------------------
    public static void sortTimeResults(ArrayList<Result> results, Boolean calcPosChange) {
        // calcPosChange is a boxed Boolean that is unboxed here, so it must not be null. Lower
        // times come first. For example, 3600, 3610 and 3650 become positions 1, 2, 3 with gaps 0,
        // 10, 50.
        Collections.sort(results, new ResultTimeValueCompare());
        int lastAge = 1;
        Result lastResult = null;
        for (Result result : results) {
            if (calcPosChange && (result.position > 0))
                result.change = lastAge - (int)result.position;
            result.position = lastAge++;
            if (lastResult == null) {
                result.gap = 0;
                lastResult = result;
            } else
                result.gap = result.value - lastResult.value;
        }
    }

    //-------------------------------------------------------------------------
    public static boolean resultsAreSame(ArrayList<Result> a1, ArrayList<Result> a2, boolean ignoreValue, boolean ignoreGap, int topN) {
        // Null and empty are treated as the same list.
        if ((a1 == null) && (a2 == null))
            return true;
        else if (a1 == null) {
            return (a2.size() == 0);
        } else if (a2 == null) {
            return (a1.size() == 0);
        }

        // Only the first topN entries are compared. With topN 3, lists of sizes 5 and 3 both yield
        // 3 and are compared, while sizes 2 and 3 differ and return false.
        int len1 = Math.min(topN, a1.size());
        int len2 = Math.min(topN, a2.size());

        if (len1 != len2)
            return false;

        int i = 0;
        // Because len1 equals len2, any index below both bounds is also valid in a2. Riders are
        // compared by reference, so two team results, both with a null rider, pass this check.
        for (i = 0; (i < a1.size()) && (i < topN); i++) {
            //-- get result 1
            Result r1 = a1.get(i);

            //-- get result 2
            Result r2 = a2.get(i);

            //-- must be same rider
            if (r1.rider != r2.rider)
                return false;

            //-- same value ... points, time???
            if (!ignoreValue) {
                if (r1.value != r2.value)
                    return false;
            }

            //-- same gap ... points
            if (!ignoreGap) {
                if (r1.gap != r2.gap)
                    return false;
            }
        }

        return true;
    }

    //-------------------------------------------------------------------------
    public static ArrayList<String> countriesInResults(ArrayList<Result> results) {
        // Each distinct code appears once, and only codes exactly three characters long are kept;
        // the final order is decided by Nationalities.
        ArrayList<String> nationcodes_in_race = new ArrayList<String>();
        for (Result result : results) {
            String nc = null;
            if (result.rider != null)
                nc = result.rider.nationalityCode;
            else if (result.team != null)
                nc = result.team.nationalityCode;
            if ((nc != null) && (nc.length() == 3) && (nationcodes_in_race.indexOf(nc) < 0))
                nationcodes_in_race.add(nc);
        }
        Nationalities.sortNationalityCodesByNationality(nationcodes_in_race);
        return nationcodes_in_race;
    }

    //-------------------------------------------------------------------------
    public static ArrayList<Result> resultsInResultsForCountry(ArrayList<Result> results, String countryCode) {
        ArrayList<Result> resultsInResultsForCountry = new ArrayList<Result>();
        long pos = 1;
        for (Result result : results) {
            String nc = null;
            if (result.rider != null)
                nc = result.rider.nationalityCode;
            else if (result.team != null)
                nc = result.team.nationalityCode;
            // The match is exact and case-sensitive. Clones are renumbered 1, 2, 3..., so the
            // input list keeps its positions, while gap and change are copied unchanged.
            if ((nc != null) && nc.equals(countryCode)) {
                Result r2 = result.clone();
                r2.position = pos;
                resultsInResultsForCountry.add(r2);
                pos++;
            }
        }
        return resultsInResultsForCountry;
    }

    //-------------------------------------------------------------------------
    // for sorting
    static class ResultPointsValueCompare implements Comparator<Result> {
        /**
         * Orders larger values first, which is what puts the points leader at index 0 in
         * sortPointResults.
         */
        @Override
        public int compare(Result obj1, Result obj2) {
            if (obj1.value < obj2.value)
                return 1;
            if (obj1.value > obj2.value)
                return -1;
            return 0;
        }
    }

    //-------------------------------------------------------------------------
    // for sorting
    static class ResultTimeValueCompare implements Comparator<Result> {
        /**
         * Orders smaller values first, which is what puts the fastest time at index 0 in
         * sortTimeResults.
         */
        @Override
        public int compare(Result obj1, Result obj2) {
            if (obj1.value < obj2.value)
                return -1;
            if (obj1.value > obj2.value)
                return 1;
            return 0;
        }
    }

}
