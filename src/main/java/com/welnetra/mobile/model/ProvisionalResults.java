package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * Unofficial stage result and leader lists for one stage, published before the official results.
 */
public class ProvisionalResults {

    public long version;            //-- server version
    public Stage stage;             //-- the stage these results belong to, or null

    public ArrayList<Result> stageWinners;          //-- riders or teams depending on stage type
    public ArrayList<Result> gcLeaders;
    public ArrayList<Result> youngLeaders;
    public ArrayList<Result> combinationLeaders;
    public ArrayList<Result> komLeaders;
    public ArrayList<Result> sprintLeaders;
    public ArrayList<Result> pointsLeaders;
    public ArrayList<Result> teamLeaders;

    //---------------------------------------------------------------------
    public ProvisionalResults(Stage stage) {
        // All lists are non-null from construction.
        stageWinners = new ArrayList<Result>();
        gcLeaders = new ArrayList<Result>();
        youngLeaders = new ArrayList<Result>();
        combinationLeaders = new ArrayList<Result>();
        komLeaders = new ArrayList<Result>();
        sprintLeaders = new ArrayList<Result>();
        pointsLeaders = new ArrayList<Result>();
        teamLeaders = new ArrayList<Result>();
        this.stage = stage;
    }

    //---------------------------------------------------------------------
    /**
     * True when any list holds a result.
     */
    public boolean hasData() {
        return stageWinners.size() > 0 ||
                gcLeaders.size() > 0 ||
                youngLeaders.size() > 0 ||
                combinationLeaders.size() > 0 ||
                komLeaders.size() > 0 ||
                sprintLeaders.size() > 0 ||
                pointsLeaders.size() > 0 ||
                teamLeaders.size() > 0;
    }

    //---------------------------------------------------------------------
    private void clearData() {
        version = 0;
        stageWinners.clear();
        gcLeaders.clear();
        youngLeaders.clear();
        combinationLeaders.clear();
        komLeaders.clear();
        sprintLeaders.clear();
        pointsLeaders.clear();
        teamLeaders.clear();
    }

    //---------------------------------------------------------------------
    public void useDataFrom(ProvisionalResults results) {
        // The source's lists are copied, but their Result objects are shared.
        clearData();
        version = results.version;
        stage = results.stage;
        stageWinners.addAll(results.stageWinners);
        gcLeaders.addAll(results.gcLeaders);
        youngLeaders.addAll(results.youngLeaders);
        combinationLeaders.addAll(results.combinationLeaders);
        komLeaders.addAll(results.komLeaders);
        sprintLeaders.addAll(results.sprintLeaders);
        pointsLeaders.addAll(results.pointsLeaders);
        teamLeaders.addAll(results.teamLeaders);
    }

}
