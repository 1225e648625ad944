/*
 * Fetches a stage's report feed and turns it into a Report.Reports list. loadReports starts a
 * request with the stage as the request data. When the document arrives, loadFromXMLWithData reads
 * the "reports" element while holding a lock on that stage, and builds one Report per "report"
 * child through loadReportForStage. It then fires ReportsLoaded on the main thread with the stage
 * as target. No child is filtered out: every report element becomes a Report.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Loads {@link Report}s. {@code Report}s are not global in scope; that is they only belong to a particular {@link Stage}.
 */
public class ReportsLoader extends BaseLoader {

    /** Fired after reports are successfully loaded. The event's target is the {@link Stage}, the event's data is the {@link Report.Reports}. */
    public static final String ReportsLoaded = "ReportsLoader_ReportsLoaded";

    public static boolean sDebug = false;

    //-------------------------------------------------------------------------
    public ReportsLoader() {
        updateTemplateForLanguage = true;
    }

    //-------------------------------------------------------------------------
    public void loadReports(Stage forStage) {
        // With a null or empty template no request is made, so ReportsLoaded never fires for this
        // stage.
        if ((template != null) && (template.length() > 0)) {
            // The stage passed here comes back as the data argument of loadFromXMLWithData, which
            // casts it to Stage.
            loadString(
                getURL(forStage),
                forStage,
                getRetryRule(forStage),
                getRetryDelay(forStage),
                getRetryDelay(forStage),
                null,
                0L,
                getRetryDelay(forStage),
                0L);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void loadFromXMLWithData(XML doc, Object data) {
        Stage stage = (Stage)data;
        // Locking the stage serializes this parse with any other code synchronized on the same
        // Stage object.
        synchronized (stage) {
            XML top = doc.getChild("reports");
            Report.Reports result = new Report.Reports();
            // A missing version attribute gives 0.
            result.version = top.getAttributeLong("version", 0L);
            Iterator<XML> it = top.getChildrenIterator("report");
            while (it.hasNext()) {
                XML child = it.next();
                loadReportForStage(stage, result.allReports, child);
            }
            dispatchEventOnMainThread(new StageEvent(stage, ReportsLoaded, result));
        }
    }

    //-------------------------------------------------------------------------
    void loadReportForStage(Stage stage, ArrayList<Report> reports, XML xml) {
        Report report = new Report();
        // A missing timestamp gives 0, so the Date below is built from 0 milliseconds.
        report.timestamp = xml.getChildLong("timestamp", 0L);
        report.date = new Date(report.timestamp);
        // Text defaults to an empty string, while title and type default to null, so readers must
        // null-check title and type but not text.
        report.text = xml.getChildString("text", "");
        report.title = xml.getChildString("title", null);
        report.type = xml.getChildString("type", null);
        report.report_id = xml.getChildLong("id", 0L);
        reports.add(report);
    }

    //-------------------------------------------------------------------------
    boolean reportExists(ArrayList<Report> reports, long version) {
        // Linear scan that compares each report_id with the given value; an empty list gives
        // false.
        for (Report report : reports) {
            if (report.report_id == version) {
                return true;
            }
        }
        return false;
    }

}
