/*
 * Loads the results document for a stage and builds a Results object from it. loadResults requests
 * the stage's URL with the stage as the request data. loadFromXMLWithData drops the document if it
 * is not newer than the stage's current results. Otherwise it fills stage winners, one list per
 * sprint, climb and points intermediate, the three award riders, dnf, break riders and fantasy
 * riders. It fires ResultsLoaded on the main thread only when at least one stage winner was
 * parsed.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads {@link Results}.
 */
public class ResultsLoader extends BaseResultsLoader {

    /**
     * Fired if results are loaded. The event target will be the corresponding
     * {@link Stage}. The event data will be the corresponding {@link Results}.
     */
    public static final String ResultsLoaded = "ResultsLoader_ResultsLoaded";


    /** Starts loading the results for the specified stage. As results are loaded the {@code ResultsLoader.ResultsLoaded} event will be fired.<br>
     *  Nothing is loaded if there is no URL for the stage.
     */
    public void loadResults(Stage forStage) {
        String uri = getURL(forStage);
        // A null or empty URL means nothing is requested and no event fires.
        if ((uri != null) && (uri.length() > 0)) {
            // The stage passed as data is cast back to Stage when the document is parsed.
            loadString(uri, forStage, getRetryRule(forStage), getRetryDelay(forStage));
        }
    }


    @Override
    protected void loadFromXMLWithData(XML doc, Object data) throws Exception {
        Results results = null;
        Stage stage = (Stage)data;

        XML top = doc.getChild("results");
        if (top == null)
            return;

        //-- see if we need these results
        long timestamp = top.getAttributeLong("timestamp", 0L);
        // A missing or zero timestamp skips the staleness check. Otherwise, with stored results at
        // 1000, an incoming 1000 is ignored and 1001 is parsed.
        if (timestamp > 0) {
            Results stage_results = stage._results;
            if (stage_results != null) {
                if (timestamp <= stage_results.timestamp)
                    return;
            }
        }

        //-- get the top level
        XML stageXML = top.getChild("stage");
        // Without a stage element nothing is built and no event fires.
        if (stageXML == null)
            return;

        results = new Results(stage);
        results.timestamp = timestamp;
        results.version = top.getAttributeLong("version", 0L);

        //-- populate stage winner results
        boolean isTeamStage = stage.isTeamTimeTrial();
        // Any exception while reading winners is swallowed and leaves stageWinners empty, and the
        // size check at the end then suppresses the event.
        try {
            if (isTeamStage) {
                Iterator<XML> it = stageXML.getChild("teams").getChildrenIterator("team");
                populateTeamResults(results.stageWinners, it);
            } else {
                Iterator<XML> it = stageXML.getChild("standings").getChildrenIterator("rider");
                populateTimeResults(results.stageWinners, it, true);
            }
        } catch (Exception e) {
            // ignore
        }

        //-- populate intermediates
        XML sprintsXML = stageXML.getChild("sprints");
        if (sprintsXML != null) {
            // Each sprint element becomes its own list, in document order.
            ArrayList<XML> sprints = sprintsXML.getChildren("sprint");
            for (int i=0; i < sprints.size(); i++) {
                XML xml = sprints.get(i);
                populateIntermediate(results.sprintWinners, xml);
            }
        }

        //-- populate intermediates
        XML komsXML = stageXML.getChild("koms");
        if (komsXML != null) {
            ArrayList<XML> koms = komsXML.getChildren("kom");
            for (int i=0; i < koms.size(); i++) {
                XML xml = koms.get(i);
                populateIntermediate(results.komWinners, xml);
            }
        }

        //-- populate intermediates
        XML pointsXML = stageXML.getChild("points");
        if (pointsXML != null) {
            ArrayList<XML> points = pointsXML.getChildren("point");
            for (int i=0; i < points.size(); i++) {
                XML xml = points.get(i);
                populateIntermediate(results.pointsWinners, xml);
            }
        }

        //-- populate best rider
        XML bestRiderXML = stageXML.getChild("bestRider");
        if (bestRiderXML != null) {
            Result bestRider = loadTimeResultFromXML(bestRiderXML);
            results.bestRider = bestRider;
        }

        //-- populate most aggressive rider
        XML mostAggrXML = stageXML.getChild("mostAggressiveRider");
        if (mostAggrXML != null) {
            Result mostAggressiveRider = loadTimeResultFromXML(mostAggrXML);
            results.mostAggressiveRider = mostAggressiveRider;
        }

        //-- populate most courageous rider
        XML mostCourXML = stageXML.getChild("mostCourageousRider");
        if (mostCourXML != null) {
            Result mostCourageousRider = loadTimeResultFromXML(mostCourXML);
            results.mostCourageousRider = mostCourageousRider;
        }

        //-- populate dnf riders
        XML dnfXML = stageXML.getChild("dnf");
        if (dnfXML != null) {
            Iterator<XML> it = dnfXML.getChildrenIterator("rider");
            populateDnfResults(results.dnf, it);
        }

        //-- populate break riders
        XML breaksXML = stageXML.getChild("break_riders");
        if (breaksXML != null) {
            Iterator<XML> it = breaksXML.getChildrenIterator("rider");
            populateTimeResults(results.breakRiders, it);
        }
        // Gaps for break riders are zeroed after populateTimeResults, whatever it computed.
        for (Result r : results.breakRiders) {
            r.gap = 0;
        }

        //-- populate fantasy riders
        XML fantasyXML = stageXML.getChild("fantasy_rider");
        if (fantasyXML != null) {
            ArrayList<XML> fantasyRiders = fantasyXML.getChildren();
            int pos = 1;
            // Every child element is read, whatever its tag. An unknown bib is skipped without
            // advancing pos, so positions stay contiguous: bibs A, unknown, C get positions 1 and
            // 2. Positions follow document order, not points.
            for (XML riderXML : fantasyRiders) {
                String bib = riderXML.getAttributeString("bib", "");
                Rider fantasyRider = tour.getRiderByBib(bib);
                if (fantasyRider != null) {
                    Result rr = new Result();
                    rr.rider = fantasyRider;
                    rr.type = Result.Type_Points;
                    rr.position = pos++;
                    rr.value = riderXML.getAttributeLong("points", 0L);
                    results.fantasyRiders.add(rr);
                }
            }
        }

        // Parsed intermediates, awards and other lists are discarded here if no stage winner was
        // found.
        if (results.stageWinners.size() == 0)
            return;

        dispatchEventOnMainThread(new StageEvent(stage, ResultsLoaded, results));
    }

    //-------------------------------------------------------------------------
    protected void populateIntermediate(ArrayList<ArrayList<Result>> array, XML xml) {
        // An intermediate with no rider children still adds an empty list, so list indexes keep
        // matching the document's element order.
        ArrayList<Result> results = new ArrayList<Result>();
        Iterator<XML> it2 = xml.getChildrenIterator("rider");
        populatePointResults(results, it2);
        array.add(results);
    }

}
