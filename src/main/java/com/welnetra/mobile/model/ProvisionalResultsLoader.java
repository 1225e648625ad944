package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Iterator;

/**
 * Loads {@link ProvisionalResults}.
 */
public class ProvisionalResultsLoader extends BaseResultsLoader {

    /**
     * Fired if results are loaded. The event target will be the {@link Tour}.
     * The event data will be the corresponding {@link ProvisionalResults}.
     */
    public static final String ProvisionalResultsLoaded = "ProvisionalResultsLoader_ProvisionalResultsLoaded";

    //-------------------------------------------------------------------------
    @Override
    public void reset() {
        super.reset();
    }

    //-------------------------------------------------------------------------
    /**
     * Returns the URL used to load provisional results.
     * @return  the URL used to load provisional results
     */
    public String getResultsURL() {
        // An empty string means "no URL"; loadResults relies on this to skip loading.
        if ((template != null) && (template.length() > 0)) {
            return stringFromTemplate(template);
        }
        return "";
    }

    //-------------------------------------------------------------------------
    /** Starts loading the provisional results. As results are loaded the {@code ProvisionalResultsLoaded} event will be fired.<br>
        The default behavior is to continue trying forever for each results URL until loaded.
    */
    public void loadResults() {
        String uri = getResultsURL();
        if (uri.length() > 0) {
            //-- will keep trying forever to load uri; retries slow down once the tour is over
            long multiplier = (tour.isOver ? 5L : 1L);
            loadString(uri, tour, XMLLoader.RetryForever, multiplier * delay);
        }
    }

    //-------------------------------------------------------------------------
    /** Call this method when the standings are unloaded. */
    public void standingsUnloaded() {
        // Pending requests are killed first, then the in-memory versions for the results URL are
        // flushed.
        killAllRequests();
        flushMemoryVersionsForURL(getResultsURL());
    }

    //-------------------------------------------------------------------------
    @Override
    protected void loadFromXMLWithData(XML doc, Object data) throws Exception {
        XML top = doc.getChild("results");
        if (top == null)
            return;

        // Results naming a stage number the tour does not know are dropped without an event.
        String stageNumber = top.getAttributeString("number", "");
        Stage stage = tour.getStageByNumber(stageNumber);
        if (stage == null)
            return;

        //-- check version
        long version = top.getAttributeLong("version", 0L);
        ProvisionalResults pr = null;
        // Version 0 is always accepted. Otherwise the version must be strictly newer than the
        // tour-wide provisional results: if the current version is 12, an incoming 12 is dropped
        // and 13 is accepted. The comparison ignores which stage the current results belong to.
        if ((version != 0) && ((pr = tour._provisionalResults) != null)) {
            if (version <= pr.version)
                return;
        }

        //-- create provisional results
        pr = new ProvisionalResults(stage);
        pr.version = version;

        //-- populate stage winner results
        XML provisionalXML = top.getChild("stage");
        boolean isTeamStage = stage.isTeamTimeTrial();
        // Each section has its own try. An exception, such as calling a method on a missing child
        // element, leaves only that list empty or partly filled, and loading continues.
        try {
            if (isTeamStage) {
                Iterator<XML> it = provisionalXML.getChild("teams").getChildrenIterator("team");
                populateTeamResults(pr.stageWinners, it);
            } else {
                Iterator<XML> it = provisionalXML.getChild("standings").getChildrenIterator("rider");
                populateTimeResults(pr.stageWinners, it, true);
            }
        } catch (Exception e) {
            // ignore
        }

        //-- populate overall winner results
        XML overallXML = top.getChild("overall");
        // If "overall" is absent, every section below throws and is skipped, leaving all leader
        // lists empty.
        try {
            Iterator<XML> it = overallXML.getChild("standings").getChildrenIterator("rider");
            populateTimeResults(pr.gcLeaders, it);
        } catch (Exception e) {
            // ignore
        }
        try {
            Iterator<XML> it = overallXML.getChild("young").getChildrenIterator("rider");
            populateTimeResults(pr.youngLeaders, it);
        } catch (Exception e) {
            // ignore
        }
        try {
            Iterator<XML> it = overallXML.getChild("combination").getChildrenIterator("rider");
            populatePointResults(pr.combinationLeaders, it);
        } catch (Exception e) {
            // ignore
        }
        try {
            Iterator<XML> it = overallXML.getChild("kom").getChildrenIterator("rider");
            populatePointResults(pr.komLeaders, it);
        } catch (Exception e) {
            // ignore
        }
        try {
            Iterator<XML> it = overallXML.getChild("sprint").getChildrenIterator("rider");
            populatePointResults(pr.sprintLeaders, it);
        } catch (Exception e) {
            // ignore
        }
        try {
            Iterator<XML> it = overallXML.getChild("points").getChildrenIterator("rider");
            populatePointResults(pr.pointsLeaders, it);
        } catch (Exception e) {
            // ignore
        }
        try {
            Iterator<XML> it = overallXML.getChild("teams").getChildrenIterator("team");
            populateTeamResults(pr.teamLeaders, it);
        } catch (Exception e) {
            // ignore
        }

        // The event fires even when every list is empty.
        dispatchEventOnMainThread(new TourEvent(tour, ProvisionalResultsLoaded, pr));
    }

}
