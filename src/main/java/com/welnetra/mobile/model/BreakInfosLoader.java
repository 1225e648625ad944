/*
 * Fetches a stage's break reports from the stage URL and sends them, together with the stage, as a
 * BreakInfosLoaded event on the main thread. Reports without a positive timestamp or without text
 * are dropped.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.Iterator;

public class BreakInfosLoader extends BaseLoader  {

    public static final String BreakInfosLoaded = "BreakInfosLoader_BreakInfosLoaded";

    public void loadBreakInfos(Stage stage) {
        String url = getURL(stage);
        if( url == null || url.length() == 0 ) return;

        // The stage goes in as request data, so the response handler gets it back and
        // unloaded(stage) can cancel this request.
        loadString(url, stage, getRetryRule(stage), getRetryDelay(stage));
    }

    @Override
    protected void loadFromXMLWithData(XML xml, Object data) {
        Stage stage = (Stage)data;

        XML reports = xml.getChild("reports");
        if( reports == null ) return;

        BreakInfo.BreakInfos breakInfos = new BreakInfo.BreakInfos();
        breakInfos.version = reports.getAttributeLong("version", 0);


        Iterator<XML> i = reports.getChildrenIterator("report");
        while( i.hasNext() ) {
            XML child = i.next();

            BreakInfo report = new BreakInfo();
            report.timestamp = child.getChildLong("timestamp", 0);
            report.breakInfo = child.getChildString("breakInfo", "");

            if( report.timestamp > 0 && report.breakInfo.length() > 0 ) breakInfos.breakInfos.add(report);
        }

        dispatchEventOnMainThread(new StageEvent(stage, BreakInfosLoaded, breakInfos));
    }
}
