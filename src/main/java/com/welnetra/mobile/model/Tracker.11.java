package com.welnetra.mobile.model;

import android.annotation.SuppressLint;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Connects the loaders to the model objects. Model requests are turned into loader calls, loader
 * results are handed back to the tour or stage, and purchase and geo events are re-dispatched
 * under Tracker_ names.
 */
public class Tracker extends EventDispatcher
{
    /**
     * Stays null until the config has loaded. The code below reads config.* without a null check.
     */
    public Config config = null;
    /**
     * Stays null until the tour has loaded. The loader handlers call into tour without a null
     * check, so they must not fire before it is set.
     */
    public Tour tour = null;
    public boolean configLoaded = false;

	TourLoader tourLoader;
    StandingsLoader standingsLoader;
    ProvisionalResultsLoader provisionalResultsLoader;
    FantasyStandingsLoader fantasyStandingsLoader;
    /**
     * This is a second instance of the same loader type, used only for season standings.
     */
    FantasyStandingsLoader fantasySeasonStandingsLoader;
    ResultsLoader resultsLoader;
    PlaysLoader playsLoader;
    ReportsLoader reportsLoader;
    PhotosLoader photosLoader;
    VideosLoader videosLoader;
    TourVideosLoader tourVideosLoader;
    BreakInfosLoader breakInfosLoader;
    TimeTrialResultsLoader timeTrialResultsLoader;
    TweetsLoader twitterLoader;

    private  PurchaseManager videoPurchaseManager;

    private  PurchaseManager subscriptionPurchaseManager;

    /**
     * Casts every event to StageEvent before checking its type, so this listener may only be
     * registered for events that carry a stage; any other event throws ClassCastException.
     */
    class StageDataHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            StageEvent stageEvent = (StageEvent)e;

            if (e.type.equals("Stage_PlaysRequested"))
            {
                playsLoader.loadPlays(stageEvent.stage);
            }
            else if (e.type.equals("Stage_PlaysUnloaded"))
            {
                playsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ReportsRequested"))
            {
                reportsLoader.loadReports(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ReportsUnloaded"))
            {
                reportsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_PhotosRequested"))
            {
                photosLoader.loadPhotos(stageEvent.stage);
            }
            else if (e.type.equals("Stage_PhotosUnloaded"))
            {
                photosLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_VideosRequested"))
            {
                videosLoader.loadVideos(stageEvent.stage);
            }
            else if (e.type.equals("Stage_VideosUnloaded"))
            {
                videosLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_BreakInfosRequested"))
            {
                breakInfosLoader.loadBreakInfos(stageEvent.stage);
            }
            else if (e.type.equals("Stage_TimeTrialResultsRequested"))
            {
                timeTrialResultsLoader.loadTimeTrialResults(stageEvent.stage);
            }
            else if (e.type.equals("Stage_TimeTrialResultsUnloaded"))
            {
                timeTrialResultsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ResultsRequested"))
            {
            	resultsLoader.loadResults(stageEvent.stage);
            }
            else if (e.type.equals("Stage_ResultsUnloaded"))
            {
            	resultsLoader.unloaded(stageEvent.stage);
            }
            else if (e.type.equals("Stage_StandingsRequested"))
            {
                standingsLoader.loadStandingsForStage(stageEvent.stage);
            }
            else if (e.type.equals("Stage_StandingsUnloaded"))
            {
                standingsLoader.standingsUnloadedForStage(stageEvent.stage);
            }
            else if (e.type.equals("Course_RouteRequested"))
            {
            	tourLoader.routeRequested(stageEvent.stage);
            }
            else if (e.type.equals("Course_RouteUnloaded"))
            {
            	tourLoader.routeUnloaded(stageEvent.stage);
            }
        }
    }

    class TourDataHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("Tour_StandingsRequested"))
            {
                // The flag is copied in before each load, so the loader always uses the current
                // choice rather than the one from an earlier request.
                standingsLoader.usingNewFantasyStandings = usingNewFantasyStandings();
                standingsLoader.loadStandings();
            }
            else if (e.type.equals("Tour_StandingsRequestedForStage"))
            {
                standingsLoader.loadTourStandingsForStage((Stage)e.data);
            }
            else if (e.type.equals("Tour_StandingsUnloaded"))
            {
                standingsLoader.standingsUnloaded();
            }
            else if (e.type.equals("Tour_ProvisionalResultsRequested"))
            {
                provisionalResultsLoader.loadResults();
            }
            else if (e.type.equals("Tour_FantasyStandingsRequested"))
            {
                // The template is picked again on every request, so a change in
                // usingNewFantasyStandings() takes effect on the next load.
                fantasyStandingsLoader.template = usingNewFantasyStandings() ? config.fantasyCategoriesStandingsTemplate : config.fantasyStandingsTemplate;
                fantasyStandingsLoader.loadStandings();
                // Season standings are always requested together with the tour fantasy standings.
                fantasySeasonStandingsLoader.loadSeasonStandings();
            }
            else if (e.type.equals("Tour_TweetsRequested"))
            {
                twitterLoader.loadHandle("tweets");
            }
            else if (e.type.equals("Tour_TweetsUnloaded"))
            {
                twitterLoader.unloaded();
            }
            else if (e.type.equals("Tour_VideosRequested"))
            {
                tourVideosLoader.loadVideos();
            }
        }
    }

    class VideoPurchaseListener implements IEventListener
    {
        public void handleEvent(Event e)
        {
            // Acts only on success; a failed video purchase leaves the status unchanged.
            if (videoPurchaseManager.purchaseOkay())
            {
                setVideoPurchaseStatus(3);
            }
        }
    }

    // Not to be confused with the subscription stuff
    class TipPurchaseListener implements IEventListener
    {
        public void handleEvent(Event e)
        {
            // The event's content is ignored; every tip callback is forwarded as a completed
            // transaction.
            dispatchEvent("Tracker_TipTransactionCompleted");
        }
    }

    class GeoListener implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("GeoChecker_Error"))
            {
                geoError();
            }
            else if (e.type.equals("GeoChecker_Loaded"))
            {
                geoLoaded();
            }
        }
    }

    class LiveDataChangedHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            dispatchEvent("Tracker_UserCanSeeLiveDataChanged");
        }
    }

    class GeoForVideoPurchaseHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            // Geo errors are ignored here, so the video purchase rules keep their previous values.
            if (e.type.equals("GeoChecker_Loaded"))
            {
                updateVideoPurchaseRules();
            }
        }
    }

    /**
     * Any exception is swallowed. If setSubscriptionPurchaseStatus throws, the event is not
     * dispatched and nothing is reported.
     */
    private class SubscriptionReturnedListener implements IEventListener
    {
        public void handleEvent(Event e){
            try {
                if (!subscriptionPurchaseManager.purchaseOkay()) {
                    // The status is set before dispatching, so listeners of
                    // Tracker_SubscriptionReturned read the new status.
                    setSubscriptionPurchaseStatus(1);
                    dispatchEvent("Tracker_SubscriptionReturned");
                }
            }
            catch (Exception ex){
            }
        }
    }

    private class SubscriptionExpiredListener implements IEventListener
    {
        public void handleEvent(Event e){
            try {
                if (!subscriptionPurchaseManager.purchaseOkay()) {
                    // Dispatches before setting the status, the reverse of
                    // SubscriptionReturnedListener. Listeners of Tracker_SubscriptionExpired
                    // therefore still see the previous status.
                    dispatchEvent("Tracker_SubscriptionExpired");
                    setSubscriptionPurchaseStatus(1);
                }
            }
            catch (Exception ex){
            }
        }
    }

    private class SubscriptionTransactionCompletedListener implements IEventListener
    {
        @SuppressLint("SuspiciousIndentation")
        public void handleEvent(Event e){
            // The status changes only when the purchase is reported okay.
            if (subscriptionPurchaseManager.purchaseOkay()) {
                setSubscriptionPurchaseStatus(3);
            }
            // This event is dispatched whether or not the purchase succeeded.
            dispatchEvent("Tracker_SubscriptionTransactionCompleted");
        }
    }

    private class SubscriptionDetailsListener implements IEventListener
    {
        public void handleEvent(Event e){
            dispatchEvent("Tracker_SubscriptionDetailsAvailable");
        }
    }

    private class SubscriptionPurchaseSuccessfulListener implements IEventListener
    {
        public void handleEvent(Event e){
            // Successful purchases and successful restores both set this flag. Failures never
            // clear it.
            setPurchaseHasBeenMadeAtSomePoint(true);
            dispatchEvent("Tracker_SubscriptionPurchaseSuccessful");
        }
    }

    private class SubscriptionPurchaseFailedListener implements IEventListener
    {
        public void handleEvent(Event e){
            dispatchEvent("Tracker_SubscriptionPurchaseFailed");
        }
    }

    private class SubscriptionRestoreSuccessfulListener implements IEventListener
    {
        public void handleEvent(Event e){
            setPurchaseHasBeenMadeAtSomePoint(true);
            dispatchEvent("Tracker_SubscriptionRestoreSuccessful");
        }
    }

    private class SubscriptionRestoreFailedListener implements IEventListener
    {
        public void handleEvent(Event e){
            dispatchEvent("Tracker_SubscriptionRestoreFailed");
        }
    }

    private class TodaysStageChangedListener implements IEventListener
    {
        public void handleEvent(Event e){
            todaysStageChanged();
        }
    }

    class RouteLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            // The cast comes before the type check, so both route events must arrive as
            // StageEvent.
            Stage stage = ((StageEvent)e).stage;

            if (e.type.equals("TourLoader_RouteLoaded"))
            {
                stage.course.setRoute((CoursePoint[])e.data);
            }
            else if (e.type.equals("TourLoader_RouteEmpty"))
            {
                // Marks the route as loaded with no points, which is a different state from a
                // route that has not been loaded yet.
                stage.course.setRouteLoadedButEmpty();
            }
        }
    }

    class LoadingHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            // Matches event names ignoring case, unlike the other handlers, which use equals.
            if (e.type.equalsIgnoreCase("Config_Error"))
            {
                configError();
            }
            else if (e.type.equalsIgnoreCase("Config_Loaded"))
            {
                configLoaded();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_Error"))
            {
                versionsManagerError();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_Loaded"))
            {
                versionsManagerLoaded();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_Updated"))
            {
                versionsManagerUpdated();
            }
            else if (e.type.equalsIgnoreCase("VersionsManager_UpdatingFile"))
            {
                versionsManagerUpdatingFile();
            }
            else if (e.type.equalsIgnoreCase("TourLoader_Error"))
            {
                tourError();
            }
            else if (e.type.equalsIgnoreCase("TourLoader_Loaded"))
            {
                tourLoaded();
            }
        }
    }

    class StageLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            // This listener must also receive only StageEvent instances, since the cast runs for
            // every type.
            Stage stage = ((StageEvent)e).stage;

            if (e.type.equals("GpsLoader_Gpsloaded"))
            {
                // Raw ArrayList; the element type is not checked here.
                stage.riderGroupsLoaded((ArrayList)e.data);
            }
            else if (e.type.equals("PhotosLoader_PhotosLoaded"))
            {
                stage.photosLoaded((Photo.Photos)e.data);
            }
            else if (e.type.equals("PlaysLoader_PlaysLoaded"))
            {
                stage.playsLoaded((Play.Plays)e.data);
            }
            else if (e.type.equals("ReportsLoader_ReportsLoaded"))
            {
                stage.reportsLoaded((Report.Reports)e.data);
            }
            else if (e.type.equals("ResultsLoader_ResultsLoaded"))
            {
            	stage.resultsLoaded((Results)e.data);
            }
            else if (e.type.equals("TimeTrialResultsLoader_TimeTrialResultsLoaded"))
            {
                stage.timeTrialResultsLoaded((TimeTrialResults)e.data);
            }
            else if (e.type.equals("VideosLoader_VideosLoaded"))
            {
                stage.videosLoaded((Video.Videos)e.data);
            }
            else if (e.type.equals("BreakInfosLoader_BreakInfosLoaded"))
            {
                stage.breakInfosLoaded((BreakInfo.BreakInfos)e.data);
            }
            else if (e.type.equals("TourLoader_RouteLoaded"))
            {
            	// Sets the route the same way RouteLoaderHandler does, but has no branch for the
            	// empty-route case.
            	stage.course.setRoute((CoursePoint[])e.data);
            }
        }
    }

    class ParamsListener implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("KeyValueLoader_Error"))
            {
                paramsError();
            }
            else if (e.type.equals("KeyValueLoader_Loaded"))
            {
                paramsLoaded();
            }
            else if (e.type.equals("KeyValueDictionary_Changed"))
            {
                paramsChanged();
            }
        }
    }

    class AppParamsListener implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("KeyValueLoader_Loaded"))
            {
                appParamsLoaded();
            }
            else if (e.type.equals("KeyValueDictionary_Changed"))
            {
                appParamsChanged();
            }
            else if (e.type.equals("KeyValueLoader_Error"))
            {
                appParamsError();
            }
        }
    }

    class TourVideosLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("VideosLoader_VideosLoaded"))
            {
                tour.videosLoaded((ArrayList)e.data);
            }
        }
    }

    class StandingsLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("StandingsLoader_StandingsLoaded"))
            {
                tour.standingsLoaded((Standings)e.data);
            }
            else if(e.type.equals("StandingsLoader_StageStandingsLoaded"))
            {
                StageEvent se = (StageEvent)e;
                se.stage.standingsLoaded((Standings)e.data);
            }
        }
    }

    class ProvisionalResultsLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("ProvisionalResultsLoader_ProvisionalResultsLoaded"))
            {
                tour.provisionalResultsLoaded((ProvisionalResults)e.data);
            }
        }
    }

    class FantasyStandingsLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("FantasyStandingsLoader_StandingsLoaded"))
            {
                tour.fantasyStandingsLoaded((FantasyStandings)e.data);
            }
        }
    }

    /**
     * Listens for the same event type as FantasyStandingsLoaderHandler. The only thing that tells
     * them apart is which loader each one is registered on, so each must stay attached to its own
     * loader.
     */
    class FantasySeasonStandingsLoaderHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            if (e.type.equals("FantasyStandingsLoader_StandingsLoaded"))
            {
                tour.fantasySeasonStandingsLoaded((FantasyStandings)e.data);
            }
        }
    }

    class TickTockHandler implements IEventListener
    {
        public void handleEvent(Event e)
        {
            // Today's stage is updated first, before the other periodic checks run on each tick.
            updateTodaysStage();
            updateVersionsDelay();
            updateFantasyRegistration();
            lookForServerIssues();
        }
    }

    /**
     * run() executes on the Timer's thread. It only posts an event, so TickTockHandler runs on the
     * main thread.
     */
    class TickTockTask extends TimerTask
    {
        @Override
        public void run()
        {
            dispatchEventOnMainThread(new Event("Tracker_TickTock"));
        }
    }
}
