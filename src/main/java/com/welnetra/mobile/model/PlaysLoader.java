package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Loads {@link Play}s. {@code Play}s are not global in scope; that is they only belong to a particular {@link Stage}.
 */
public class PlaysLoader extends BaseLoader {

    /** Fired after plays are successfully loaded. The event's target is the {@link Stage}, the event's data is the {@link Play.Plays}. */
    public static final String PlaysLoaded = "PlaysLoader_PlaysLoaded";

    public static boolean sDebug = false;
    public static boolean sIgnoreTitles = false;
    private String appName; // application name used for filtering plays to determine which ones to load

    //-------------------------------------------------------------------------
    public void setAppName(String appName) {
        this.appName = appName;
    }

    //-------------------------------------------------------------------------
    public PlaysLoader() {
        updateTemplateForLanguage = true;
    }

    //-------------------------------------------------------------------------
    public void loadPlays(Stage forStage) {
        // No template means nothing is requested for the stage and no PlaysLoaded event fires.
        if ((template != null) && (template.length() > 0)) {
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
        // The stage's monitor is held while the list is built and the event is dispatched, so two
        // loads for the same stage do not interleave. Each load produces a new Plays object.
        synchronized (stage) {
            XML top = doc.getChild("plays");
            Play.Plays result = new Play.Plays();
            result.version = top.getAttributeLong("version", 0L);
            Iterator<XML> it = top.getChildrenIterator("play");
            while (it.hasNext()) {
                XML child = it.next();
                loadPlayForStage(stage, result.allPlays, child);
            }
            dispatchEventOnMainThread(new StageEvent(stage, PlaysLoaded, result));
        }
    }

    //-------------------------------------------------------------------------
    void loadPlayForStage(Stage stage, ArrayList<Play> plays, XML xml) {
        //-- get the region and see if we need it
        String region = xml.getChildString("region", "");
        // A play tagged with a region is kept only if it matches this loader's region, ignoring
        // case. Untagged plays are kept for every region. A null loader region drops every tagged
        // play.
        if (region.length() > 0) {
            if ((this.region == null) || !this.region.equalsIgnoreCase(region))
                return;
        }
        //-- get the app name and see if we need it
        String app = xml.getChildString("appName", "");
        // The app name filter follows the same rule as region. Both filters must pass.
        if (app.length() > 0) {
            if ((this.appName == null) || !this.appName.equalsIgnoreCase(app))
                return;
        }
        //-- process the play data
        Play play = new Play();
        // The timestamp is read as epoch milliseconds. A missing timestamp gives 0, which is the
        // 1970 epoch date.
        play.timestamp = xml.getChildLong("timestamp", 0L);
        play.date = new Date(play.timestamp);
        play.comment = xml.getChildString("comment", "");
        play.play_id = xml.getChildLong("id", 0L);
        play.title = (sIgnoreTitles ? null : xml.getChildString("title", null));
        play.breakInfo = xml.getChildString("breakInfo", null);
        play.distanceToGo = xml.getChildDouble("distanceToGo", -1.0);
        play.imageURL = xml.getChildString("image", "");
        play.videoURL = xml.getChildString("video", "");
        //-- sanity check
        if ((play.comment.length() > 0) || (play.imageURL.length() > 0) || (play.videoURL.length() > 0)) {
            plays.add(play);
        }
    }

}
