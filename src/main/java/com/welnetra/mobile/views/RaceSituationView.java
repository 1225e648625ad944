/*
 * Shows a header with the current stage's title, a status line, an optional weather icon, a
 * sponsor image and a replay shortcut. setStage subscribes one shared handler to stage, tour and
 * tracker events, and each event calls update. update rebuilds the title and status line from
 * getStageInfo and also refreshes the weather. getStageInfo sets showingCountdown as a side
 * effect, and update uses that flag to start or stop a one-second timer that keeps the countdown
 * text current. The sponsor image's visibility changes both whether weather is shown and how much
 * detail the status line carries.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.HomeReplayStartFragment;
import com.welnetra.mobile.fragments.ReplayStartFragment;
import com.welnetra.mobile.fragments.WeatherFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RaceSituationView extends FrameLayout implements IDrawableClient {

	/**
	 * When true, the view shows stage details instead of the tour-level title or the start
	 * countdown and start-time text.
	 */
	public boolean alwaysShowStageInfo = false;
	/**
	 * Host used to push the replay and weather screens; while it is null, those taps do nothing.
	 */
	public BaseFragment fragment;
	private Stage stage;
	/**
	 * Reset to false at the start of each update and set to true only by getStageInfo when it
	 * produces countdown text.
	 */
	private boolean showingCountdown = false;
	
	/**
	 * Non-null only while a countdown is showing, so update never schedules a second repeating
	 * task.
	 */
	private Timer countdownTimer;
	
	public RaceSituationView(Context context) {
        super(context);
        initView(context);
    }

    public RaceSituationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RaceSituationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    /**
     * With the time machine icon enabled, only the icon opens the replay screen; otherwise the
     * whole left area does and the icon is hidden. The final update call runs with no stage, so
     * the title and subtitle start empty.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.addView(inflater.inflate(R.layout.race_situation_view_layout, null), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
		this.getLeftView().setClickable(true);
		if(!showTimeMachineIcon()) {
			this.getLeftView().setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				if(fragment != null) {
	    					BaseFragment replayFragment;
	    		    		replayFragment = new HomeReplayStartFragment();
    		    			((ReplayStartFragment)replayFragment).setStage(stage);
	    		            fragment.pushFragment(replayFragment);
	    				}
	    			}
	    		});
    		this.getTimeMachineView().setVisibility(View.GONE);
		}
		else {
	        this.getTimeMachineView().setColorFilter(this.getContext().getColor(R.color.replay_button_image_tint));
			this.getTimeMachineView().setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				if(fragment != null) {
	    					BaseFragment replayFragment;
	    					replayFragment = new HomeReplayStartFragment();
	    		           	((ReplayStartFragment)replayFragment).setStage(stage);
	    		            fragment.pushFragment(replayFragment);
	    				}
	    			}
	    		});
			this.getTimeMachineView().setVisibility(View.VISIBLE);
		}
        update();
    }
    
    /**
     * A single instance is kept so that the removeEventListener calls in setStage receive the same
     * object that was added.
     */
    private StageStatsHandler stageStatsHandler = new StageStatsHandler();
    
    public Stage getStage() {
    	return this.stage;
    }
    
    /**
     * Listeners are detached from the previous stage before the field is replaced; otherwise the
     * old stage and tour would keep calling update on this view. The sponsor image is refreshed
     * before update because the weather and status-line logic read its visibility.
     */
    public void setStage(Stage stage) {
    	
    	if(this.stage != null) {
    		this.stage.removeEventListener("Stage_LiveChanged", this.stageStatsHandler);
    		this.stage.removeEventListener("Stage_StatsUpdated", this.stageStatsHandler);
    		this.stage.removeEventListener("Stage_ResultsLoaded", this.stageStatsHandler);
    		this.stage.tour.removeEventListener("Tour_ReplayActiveChanged", this.stageStatsHandler);
    		Tracker.getInstance().removeEventListener("Tracker_MetricChanged", this.stageStatsHandler);
    		Tracker.getInstance().removeEventListener("Tracker_ShowWeatherConditionsChanged", this.stageStatsHandler);
    	}

    	this.stage = stage;
    	
    	if(this.stage != null) {
    		
    		Tracker.getInstance().addEventListener("Tracker_ShowWeatherConditionsChanged", this.stageStatsHandler);
    		Tracker.getInstance().addEventListener("Tracker_MetricChanged", this.stageStatsHandler);
    		this.stage.addEventListener("Stage_LiveChanged", this.stageStatsHandler);
    		this.stage.addEventListener("Stage_StatsUpdated", this.stageStatsHandler);
    		this.stage.addEventListener("Stage_ResultsLoaded", this.stageStatsHandler);
    		this.stage.tour.addEventListener("Tour_ReplayActiveChanged", this.stageStatsHandler);
    	
    	}
    	
    	this.updateSponsorImage();
    	this.update();
    	
    }
    
    // sponsor image
    
    @Override
    public void setDrawable(Drawable drawable) {
    	// Called when a sponsor image arrives after loading, so update re-runs and can hide the
    	// weather or shorten the status line now that the sponsor is visible.
    	this.setSponsorImage(drawable);
    	update();
    }
    
    // views
    
    private View getLeftView() {
    	return this.findViewById(R.id.race_situation_left_view);
    }
	
	private ImageView getTimeMachineView() {
    	return (ImageView)this.findViewById(R.id.race_situation_view_time_machine);
	}
    
    private View getWeatherView() {
    	return this.findViewById(R.id.race_situation_view_weather_view);
    }
    
    private LoaderImageView getWeatherImageView() {
    	return (LoaderImageView)this.findViewById(R.id.race_situation_view_weather_image);
    }

    private TextView getWeatherTempView() {
    	return (TextView)this.findViewById(R.id.race_situation_view_weather_temp);
    }
    
    private void showWeatherView(boolean show) {
    	View weatherView = this.getWeatherView();
    	if(weatherView != null) {
	        weatherView.setVisibility(show ? View.VISIBLE : View.GONE);
    	}
    }
    
    private ImageView getSponsorImageView() {
    	return (ImageView)this.findViewById(R.id.race_situation_view_sponsor_image);
    }
    
    /**
     * The checks run in order, and the first one that fails hides the weather: the show_weather
     * parameter, the tracker's weather setting, no visible sponsor, live coverage on the tour, and
     * then a live stage with a non-empty icon URL.
     */
    private void updateWeather() {
	    if(!Tracker.getInstance().getParamBooleanForKey("show_weather", true)) {
	    	this.showWeatherView(false);
	    	return;
	    }
	    
    	if(!Tracker.getInstance().getShowWeatherConditions()) {
    		this.showWeatherView(false);
    		return;
    	}
    	
    	if(this.getSponsorImageView() != null && this.getSponsorImageView().getVisibility() == View.VISIBLE) {
    		this.showWeatherView(false);
    		return;
    	}
    	
    	if(this.stage != null && !this.stage.tour.hasLiveCoverage) {
    		this.showWeatherView(false);
    		return;
    	}
    	
    	if(this.stage != null && this.stage.getIsLive()) {
        		
        	String iconURL = WeatherFragment.getIconURL(this.stage);
        	
        	if(iconURL != null && iconURL.length() > 0) {
        		
        		final RaceSituationView self = this;
		    	LoaderImageView imageView = this.getWeatherImageView();
		    	if(imageView != null) {
		    		imageView.showSpinner = false;
		    		imageView.taskGroup = "weather";
		    		// The weather view only becomes visible in the callback, once the icon has
		    		// been requested, so a view that was hidden stays hidden until then.
		    		imageView.setImageURL(iconURL, new TaskUtils.ITask() { public void run() { self.showWeatherView(true); } } );
		    	
		    		imageView.setClickable(true);
		    		imageView.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				if(fragment != null) {
			    				BaseFragment weatherFragment = new WeatherFragment();
			    				((WeatherFragment)weatherFragment).setStage(self.stage);
			    		        fragment.pushFragment(weatherFragment);
		    				}
		    			}
		    		});
		    	}
		    	
		    	if(this.getWeatherTempView() != null) {
		    		this.getWeatherTempView().setText(WeatherFragment.getTemperature(stage));
		    	}
        	
        	}
        	else {
        		showWeatherView(false);
        	}
    	}
    	else {
    		showWeatherView(false);
    	}
    	
    }
    
    /**
     * The sponsor image is shown only while the tour has started and is not over; with no stage,
     * setSponsorImage(null) hides it.
     */
    private void updateSponsorImage() {
    	ImageView imageView = this.getSponsorImageView();
    	if(imageView != null) {
	    	if(this.stage != null) {
	    		if(this.stage.tour.hasStarted && !this.stage.tour.isOver) {
	    			// sponsorImageForStage receives this view as its client, so an image that
	    			// arrives later is passed through setDrawable.
	    			this.setSponsorImage(SponsorHelper.sponsorImageForStage(this.stage, this));
	    		}
	    		else {
	    			imageView.setVisibility(View.GONE);
	    		}
	    	}
	    	else {
    			this.setSponsorImage(null);
    		}
    	}
    }
    
    /**
     * The image is hidden unless both a stage and a drawable are present. Tapping it opens the
     * stage's sponsor URL only when that URL is non-empty and the context is an Activity.
     */
    private void setSponsorImage(Drawable drawable) {

    	ImageView imageView = this.getSponsorImageView();
    	if(imageView != null) {
	    	if(this.stage != null && drawable != null) {
	    		
	    		imageView.setImageDrawable(drawable);
	    		imageView.setVisibility(View.VISIBLE);
		        
	    		imageView.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				String sponsorURL = SponsorHelper.sponsorURLForStage(stage);
		    				if(sponsorURL != null && sponsorURL.length() > 0 && Activity.class.isInstance(getContext())) {
		    		            Activity host = (Activity)getContext();
		    		            Intent sponsorIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsorURL));
		    		            host.startActivity(sponsorIntent);
		    				}
		    			}
		    		});
	    	}
	    	else {
	    		imageView.setVisibility(View.GONE);
	    	}
    	}
    }
    
    // countdown
    
    protected boolean showStartTimeInfoForStage(Stage stage) {
    	if(this.alwaysShowStageInfo) {
    		return false;
    	}
    	
    	if(stage == null) {
    		return false;
    	}
    	
    	boolean showCountdown = false;
    	if(stage.tour.getReplayActive()) {
    		showCountdown = (stage.tour.getReplayTime() <= stage.startTime);
    	}
    	else {
    		showCountdown = (System.currentTimeMillis() <= stage.startTime);
    	}
    	
    	return showCountdown;
    }
    
    /**
     * In live mode a countdown is shown only when the start is in the future and less than 7 days
     * away; for example, a start 2 days ahead gives a countdown and one 8 days ahead does not. In
     * replay mode it requires the showCountdownIfPausedAtStart parameter, a replay clock exactly
     * at the start, and a wall clock still before the start.
     */
    protected boolean showCountdownForStage(Stage stage) {
    	if(!StyleManager.instance.booleanForKeyWithDefault("LiveTabViewShowCountdown", true)) {
    		return false;
    	}
    	
    	if(this.alwaysShowStageInfo) {
    		return false;
    	}
    	
    	if(stage == null) {
    		return false;
    	}
    	
    	boolean showCountdown = false;
    	if(stage.tour.getReplayActive()) {
    		if(Tracker.getInstance().getParamBooleanForKey("showCountdownIfPausedAtStart", false)) {
    			showCountdown = (stage.tour.getReplayTime() == stage.startTime);
    			showCountdown = showCountdown && (System.currentTimeMillis() < stage.startTime);
    		}
    	} 
    	else {
    		long timeUntilStage = stage.startTime - System.currentTimeMillis();
    		showCountdown = (timeUntilStage > 0 && timeUntilStage < Conversions.daysToMilliseconds(7));
    	}
    	
    	return showCountdown;
    }
    
    // update
    
    protected void update() {
    	
    	// Refreshes weather, title and status line, and keeps one repeating one-second timer that
    	// calls update again while a countdown is shown.
    	this.showingCountdown = false;
    	
    	this.updateWeather();
    	
    	// Weather is refreshed first, but it only reads the sponsor image and does not depend on
    	// the title or subtitle.
    	TextView titleText = (TextView)this.findViewById(R.id.race_situation_view_title_text);
    	TextView subtitleText = (TextView)this.findViewById(R.id.race_situation_view_subtitle_text);
    	
    	if(titleText != null && subtitleText != null) {
    		
    		if(this.stage != null) {
    			// A tour that has not started, is over or is cancelled shows the year and tour
    			// name, unless the stage is replaying or stage info is forced.
    			if((!this.stage.tour.hasStarted || this.stage.tour.isOver || this.stage.tour.getCancelled()) && !this.stage.replayActive && !this.alwaysShowStageInfo) {
	    			titleText.setText(StringUtils.formatDate(this.stage.tour.date, "yyyy") + " " + this.stage.tour.name);
	    		}
	    		else {
	    			if(this.stage.tour.numStages == 1) { // only show tour info if there is only one stage
	    				titleText.setText(this.stage.tour.name);
	    			}
	    			else {
	    				titleText.setText(StringHelper.localizedStageNameOrDescription(this.stage));
	    			}
	    		}
	    		
	    		// getStageInfo may set showingCountdown, which the timer logic below depends on,
	    		// so it must run before that check.
	    		subtitleText.setText(this.getStageInfo());
	    	}
    		else {
    			titleText.setText("");
    			subtitleText.setText("");
    		}
    	}
    	
    	if(this.showingCountdown && this.countdownTimer == null) {
    		this.countdownTimer = new Timer();
    		// The first run comes after one second and then repeats every second. The Timer runs
    		// on its own thread, so update is moved to the main thread before it touches views.
    		this.countdownTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				TaskUtils.runTaskInMainThread(new TaskUtils.ITask() { public void run() { update(); } } );
    			}
    		}, 1000, 1 * 1000);
    		
    	}
    	else if(!this.showingCountdown && this.countdownTimer != null) {
    		// Once no countdown is showing, the timer is cancelled and cleared, so a later
    		// countdown can start a new one.
    		this.countdownTimer.cancel();
    		this.countdownTimer = null;
    	}
    	
    }
    
    private boolean showTimeMachineIcon() {
    	return Tracker.getInstance().getParamBooleanForKey("showTimeMachineIconInHeader", true);
    }
    
    /**
     * The branches are checked in order: cancelled, finished or uncovered tours show the tour
     * dates; a cancelled stage shows its date; a stage not yet started shows a countdown or start
     * time; otherwise it shows live progress. Returns an empty string when there is no stage or
     * tour.
     */
    protected String getStageInfo() {
    	String stageInfo = "";
    	if(this.stage != null && this.stage.tour != null) {
    		
    		ImageView sponsorImageView = (ImageView)this.findViewById(R.id.race_situation_view_sponsor_image);
       		boolean sponsorVisible = (sponsorImageView != null && sponsorImageView.getVisibility() == View.VISIBLE);
    		Date now = new Date();
    		
    		// A multi-stage tour shows a date range from its start to its finish, and a
    		// single-stage tour shows just its start date.
    		if(this.stage.tour.getCancelled() || (this.stage.tour.isOver && !this.stage.replayActive && !this.alwaysShowStageInfo) || !this.stage.tour.hasLiveCoverage) {
    			if(this.stage.tour.numStages > 1) {
    				stageInfo = StringUtils.formatDate(this.stage.tour.date, R.string.formatter_month_date) + " - " + StringUtils.formatDate(this.stage.tour.finishTime, R.string.formatter_month_date);
    			}
    			else {
    				stageInfo = StringUtils.formatDate(this.stage.tour.date, R.string.formatter_month_date);
    			}
    		}
    		else if(this.stage.getCancelled()) {
    			stageInfo = StringUtils.formatDate(this.stage.date, R.string.formatter_month_date);
    		}
    		else if(((this.stage.tour.getReplayActive() && this.stage.tour.getReplayTime() <= this.stage.startTime) 
    				|| (!this.stage.tour.getReplayActive() && System.currentTimeMillis() <= this.stage.startTime))
    				&& !this.alwaysShowStageInfo) {
    			
    			if(Tracker.getInstance().getShowStartTimes()) {
	    			if(this.showCountdownForStage(this.stage)) {
	    				// The difference is clamped to 0 so the text never shows a negative time.
	    				// The second argument passes !sponsorVisible, so the formatting can differ
	    				// when the sponsor image takes space.
	    				long timeUntilStage = Math.max(0, this.stage.startTime - System.currentTimeMillis());
	    				String arg = StringUtils.formatMillisWithWords(timeUntilStage, !sponsorVisible);
	    				stageInfo = StringUtils.getResourceString(R.string.info_stage_start_countdown, "$TIME$", arg);
	    				this.showingCountdown = true;
	    			}
	    			else {
	    				// On the start day, shown in the stage's time zone, only the start time
	    				// appears; on other days the full day, date, time and zone appear.
	    				if(DateUtils.isDaySameAs(this.stage.date, now, this.stage.timezone)) {
	    					stageInfo = StringUtils.getResourceString(R.string.info_stage_starts_at_time, "$TIME$", StringUtils.formatDate(this.stage.date, R.string.formatter_time));
	    				}
	    				else {
	    					stageInfo = StringUtils.formatDate(this.stage.date, R.string.formatter_day_month_date_time_timezone);
	    				}
	    			}
    			}
    			else {
    				stageInfo = StringUtils.formatDate(this.stage.date, R.string.formatter_day_month_date_timezone);
    			}
    		}
    		else {
    			
    			if(this.stage.isTimeTrial()) {
    				if(this.stage.isTeamTimeTrial()) {    					
    					stageInfo = StringUtils.getResourceString(R.string.info_team_timetrial_length, "$DISTANCE$", StringUtils.formatDistance(this.stage.course.length, true, false));
    				}
    				else {
    					stageInfo = StringUtils.getResourceString(R.string.info_individual_timetrial_length, "$DISTANCE$", StringUtils.formatDistance(this.stage.course.length, true, false));
    				}
    			}
    			else {
    					
    				long timeElapsed = this.stage.timeElapsed;
    				// Elapsed times of 60 seconds or less are shown as the fixed text "0:0"
    				// instead of being formatted.
    				if(timeElapsed > 60 * 1000) {
    					stageInfo = StringUtils.getResourceString(R.string.info_ellapsed_time, "$TIME$", StringUtils.formatTimeNoSecondsFromMillis(timeElapsed));
    				}
    				else {
    					stageInfo = StringUtils.getResourceString(R.string.info_ellapsed_time, "$TIME$", "0:0");
    				}
    				
	    			if(this.stage.distanceCovered >= 0) {
	    				// The part after the slash is the distance still to go by default, or the
	    				// full course length when the showToGoInRaceSituation parameter is false.
	    				stageInfo = StringUtils.appendWithDot(stageInfo, StringUtils.formatDistance(this.stage.distanceCovered, false, false) + " / " + 
	    					(Tracker.getInstance().getParamBooleanForKey("showToGoInRaceSituation", true) ? StringUtils.formatDistance(this.stage.distanceToGo, true, false) : StringUtils.formatDistance(this.stage.course.length, true, false)));
	    			}
	    			if(this.stage.averageSpeed > 0) {
	    				stageInfo = StringUtils.appendWithDot(stageInfo, StringUtils.getResourceString(R.string.info_average_speed_n, "$SPEED$", StringUtils.formatSpeed(this.stage.averageSpeed, true)));
	    			}
	    			
	    			// Grade and upcoming-marker details are added only when no sponsor image is
	    			// visible.
	    			if(!sponsorVisible) {
		    			double grade = this.stage.course.gradeAtDistance(this.stage.distanceCovered);
		    			// Only steeper grades are shown, either uphill or downhill; for example,
		    			// -0.06 is appended and 0.04 is not.
		    			if(Math.abs(grade) >= 0.05) {
		    				stageInfo = StringUtils.appendWithDot(stageInfo, StringUtils.formatGrade(grade));
		    			}
		    			// A marker is announced only when it is more than 0.1 and less than 3
		    			// distance units ahead, and only climb and sprint markers produce text.
		    			boolean showNextEvent = (this.stage.nextMarker != null && this.stage.nextMarkerDistance < 3 && this.stage.nextMarkerDistance > 0.1);
		    			if(showNextEvent) {
		    				String event = null;
		    				String markerType = this.stage.nextMarker.type;
		    				if("climb".equals(markerType)) {
		    					event = StringUtils.getResourceString(R.string.info_climb_in_n, "$DISTANCE$", StringUtils.formatDistance(this.stage.nextMarkerDistance, false, false));
		    				}
		    				else if("sprint".equals(markerType)) {
		    					event = StringUtils.getResourceString(R.string.info_sprint_in_n, "$DISTANCE$", StringUtils.formatDistance(this.stage.nextMarkerDistance, false, false));
		    				}
		    				
		    				if(event != null) {
		    					stageInfo = StringUtils.appendWithDot(stageInfo, event);
		    				}
		    			}
	    			}
    			}
    		}
    	}
    	
    	return stageInfo;
    }
    
    /**
     * Every event it is registered for triggers the same full update.
     */
    private class StageStatsHandler implements IEventListener {
    	@Override
    	public void handleEvent(Event event) {
    		update();
    	}
    }

}
