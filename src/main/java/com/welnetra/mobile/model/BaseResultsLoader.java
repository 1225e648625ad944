/*
 * Turns lists of result elements into Result objects for time, points, team, DNF and best/most
 * rankings. Each populate method walks an XML iterator, builds one Result per element with the
 * matching load method and appends it. Positions are numbered from 1 in document order, except for
 * DNF rows. Riders and teams are looked up through the loader's tour, which must be set before any
 * of these methods run.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseResultsLoader extends BaseLoader {


    protected void populateTimeResults(ArrayList<Result> results, Iterator<XML> i) {
        populateTimeResults(results, i, false);
    }

    protected void populateTimeResults(ArrayList<Result> results, Iterator<XML> i, boolean loadBonusTimes) {
        // isSameTime marks a row whose value equals the row before it. previousTime starts at -1,
        // which no time scaled by 1000 can equal, so the first row is never marked. For example,
        // values 60000, 60000 and 61000 give false, true and false.
        int count = 1; long previousTime = -1;

        while( i.hasNext() ) {
            XML child = i.next();

            Result result = loadTimeResultFromXML(child, loadBonusTimes);

            result.position = count;
            ++count;

            if( count == 1 ) {
                result.isSameTime = false;
                previousTime = result.value;
            } else {
                result.isSameTime = result.value == previousTime;
                previousTime = result.value;
            }

            results.add(result);
        }
    }

    protected Result loadTimeResultFromXML(XML child) {
        return loadTimeResultFromXML(child, false);
    }

    protected Result loadTimeResultFromXML(XML child, boolean loadBonusTimes) {
        Result result = new Result();
        result.type = Result.Type_Time;
        String bib = child.getAttributeString("bib", "");
        result.rider = tour.getRiderByBib(bib);
        // time and gap are scaled by 1000, so time="125" gives 125000; a missing attribute gives
        // 0.
        result.value = child.getAttributeLong("time", 0) * 1000;
        result.gap = child.getAttributeLong("gap", 0) * 1000;
        result.change = child.getAttributeInt("change", 0);
        result.gapChange = child.getAttributeInt("gapChange", 0);

        // bonus and penalty are kept unscaled, unlike time and gap, and are not read at all when
        // loadBonusTimes is false.
        if( loadBonusTimes ) {
            result.bonus = child.getAttributeLong("bonus", 0);
            result.penalty = child.getAttributeLong("penalty", 0);
        }

        return result;
    }

    protected void populatePointResults(ArrayList<Result> results, Iterator<XML> i) {
        int count = 1;

        while( i.hasNext() ) {
            XML child = i.next();

            Result result = loadPointResultFromXML(child);

            result.position = count;
            ++count;

            results.add(result);
        }
    }

    /**
     * Points are stored as read, without the 1000 scaling used for times.
     */
    protected Result loadPointResultFromXML(XML child) {
        Result result = new Result();
        result.type = Result.Type_Points;
        String bib = child.getAttributeString("bib", "");
        result.rider = tour.getRiderByBib(bib);
        result.value = child.getAttributeLong("points", 0);
        result.change = child.getAttributeInt("change", 0);

        return result;
    }

    protected void populateTeamResults(ArrayList<Result> results, Iterator<XML> i) {
        int count = 1;

        while( i.hasNext() ) {
            XML child = i.next();

            Result result = loadTeamResultFromXML(child);

            result.position = count;
            ++count;

            results.add(result);
        }
    }

    /**
     * Team rows use the time type and the same scaling, but they look up a team by code and read
     * no gapChange.
     */
    protected Result loadTeamResultFromXML(XML child) {
        Result result = new Result();
        result.type = Result.Type_Time;
        String code = child.getAttributeString("code", "");
        result.team = tour.getTeamByCode(code);
        result.value = child.getAttributeLong("time", 0) * 1000;
        result.gap = child.getAttributeLong("gap", 0) * 1000;
        result.change = child.getAttributeInt("change", 0);

        return result;
    }

    /**
     * DNF rows get no position and are added even when the bib is unknown. When the rider is found
     * and dnf_stage_index is present and not negative, the shared rider object records that index
     * and the reason, which defaults to 'unknown'.
     */
    protected void populateDnfResults(ArrayList<Result> results, Iterator<XML> i) {
        while( i.hasNext() ) {
            XML child = i.next();

            Result result = new Result();
            result.type = Result.Type_Dnf;

            String bib = child.getAttributeString("bib", "");
            result.rider = tour.getRiderByBib(bib);
            if( result.rider != null ) {
                int dnfStageIndex = child.getAttributeInt("dnf_stage_index", -1);
                if( dnfStageIndex >= 0 ) {
                    result.rider.dnfStageIndex = dnfStageIndex;
                    result.rider.dnfReason = child.getAttributeString("dnf_reason", "unknown");
                }
            }

            results.add(result);
        }
    }

    protected void populateBestMostResults(ArrayList<Result> results, Iterator<XML> i) {
        int count = 1;

        while( i.hasNext() ) {
            XML child = i.next();

            Result result = loadBestMostResultFromXML(child);

            result.position = count;
            ++count;

            results.add(result);
        }
    }

    /**
     * Best/most rows carry only the rider and stageNumber, as a string; no value is read.
     */
    protected Result loadBestMostResultFromXML(XML child) {
        Result result = new Result();
        result.type = Result.Type_BestMost;
        String bib = child.getAttributeString("bib", "");
        result.rider = tour.getRiderByBib(bib);
        result.stageNumber = child.getAttributeString("stageNumber", "");

        return result;
    }

}
