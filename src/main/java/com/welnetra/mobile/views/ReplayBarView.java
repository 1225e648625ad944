/*
 * A replay control bar that shows and changes the replay state held by the object returned by
 * Tracker.getInstance(). The constructors inflate the layout, register Tracker listeners, wire the
 * buttons and start a one-minute refresh task. onDetachedFromWindow and onAttachedToWindow remove
 * and restore those listeners and the task in pairs, guarded by the detached flag. The update
 * methods read Tracker state and redraw the buttons, data text, speed label and arrow icons. Text
 * typed into the jump dialog goes to handleTimeMachineText, which tries a clock time, then a bib
 * number for time trials, then a distance to go.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;

/**
 * Implements IStageClient so a stage can be assigned through setStage; the constructor passes this
 * view to IStageClientUtils.useTodaysStage.
 */
public class ReplayBarView extends FrameLayout implements IStageClient
{
    /**
     * Stage whose Stage_StatsUpdated event this view listens to; changed only by setStage.
     * updateData reads Tracker's todaysStage instead of this field.
     */
    private Stage stage;
    private Activity activity;
    /**
     * Repeating task from TaskUtils.runTaskInMainThread; cancelled and nulled on detach and
     * recreated on the next attach.
     */
    private Timer updateTimer;
    /**
     * VCR mode the arrow icons were last drawn for; starts false, so updateLeftRight swaps the
     * icons only when Tracker reports VCR mode.
     */
    private boolean showingVCR = false;
    /**
     * True between a detach and the next attach, so listeners are never added or removed twice.
     * The first attach after construction returns early because initView has already registered
     * everything.
     */
    private boolean detached = false;
    /**
     * Listener instances are kept in fields so the same objects can be removed on detach and added
     * again on attach.
     */
    private IEventListener replayStartedListener;
    private IEventListener replayStoppedListener;
    private IEventListener replayPausedListener;
    private IEventListener replayTimeListener;
    private IEventListener replayMessageTypeListener;
    private IEventListener timeMachineVCRListener;

    /**
     * Added to the current stage by setStage so the data text refreshes when that stage's stats
     * change.
     */
    IEventListener statusUpdatedListener = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            updateData();
        }
    };

    public ReplayBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ReplayBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ReplayBarView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Must be set before the data text is tapped; while it is null that tap opens no dialog.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * The layout must be inflated first, because every getter below finds its view with
     * findViewById in the inflated child.
     */
    private void initView(Context context) {
        View child = LayoutInflater.from(context).inflate(R.layout.replay_bar_layout, null);
        // Full width, wrapped height, since the child was inflated without a parent to supply
        // layout params.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(child, lp);

        // Each listener is stored in its field as it is registered, so onDetachedFromWindow can
        // remove the same instance.
        Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", replayStartedListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                updateButtons();
                updateData();
                BaseFragment.showToast(getContext(), R.string.alert_replay_started, false);
            }
        });

        Tracker.getInstance().addEventListener("Tracker_GlobalReplayStopped", replayStoppedListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                BaseFragment.showToast(getContext(), R.string.alert_replay_stopped, false);
            }
        });

        Tracker.getInstance().addEventListener(Tracker.ReplayPausedChanged, replayPausedListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                updateButtons();
                updateData();
                // Buttons and data refresh on every pause change, but the paused or restarted
                // toast appears only while a replay is active.
                if (!Tracker.getInstance().getReplayActive()) return;
                if (Tracker.getInstance().getReplayPaused())
                    BaseFragment.showToast(getContext(), R.string.alert_replay_paused, false);
                else
                    BaseFragment.showToast(getContext(), R.string.alert_replay_restarted, false);
            }
        });

        Tracker.getInstance().addEventListener(Tracker.ReplayTimeChanged, replayTimeListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                updateButtons();
                updateData();
            }
        });

        Tracker.getInstance().addEventListener("Tracker_ReplayMessageTypeChanged", replayMessageTypeListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                updateData();
            }
        });

        // A VCR mode change swaps the arrow icons and redraws the speed label.
        Tracker.getInstance().addEventListener("Tracker_Tracker_TimeMachineVCRChanged", timeMachineVCRListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                updateLabel();
                updateLeftRight();
            }
        });

        // Holding the button fires once on press, again after 400 ms, then every 100 ms until
        // release or until the view is disabled.
        getReplayBackwardView().setOnTouchListener(new RepeatListener(400,100, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No step when the replay time is unset (0) or lies in the future.
                if (Tracker.getInstance().getReplayTime() == 0) return;
                if (Tracker.getInstance().getReplayTime() > System.currentTimeMillis()) return;

                 Stage stage = Tracker.getInstance().tour.todaysStage;
                // Stepping also needs today's stage to be live with its replay active.
                if (stage==null || !stage.getIsLive() || !stage.getReplayActive()) return;
                // In VCR mode the arrow changes speed instead of time. Speed 4 halves to 2 and
                // then 1, 1 jumps to -1, and negative speeds double: -1, -2, -4. Outside VCR mode
                // each step moves the replay time back one minute (60*1000 ms).
                if (Tracker.getInstance().getTimeMachineVCR()) {
                    if (Math.round(Tracker.getInstance().getReplaySpeed())==1)
                        Tracker.getInstance().setReplaySpeed(-1);
                    else if (Math.round(Tracker.getInstance().getReplaySpeed())>0)
                        Tracker.getInstance().setReplaySpeed(Tracker.getInstance().getReplaySpeed()/2);
                    else Tracker.getInstance().setReplaySpeed(Tracker.getInstance().getReplaySpeed()*2);
                    updateLabel();
                }
                else Tracker.getInstance().setReplayTimeFromUserAction(Tracker.getInstance().getReplayTime()-60*1000);
            }
        }));

        getReplayForwardView().setOnTouchListener(new RepeatListener(400,100, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tracker.getInstance().getReplayTime() == 0) return;
                if (Tracker.getInstance().getReplayTime() > System.currentTimeMillis()) return;
                Stage stage = Tracker.getInstance().tour.todaysStage;
                if (stage==null || !stage.getIsLive() || !stage.getReplayActive()) return;
                if (Tracker.getInstance().getTimeMachineVCR()) {
                    // Mirror of the backward arrow. -4 halves to -2 and then -1, -1 jumps to 1,
                    // and positive speeds double: 1, 2, 4. Outside VCR mode each step moves
                    // forward one minute. Both directions skip 0, so replay never stalls.
                    if (Math.round(Tracker.getInstance().getReplaySpeed())==-1)
                        Tracker.getInstance().setReplaySpeed(1);
                    else if (Math.round(Tracker.getInstance().getReplaySpeed())>0)
                        Tracker.getInstance().setReplaySpeed(Tracker.getInstance().getReplaySpeed()*2);
                    else Tracker.getInstance().setReplaySpeed(Tracker.getInstance().getReplaySpeed()/2);
                    updateLabel();
                }
                else Tracker.getInstance().setReplayTimeFromUserAction(Tracker.getInstance().getReplayTime()+60*1000);
            }
        }));


        getReplayStopView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.getInstance().stopReplay();
            }
        });

        // Pause and play each set one value; updateButtons then shows only the button that fits
        // the new state.
        getReplayPauseView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.getInstance().setReplayPaused(true);
            }
        });

        getReplayPlayView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.getInstance().setReplayPaused(false);
            }
        });

        getReplayMessageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Stage stage = Tracker.getInstance().tour.todaysStage;
                // Ignored for time trials, because updateData always shows time of day for them.
                if (stage != null && stage.isTimeTrial()) return;
                // The modulo wraps the last message type back to 0.
                int type = Tracker.getInstance().getReplayMessageType();
                // cycle through the four replay message types
                Tracker.getInstance().setReplayMessageType((type + 1) % Tracker.ReplayMessageType_NumValues);
            }
        });

        getReplayDataView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs an Activity; without one set through setActivity the tap is
                // ignored.
                if (getActivity() == null) return;

                final Stage stage = Tracker.getInstance().tour.todaysStage;
                if (stage == null) return;

                // The hint shows the current position as the replay clock plus either the distance
                // to go, or " / #" for a time trial with start times to invite a bib number.
                String hint = StringUtils.formatDate(new Date(Tracker.getInstance().getReplayTime()), "H:mm");
                // Course length minus replay distance; used only in the hint for non-time-trial
                // stages.
                String td = StringUtils.formatDistance(stage.course.length - stage.getReplayDistance());

                final DistanceToGoDialog dialog = new DistanceToGoDialog(getActivity(),stage.isTimeTrial(),stage.getTimeTrialResults().hasStartTimes());
                if (stage.isTimeTrial()) {
                    if (stage.getTimeTrialResults().hasStartTimes())
                        hint += " / #";
                }
                else hint += " / " + td;
                dialog.setHint(hint);
                // The stage is captured when the dialog opens, and the entry is parsed against it
                // after the dialog is dismissed.
                dialog.setOkayListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        handleTimeMachineText(dialog.getValue(), stage, getActivity());
                    }
                });
                dialog.show();
            }
        });

        // A zero colour, which is fully transparent, leaves the button images untinted.
        int replayButtonImageTint = getContext().getColor(R.color.replay_button_image_tint);
        if (replayButtonImageTint != 0) {
            getReplayPauseView().setColorFilter(replayButtonImageTint);
            getReplayBackwardView().setColorFilter(replayButtonImageTint);
            getReplayForwardView().setColorFilter(replayButtonImageTint);
            getReplayPlayView().setColorFilter(replayButtonImageTint);
            getReplayStopView().setColorFilter(replayButtonImageTint);
        }

        // Draw once now. The one-minute task is needed because button enabling depends on
        // System.currentTimeMillis, which changes without any Tracker event.
        updateButtons();
        updateData();
        updateLeftRight();
        updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            @Override
            public void run() {
                updateButtons();
                updateData();
            }
        }, 60000, 60000);

        // Passes this view as the IStageClient so a stage can be supplied through setStage.
        IStageClientUtils.useTodaysStage(this, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips re-registration unless a detach came first, since initView already registered on
        // construction.
        if (!detached) return;
        detached = false;
        Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", replayStartedListener);
        Tracker.getInstance().addEventListener("Tracker_GlobalReplayStopped", replayStoppedListener);
        Tracker.getInstance().addEventListener(Tracker.ReplayPausedChanged, replayPausedListener);
        Tracker.getInstance().addEventListener(Tracker.ReplayTimeChanged, replayTimeListener);
        Tracker.getInstance().addEventListener("Tracker_ReplayMessageTypeChanged", replayMessageTypeListener);
        Tracker.getInstance().addEventListener("Tracker_Tracker_TimeMachineVCRChanged", timeMachineVCRListener);
        updateButtons();
        updateData();
        updateLeftRight();
        // A fresh task replaces the one cancelled on detach.
        updateTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
            @Override
            public void run() {
                updateButtons();
                updateData();
            }
        }, 60000, 60000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Guard keeps the removals paired with the additions.
        if (detached) return;
        detached = true;
        Tracker.getInstance().removeEventListener("Tracker_GlobalReplayStarted", replayStartedListener);
        Tracker.getInstance().removeEventListener("Tracker_GlobalReplayStopped", replayStoppedListener);
        Tracker.getInstance().removeEventListener(Tracker.ReplayPausedChanged, replayPausedListener);
        Tracker.getInstance().removeEventListener(Tracker.ReplayTimeChanged, replayTimeListener);
        Tracker.getInstance().removeEventListener("Tracker_ReplayMessageTypeChanged", replayMessageTypeListener);
        Tracker.getInstance().removeEventListener("Tracker_Tracker_TimeMachineVCRChanged", timeMachineVCRListener);
        // Cancelling stops minute refreshes while the view is off screen.
        if (updateTimer != null) updateTimer.cancel();
        updateTimer = null;
    }

    /**
     * Touches the icons only when VCR mode differs from what is drawn; showingVCR records the new
     * mode.
     */
    private void updateLeftRight() {
        if (showingVCR == Tracker.getInstance().getTimeMachineVCR()) return;

        showingVCR = Tracker.getInstance().getTimeMachineVCR();
        ImageView iv = getReplayBackwardView();
        iv.setImageResource(showingVCR ? R.drawable.time_machine_backward_2x : R.drawable.time_machine_backward);
        iv = getReplayForwardView();
        iv.setImageResource(showingVCR ? R.drawable.time_machine_forward_2x : R.drawable.time_machine_forward);
    }

    /**
     * Returns true when the text moved the replay. Tries, in order: a clock time such as "14:05";
     * for a time trial, a bib whose start time is positive; otherwise a positive distance to go.
     * Failures show an alert and return false.
     */
    public static boolean handleTimeMachineText(String text, Stage stage, Activity activity) {
        if (handleTime(text, stage))
            return true;

        // not a time
        if (stage.isTimeTrial()) {
            long millis = stage.timeTrialStartTimeForBib(text);
            if (millis > 0)
                Tracker.getInstance().setReplayTimeFromUserAction(millis);
            else {
                Alert.showAlert(activity, R.string.alert_invalid_data);
                return false;
            }
            return true;
        }

        // Unparsable text gives 0, so text, zero and negatives all fall through to the alert.
        double value = StringUtils.parseDouble(text, 0);
        if (value > 0) {
            double distanceToGo = value;
            // The distance is converted to miles before being subtracted from stage.course.length.
            // Example: course length 100 and an entry of 20 in miles gives 80 covered.
            if (StringUtils.metric)
                distanceToGo = Conversions.kilometersToMiles(distanceToGo);
            double distanceCovered = stage.course.length - distanceToGo;
            Tracker.getInstance().userEnteredDistance(distanceCovered, stage);
            return true;
        }

        // neither a time nor a distance
        Alert.showAlert(activity, R.string.alert_invalid_data);
        return false;
    }

    /**
     * Any positive result from parseTimeString counts as a time and jumps the replay there.
     */
    private static boolean handleTime(String time, Stage stage) {
        long millis = parseTimeString(stage, time);

        if (millis > 0) {// looks like a time
            Tracker.getInstance().setReplayTimeFromUserAction(millis);
            return true;
        }

        return false;
    }

    /**
     * Builds a time on the stage's calendar date in the default time zone. "9:30" splits into "9"
     * and "30" and gives 09:30 on that date. "25:00", "9:61" and "9:30:00" (three pieces) give 0.
     * Pieces that fail to parse count as 0, so "x:y" gives midnight of the stage date.
     */
    public static long parseTimeString(Stage stage, String time) {
        if (time.contains(":")) {
            String[] pieces = time.split(":");
            if (pieces.length == 2) {
                // Date.getYear counts from 1900 and getMonth is zero-based, matching the month
                // GregorianCalendar expects.
                int year = stage.date.getYear() + 1900;
                int month = stage.date.getMonth();
                int day = stage.date.getDate();
                int hour = StringUtils.parseInt(pieces[0], 0);
                int minute = StringUtils.parseInt(pieces[1], 0);

                if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                    GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, minute);
                    return gc.getTimeInMillis();
                }
            }
        }

        return 0;
    }
    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void setStage(Stage newStage) {
        // Identity check avoids removing and re-adding the listener on the same stage.
        if (this.stage == newStage) return;

        // The listener moves from the old stage to the new one, so at most one stage drives
        // refreshes at a time.
        if (this.stage != null) this.stage.removeEventListener("Stage_StatsUpdated", statusUpdatedListener);

        this.stage = newStage;

        if (this.stage != null) this.stage.addEventListener("Stage_StatsUpdated", statusUpdatedListener);
    }

    /**
     * Shows "-" when there is no tour or no stage for today, or when elapsed time is not positive.
     */
    private void updateData() {
        String text = "-";

        Tour tour = Tracker.getInstance().tour;
        if (tour != null && Tracker.getInstance().tour.todaysStage != null) {
            Stage stage = Tracker.getInstance().tour.todaysStage;
            int type = Tracker.getInstance().getReplayMessageType();
            // Time trials always show the clock, whatever type is selected.
            if (stage.isTimeTrial()) {
                type = Tracker.ReplayMessageType_TimeOfDay;
            }
            // 0: distance to go, 1: distance covered, 2: time elapsed, 3: clock
            switch (type) {
                case Tracker.ReplayMessageType_DistanceToGo:
                    text = StringUtils.formatDistance(stage.distanceToGo, true, false);
                    break;
                case Tracker.ReplayMessageType_Distance:
                    text = StringUtils.formatDistance(stage.distanceCovered, true, false);
                    break;
                case Tracker.ReplayMessageType_TimeElapsed:
                    if (stage.timeElapsed > 0) {
                        text = StringUtils.formatTimeFromMillis(stage.timeElapsed);
                    }
                    break;
                case Tracker.ReplayMessageType_TimeOfDay:
                    text = StringUtils.formatDate(new Date(Tracker.getInstance().getReplayTime()), "H:mm");
                    break;

            }
        }
        getReplayDataView().setText(text);
        // The label is redrawn here too, because the speed can change along with replay time.
        updateLabel();
    }

    /**
     * Backward, forward and play are enabled only while the replay time is earlier than now.
     * Disabling a held arrow also ends its RepeatListener repetition.
     */
    private void updateButtons() {
        getReplayPauseView().setVisibility(Tracker.getInstance().getReplayPaused() ? View.GONE : View.VISIBLE);
        getReplayPlayView().setVisibility(Tracker.getInstance().getReplayPaused() ? View.VISIBLE : View.GONE);

        setEnabled(getReplayBackwardView(), Tracker.getInstance().getReplayTime() < System.currentTimeMillis());
        setEnabled(getReplayForwardView(), Tracker.getInstance().getReplayTime() < System.currentTimeMillis());
        setEnabled(getReplayPlayView(), Tracker.getInstance().getReplayTime() < System.currentTimeMillis());
    }

    private void updateLabel() {

        // Rounded speed: 1 gives the plain title followed by ": ". Any other value includes the
        // factor, for example the title followed by " -2x: ".
        long speed = Math.round(Tracker.getInstance().getReplaySpeed());

        getReplayMessageView().setText(speed==1 ?
                getResources().getString(R.string.title_stage_data_replay)+": " :
                getResources().getString(R.string.title_stage_data_replay) + " " + speed + "x: ");
    }

    /**
     * A disabled view is drawn at half opacity as well as ignoring input.
     */
    protected void setEnabled(View view, Boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Views are looked up on each call rather than cached.
     */
    public TextView getReplayMessageView() {
        return (TextView)findViewById(R.id.replay_bar_message);
    }

    public TextView getReplayDataView() {
        return (TextView)findViewById(R.id.replay_bar_data);
    }

    public ImageView getReplayBackwardView() {
        return (ImageView)findViewById(R.id.replay_bar_backward);
    }

    public ImageView getReplayStopView() {
        return (ImageView)findViewById(R.id.replay_bar_stop);
    }

    public ImageView getReplayPauseView() {
        return (ImageView)findViewById(R.id.replay_bar_pause);
    }

    public ImageView getReplayPlayView() {
        return (ImageView)findViewById(R.id.replay_bar_play);
    }


    public ImageView getReplayForwardView() {
        return (ImageView)findViewById(R.id.replay_bar_forward);
    }

    /**
     * Turns press-and-hold into repeated clicks. It clicks on press, again after initialInterval,
     * then every normalInterval while the view stays enabled.
     */
    class RepeatListener implements OnTouchListener {

        private Handler handler = new Handler();

        private int initialInterval;
        private final int normalInterval;

        private final OnClickListener clickListener;

        private View touchedView;

        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable re-posts itself before clicking. Once the view is disabled it
                // stops, unpresses the view and clears touchedView.
                if (touchedView.isEnabled()) {
                    handler.postDelayed(this, normalInterval);
                    clickListener.onClick(touchedView);
                } else {
                    handler.removeCallbacks(handlerRunnable);
                    touchedView.setPressed(false);
                    touchedView = null;
                }
            }
        };

        public RepeatListener(int initialInterval, int normalInterval,
                              OnClickListener clickListener) {
            // Rejects a null listener and negative intervals; a zero interval repeats on every
            // pass of the handler.
            if (clickListener == null)
                throw new IllegalArgumentException("null runnable");
            if (initialInterval < 0 || normalInterval < 0)
                throw new IllegalArgumentException("negative interval");

            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Removing any pending run first keeps a second press from starting a second
                    // chain.
                    handler.removeCallbacks(handlerRunnable);
                    handler.postDelayed(handlerRunnable, initialInterval);
                    touchedView = view;
                    touchedView.setPressed(true);
                    // The first click happens on press, before any delay.
                    clickListener.onClick(view);
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(handlerRunnable);
                    // the repeat runnable may already have released the view
                    if (touchedView != null) touchedView.setPressed(false);
                    touchedView = null;
                    return true;
            }

            // Other actions, such as moves, are not consumed.
            return false;
        }
    }
}
