package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * Results for a stage.
 */
public class Results implements Timestamped {

    //-- general
    public long timestamp;          //-- when did data change
    public long version;            //-- server version for results

    //-- stage results
    public Stage stage;
    public ArrayList<Result> stageWinners;		    //-- riders or teams depending on stage type
    public ArrayList<ArrayList<Result>> sprintWinners;	//-- each array is an intermediate and has rider results
    public ArrayList<ArrayList<Result>> komWinners;	//-- each array is an intermediate and has rider results
    public ArrayList<ArrayList<Result>> pointsWinners;	//-- each array is an intermediate and has rider results
    public Result bestRider;			            //-- the best rider for this stage
    public Result mostAggressiveRider;			    //-- the most aggressive rider for this stage
    public Result mostCourageousRider;			    //-- the most courageous rider for this stage
    public ArrayList<Result> dnf;				    //-- dnf'd riders for this stage
    public ArrayList<Result> breakRiders;		    //-- breakaway riders this stage
    public ArrayList<Result> fantasyRiders;         //-- fantasy riders leading the fantasy race

    //---------------------------------------------------------------------
    public Results(Stage stage) {
        // All lists are non-null from construction. The single-rider awards stay null until set.
        stageWinners = new ArrayList<Result>();
        sprintWinners = new ArrayList<ArrayList<Result>>();
        komWinners = new ArrayList<ArrayList<Result>>();
        pointsWinners = new ArrayList<ArrayList<Result>>();
        dnf = new ArrayList<Result>();
        breakRiders = new ArrayList<Result>();
        fantasyRiders = new ArrayList<Result>();
        this.stage = stage;
    }


    //---------------------------------------------------------------------
    public void clearData() {
        // Lists are cleared in place, so any caller holding one of these lists sees it emptied.
        timestamp = 0;
        version = 0;
        stageWinners.clear();
        sprintWinners.clear();
        komWinners.clear();
        pointsWinners.clear();
        bestRider = null;
        mostAggressiveRider = null;
        mostCourageousRider = null;
        dnf.clear();
        breakRiders.clear();
        fantasyRiders.clear();
    }

    //---------------------------------------------------------------------
    public void useDataFrom(Results results) {
        // The source's lists are copied, but their Result objects and inner intermediate lists are
        // shared. Passing this object to itself empties it, because clearData runs before the
        // copy.
        clearData();
        timestamp = results.timestamp;
        version = results.version;
        stage = results.stage;
        stageWinners.addAll(results.stageWinners);
        pointsWinners.addAll(results.pointsWinners);
        sprintWinners.addAll(results.sprintWinners);
        komWinners.addAll(results.komWinners);
        bestRider = results.bestRider;
        mostAggressiveRider = results.mostAggressiveRider;
        mostCourageousRider = results.mostCourageousRider;
        dnf.addAll(results.dnf);
        breakRiders.addAll(results.breakRiders);
        fantasyRiders.addAll(results.fantasyRiders);
    }

    //---------------------------------------------------------------------
    @Override
    public long getTimestamp() {
        return timestamp;
    }

}
