/*
 * Keeps one set of classification results: fourteen result lists and three single-rider awards,
 * along with the stage they follow, a change timestamp and a server version. The constructor
 * creates every list once. clearData and useDataFrom only empty and refill those same list
 * objects, so code holding a list reference sees later updates. useDataFrom calls clearData first,
 * so a copy replaces the old contents rather than adding to them.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * Classification standings after a stage, or for the whole tour when stage is null.
 */
public class Standings {

    //-- general
    public long timestamp;          //-- when did data change
    public long version;            //-- server version for standings
    public Stage stage;             //-- the stage these standings follow, or null

    //-- classifications
    public ArrayList<Result> gcLeaders;
    public ArrayList<Result> youngLeaders;
    public ArrayList<Result> combinationLeaders;
    public ArrayList<Result> komLeaders;
    public ArrayList<Result> sprintLeaders;
    public ArrayList<Result> pointsLeaders;
    public ArrayList<Result> teamLeaders;
    public ArrayList<Result> stageWinners;          //-- one per stage, in stage order
    public ArrayList<Result> dnf;
    public ArrayList<Result> breakRiders;
    public ArrayList<Result> breakTeams;
    public ArrayList<Result> bestRiders;
    public ArrayList<Result> mostAggressiveRiders;
    public ArrayList<Result> mostCourageousRiders;
    /**
     * The single-rider awards are plain references rather than lists, so clearing sets them to
     * null instead of emptying them.
     */
    public Result bestRider;
    public Result mostAggressiveRider;
    public Result mostCourageousRider;

    //---------------------------------------------------------------------
    public Standings(Stage stage) {
        // All lists are non-null from construction. The single-rider awards stay null until set.
        gcLeaders = new ArrayList<Result>();
        youngLeaders = new ArrayList<Result>();
        combinationLeaders = new ArrayList<Result>();
        komLeaders = new ArrayList<Result>();
        sprintLeaders = new ArrayList<Result>();
        pointsLeaders = new ArrayList<Result>();
        teamLeaders = new ArrayList<Result>();
        stageWinners = new ArrayList<Result>();
        dnf = new ArrayList<Result>();
        breakRiders = new ArrayList<Result>();
        breakTeams = new ArrayList<Result>();
        bestRiders = new ArrayList<Result>();
        mostAggressiveRiders = new ArrayList<Result>();
        mostCourageousRiders = new ArrayList<Result>();
        this.stage = stage;
    }

    //---------------------------------------------------------------------
    public void clearData() {
        // Lists are cleared in place; stage is left as it is.
        timestamp = 0;
        // Together with timestamp, version goes back to 0 here, so a cleared object carries
        // neither the data nor the version of its earlier contents.
        version = 0;
        gcLeaders.clear();
        youngLeaders.clear();
        combinationLeaders.clear();
        komLeaders.clear();
        sprintLeaders.clear();
        pointsLeaders.clear();
        teamLeaders.clear();
        stageWinners.clear();
        dnf.clear();
        breakRiders.clear();
        breakTeams.clear();
        bestRiders.clear();
        mostAggressiveRiders.clear();
        mostCourageousRiders.clear();
        bestRider = null;
        mostAggressiveRider = null;
        mostCourageousRider = null;
    }

    //---------------------------------------------------------------------
    public void useDataFrom(Standings standings) {
        // The source's lists are copied, but their Result objects are shared.
        clearData();
        // The scalar fields are taken from the source only after clearData, so the zeroes it wrote
        // never survive a copy.
        timestamp = standings.timestamp;
        version = standings.version;
        // Unlike clearData, which keeps stage, a copy also takes over the source's stage, which
        // may be null for tour-wide standings.
        stage = standings.stage;
        // Each addAll appends to a list that clearData has just emptied, so every list ends up the
        // same length and order as the source's.
        gcLeaders.addAll(standings.gcLeaders);
        youngLeaders.addAll(standings.youngLeaders);
        combinationLeaders.addAll(standings.combinationLeaders);
        komLeaders.addAll(standings.komLeaders);
        sprintLeaders.addAll(standings.sprintLeaders);
        pointsLeaders.addAll(standings.pointsLeaders);
        teamLeaders.addAll(standings.teamLeaders);
        stageWinners.addAll(standings.stageWinners);
        dnf.addAll(standings.dnf);
        breakRiders.addAll(standings.breakRiders);
        breakTeams.addAll(standings.breakTeams);
        bestRiders.addAll(standings.bestRiders);
        mostAggressiveRiders.addAll(standings.mostAggressiveRiders);
        mostCourageousRiders.addAll(standings.mostCourageousRiders);
        // The awards are copied by reference, so both objects point to the same Result, and a null
        // in the source stays null here.
        bestRider = standings.bestRider;
        mostAggressiveRider = standings.mostAggressiveRider;
        mostCourageousRider = standings.mostCourageousRider;
    }

}
