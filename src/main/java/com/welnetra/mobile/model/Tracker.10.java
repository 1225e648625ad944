package com.welnetra.mobile.model;
import android.content.Intent;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;

public class Tracker extends EventDispatcher {


	public Config config = null;
	public Tour tour = null;
	public boolean simulateTrialDays = false;
	public boolean ignoreSubscriptions = false;
	public boolean userCanSeeFantasyFree = false;
	public boolean userCanSeeNotificationsFree = false;
	public boolean fantasyRequiresMega = true;
	public boolean haveInitializedSubscriptionPurchase;
	public boolean replayEnabled;
	public static String UserReplayEnabledKey = "userReplayEnabled";
	public static String ReplayActiveChanged = "replayActiveChanged";
	public static String ReplayTimeChanged = "replayTimeChanged";
	public static String ReplayPausedChanged = "replayPaused";
	
	int numMarkersPassedDuringReplay = 0;
	
	private Timer replayTimer;
	private long minimumReplayLiveWindow; // This is the time before NOW that we will simply switch back to live data
	private long replayTime;
	private boolean replayActive;
	private boolean userReplayActive;
	private String whatIsInControlOfReplay;
	private double replaySpeed;
	private long replayTimerStartTime;
	private long replayTimerDelay;
	private long minimumReplayTimeChange;
	private double _userClickedAtDistanceReplayAvailablePendingDistance;
	private Stage _userClickedAtDistanceReplayAvailablePendingStage;
	private boolean _replayPaused;
	
	
	
	private UciTeams uciTeams;
	private Config uciConfig;
	private VersionsManager uciVersionsManager;
	private TourLoader uciTourLoader;
	
	private boolean useLocalHostForData = false;
	
	
	IEventListener replayAvailableListener;

	private AtomLoader atomLoader;



	void updateTrialStatus()
	{
		// Each of these checks leaves the trial count and purchase status untouched.
		if (!haveInitializedSubscriptionPurchase)
			return;
		
		if (!subscriptionRequired())
			return;
		
		if (ignoreSubscriptions)
			return;
		
		int daysFree = daysOfFreeCoverageOffered();
		
		if (daysFree == 0)
			return;
		
		boolean purchased = someSubscriptionPurchased();
		if (purchased)
			return;
		
		if (subscriptionCoveredBySponsor())
			return;

		if (subscriptionCoveredByOutside())
			return;
		
		if (simulateTrialDays)
		{
			setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
		}
		else
		{
			Stage todaysStage = tour.todaysStage;
			
			if (todaysStage != null)
			{
				// Any of these makes today not count as a trial day. Stages and dates already
				// counted are never counted twice.
				if (isStageInCountedList(todaysStage))
					todaysStage = null;
				else if (isDateInCountedList(new Date()))
					todaysStage = null;
				else if (todaysStage.getCancelled())
					todaysStage = null;
				else if (todaysStage.tour.getCancelled())	
					todaysStage = null;
				else if (todaysStage.tour.isFreeRace())
					todaysStage = null;						
				else if (todaysStage.replayActive)
					todaysStage = null;
				else if (!getParamBooleanForKey("bonusRacesCountTowardTrial", true) && todaysStage.tour.isBonusRace())
					todaysStage = null;
				else if (daysOfFreeCoverageUsed() == 0)
				{
					// These first-day rules only apply before any trial day is used. A matching
					// stage is recorded as counted without using up a day.
					if (!getParamBooleanForKey("completeDayCountsTowardTrial", false) && todaysStage.hasResults()) 
					{
						addStageAndDateToCountedList(todaysStage);
						todaysStage = null;
					}
					else if (getParamLongForKey("freeHoursOnFirstDay", 0) > 0 && System.currentTimeMillis() > todaysStage.startTime + Conversions.hoursToMilliseconds(getParamLongForKey("freeHoursOnFirstDay", 0)))
					{
						addStageAndDateToCountedList(todaysStage);
						todaysStage = null;						
					}
					else if (!getParamBooleanForKey("finalDayCountsTowardTrial", false) && tour.numStages > 1 && todaysStage == tour.getFinalStage())
					{
						addStageAndDateToCountedList(todaysStage);
						todaysStage = null;						
					}
				}
				
				if (todaysStage != null)
				{
					addStageAndDateToCountedList(todaysStage);
					setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
				}
			}
		}
		
		// A day is only used up after the offered count is passed. With 3 days offered, 3 used
		// still gives status 4; the 4th gives status 1.
		if (daysOfFreeCoverageUsed() <= daysOfFreeCoverageOffered())
		{
			// still free
            setSubscriptionPurchaseStatus(4);
		}
		else
		{
			// Not free anymore
            if (getTimeFreeTrialExpired() == 0)
            	setTimeFreeTrialExpired(System.currentTimeMillis());
            
			setSubscriptionPurchaseStatus(1);
			
            // Which subscription the fantasy team needs depends on fantasyRequiresMega.
            if (tour != null && !userCanSeeFantasyFree)
            {
            	if (fantasyRequiresMega && !megaSubscriptionPurchased())
            		tour.fantasyInfo.suspendTeam();
            	
            	if (!fantasyRequiresMega && !someSubscriptionPurchased())
            		tour.fantasyInfo.suspendTeam();
            }
            
			if (!userCanSeeNotificationsFree)
				dispatchEvent("Tracker_SuspendNotifications");

			dispatchEvent("EnableAdvertising");
		}		
		
		
	}
	
	
	




    public long tourInReplayAtExit()
    {
        long replaytourID = UserDefaults.getInstance().getLong("replayTourID", 0);
        long replaytime =  UserDefaults.getInstance().getLong("replayTime", 0);
        
        // The tour id is returned only when a non-zero replay time was also saved.
        if (replaytourID > 0 && replaytime > 0)
            return replaytourID;
        
        return 0;
    }
    public boolean restartTimeMachineAtLaunch()
    {
        long replaytourID = UserDefaults.getInstance().getLong("replayTourID", 0);
        long replayTime = UserDefaults.getInstance().getLong("replayTime", 0);
        
        // This reads tour.tour_id, so tour must be set first. A zero saved time means the app
        // exited in live mode.
        if (replaytourID != tour.tour_id || replayTime <= 0)
            return false;
        
        Boolean paused = UserDefaults.getInstance().getBoolean("replayPaused", false);
        setReplayPaused(paused);
        // While not paused, the replay moves on by the wall time since it was saved. A save at
        // 14:00 stage time 20 minutes ago resumes at 14:20.
        if (!paused)
        {
            long time = UserDefaults.getInstance().getLong("replayTimeTime", 0);
            
            long delta = System.currentTimeMillis() - time;
            
            // Replays left running more than 5 hours ago are not restarted.
            if (delta > Conversions.hoursToMilliseconds(5.0))
                return false; // Don't restart things that were active more than 5 hours ago.
            
            replayTime += delta;
        }

        
        // Forced so the restored time is kept even if it is now near live.
        setReplayTimeFromUserAction(replayTime, true);
        
        return true;
    }
    
    
    public boolean canPauseLiveCoverageAtStart()
    {
        if (tour != null && tour.todaysStage != null && tour.todaysStage.getIsLive() && !tour.todaysStage.isReplayStage)
            return true;
        return false;
    }
    public boolean pauseLiveCoverageAtStart()
    {
        if (canPauseLiveCoverageAtStart())
        {
            setReplayPaused(true);
            setReplayTimeFromUserAction(tour.todaysStage.startTime, true);
            return true;
        }
        return false;
    }

    
    public boolean canPauseLiveCoverageForStage(Stage stage)
    {
        // Only a stage with no results can be paused, and not while its tour is already replaying.
        if (stage != null && !stage.hasResults()) 
        {
            if (stage.tour.getReplayActive())
                return false;
            
            return true;
        }
        return false;
    }

    public boolean canPauseLiveCoverage()
    {
    	if (tour != null)
    		return canPauseLiveCoverageForStage(tour.todaysStage);
    	return false;
    }
    public boolean pauseLiveCoverage()
    {
        return pauseLiveCoverageForStage(tour.todaysStage);
    }

    public boolean pauseLiveCoverageForStage(Stage stage)
    {
        if (canPauseLiveCoverageForStage(stage))
        {
            // Before the stage starts, replay is parked at the start time; after it, at the
            // current moment.
            long startTime = Math.max(System.currentTimeMillis(), stage.startTime);
            setReplayPaused(true);
            setReplayTimeFromUserAction(startTime, true);
            return true;
        }
        return false;
    }
    public boolean getReplayPaused()
    {
        return _replayPaused;
    }
    public void setReplayPaused(boolean value)
    {
        if (_replayPaused == value)
            return;
        
        _replayPaused = value;

        // Restarting the tick base on unpause stops paused time from counting as replay progress.
        if (!value)
            replayTimerStartTime = System.currentTimeMillis();
        
        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);
        
        dispatchEvent(ReplayPausedChanged);
    }
    
    public boolean getReplayActive()
    {
        return replayActive;
    }
    public void stopReplay()
    {
        setReplayTime(0, "user", true, false);
    }
    public long getReplayTimeOrNow()
    {
        // A replay time of 0 means live, so now is returned.
        if (replayTime <= 0)
            return System.currentTimeMillis();
        return replayTime;
    }
    public long getReplayTime()
    {
        return replayTime;
    }

    public void setReplayTimeFromUserAction(long time)
    {
        setReplayTimeFromUserAction(time, false);
    }

    public void setReplayTimeFromUserAction(long time, boolean force)
    {
        if (!replayEnabled)
            return;
        
        if (!getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay))
            return;
        
        // userReplayActive is set for the call and then follows whether replay actually became
        // active.
        userReplayActive = true;
        setReplayTime(time, "user", force, true);
        userReplayActive = replayActive;
    }

    public void setReplayTimeFromUserVideoPlayer(long time)
    {
        if (!replayEnabled)
            return;

        if (!config.videoReplayCanStartDataReplay)
            return;
        
        setReplayTime(time, "user", false, true);
    }
    boolean setReplayTime(long time, String accessor, boolean force, boolean startTimer)
    {
        if (!replayEnabled)
            return false;
        
        // Unless forced, a timer tick cannot move the time while the video player set it last.
        // Forced calls bypass this and the live-window, same-time and small-change checks below.
        if (!force && whatIsInControlOfReplay.equalsIgnoreCase("video") && accessor.equalsIgnoreCase("timer"))
            return false;
        
        long now = System.currentTimeMillis();
        
        // Unforced times within minimumReplayLiveWindow of now collapse to 0, which ends replay
        // and returns to live data.
        if (!force && time >= now - minimumReplayLiveWindow)
        {
            time = 0;
        }
        
        if (!force && replayTime == time)
            return false;
        
        // Changes smaller than minimumReplayTimeChange are dropped, but a switch to live (time 0)
        // always passes.
        if (!force && time != 0 && Math.abs(replayTime - time) < minimumReplayTimeChange)
            return false;
        
        
        whatIsInControlOfReplay = accessor;
        
        // Both flags are true when the stored time is zero (live), so activeChanged is true for a
        // switch either way between live and replay.
        boolean wasActive = (replayTime == 0), isActive = (time == 0);
        boolean activeChanged = (wasActive != isActive);
        
        replayTime = time;
        
        if (tour != null)
            tour.setReplayTime(time);
        
        // The wall-clock time of this save lets restartTimeMachineAtLaunch work out how far a
        // running replay would have moved while the app was closed.
        UserDefaults.getInstance().setLong("replayTimeTime", System.currentTimeMillis());
        UserDefaults.getInstance().setLong("replayTime", replayTime);
        UserDefaults.getInstance().setLong("replayTourID", tour != null ? tour.tour_id : 0);
        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);
        replayActive = (replayTime > 0);
        
        if (!replayActive)
        {
            replaySpeed = 1.0;
            userReplayActive = false;
        }
        
        // Returning to live always clears the pause, so a later replay starts unpaused unless
        // paused again.
        if (replayTime == 0)
            _replayPaused = false;
        
        if (activeChanged)
            numMarkersPassedDuringReplay = 0;
        
        lookForIntermediateResults();
        
        if (activeChanged)
        {
            dispatchEvent(ReplayActiveChanged);
            
            if (replayActive)
                dispatchEvent("Tracker_GlobalReplayStarted");
            else
                dispatchEvent("Tracker_GlobalReplayStopped");
        }
        
        dispatchEvent(ReplayTimeChanged);
        
        // The timer only starts when replaying with none running, and stops when back to live.
        // Calls with startTimer false cancel any running timer.
        if (startTimer)
        {
            if (replayTime > 0 && replayTimer == null)
            {
                replayTimerStartTime = System.currentTimeMillis();
                
            	replayTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
            		 {		  
            		  public void run() 
            		  {
            			  replayTickTock();      
            		  }

            		 }, replayTimerDelay, replayTimerDelay);
            }
            else if (replayTime <= 0 && replayTimer != null)
            {
                replayTimer.cancel();
                replayTimer = null;
            }
        }
        else if (replayTimer != null)
        {
            replayTimer.cancel();
            replayTimer = null;
        }
        
        return true;
    }

    private void replayTickTock()
    {
    	if (_replayPaused)
            return;
        
        // The step is wall time since the last accepted tick times the speed. With speed 2 and
        // 5000 ms elapsed, replay time moves 10000 ms.
        long delta = (long)(replaySpeed * (System.currentTimeMillis() - replayTimerStartTime));
        
        // The start time is reset only when the set succeeds. A step rejected as too small keeps
        // growing until it passes minimumReplayTimeChange.
        if (setReplayTime(this.replayTime + delta, "timer", false, true))
            replayTimerStartTime = System.currentTimeMillis();
    }

    public double getReplaySpeed()
    {
    	return replaySpeed;
    }
    public void setReplaySpeed(double value)
    {
        if (value == replaySpeed)
            return;
        
        replaySpeed = value;
        // The period is 5000 ms when the speed rounds to 1, else 250 ms. Speeds 0.5 and 1.4 give
        // 5000, while 0.4 and 1.5 give 250.
        setReplayTimerDelay(Math.round(value) == 1 ? 5000 : 250);
    }

    public void setReplayTimerDelay(long value)
    {
        if (value == replayTimerDelay)
            return;
        
        replayTimerDelay = value;
        
        // A running timer is rescheduled so the new period applies at once. With no timer running,
        // the value is only used when one is next started.
        if (replayTimer != null)
        {
            replayTimer.cancel();

        	replayTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask()
       		 {		  
       		  public void run() 
       		  {
       			  replayTickTock();      
       		  }

       		 }, replayTimerDelay, replayTimerDelay);
            
        }
    }

    
    public void userEnteredDistance(double kilometers, Stage stage)
    {
        // Captured before the click so Tracker_GlobalReplayAdjusted only fires when a replay was
        // already running.
        boolean wasActive = replayActive;
        
        userClickedAtDistance(kilometers, stage);

        if (wasActive)
            dispatchEvent("Tracker_GlobalReplayAdjusted");
        
    }	
    
    public void userClickedAtDistance(double distance, Stage stage)
    {
        if (!replayEnabled)
            return;

        if (!getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay))
            return;
        
        if (!stage.getReplayAvailable())
        {
            // Removing before adding keeps the listener registered once. Only the latest pending
            // distance and stage are kept.
            stage.removeEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
        
            _userClickedAtDistanceReplayAvailablePendingDistance = distance;
            _userClickedAtDistanceReplayAvailablePendingStage = stage;
            
            stage.addEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);

            return;
        }
        
        
        
        long time = stage.getReplayTimeForDistance(distance);
        // A non-positive time for the distance is ignored.
        if (time > 0)
        {
            setReplayTimeFromUserAction(time);
        }	

    }		
	
    
    
    
    
    
    private int getUciTeamsID()
    {
        return getParamIntForKey("uciTeamsID", 0);
    }
    public boolean supportsUciTeams()
    {
        return getUciTeamsID() > 0;
    }
    public UciTeams getUciTeams()
    {
        // Built once. When UCI teams are not supported, the empty object is returned and never
        // loaded.
        if (uciTeams == null)
        {
            uciTeams = new UciTeams();

            if (!supportsUciTeams())
                return uciTeams;
            
            uciConfig = new Config();
            uciConfig.loadWithTourID(getUciTeamsID());

            uciConfig.setUseLocalHostForData(useLocalHostForData);
            uciVersionsManager = new VersionsManager();

            
            uciVersionsManager.localRoot = uciConfig.localRoot + "xml/";
            uciVersionsManager.remoteRoot = uciConfig.dataRoot;
            uciVersionsManager.setDelay(3600);
            uciVersionsManager.fileName = uciConfig.getRelativePathForPath(uciConfig.versionsTemplate);
            uciVersionsManager.isFirstLaunch = false;
            
            // Loading is asynchronous. The lists stay empty until Tracker_UciTeamsLoaded is sent,
            // so callers should listen for it.
            uciVersionsManager.addEventListener("VersionsManager_Loaded", new IEventListener() {
                public void handleEvent(Event event) {

                	uciTourLoader = new TourLoader();
                	uciTourLoader.setVersionsManager(uciVersionsManager);
                	uciTourLoader.tourTemplate = uciConfig.tourTemplate;
                	uciTourLoader.teamsTemplate = uciConfig.teamsTemplate;
                    uciTourLoader.addEventListener("TourLoader_Loaded", new IEventListener(){

						@Override
						public void handleEvent(Event event) {

		                    updateRiderPhotosURLs(uciTourLoader.tour, uciConfig);
		                        
	                        uciTeams.allRiders.addAll(uciTourLoader.tour.riders);
	                        // All loaded riders get hideTourData.
	                        for (Rider rider : uciTeams.allRiders)
	                            rider.hideTourData = true;
	                        
	                        uciTeams.allTeams.addAll(uciTourLoader.tour.teams);
	                        
	                        // Each team goes into at most one category list. Teams outside WT, PT
	                        // and CT appear only in allTeams.
	                        for (Team team : uciTourLoader.tour.teams)
	                        {
	                            if (team.category.equalsIgnoreCase("WT"))
	                            {
	                                uciTeams.worldTourTeams.add(team);
	                                
	                                for (Rider rider: team.riders)
	                                    uciTeams.worldTourRiders.add(rider);
	                            }
	                            if (team.category.equalsIgnoreCase("PT"))
	                            {
	                                uciTeams.proTourTeams.add(team);
	                                
	                                for (Rider rider: team.riders)
	                                    uciTeams.proTourRiders.add(rider);
	                            }
	                            if (team.category.equalsIgnoreCase("CT"))
	                            {
	                                uciTeams.continentalTeams.add(team);
	                                
	                                for (Rider rider: team.riders)
	                                    uciTeams.continentalRiders.add(rider);
	                            }
	                        }

	                        Collections.sort(uciTeams.allTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.worldTourTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.proTourTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.continentalTeams, new Team.TeamNameCompare());
	                        Collections.sort(uciTeams.allRiders, new Rider.RiderNameCompare());
	                        Collections.sort(uciTeams.worldTourRiders, new Rider.RiderNameCompare());
	                        Collections.sort(uciTeams.proTourRiders, new Rider.RiderNameCompare());
	                        Collections.sort(uciTeams.continentalRiders, new Rider.RiderNameCompare());       
	                        
	                        Tracker.this.dispatchEvent("Tracker_UciTeamsLoaded");
	                        }
                    });
                    uciTourLoader.loadWithTourID(getUciTeamsID());			
                   
                }
            });
           
            uciVersionsManager.load();
            
            
        }
        return uciTeams;
        
    }		
    
 
    
    
    public boolean subscriptionWasCoveredByOutside()
    {
    	// True only when an expiry was stored and has since passed.
    	return subscriptionCoveredByOutsideExpirationTime() > 0 &&  !subscriptionCoveredByOutside();	
    }
    
    
    private static String SubscriptionCoveredByOutsideExpirationTimeKey = "subscriptionCoveredByOutsideExpirationTime";
    public boolean subscriptionCoveredByOutside()
    {
    	return subscriptionCoveredByOutsideExpirationTime() > System.currentTimeMillis();
    }
    
    public long subscriptionCoveredByOutsideExpirationTime()
    {
        return UserDefaults.getInstance().getLong(SubscriptionCoveredByOutsideExpirationTimeKey, 0L);
    }
    
    public void setSubscriptionCoveredByOutsideExpirationTime(long value)
    {
    	UserDefaults.getInstance().setLong(SubscriptionCoveredByOutsideExpirationTimeKey, value);
        
        // The stored value is checked against now. A past or zero value sends
        // Tracker_SubscriptionExpired and sets status 1.
        if (subscriptionCoveredByOutside())
        {
            setSubscriptionPurchaseStatus(3);

        	dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
        
            recordThatOutsideIsActive(true);
        }
        else        
        {
            setSubscriptionPurchaseStatus(1);

        	dispatchEvent(new Event("Tracker_SubscriptionExpired"));
            
            recordThatOutsideIsActive(false);
        }        
    	
    }
    
    
    private static String SubscriptionCoveredByOutsideLastTimeKey = "subscriptionCoveredByOutsideLastTimeKey";
    
    void recordThatOutsideIsActive(boolean active)
    {   
        boolean lasttime = UserDefaults.getInstance().getBoolean(SubscriptionCoveredByOutsideLastTimeKey, false);

        UserDefaults.getInstance().setBoolean(SubscriptionCoveredByOutsideLastTimeKey, active);
        
        // The last state is saved, so Tracker_OutsideSubscriptionExpired fires only on an
        // active-to-inactive change, even across launches.
        if (lasttime && !active)
        {
            dispatchEventOnMainThread("Tracker_OutsideSubscriptionExpired");
        }
    }







	public AtomLoader getNewsAtomLoader() {
		if (atomLoader == null)
		{
			String atomUrl = getParamStringForKey("main_tab_atom_url", StyleManager.instance.valueForKeyWithDefault("main_tab_atom_url", ""));
			// With no URL the loader stays null and the lookup is redone on every call, so callers
			// must handle null.
			if (atomUrl.length() > 0)
			{
				String atomQuery = getParamStringForKey("main_tab_atom_query_string", "");
				long news_atom_delay = getParamLongForKey("main_tab_atom_delay", 300);
				atomLoader = new AtomLoader();
				atomLoader.start(atomUrl, news_atom_delay, atomQuery);
			}
		}
		
		return atomLoader;
	}





	private String getConfigURL() {
		return "bundle://config.xml";
	}




	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

}
