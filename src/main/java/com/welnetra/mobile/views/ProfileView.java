/*
 * Draws a stage's elevation profile, or a close-up of one climb, as a chart the user can zoom and
 * scroll sideways. The outer frame holds a HorizontalScrollView around InnerProfileView, plus a
 * progress spinner, a message label, an options button, a gradient-mode button and, when no route
 * arrives, an optional zoomable image. setStage and setClimb go through update(), which passes the
 * stage and climb to the inner view. The inner view listens to stage, course and Tracker events
 * and redraws on each of them. Each onDraw recomputes the layout and paints, in order, grid lines,
 * the profile fill, segments, gradients, elevation labels, distance labels and annotations.
 * Zooming uses setScale, which widens the inner view by the scale factor and fires a listener
 * after the next draw, so any scrolling uses the new geometry. Display preferences are kept in the
 * Tracker singleton and not in this view.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.RiderGroupAnnotation;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.ClimbDetailsFragment;
import com.welnetra.mobile.fragments.ReplayStartFragment;
import com.welnetra.mobile.fragments.RidersWithJerseysFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.ColorHelper;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ImageLoader;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileView  extends BaseView {
    /**
     * Scales the grade so that 0.2 / 1.5 (about 13.3%) already gives full opacity, then clamps the
     * result to 0..1. Example: 0.05 gives 0.05 * 1.5 / 0.2 = 0.375, 0.2 gives 1, and a negative
     * grade gives 0.
     */
    public static float ttGradientAlpha(double gradient) { // gradient is 0.0 to 1.0 (100%)
        return (float) Math.max(0, Math.min(gradient * 1.5 / 0.2, 1));
    }

    /**
     * Pure red, with the alpha taken from ttGradientAlpha. Example: a 5% grade has alpha 0.375,
     * which packs to (int)(0.375 * 255 + 0.5) = 96.
     */
    public static int ttGradientColor(double gradient) {
        return argb(ttGradientAlpha(gradient), 1, 0, 0);
    }

    /**
     * The bands are tested from steepest down, so the first threshold met wins: 9% and up is black
     * at 0.8 alpha, 6% to 9% is red, 3% to 6% is blue, and anything lower, descents included, is
     * half-intensity green. Example: 0.07 gives red.
     */
    public static int asoGradientColor(double gradient) { // gradient is from 0.0 to 1.0
        if (gradient >= 0.09) {
            return argb(0.8f, 0, 0, 0);
        } else if (gradient >= 0.06) {
            return argb(1.0f, 1.0f, 0.0f, 0.0f);
        } else if (gradient >= 0.03) {
            return argb(1.0f, 0.0f, 0, 1.0f);
        } else {
            return argb(1.0f, 0, 0.5f, 0.0f);
        }
    }

    /**
     * Packs channels in the 0..1 range into an ARGB int. Adding 0.5 before the int cast rounds
     * each channel: 1.0 becomes 255 and 0.5 becomes 128.
     */
    private static int argb(float alpha, float red, float green, float blue) {
        return (int) (alpha * 255.0f + 0.5f) << 24 | (int) (red * 255.0f + 0.5f) << 16 | (int) (green * 255.0f + 0.5f) << 8
                | (int) (blue * 255.0f + 0.5f);
    }

    /**
     * These public flags are read each time the options menu is built, so changing one affects the
     * next menu that opens.
     */
    public boolean includePauseLiveCoverage = false;
    public boolean includeShowMapOption = false;
    public boolean includeTrackRiders = true; // Allow the option to track rider positions
    /**
     * Event type passed to dispatchEvent when the user picks the course-map item, so listeners on
     * this view can show a map.
     */
    public static String ShowMap = "ShowMap";
    /**
     * Bounds for the zoom scale, which multiplies the width the scroll view gives the inner view;
     * setScale clamps every requested value into this range.
     */
    private static double MIN_ZOOM = 1.0;
    private static double MAX_ZOOM = 100.0;
    /**
     * Multiplied by 1000 when the route timer is scheduled, so the fallback message appears 5000
     * ms after loading starts.
     */
    private static long WAIT_BEFORE_NO_ROUTE_MESSAGE = 5; // seconds to wait before showing no route message
    private static float ZOOM_BUTTON_ALPHA = 0.5F;
    private static long ZOOM_BUTTON_LEFT = 15;
    private static long ZOOM_BUTTON_TOP = 10;
    /**
     * Each zoom step multiplies or divides the current scale by this factor.
     */
    private static double ZOOM_IN_FACTOR = 2.0;
    /**
     * Static, so the values outlive a single view instance. They hold the stage_id last tracked or
     * zoomed, so that routeLoaded can restore that state when the same stage is shown again. Zero
     * means nothing is remembered.
     */
    private static long sLastTrackedStageID = 0; // Use zoomed state to restore when view is set again
    private static long sLastZoomedStageID = 0;
    /**
     * Host fragment, used to push detail and replay fragments and to reach the Activity for
     * dialogs and the image view.
     */
    private BaseFragment fragment;
    private InnerProfileView profileView;
    private ProgressBar progressView;

    CourseMarker climb;
    /**
     * An identical climb returns at once, so no relayout happens. Otherwise update() switches the
     * inner view to that climb's stage and locks the scroll position on it.
     */
    public void setClimb(CourseMarker climb) {
        if (climb == this.climb) return;
        this.climb = climb;
        update();
    }
    private TextView messageLabel;
    private ImageView optionsButton;
    private PhotoView imageView; // for holding profile images shown when no route loaded
    private HorizontalScrollView scrollView;
    private Button showMaxGradientsButton;
    /**
     * When false, zoomToCourse, zoomInOnCourse and trackRiders leave the static stage ids alone,
     * and routeLoaded restores nothing.
     */
    private boolean restoreTrackingForLastStageShown = true;
    public void setRestoreTrackingForLastStageShown(Boolean v) { restoreTrackingForLastStageShown = v; }
    /**
     * Writes straight into the inner view, which initView creates in every constructor, so this is
     * available right after construction. The flag takes effect at the next layout and draw.
     */
    public void setRiderGroupsShortLabelsOnly(Boolean v) {
        profileView.riderGroupsShortLabelsOnly = v;
    }
    /**
     * Fraction of the inner view's height that the non-climb profile fills, measured from the
     * bottom inset. calculateLayout reads it on the next draw.
     */
    public void setProfilePercentHeight(float percent) {
        profileView.profilePercentHeight = percent;
    }

    @Override
    public void setStage(Stage stage) {
        // Don't reset views; just change them as needed
        if (stage == this.stage) return;
        if (this.stage != null) Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusListener);
        super.setStage(stage);
        if (this.stage != null) Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusListener);
        update();
        if (profileView != null) profileView.zoomToCourse();
    }
    /**
     * Rebinds fully by setting null and then the same stage again. setStage returns early when the
     * stage is unchanged, so the null step is what forces the inner view to tear down its
     * subscriptions and run the whole loading path again.
     */
    private IEventListener subscriptionStatusListener = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            // Resub
            Stage s = stage;
            setStage(null);
            setStage(s);
        }
    };

    /**
     * Hides both buttons first. routeLoaded shows the options button again once a route exists,
     * and the climb branch shows the gradient button. Without profileView nothing can be updated,
     * so the method returns.
     */
    protected void update() {
        if (profileView == null) return;
        optionsButton.setVisibility(View.GONE);
        showMaxGradientsButton.setVisibility(View.GONE);
        // Climb mode takes its stage from the climb's own course rather than from this view's
        // stage field.
        if (climb != null) {
            profileView.setStage(climb.course.stage);
            profileView.setClimb(climb);
            // Shows up to MILES_BEFORE_CLIMB past the summit and the same amount before the climb
            // start. Example: course length 100, summit at 40, climb length 5 gives extra =
            // min(60, 0.5) = 0.5, visible = 1, scale = 100 / 6 ≈ 16.7.
            double extraDistanceAfter = Math.min(climb.course.length - climb.location.distance, profileView.MILES_BEFORE_CLIMB);
            double visibleDistance = profileView.MILES_BEFORE_CLIMB  + extraDistanceAfter;
            // The listener runs after the next draw, once the view has been remeasured at the new
            // width. It centres the scroll on the climb's middle, half a climb length before the
            // summit distance.
            profileView.setScale(climb.course.stage.course.length/(climb.climbLength + visibleDistance), new IEventListener() {
                @Override
                public void handleEvent(Event event) {
                    scrollView.scrollTo((int) profileView.distanceToX(climb.location.distance - climb.climbLength / 2) - scrollView.getWidth() / 2, 0);
                }
            });
            // Consumes every touch on the scroll view, so the user cannot scroll away from the
            // climb in this mode.
            this.scrollView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            showMaxGradientsButton.setVisibility(View.VISIBLE);
        } else if (stage != null) {
            profileView.setStage(stage);
            profileView.setClimb(null);
        } else {
            profileView.setStage(null);
            profileView.setClimb(null);
        }
    }

    public ProfileView(Context context) {
        // Every constructor calls initView after the base constructor, so the child views exist
        // before any setter can be called.
        super(context);
        initView(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Builds the child views. The order of the addView calls sets their stacking in the frame: the
     * scroll view at the bottom, then the spinner, the message, the options button and, on top,
     * the gradient button.
     */
    private void initView(Context context) {
        scrollView = new HorizontalScrollView(context);
        scrollView.setFillViewport(true);
        profileView = new InnerProfileView(context);
        progressView = new ProgressBar(context);
        // Tints the indeterminate spinner drawable with the app's spinner colour.
        progressView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.spinnerColor), PorterDuff.Mode.SRC_IN);
        progressView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressView.setVisibility(INVISIBLE);
        optionsButton = new ImageView(context);
        optionsButton.setImageResource(R.drawable.profile_options_button);
        optionsButton.setOnClickListener(this.optionsClickListener);
        optionsButton.setContentDescription(getResourceString(R.string.profile_options));
        // A zero colour resource leaves the button image untinted.
        int tint = getContext().getColor(R.color.profile_options_button_image_tint);
        if (tint != 0) {
            optionsButton.setColorFilter(tint);
        }
        // The button starts dimmed and disabled. routeLoaded enables it once a route is there to
        // act on.
        this.setOptionsButtonEnabled(false);
        showMaxGradientsButton = new Button(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        showMaxGradientsButton.setPadding(scaleInt(10), 0, scaleInt(10), 0);
        showMaxGradientsButton.setBackgroundResource(R.drawable.rounded_button_background);
        // A null transformation method stops the button from changing the case of its text.
        showMaxGradientsButton.setTransformationMethod(null);
        showMaxGradientsButton.setTextColor(ResourceUtils.getColor(R.color.buttonTextColor));
        showMaxGradientsButton.setStateListAnimator(null);
        showMaxGradientsButton.setOnClickListener(showMaxGradientsClickListener);
        showMaxGradientsButton.setVisibility(GONE);
        // Sets the initial label. profileView already exists at this point, so the current Tracker
        // setting is read.
        updateShowMaxGradientsButton();
        messageLabel = new TextView(context);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The margins are raw pixels, not passed through scaleInt like the button offsets.
        params.setMargins(100, 40, 100, 40);
        messageLabel.setLayoutParams(params);
        messageLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        messageLabel.setVisibility(INVISIBLE);
        messageLabel.setTextColor(getResources().getColor(R.color.base_list_empty_text));
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.centered_message_font_size));
        // setClimb and setStage return at once when given the value they already hold.
        if (climb != null) {
            setClimb(climb);
        } else if (stage != null) {
            setStage(stage);
        }
        scrollView.addView(profileView);
        addView(scrollView);
        addView(progressView);
        addView(messageLabel);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        // The options button and the gradient button share this top-left position. update() shows
        // the gradient button only in climb mode.
        lp.leftMargin = scaleInt(ZOOM_BUTTON_LEFT);
        lp.topMargin = scaleInt(ZOOM_BUTTON_TOP);
        addView(optionsButton, lp);
        FrameLayout.LayoutParams maxGradientLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        maxGradientLayoutParams.leftMargin = scaleInt(ZOOM_BUTTON_LEFT);
        maxGradientLayoutParams.topMargin = scaleInt(ZOOM_BUTTON_TOP);
        addView(showMaxGradientsButton, maxGradientLayoutParams);
        // Attaches the fallback image if one is already set. routeTimerFired is the only code that
        // assigns imageView.
        if (this.imageView != null) {
            addView(this.imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    /**
     * The disabled state is drawn at half of ZOOM_BUTTON_ALPHA, that is 0.25, against 0.5 when
     * enabled. Called before optionsButton exists, it does nothing.
     */
    public void setOptionsButtonEnabled(Boolean newValue) {
        if (this.optionsButton != null) {
            this.optionsButton.setEnabled(newValue);
            this.optionsButton.setAlpha(newValue?ZOOM_BUTTON_ALPHA:ZOOM_BUTTON_ALPHA*0.5F);
        }
    }

    public void setFragment(BaseFragment f) {
        fragment = f;
    }

    private BaseFragment getFragment() {
        return fragment;
    }

    /**
     * Returns null when no fragment was set. The dialog and the fallback image view both use the
     * result.
     */
    private Activity getActivity() {
        if (fragment != null) {
            return fragment.getActivity();
        }
        return null;
    }

    @Override
    public void metricChanged() {
        profileView.metricChanged();
    }

    private Button.OnClickListener showMaxGradientsClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showMaxGradientsClicked();
        }
    };

    /**
     * Flips the Tracker-backed preference and then relabels the button. The label names the mode
     * the next tap switches to.
     */
    private void showMaxGradientsClicked() {
        profileView.setShowMaximumGradients(!profileView.getShowMaximumGradients());
        updateShowMaxGradientsButton();
    }

    private void updateShowMaxGradientsButton() {
        if (showMaxGradientsButton != null && profileView != null) {
            showMaxGradientsButton.setText(profileView.getShowMaximumGradients()? R.string.profile_show_average_gradients: R.string.profile_show_maximum_gradients);
        }
    }
    /**
     * Resolves the string id through getMenuString, so subclasses can change menu wording by
     * overriding that method.
     */
    private BaseArrayAdapterItem addItem(ArrayList<BaseArrayAdapterItem> list, int stringID, boolean enabled) {
        return this.addItem(list, getMenuString(stringID), enabled);
    }

    private BaseArrayAdapterItem addItem(ArrayList<BaseArrayAdapterItem> list, String text, boolean enabled) {
        BaseArrayAdapterItem item = new BaseArrayAdapterItem(text);
        // Disabled items are only flagged; they are still added and still take a row index.
        if (!enabled) {
            item.isDisabled = true;
        }
        list.add(item);
        return item;
    }

    protected String getMenuString(int stringID) {
        // String concatenation turns a null resource string into the text "null" instead of
        // passing null on.
        return ""+ResourceUtils.getResourceString(stringID);
    }

    /**
     * Remembers the course distance under the centre of the viewport before scaling. Example:
     * scrollX 300 and width 400 give centerX 500. After the redraw at double width, that same
     * distance maps to about twice its former x and is scrolled back to the centre, unless riders
     * are being tracked, in which case the riders are re-centred instead.
     */
    private void zoomIn() {
        int centerX = scrollView.getScrollX() + scrollView.getWidth() / 2;
        final float distanceAtCenter = profileView.xToDistance(centerX);
        profileView.setScale(profileView.getScale() * ZOOM_IN_FACTOR, new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                if (profileView.trackingRiders) {
                    profileView.scrollToRiders();
                } else {
                    int x = (int) profileView.distanceToX(distanceAtCenter);
                    scrollView.scrollTo(x - scrollView.getWidth() / 2, 0);
                }
            }
        });
    }

    /**
     * Mirrors zoomIn, halving the scale while keeping the same course distance at the viewport
     * centre.
     */
    private void zoomOut() {
        int centerX = scrollView.getScrollX() + scrollView.getWidth() / 2;
        final float distanceAtCenter = profileView.xToDistance(centerX);
        profileView.setScale(profileView.getScale() / ZOOM_IN_FACTOR, new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                if (profileView.trackingRiders) {
                    profileView.scrollToRiders();
                } else {
                    int x = (int) profileView.distanceToX(distanceAtCenter);
                    scrollView.scrollTo(x - scrollView.getWidth() / 2, 0);
                }
            }
        });
    }

    private OnClickListener optionsClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every id is reset to -1 first. Dialog row indices are never negative, so an item
            // left out of this menu can never match a click.
            pauseLiveCoverageID = showCourseID = zoomInID = zoomOutID = trackRidersID = reverseMarkersID = showGradesID = showSegmentsID = pauseLiveCoverageID = useAsoColorsID = showMaximumGradientsID = showEtaOnProfileID = showMapID = -1;
            // nextID counts every row the dialog shows, separators included, because the click
            // handler receives the raw row index. Example, with no map item on a road race: track
            // 0, show course 1, zoom in 2, zoom out 3, separator 4, then segments or gradients
            // from 5.
            int nextID = 0;
            ArrayList<BaseArrayAdapterItem> list = new ArrayList<>();
            if (includeShowMapOption) {
                showMapID = nextID++;
                addItem(list, R.string.show_course_map, true);
                list.add(new BaseArrayAdapterItem("-"));
                nextID++; // For list separator
            }
            // Reads stage without a null check. The button is only enabled by routeLoaded, after a
            // stage and route exist.
            if (includeTrackRiders && stage.isRoadRace()) {
                if (profileView.trackingRiders) {
                    addItem(list, R.string.profile_stop_track_riders, true);
                } else {
                    // The track item is shown but disabled when canTrackRiders is false, for
                    // example before the race starts.
                    addItem(list, R.string.profile_track_riders, profileView.canTrackRiders());
                }
                trackRidersID = nextID++;
            }
            // Items that cannot change anything at the current scale are disabled: show course and
            // zoom out at MIN_ZOOM, zoom in at MAX_ZOOM.
            addItem(list, R.string.profile_show_course, profileView.getScale() > MIN_ZOOM);
            showCourseID = nextID++;
            addItem(list, R.string.profile_zoom_in, profileView.getScale() < MAX_ZOOM);
            zoomInID = nextID++;
            addItem(list, R.string.profile_zoom_out, profileView.getScale() > MIN_ZOOM);
            zoomOutID = nextID++;
            list.add(new BaseArrayAdapterItem("-"));
            nextID++; // For list separator
            // Only one segment item appears. The first segment type found decides its wording, and
            // segments of any other type reuse the dirt wording.
            if (stage.course.hasSegmentsOfType("cobbles")) {
                addItem(list, profileView.getDrawSegments() ? R.string.hide_cobbles_segments : R.string.show_cobbles_segments, true);
                showSegmentsID = nextID++;
            } else if (stage.course.hasSegmentsOfType("gravel")) {
                addItem(list, profileView.getDrawSegments() ? R.string.hide_gravel_segments : R.string.show_gravel_segments, true);
                showSegmentsID = nextID++;
            } else if (stage.course.hasSegmentsOfType("dirt")) {
                addItem(list, profileView.getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments, true);
                showSegmentsID = nextID++;
            } else if (stage.course.segments.size() > 0) {
                addItem(list, profileView.getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments, true);
                showSegmentsID = nextID++;
            }
            addItem(list, profileView.getDrawGradients() ? R.string.profile_hide_gradients : R.string.profile_show_gradients, true);
            showGradesID = nextID++;

            // The maximum-versus-average choice is only offered while gradients are drawn.
            if (profileView.getDrawGradients()) {
                addItem(list, profileView.getShowMaximumGradients() ? R.string.profile_show_average_gradients_long : R.string.profile_show_maximum_gradients_long, true);
                showMaximumGradientsID = nextID++;
            }

            addItem(list, R.string.profile_reverse_distance_markers, true);
            reverseMarkersID = nextID++;

            // The estimated-arrival item is hidden in short-label mode.
            if (!profileView.riderGroupsShortLabelsOnly) {
                addItem(list, Tracker.getInstance().getShowEtaOnProfile()?R.string.settings_hide_estimated_arrivals:R.string.settings_show_estimated_arrivals, true);
                showEtaOnProfileID = nextID++;
            }

            // The replay item needs both this instance's flag and the StyleManager setting to be
            // on.
            if (includePauseLiveCoverage && StyleManager.instance.booleanForKeyWithDefault(StyleManager.IncludePauseLiveCoverage, StyleManager.IncludePauseLiveCoverage_Default)) {
                list.add(new BaseArrayAdapterItem("-"));
                nextID++;
                addItem(list, R.string.title_stage_data_replay, true);
                pauseLiveCoverageID = nextID++;
            }

            // Shows the list with no title. The row index the user picks goes to
            // listClickListener.
            Alert.showListDialog(getActivity(), null, list, listClickListener);
        }
    };

    /**
     * Row indices assigned by optionsClickListener each time the menu opens, or -1 when the item
     * is absent.
     */
    private int pauseLiveCoverageID;
    private int showCourseID;
    private int zoomInID;
    private int zoomOutID;
    private int trackRidersID;
    private int reverseMarkersID;
    private int showSegmentsID;
    private int showGradesID;
    private int useAsoColorsID;
    private int showMaximumGradientsID;
    private int showEtaOnProfileID;
    private int showMapID;



    /**
     * Matches the tapped row against the ids stored when this menu was built, so it relies on
     * those ids not being changed while the dialog is open.
     */
    private DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the dialog before acting, so the pushed fragment or the redraw is not covered
            // by it.
            dialog.cancel();
            if (which == pauseLiveCoverageID) {
                // Pushes a replay-start fragment for this stage through the host fragment. This
                // needs setFragment to have been called.
                ReplayStartFragment fragment = new ReplayStartFragment();
                fragment.setStage(stage);
                fragment.popOnStart = true;
                getFragment().pushFragment(fragment);
            } else if (which == showCourseID) {
                profileView.zoomToCourse();
            } else if (which == zoomInID) {
                zoomIn();
            } else if (which == zoomOutID) {
                zoomOut();
            } else if (which == trackRidersID) {
                // Stopping tracking keeps the current scale and scroll position. Starting it goes
                // through trackRiders, which may zoom first.
                if (profileView.trackingRiders) {
                    profileView.trackingRiders = false;
                } else {
                    profileView.trackRiders();
                }
            } else if (which == showGradesID) {
                profileView.setDrawGradients(!profileView.getDrawGradients());
            } else if (which == showMaximumGradientsID) {
                profileView.setShowMaximumGradients(!profileView.getShowMaximumGradients());
            } else if (which == reverseMarkersID) {
                profileView.setDrawDistanceBackwards(!profileView.getDrawDistanceBackwards());
            } else if (which == showSegmentsID) {
                profileView.setDrawSegments(!profileView.getDrawSegments());
            } else if (which == useAsoColorsID) {
                profileView.setUseAsoGradientColors(!profileView.getUseAsoGradientColors());
            } else if (which == showEtaOnProfileID) {
                profileView.setShowEtaOnProfile(!profileView.getShowEtaOnProfile());
            } else if (which == showMapID) {
                // Lets whoever listens on this view react, for example by showing a course map.
                dispatchEvent(ShowMap);
            }
        }
    };

    // The view that gets zoomed inside the outer scroll view.

    private class InnerProfileView extends View {
        /**
         * Course distance, in the same miles used by the course, shown before a climb and also
         * used as the largest stretch shown after it.
         */
        public float MILES_BEFORE_CLIMB = 0.5f;
        private Stage stage;
        /**
         * Held only when the climb has a positive start distance (see setClimb). A non-null value
         * switches layout, drawing and touch handling to climb mode.
         */
        private CourseMarker climb; // If this is not null, show profile for the climb
        /**
         * Set by setScale and fired once after the next draw. A second setScale before that draw
         * replaces the first listener, which then never fires.
         */
        private IEventListener pendingReadyListener;
        /**
         * Forces short labels and changes which label and ETA options apply.
         */
        public boolean riderGroupsShortLabelsOnly = false; // If true, only short labels are shown

        private boolean drawMarkers = true;
        private boolean drawLabels = true;
        private boolean shortLabels = false;
        private boolean drawRiders = true;
        private boolean drawElevation = true;
        private float profilePercentHeight = 0.4f; // How much of the view an individual profile takes up

        /**
         * Uses the route colour resource as the base fill colour.
         */
        public InnerProfileView(Context context) {
            super(context);
            profileColor = ResourceUtils.getColor(R.color.profile_route_color);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Touches within 1000 ms of the last successful push are passed on unhandled,
                    // so one tap cannot open two detail screens. Example: a push at time t and a
                    // touch at t + 800 ms is ignored. The time is only updated when a hit pushes a
                    // fragment.
                    long now = System.currentTimeMillis();
                    if (lastDetailsFragmentPushTime != 0 && (now - lastDetailsFragmentPushTime) <= 1000) return false;
                    if (onTouchDown(event)) {
                        lastDetailsFragmentPushTime = now;
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        public void metricChanged() {
            invalidateSize();
            invalidateDisplayList();
        }

        /**
         * Touches are ignored in climb mode. Course markers are tested before rider groups, and
         * the first hit wins. The casts hold because only updateCourseMarkers fills markers and
         * only gpsLoaded fills riderGroups.
         */
        protected boolean onTouchDown(MotionEvent event) {
            if (climb != null) return false;
            for (BaseAnnotation a: markers) {
                if (isTouch(event, a.imageView, false) || isTouch(event, a.labelView, true)) {
                    CourseMarkerAnnotation ca = (CourseMarkerAnnotation) a;
                    ClimbDetailsFragment f = new ClimbDetailsFragment();
                    f.setData(ca.courseMarker);
                    getFragment().pushFragment(f);
                    return true;
                }
            }
            for (BaseAnnotation a: riderGroups) {
                if (isTouch(event, a.imageView, false) || isTouch(event, a.labelView, true)) {
                    RiderGroupAnnotation ca = (RiderGroupAnnotation) a;
                    RidersWithJerseysFragment f = new RidersWithJerseysFragment();
                    f.setTitle(ca.riderGroup.getFancyName());
                    f.setData(ca.riderGroup.riders);
                    getFragment().pushFragment(f);
                    return true;
                }
            }
            return false;
        }

        /**
         * Tests against the frames from the latest addMarkers layout. Labels are drawn rotated
         * upward from their y baseline, so a label covers y - height to y, while an image covers y
         * to y + height. Example: label y 100 and height 40 accept touches with y from 60 to 100.
         * A frame that is not visible never matches.
         */
        private boolean isTouch(MotionEvent event, BaseAnnotation.View imageView, boolean isLabelView) {
            float x = event.getX();
            float y = event.getY();
            // Label views extend upwards from their y position, image views downwards
            if (!imageView.visible) return false;
            if (x < imageView.x) return false;
            if (x > imageView.x + imageView.width) return false;
            if (isLabelView && y > imageView.y) return false;
            if (!isLabelView && y < imageView.y) return false;
            if (isLabelView && y < imageView.y - imageView.height) return false;
            if (!isLabelView && y > imageView.y + imageView.height) return false;
            return true;
        }

        public double getScale() {
            return this._scale;
        }

        /**
         * Zooms without a callback.
         */
        public void setScale(double newScale) {
            setScale(newScale, null);
        }

        /**
         * Lets gpsLoaded run one more update after a live stage stops being live, so rider groups
         * reflect the final positions.
         */
        private boolean lastGpsLoadedWasLive;

        /**
         * Clamps the scale, so 150 becomes 100 and 0.5 becomes 1. It then asks for a relayout so
         * onMeasure widens the view, and invalidates so onDraw fires the ready listener once the
         * new width is in place. The log records the requested value, not the clamped one.
         */
        public void setScale(double newScale, IEventListener readyListener) {
            this.pendingReadyListener = readyListener;
            this._scale = Math.max(MIN_ZOOM, Math.min(newScale, MAX_ZOOM));
            LogUtils.log(Double.toString(newScale));
            this.requestLayout();
            invalidateDisplayList();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            // The measured width is the width offered by the scroll view times the scale, and the
            // height is unchanged. Example: 400 px at scale 5 gives a 2000 px wide profile to
            // scroll through.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int myWidth = MeasureSpec.getSize(widthMeasureSpec);
            int myHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension((int)(myWidth * _scale),
                    myHeight);
        }

        /**
         * Each of these preferences lives in the Tracker singleton, so a change persists and
         * applies to every profile view that reads it.
         */
        boolean getDrawSegments() {
            return Tracker.getInstance().getDrawSegments();
        }
        void setDrawSegments(boolean v) {
            Tracker.getInstance().setDrawSegments(v);
        }
        boolean getDrawDistanceBackwards() {
            return Tracker.getInstance().getDrawDistanceBackwards();
        }
        void setDrawDistanceBackwards(boolean v) {
            Tracker.getInstance().setDrawDistanceBackwards(v);
        }
        boolean getDrawGradients() {
            return Tracker.getInstance().getDrawGradients();
        }
        void setDrawGradients(boolean v) {
            Tracker.getInstance().setDrawGradients(v);
        }
        boolean getShowMaximumGradients() {
            return Tracker.getInstance().getShowMaximumGradients();
        }
        void setShowMaximumGradients(boolean v) {
            Tracker.getInstance().setShowMaximumGradients(v);
        }
        boolean getUseAsoGradientColors() {
            return Tracker.getInstance().getUseAsoGradientColors();
        }
        void setUseAsoGradientColors(boolean v) {
            Tracker.getInstance().setUseAsoGradientColors(v);
        }
        boolean getShowEtaOnProfile() {
            return Tracker.getInstance().getShowEtaOnProfile();
        }
        void setShowEtaOnProfile(boolean v) {
            Tracker.getInstance().setShowEtaOnProfile(v);
        }

        /**
         * Stops tracking and forgets the remembered stage ids, so a later reload of the stage does
         * not zoom back in, then returns to the full-course scale.
         */
        void zoomToCourse() {
            trackingRiders = false;
            if (restoreTrackingForLastStageShown) {
                sLastTrackedStageID = sLastZoomedStageID = 0;
            }
            setScale(MIN_ZOOM);
        }

        /**
         * Remembers this stage for zoom restore and applies a fixed scale of 5 with no scroll
         * callback.
         */
        void zoomInOnCourse() {
            if (restoreTrackingForLastStageShown) {
                sLastZoomedStageID = stage != null ? stage.stage_id : 0;
            }
            setScale(5.0);
        }

        /**
         * Rider tracking needs a stage that is live or replaying, has started (distance covered
         * above 0), has not finished (distance to go above 0), and is not a time trial.
         */
        boolean canTrackRiders() {
            if (stage != null && (stage.getIsLive() || stage.replayActive) && stage.distanceCovered > 0 && stage.distanceToGo > 0 &&!stage.isTimeTrial())
                return true;
            return false;
        }

        /**
         * Time trials and stages that are neither live nor replaying only zoom in. Otherwise
         * tracking is switched on and the stage is remembered. If the scale is already 5, setScale
         * is skipped and no ready event comes, so the riders are scrolled to directly.
         */
        void trackRiders() {
            if (stage == null) return;
            if (stage.isTimeTrial()) {
                zoomInOnCourse();
            } else if (stage.getIsLive() || stage.replayActive) {
                this.trackingRiders = true;
                if (restoreTrackingForLastStageShown) sLastTrackedStageID = stage != null ? stage.stage_id : 0;
                if (this.getScale() != 5.0) {
                    this.setScale(5.0, new IEventListener() {
                        @Override
                        public void handleEvent(Event event) {
                            scrollToRiders();
                        }
                    });
                } else {
                    scrollToRiders();
                }
            } else {
                zoomInOnCourse();
            }
        }

        /**
         * Puts the covered distance one third of the way in from the left edge. Example:
         * distanceToX 1200 and a viewport 600 wide give a scroll of 1000. Nothing moves until some
         * distance is covered.
         */
        void scrollToRiders() {
            if (stage == null) return;
            if (stage.distanceCovered > 0) {
                int x = (int) distanceToX(stage.distanceCovered) - scrollView.getWidth() / 3;
                scrollView.scrollTo(x, 0);
            }
        }

        /**
         * The current zoom factor, starting at the full-course scale.
         */
        protected double _scale = MIN_ZOOM;
        /**
         * Time of the last detail-fragment push, used to debounce taps; 0 means nothing has been
         * pushed yet.
         */
        public long lastDetailsFragmentPushTime = 0;

        /**
         * Each handler forwards to one method. They are kept as fields so setStage can pass the
         * same instances to removeEventListener that it passed to addEventListener.
         */
        private class ProfileSettingsChangedHandler implements IEventListener {
            @Override
            public void handleEvent(Event event) {
                // Profile settings can change which markers exist (segments) and how labels read
                // (ETA), so the markers are rebuilt before redrawing.
                updateCourseMarkers();
                invalidateSize();
                invalidateDisplayList();
            }
        }

        private class StageGpsLoadedHandler implements IEventListener {
            @Override
            public void handleEvent(Event event) {
                gpsLoaded();
            }
        }

        private class RouteEmptyHandler implements IEventListener {
            @Override
            public void handleEvent(Event event) {
                routeEmpty();
            }
        }

        private class RouteLoadedHandler implements IEventListener {
            @Override
            public void handleEvent(Event event) {
                routeLoaded();
            }
        }

        private class RouteUnloadedHandler implements IEventListener {
            @Override
            public void handleEvent(Event event) {
                routeUnloaded();
            }
        }

        private ProfileSettingsChangedHandler profileSettingsChangedHandler = new ProfileSettingsChangedHandler();
        private StageGpsLoadedHandler stageGpsLoadedHandler = new StageGpsLoadedHandler();
        private RouteEmptyHandler routeEmptyHandler = new RouteEmptyHandler();
        private RouteLoadedHandler routeLoadedHandler = new RouteLoadedHandler();
        private RouteUnloadedHandler routeUnloadedHandler = new RouteUnloadedHandler();

        /**
         * An empty route goes straight to the no-route path without waiting for the timer.
         */
        protected void routeEmpty() {
            this.routeTimerFired();
        }

        /**
         * Clears the fallback image and timer, hides the spinner and message, and rebuilds the
         * markers. gpsLoaded then adds rider groups again, because updateCourseMarkers clears both
         * lists. After that the remembered tracking or zoom for this stage is restored, and the
         * options button is enabled last.
         */
        protected void routeLoaded() {
            removeImageView();
            stopRouteTimer();
            if (stage != null) optionsButton.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            messageLabel.setVisibility(View.INVISIBLE);
            route = stage.course.getRoute();
            if (stage != null) {
                updateCourseMarkers();
            }
            invalidateSize();
            invalidateDisplayList();
            gpsLoaded();
            if (restoreTrackingForLastStageShown) {
                if (stage != null && stage.stage_id == sLastTrackedStageID) {
                    trackRiders();
                } else if (stage != null && stage.stage_id == sLastZoomedStageID) {
                    zoomInOnCourse();
                }
            }
            setOptionsButtonEnabled(true);
        }

        /**
         * Rebuilds the marker annotations from scratch, in the course's marker order, which later
         * layout relies on. removeAllAnnotations also empties riderGroups. Segment markers are
         * included only while segments are drawn.
         */
        private void updateCourseMarkers() {
            removeAllAnnotations();
            for (int i = 0; i < stage.course.markers.size(); i++) {
                CourseMarker marker = stage.course.markers.get(i);
                if (!marker.isSegment() || getDrawSegments()) {
                    CourseMarkerAnnotation a = new CourseMarkerAnnotation(marker);
                    a.includeDistanceOnProfileLabels = Tracker.getInstance().getParamBooleanForKey("includeDistanceOnProfileLabels", true);
                    a.showEtaOnProfileLabels = getShowEtaOnProfile();
                    addAnnotationToArray(a, markers);
                }
            }
        }

        /**
         * Drops the route and all annotations, then asks the course for its route again, which may
         * now be null.
         */
        private void routeUnloaded() {
            route = null;
            if (stage != null) {
                removeAllAnnotations();
                route = stage.course.getRoute();
            }
        }

        /**
         * Mutable float rectangle. clone lets the layout code shift copies without moving
         * profileRect itself.
         */
        private class Rectangle {
            public float x;
            public float y;
            public float width;
            public float height;

            public Rectangle(float ax, float ay, float w, float h) {
                this.x = ax;
                this.y = ay;
                this.width = w;
                this.height = h;
            }


            @Override
            public Rectangle clone() {
                return new Rectangle(x, y, width, height);
            }

            public float getRight() { return x + width; }
            public float getBottom() { return y + height; }
        }

        private class Point {
            public float x;
            public float y;

            public Point(float ax, float ay) {
                this.x = ax;
                this.y = ay;
            }
        }

        /**
         * Insets in unscaled units; they are passed through scale() where used.
         */
        private float PROFILE_H_INSET = 10;
        private float PROFILE_TOP_INSET = 10;
        private float PROFILE_BOTTOM_INSET = 12;

        protected CoursePoint[] route;
        private boolean trackingRiders = false;
        /**
         * Scratch point filled by distanceToY, so drawing does not allocate a CoursePoint for each
         * pixel column.
         */
        private CoursePoint workPoint = new CoursePoint();

        /**
         * annotations is the union of markers and riderGroups, kept in step by the add and remove
         * helpers. Its order is the drawing order, so rider groups added after markers are drawn
         * on top of them.
         */
        private List<BaseAnnotation> markers = new ArrayList<>();
        private List<BaseAnnotation> riderGroups = new ArrayList<>();
        private List<BaseAnnotation> annotations = new ArrayList<>();

        /**
         * Recomputed by calculateLayout at the start of every draw. Elevations are in feet,
         * including in metric mode.
         */
        private Rectangle profileRect = new Rectangle(0, 0, 0, 0);
        private float baseElevation = 0;
        private float maxElevation = 0;
        private float elevationRange = 0;

        /**
         * Distance between distance labels, in course miles, chosen by addMileMarkers on each
         * draw.
         */
        private float milesPerMarker = 0;
        /**
         * Target on-screen spacing between distance labels before scaling. The final interval is
         * rounded up to one of the lists below.
         */
        private float pixelsPerMileMarker = 35;
        private float[] _validMileMarkerIntervals = {.5f, 1, 5, 10, 15, 20, 25, 50, 100};
        private float[] _validKmMarkerIntervals = {1, 2, 5, 10, 15, 20, 25, 50, 100};
        private int profileColor = Color.RED;
        private int MARKER_FONT_SIZE = 14;
        private int MARKER_FONT_MIN_SIZE = 10;
        private int ELEVATION_FONT_SIZE = 12;
        private int DISTANCE_FONT_SIZE = 10;
        private int GRADIENT_FONT_SIZE = 10;
        private int GRADIENT_CLIMB_FONT_SIZE = 14;
        /**
         * Non-null only while a no-route timer is pending.
         */
        private Timer routeTimer;
        private int LABELVIEW_X_OFFSET = -2;

        /* Calculate defaults before adding any annotations */
        void calculateLayout() {

            // Does nothing without both a stage and a route. Climb mode uses the full height minus
            // insets and an elevation window reaching 250 ft below the climb start and 250 ft
            // above the summit. Example: start at 1000 ft and summit at 2000 ft give a base of
            // 750, a max of 2250 and a range of 1500.
            if (stage == null || route == null) return;

            float profileHeight = 0;
            if (climb != null) {
                profileHeight = getHeight() - scale(PROFILE_TOP_INSET + PROFILE_BOTTOM_INSET);
                profileRect = new Rectangle(scale(PROFILE_H_INSET), getHeight() - profileHeight - scale(PROFILE_BOTTOM_INSET), getWidth() - scale(PROFILE_H_INSET) * 2, profileHeight);

                this.baseElevation = (float) stage.course.elevationAtDistance(climb.climbStartDistance) - 250;
                this.maxElevation = (float) stage.course.elevationAtDistance(climb.location.distance) + 250;
                this.elevationRange = this.maxElevation - this.baseElevation;

                drawLabels = false;
                shortLabels = false;
                drawMarkers = true;
                drawRiders = false;
            } else {
                // The stage profile sits at the bottom and takes profilePercentHeight of the
                // height. The space above it holds the labels.
                profileHeight = getHeight()*profilePercentHeight;
                profileRect = new Rectangle(scale(PROFILE_H_INSET), getHeight() - profileHeight - scale(PROFILE_BOTTOM_INSET), getWidth() - scale(PROFILE_H_INSET) * 2, profileHeight);

                float FEET_BEFORE_PROFILE = 500f;
                float FEET_AFTER_PROFILE = 500f;
                float maxElevationInterval = 1000f;
                float minElevationRange = 2500f;
                float minElevation = -100f;

                if (!StringUtils.metric) {
                    // Imperial: the base is rounded down to a 500 ft step after a 500 ft margin,
                    // but not below -200, and the max is rounded up to a 1000 ft step. Example:
                    // bounds 120 to 1800 give floor(-380 / 500) * 500 = -500, raised to -200, and
                    // ceil(2300 / 1000) * 1000 = 3000, a range of 3200. A range under 2500 grows
                    // upward in 500 ft steps.
                    this.baseElevation = (float) Math.max(minElevation * 2, Math.floor((stage.course.bounds.minElevation - FEET_BEFORE_PROFILE) / (maxElevationInterval / 2)) * (maxElevationInterval / 2));
                    this.maxElevation = (float) (Math.ceil((stage.course.bounds.maxElevation + FEET_AFTER_PROFILE) / maxElevationInterval) * maxElevationInterval);
                    this.elevationRange = this.maxElevation - this.baseElevation;
                    while (this.elevationRange < minElevationRange) {
                        this.maxElevation += maxElevationInterval / 2;
                        this.elevationRange += maxElevationInterval / 2;
                    }
                } else {
                    // get values from the beginning in meters so that we always align to those initial values
                    float METERS_BEFORE_PROFILE = 200f;
                    // Metric example: bounds 50 m to 600 m give a base of floor(-150 / 200) * 200
                    // = -200, raised to -100, and a max of ceil(800 / 200) * 200 = 800. The range
                    // of 900 is under 1000, so the max grows to 1000 and the range to 1100. The
                    // results are then converted to feet.
                    float METERS_AFTER_PROFILE = 200f;
                    float maxElevationIntervalMeters = 200f;
                    float minElevationRangeMeters = 1000f;
                    double minElevationMeters = Conversions.feetToMeters(stage.course.bounds.minElevation);
                    double maxElevationMeters = Conversions.feetToMeters(stage.course.bounds.maxElevation);
                    double baseElevationMeters = Math.max(minElevation, (Math.floor((minElevationMeters - METERS_BEFORE_PROFILE) / maxElevationIntervalMeters) * maxElevationIntervalMeters));
                    double maxElevationMeters2 = Math.ceil((maxElevationMeters + METERS_AFTER_PROFILE) / maxElevationIntervalMeters) * maxElevationIntervalMeters;
                    double elevationRangeMeters = maxElevationMeters2 - baseElevationMeters;
                    while (elevationRangeMeters < minElevationRangeMeters) {
                        maxElevationMeters2 += maxElevationIntervalMeters;
                        elevationRangeMeters += maxElevationIntervalMeters;
                    }
                    baseElevation = (float) Conversions.metersToFeet(baseElevationMeters);
                    maxElevation = (float) Conversions.metersToFeet(maxElevationMeters2);
                    elevationRange = (float) Conversions.metersToFeet(elevationRangeMeters);
                }
                // Labels need more than 80 px above the profile, and short labels are used when
                // that space is under 150 px or when short labels are forced.
                drawLabels = getHeight() - profileRect.height > 80;
                shortLabels = riderGroupsShortLabelsOnly || (drawLabels && getHeight() - profileRect.height < 150);
                // Rider groups are drawn only on live or replaying stages.
                drawRiders = stage.getIsLive() || stage.replayActive;
                drawMarkers = true;
            }
        }

        /**
         * Compares by identity, so an existing annotation object is reused when the same
         * RiderGroup instance comes back in a GPS update.
         */
        private RiderGroupAnnotation findRiderGroupAnnotation(RiderGroup riderGroup) {
            for(int i=0; i<riderGroups.size(); i++) {
                RiderGroupAnnotation a = (RiderGroupAnnotation) riderGroups.get(i);
                if (a.riderGroup == riderGroup) return a;
            }
            return null;
        }

        /**
         * Adds to the given list and to the combined drawing list together, so the two never
         * disagree.
         */
        private void addAnnotationToArray(BaseAnnotation a, List<BaseAnnotation>a_array) {
            a_array.add(a);
            annotations.add(a);
        }

        private void removeAnnotationFromArray(BaseAnnotation a, List<BaseAnnotation>a_array) {
            a_array.remove(a);
            annotations.remove(a);
        }

        private void removeAllAnnotationsFromArray(List<BaseAnnotation>a_array) {
            // Removes the head until the list is empty, going through the helper so the combined
            // list loses the same items.
            while(a_array.size() > 0) {
                BaseAnnotation a = a_array.get(0);
                removeAnnotationFromArray(a, a_array);
            }
        }

        private void removeAllAnnotations() {
            removeAllAnnotationsFromArray(markers);
            removeAllAnnotationsFromArray(riderGroups);
        }

        private void startRouteTimer() {
            // Schedules one run five seconds out. The null check stops repeated loads from
            // stacking several timers.
            if (routeTimer == null) {
                routeTimer = new Timer();
                routeTimer.schedule(new RouteTimerFiredTask(), 1000 * WAIT_BEFORE_NO_ROUTE_MESSAGE);
            }
        }

        private void stopRouteTimer() {
            // Cancelling and clearing the reference lets startRouteTimer schedule again later.
            if (routeTimer != null) {
                routeTimer.cancel();
                routeTimer = null;
            }
        }

        /**
         * Timer tasks run on the Timer's own thread, so this hands the work to the main thread
         * before any view is touched.
         */
        private class RouteTimerFiredTask extends TimerTask {
            @Override
            public void run() {
                TaskUtils.runTaskInMainThread(new RouteTimerFiredInMainThreadTask());
            }
        }

        private class RouteTimerFiredInMainThreadTask implements TaskUtils.ITask {
            @Override
            public void run() {
                routeTimerFired();
            }
        }

        /**
         * Shows the no-profile message. If Tracker has an image URL for this stage, it also adds a
         * zoomable image over the whole view, loaded asynchronously, and shows an alert once per
         * tour. Any earlier image is removed first, so only one is attached at a time.
         */
        private void routeTimerFired() {
            stopRouteTimer();
            progressView.setVisibility(View.INVISIBLE);
            messageLabel.setVisibility(View.VISIBLE);
            invalidateDisplayList();
            if (stage != null) {
                // The parameter key is built by putting the stage's key number into the template.
                // An empty default means no image.
                String profile_image_url = Tracker.getInstance().getParamStringForKey("stage_KEYNUMBER_profile_image_url".replace("KEYNUMBER", "" + stage.getKeyNumber()), "");
                if (profile_image_url.length() > 0) {
                    removeImageView();
                    final PhotoView photoView = new PhotoView(getActivity());
                    imageView = photoView;
                    ImageLoader.loadImage(profile_image_url, null, new IEventListener() {
                        @Override
                        public void handleEvent(Event event) {
                            ImageLoader.ImageLoaderEvent e = (ImageLoader.ImageLoaderEvent) event;
                            if (event.type.equals(ImageLoader.Loaded)) {
                                // Show image
                                photoView.setImageDrawable(e.drawable);
                            }
                        }
                    });
                    ProfileView p = ProfileView.this;
                    if (p != null) p.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    Alert.showAlertOnce(getActivity(), ResourceUtils.getResourceString(R.string.showing_images_for_routes), "showing_images_for_routes_" + stage.tour.tour_id, false, null);
                }
            }
        }

        /**
         * Detaches the fallback image from the outer frame and forgets it.
         */
        private void removeImageView() {
            if (imageView != null) {
                ProfileView p = ProfileView.this;
                if (p != null) p.removeView(imageView);
                imageView = null;
            }
        }

        /**
         * Both methods only call invalidate; size changes take effect through the layout computed
         * in the next draw.
         */
        protected void invalidateSize() {
            this.invalidate();
        }

        protected void invalidateDisplayList() {
            this.invalidate();
        }

        public void setClimb(CourseMarker climb) {
            // A climb without a positive start distance counts as none, so the whole stage is
            // shown.
            this.climb = null != climb && climb.climbStartDistance > 0 ? climb : null;
            invalidateSize();
            invalidateDisplayList();
        }

        /**
         * Tears down the old stage first: the options button is disabled, listeners are removed,
         * and the route, annotations, timer, image and tracking are cleared. Then it takes the new
         * stage, picks the spinner or message state, and subscribes again. A null stage leaves
         * everything cleared.
         */
        public void setStage(Stage newStage) {
            if (newStage == stage) return;
            if (stage != null) {
                setOptionsButtonEnabled(false);
                Tracker.getInstance().removeEventListener("Tracker_ProfileSettingsChanged", profileSettingsChangedHandler);
                stage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
                stage.course.removeEventListener("Course_RouteEmpty", routeEmptyHandler);
                stage.course.removeEventListener("Course_RouteLoaded", routeLoadedHandler);
                stage.course.removeEventListener("Course_RouteUnloaded", routeUnloadedHandler);
                route = null;
                removeAllAnnotations();
                stopRouteTimer();
                removeImageView();
                trackingRiders = false;
            }

            stage = newStage;

            if (stage != null) {
                if (stage.tour.userCanSeeRoutes) {
                    // Sets the wording now for the case where no route ever appears; it depends on
                    // whether the tour says it has routes.
                    messageLabel.setText(stage.tour.getPropertyBoolean("hasRoutes")?R.string.profile_not_available:R.string.tour_does_not_have_profiles);
                    route = stage.course.getRoute();
                    // With no route yet there are three cases. A route already loaded but empty
                    // goes straight to the fallback. A tour with routes shows the spinner and
                    // starts the five-second timer. Otherwise the message is shown at once.
                    if (route == null) {
                        if (stage.course.routeLoadedButEmpty) {
                            routeTimerFired();
                        } else if (stage.tour.getPropertyBoolean("hasRoutes")) {
                            progressView.setVisibility(View.VISIBLE);
                            messageLabel.setVisibility(View.INVISIBLE);
                            startRouteTimer();
                        } else {
                            progressView.setVisibility(View.INVISIBLE);
                            messageLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressView.setVisibility(View.INVISIBLE);
                        messageLabel.setVisibility(View.INVISIBLE);
                        // The route is already in memory, so the loaded path runs at once instead
                        // of waiting for an event.
                        this.routeLoaded();
                    }
                    stage.addEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
                    stage.course.addEventListener("Course_RouteEmpty", routeEmptyHandler);
                    stage.course.addEventListener("Course_RouteLoaded", routeLoadedHandler);
                    stage.course.addEventListener("Course_RouteUnloaded", routeUnloadedHandler);
                    Tracker.getInstance().addEventListener("Tracker_ProfileSettingsChanged", profileSettingsChangedHandler);
                    // Builds rider-group annotations from the positions already known, whether or
                    // not the route has loaded.
                    gpsLoaded();
                    invalidateSize();
                    invalidateDisplayList();
                } else {
                    progressView.setVisibility(View.INVISIBLE);
                    messageLabel.setVisibility(View.VISIBLE);
                    // The user cannot see routes, so there are no subscriptions and the
                    // unavailable-routes text is shown.
                    messageLabel.setText(StringHelper.getEmptyTextForUnavailableRoutes());
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            updateDisplayList(canvas);
            if (pendingReadyListener != null) {
                pendingReadyListener.handleEvent(new Event("ready"));
                pendingReadyListener = null;
            }
        }

        private Point distanceToPoint(double dist) { return new Point(distanceToX(dist), distanceToY(dist)); }

        /**
         * Maps distance linearly onto the profile rectangle and rounds to a whole pixel. Distances
         * beyond the course length are pinned to the right edge. Example: rect x 10, width 980,
         * course 100 and distance 25 give 10 + 0.25 * 980 = 255.
         */
        private float distanceToX(double dist) {
            if (stage == null) return 0F;
            return Math.round(profileRect.x + Math.min(dist, stage.course.length)/ stage.course.length * profileRect.width);
        }

        /**
         * Inverse of distanceToX, without rounding or clamping. Example: 255 gives back (245 /
         * 980) * 100 = 25.
         */
        private float xToDistance(float x) {
            if (stage == null) return 0F;
            return (x - profileRect.x) / profileRect.width * (float) stage.course.length;
        }

        private float xToY(float x) {
            return distanceToY(xToDistance(x));
        }

        /**
         * Interpolates the course elevation at the distance into the shared workPoint and converts
         * it to y.
         */
        private float distanceToY(double dist) {
            if (stage == null) return 0F;
            stage.course.coursePointAtDistanceUsingPoint(dist, workPoint);
            return elevationToY((float) workPoint.elevation);
        }

        /**
         * Higher elevations get smaller y. Example: rect y 200, height 300, base 0 and range 3000
         * put 1500 ft at 200 + 300 - 150 = 350.
         */
        private float elevationToY(float elev) {
            if (stage == null) return 0F;
            return Math.round(profileRect.y + profileRect.height - (elev - baseElevation) * (profileRect.height / elevationRange));
        }

        /**
         * Lowers saturation to 70% and raises brightness by 35%, capped at 1. Color.HSVToColor
         * returns an opaque colour, so any alpha in the input is lost.
         */
        protected int lighterColor(int color) {
            float[] components = new float[3];
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), components);
            components[1] *= 0.7f;
            components[2] = Math.min(components[2] * 1.35f, 1);
            return Color.HSVToColor(components);
        }

        /**
         * Roughly undoes lighterColor: saturation divided by 0.7 and capped at 1, brightness
         * divided by 1.35.
         */
        protected int darkerColor(int color) {
            float[] components = new float[3];
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), components);
            components[1] = Math.min(1.0f, components[1] / 0.7f);
            components[2] = components[2] / 1.35f;
            return Color.HSVToColor(components);
        }

        void updateDisplayList(Canvas canvas) {
            // Needs a stage, a canvas with a non-zero size and at least two route points. The
            // layout is recomputed on every draw, so height or unit changes apply without extra
            // calls.
            if (stage == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0 || route == null || route.length < 2) return;
            calculateLayout();
            addElevations(canvas, true, false);

            // Highlight the climb if one is set
            if (climb != null) {
                // In climb mode the whole course is drawn pale, and the climb from its start to
                // the summit is drawn over it in full colour.
                drawProfileInRect(canvas, profileRect, lighterColor(profileColor), 0, stage.course.length);
                drawProfileInRect(canvas, profileRect, profileColor, climb.climbStartDistance, climb.location.distance);
            } else if (stage.isTimeTrial()) {
                drawProfileInRect(canvas, profileRect, profileColor, 0, stage.course.length);
            } else if (stage.leadRiderGroup == null || stage.leadRiderGroup.location.distance <= 0) {
                drawProfileInRect(canvas, profileRect, profileColor, 0, stage.course.length);
            } else if (stage.pelotonRiderGroup != null) {
                // A breakaway with a gap to the peloton gives three bands: pale behind the
                // peloton, base colour ahead of the leaders, and darker between peloton and
                // leaders. Otherwise the course is pale behind the leaders and base colour ahead
                // of them.
                if (stage.leadRiderGroup.isBreak() && stage.pelotonRiderGroup.distanceGap > 0) {
                    drawProfileInRect(canvas, profileRect, lighterColor(profileColor), 0, stage.pelotonRiderGroup.location.distance);
                    drawProfileInRect(canvas, profileRect, profileColor, stage.leadRiderGroup.location.distance, stage.course.length);
                    drawProfileInRect(canvas, profileRect, darkerColor(profileColor), stage.pelotonRiderGroup.location.distance, stage.leadRiderGroup.location.distance);
                } else {
                    drawProfileInRect(canvas, profileRect, lighterColor(profileColor), 0, stage.leadRiderGroup.location.distance);
                    drawProfileInRect(canvas, profileRect, profileColor, stage.leadRiderGroup.location.distance, stage.course.length);
                    drawProfileInRect(canvas, profileRect, darkerColor(profileColor), stage.leadRiderGroup.location.distance, stage.leadRiderGroup.location.distance);
                }
            } else {
                drawProfileInRect(canvas, profileRect, lighterColor(profileColor), 0, stage.leadRiderGroup.location.distance);
                drawProfileInRect(canvas, profileRect, profileColor, stage.leadRiderGroup.location.distance, stage.course.length);
            }

            // Segments with a positive length are filled in the segment colour on top of the base
            // fill.
            if (getDrawSegments()) {
                for (int i = 0; i < stage.course.segments.size(); i++) {
                    CourseMarker c = stage.course.segments.get(i);
                    if (c.segmentLength > 0) {
                        drawProfileInRect(canvas, profileRect, ResourceUtils.getColor(R.color.profile_segment_color), c.location.distance, c.location.distance + c.segmentLength);
                    }
                }
            }

            addGradients(canvas);
            addElevations(canvas, false, true);
            addMileMarkers(canvas);
            addMarkers(canvas);

            // While tracking, every redraw recentres on the riders, so the view follows them as
            // positions update.
            if (trackingRiders) {
                scrollToRiders();
            }
        }

        void addGradients(Canvas canvas) {
            // Climb mode always shows gradients; the stage view shows them only when the setting
            // is on.
            if (!getDrawGradients() && climb == null) return;

            double margin = climb != null ? scale(6) : scale(5);
            double fontSize = climb != null ? GRADIENT_CLIMB_FONT_SIZE : GRADIENT_FONT_SIZE;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(scale((float)fontSize));
            Rect textBounds = new Rect();
            paint.getTextBounds("15.5%", 0, 5, textBounds);
            // The course distance taken up by one rotated grade label plus margins, measured at x
            // = 100. The mapping is linear, so any x gives the same result. Example: label height
            // 12 and margin 5 make 22 px, which is about 2.24 miles on a 980 px wide, 100-mile
            // course.
            double minIntervalSize = xToDistance(100) - xToDistance((float) (100-textBounds.height() - margin*2));

            for (CourseMarker m: stage.course.markers) {
                // In climb mode only that climb is labelled, and markers without a climb start or
                // length are skipped.
                if (climb != null && m != climb) continue;

                if (m.climbStartDistance == 0 || m.climbLength == 0) continue;

                // Splits the climb into equal intervals no shorter than the label needs, with at
                // least one. Example: a 5-mile climb with a 2.24-mile minimum gives floor(2.23) =
                // 2 intervals of 2.5.
                float intervals = (float) Math.floor(m.climbLength / minIntervalSize);
                if (intervals < 1) intervals = 1;
                double interval = m.climbLength / intervals;

                double intervalInPixels = distanceToX(interval) - distanceToX(0);

                for(int i=0; i<intervals; i++) {
                    double intervalStart = m.climbStartDistance + i*interval;
                    // The last interval ends at the summit distance.
                    double intervalEnd = Math.min(intervalStart + interval, m.location.distance);
                    double grade = getShowMaximumGradients() ? stage.course.maxGradeBetween(intervalStart, intervalEnd): stage.course.gradeBetween(intervalStart, intervalEnd);
                    int gradeColor;
                    float alpha;
                    int lineHeight;
                    // The fixed-band colours are drawn opaque. In black mode they are shifted down
                    // 2 px through the yOffset of drawProfileInRect.
                    if (Tracker.getInstance().getUseAsoGradientColors()) {
                        gradeColor = asoGradientColor(grade);
                        alpha = 1;
                        paint.setAlpha(Math.round(alpha * 255));
                        lineHeight = 0;
                        if (ColorHelper.isBlackMode() && getUseAsoGradientColors()) {
                            lineHeight = scaleInt(2.0f);
                        }
                        drawProfileInRect(canvas, profileRect, gradeColor, intervalStart, intervalEnd, lineHeight);
                    } else {
                        // The default shading is red whose opacity grows with the grade, so gentle
                        // stretches stay almost clear.
                        gradeColor = ttGradientColor(grade);
                        alpha = ttGradientAlpha(grade);
                        paint.setAlpha(Math.round(alpha * 255));
                        lineHeight = 0;
                        drawProfileInRect(canvas, profileRect, gradeColor, intervalStart, intervalEnd);
                    }

                    int gradeTextColor = getContext().getColor(R.color.profile_grade_text_color);
                    String gradeText = StringUtils.formatGrade(grade);
                    paint.getTextBounds(gradeText, 0, gradeText.length(), textBounds);

                    // The text is rotated -90 degrees around its anchor and reads upward, so y is
                    // pushed below the profile line by the text length plus 10 to keep it inside
                    // the fill, but never lower than 2 px above the bottom. x is the interval's
                    // centre plus half the text height.
                    float y = distanceToY(intervalStart);
                    y += textBounds.width() + scale(10);
                    y = (float) Math.min(Math.floor(y), profileRect.getBottom() - scale(2));
                    float x = (float) (distanceToX(intervalStart) + intervalInPixels/2);
                    x += textBounds.height()/2;

                    alpha = 0.7f;
                    paint.setAlpha(Math.round(alpha * 255));
                    paint.setColor(gradeTextColor);
                    canvas.save();
                    canvas.rotate(-90, x, y);
                    canvas.drawText(gradeText, x, y, paint);
                    canvas.restore();
                }
            }

            // Optional summit label for the steepest point. Grades are sampled every 0.1 miles
            // from the climb start up to the summit, and the first largest positive grade wins.
            // Example: a climb from 10 to 12 takes about 20 samples. The text goes 50 px above
            // that point, with a dashed line down to the profile.
            if (climb != null && Tracker.getInstance().getParamBooleanForKey("showMaxGradientOnClimbGradientView", false)) {
                double interval = 0.1;    // Distance interval to analyze gradients for climb
                double maxGrade = 0;
                double maxGradeDistanceAtCourse = 0;

                for(double distance = climb.climbStartDistance; distance < climb.location.distance; distance += interval) {
                    double grade = climb.course.stage.course.gradeAtDistance(distance);
                    if (grade > maxGrade) {
                        maxGrade = grade;
                        maxGradeDistanceAtCourse = distance;
                    }
                }
                paint.setFakeBoldText(true);
                paint.setColor(ResourceUtils.getColor(R.color.profile_elevation_color));
                String gradeString = ResourceUtils.getResourceString(R.string.profile_maximum_grade_text, "$GRADE$", StringUtils.formatGrade(maxGrade));
                paint.getTextBounds(gradeString, 0, gradeString.length(), textBounds);
                float x = (float) Math.floor(distanceToX(maxGradeDistanceAtCourse) + textBounds.height() / 2);
                float y = (float) Math.floor(distanceToY(maxGradeDistanceAtCourse) - scale(50));
                canvas.save();
                canvas.rotate(-90, x, y);
                canvas.drawText(gradeString, x, y, paint);
                canvas.restore();
                paint.setStrokeWidth(1);
                float dashPathMeasures[] = {10, 10};
                paint.setPathEffect(new DashPathEffect(dashPathMeasures, 0));
                Point p = this.distanceToPoint(maxGradeDistanceAtCourse);
                canvas.drawLine(p.x, p.y-scale(3), p.x, y+scale(2), paint);
            }
        }

        /**
         * Fills with no vertical offset.
         */
        private void drawProfileInRect(Canvas canvas, Rectangle rect, int color, double startDistance, double endDistance) {
            drawProfileInRect(canvas, rect, color, startDistance, endDistance, 0);
        }

        /**
         * Fills the area under the profile between two distances, one pixel column at a time. The
         * path is closed and drawn each time it passes 1200 points. Then x is stepped back so the
         * next chunk starts on that same column and no gap appears. When the end maps left of the
         * start, the loop does not run and nothing is filled.
         */
        private void drawProfileInRect(Canvas canvas, Rectangle rect, int color, double startDistance, double endDistance, int yOffset) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            int x = (int) distanceToX(startDistance);
            int top = (int) rect.y;
            int height = (int) rect.height;
            int endX = (int) distanceToX(endDistance);
            Path path = new Path();
            float bottom = top + height;
            path.moveTo(x, bottom);
            int pathStartX = x;
            int pointCount = 0;
            // Draw in chunks so that a single path does not get too many points
            for (; x <= endX; x++) {
                float pointX = x;
                // The top edge never goes below the rectangle's bottom, then yOffset shifts it
                // down.
                path.lineTo(pointX, Math.min(bottom, xToY(pointX)) + yOffset);
                if (x == endX || ++pointCount > 1200) {
                    path.lineTo(pointX, bottom);
                    path.lineTo(pathStartX, bottom);
                    path.close();
                    canvas.drawPath(path, paint);
                    if (x != endX) {
                        path.reset();
                        path.moveTo(pointX, bottom);
                        pointCount = 0;
                        pathStartX = x;
                        x--;
                    }
                }
            }
        }

        /**
         * Called twice per draw: grid lines before the fill and labels after it. The interval
         * starts at 250 ft (100 m in metric) and doubles until lines are more than 17 scaled px
         * apart or it reaches 4000. Example: 300 px for a 6000 ft range puts 250 ft at 12.5 px, so
         * the interval doubles to 500 ft, 25 px.
         */
        void addElevations(Canvas canvas, Boolean drawLines, Boolean drawLabels) {
            if (!this.drawElevation) return;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(scale(ELEVATION_FONT_SIZE));
            paint.setColor(ResourceUtils.getColor(R.color.profile_elevation_color));
            // Grid lines are stronger in climb mode and fainter on light backgrounds than in black
            // mode.
            float alpha = climb != null ? 0.4f : (ColorHelper.isBlackMode() ? 0.15f : 0.1f);
            float lineAlpha = 0.8f;
            float elevationInterval = StringUtils.metric ? (float) Conversions.metersToFeet(100) : 250;

            float initialElevation = this.baseElevation;
            float maxElevation = this.maxElevation;
            maxElevation += StringUtils.metric ? (float) Conversions.metersToFeet(200) : 500;
            while(elevationInterval < 4000 && Math.abs(elevationToY(initialElevation + elevationInterval) - elevationToY(initialElevation)) <= scale(17)) {
                elevationInterval *= 2;
            }

            // Starts at the multiple of the interval just below the base. The step comes before
            // drawing, so the first line is above that. The loop stops past the top margin or once
            // lines leave the top of the view.
            float elevation = (float) Math.floor(this.baseElevation / elevationInterval) * elevationInterval;
            while (elevation < maxElevation) {
                elevation += elevationInterval;
                float y = elevationToY(elevation);

                if (y < 0) break;

                // Lines above the course's highest point fade again with each further step,
                // because the factors multiply.
                if (elevation > stage.course.bounds.maxElevation) { // Make lines less visible after that
                    alpha = (float) (alpha * 0.6);
                    lineAlpha = (float) (lineAlpha * 0.5);
                }

                if (drawLines) {
                    paint.setAlpha(Math.round(alpha * 255));
                    paint.setStrokeWidth(scale(1));
                    canvas.drawLine(scale(PROFILE_H_INSET), y, canvas.getWidth() - scale(PROFILE_H_INSET), y, paint);
                }

                if (drawLabels) {
                    paint.setAlpha(Math.round(255 * lineAlpha));
                    // In climb mode the labels sit just after the start of the visible stretch,
                    // since the scroll position is fixed there.
                    float x = climb != null ? distanceToX(climb.climbStartDistance - MILES_BEFORE_CLIMB) + scale(PROFILE_H_INSET + 5) : scale(PROFILE_H_INSET + 15);
                    canvas.drawText(StringUtils.formatElevation(elevation, true, false), x, y + scale(12), paint);
                }
            }
        }

        /**
         * Chooses the distance-label interval. Example: a 980 px rect with 35 px spacing fits 28
         * labels, and 100 miles / 28 = 3.57 rounds up to 5 miles. In metric the interval is chosen
         * in km and converted back to miles for drawing.
         */
        void addMileMarkers(Canvas canvas) {
            if (stage == null) return;

            double totalMiles = stage.course.length;
            if (totalMiles == 0) return;

            boolean metric = StringUtils.metric;
            float distanceNumber = (float) totalMiles;
            if (metric) {
                distanceNumber = (float) Conversions.milesToKilometers(totalMiles);
            }
            float markerSpacing = scale(pixelsPerMileMarker);
            if (markerSpacing > 0 && profileRect.width > 0) {
                int markersToShow = (int) Math.floor(profileRect.width / (markerSpacing));
                if (markersToShow > 0) {
                    float[] validIntervals = metric ? _validKmMarkerIntervals : _validMileMarkerIntervals;
                    milesPerMarker = distanceNumber / markersToShow;
                    for (int i = 0; i < validIntervals.length; i++) {
                        if (milesPerMarker <= validIntervals[i]) {
                            milesPerMarker = validIntervals[i];
                            break;
                        }
                    }
                    if (metric) {
                        milesPerMarker = (float) Conversions.kilometersToMiles(milesPerMarker);
                    }
                    float intervalPercent = (float) (milesPerMarker / stage.course.length);
                    markerSpacing = profileRect.width * intervalPercent;
                }
            }
            if (markerSpacing > 0) {
                Rect textBounds = new Rect();
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setTextSize(scale(DISTANCE_FONT_SIZE));
                paint.setColor(ResourceUtils.getColor(R.color.profile_distance_color));
                // Covers the rect width plus two, so the final course-length label still fits
                // after rounding.
                int numMarkers = (int) Math.ceil(profileRect.width / markerSpacing) + 2;
                double nextDistance = 0;
                for (int index = 0; index < numMarkers; index++) {
                    // A label that would fall within half an interval of the finish moves to the
                    // finish itself, so the last two labels do not crowd.
                    if (nextDistance > stage.course.length - milesPerMarker / 2 || nextDistance > stage.course.length) {
                        nextDistance = stage.course.length;
                    }
                    boolean isStart = nextDistance == 0;
                    boolean isEnd = nextDistance == stage.course.length;
                    boolean isRightEdge = isEnd || (isStart && getDrawDistanceBackwards());
                    boolean drawDistanceBackwards = this.getDrawDistanceBackwards();
                    double realDistance = drawDistanceBackwards ? stage.course.length - nextDistance : nextDistance;
                    // The marker showing the full course length gets one decimal
                    String distance = StringUtils.formatDistance(realDistance, false, false, (isStart ? drawDistanceBackwards : isEnd && !drawDistanceBackwards) ? 1 : 0);
                    paint.getTextBounds(distance, 0, distance.length(), textBounds);
                    // The start label is left-aligned and the finish label right-aligned; all
                    // others are centred on their distance.
                    float x = isStart ? profileRect.x : (isRightEdge ? profileRect.getRight() - textBounds.width() : (distanceToX(nextDistance) - textBounds.width() / 2));
                    float y = profileRect.getBottom() + textBounds.height() + scale(2);
                    canvas.drawText(distance, x, y, paint);
                    nextDistance += milesPerMarker;
                    // When counting backwards, the second position is moved so that the remaining
                    // labels show round remaining distances. Example: length 103.2 and interval 5
                    // turn 5 into 103.2 - round(98.2 / 5) * 5 = 3.2, which reads 100. If that
                    // lands within 30 px of the left edge, one more interval is skipped.
                    if (drawDistanceBackwards && nextDistance == milesPerMarker) {
                        // Just make sure that first marker is round for backwards values
                        nextDistance = stage.course.length - (Math.round((stage.course.length - nextDistance) / milesPerMarker) * milesPerMarker);
                        // Keep the first marker away from the left edge
                        float pixelMargin = 30;
                        if (distanceToX(nextDistance) < scale(pixelMargin)) {
                            nextDistance += milesPerMarker;
                        }
                    }
                }
            }
        }

        /**
         * Lays out markers and fades any that overlap the previous one. Then it lays out rider
         * groups and fades markers near any group. Last it draws every annotation: icon, rotated
         * label, and a dashed leader line from the profile point down to the icon's bottom.
         */
        void addMarkers(Canvas canvas) {
            if (!this.drawMarkers) return;
            float collisionBuffer = scale(5);
            // In short-label mode, marker names depend on their own Tracker parameter instead of
            // the space-based drawLabels.
            boolean drawNewLabels = riderGroupsShortLabelsOnly ? Tracker.getInstance().getParamBooleanForKey("showMarkerNamesInNewLiveViewProfile", true) : drawLabels;
            layoutAnnots(markers, drawMarkers, drawNewLabels, false);

            BaseAnnotation previousMarker = null;
            for (int j = 0; j < markers.size(); j++) {
                BaseAnnotation marker = markers.get(j);
                if (previousMarker != null) {
                    float distance = Math.abs(marker.imageView.x - previousMarker.imageView.x);
                    // Overlap means the horizontal gap between icons is less than the icon width
                    // minus a 5 px buffer. Example: 30 px icons fade when closer than 25 px.
                    if (distance < marker.imageView.width - collisionBuffer) {
                        marker.labelView.alpha = 0.1f;
                        marker.imageView.alpha = 0.2f;
                    }
                }
                previousMarker = marker;
            }

            layoutAnnots(riderGroups, drawRiders, riderGroupsShortLabelsOnly?true:drawLabels, true);

            List<BaseAnnotation.View> riderFrames = new ArrayList<>();
            for (int i = 0; i < riderGroups.size(); i++) {
                riderFrames.add(riderGroups.get(i).imageView);
            }
            for (int l = 0; l < markers.size(); l++) {
                BaseAnnotation marker = markers.get(l);
                for (int r = 0; r < riderFrames.size(); r++) {
                    BaseAnnotation.View riderFrame = riderFrames.get(r);
                    float distance = Math.abs(marker.imageView.x - riderFrame.x);
                    if (distance < marker.imageView.width - collisionBuffer) {
                        marker.labelView.alpha = 0.1f;
                        marker.imageView.alpha = 0.2f;
                    }
                }
            }

            for (int k = 0; k < annotations.size(); k++) {
                BaseAnnotation c = annotations.get(k);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setAlpha(Math.round(c.imageView.alpha * 255));
                canvas.drawBitmap(c.imageView.bitmap, c.imageView.x, c.imageView.y, paint);

                paint.setTextSize(scale(c.labelView.fontSize));
                paint.setColor(ResourceUtils.getColor(R.color.profile_marker_color));
                paint.setAlpha(Math.round(c.imageView.alpha * 255));
                paint.setStyle(Paint.Style.FILL);
                canvas.save();
                if (c.labelView.visible) {
                    canvas.rotate(-90, c.labelView.x, c.labelView.y);
                    canvas.drawText(c.labelView.text, c.labelView.x, c.labelView.y, paint);
                    canvas.restore();
                }

                Point p = distanceToPoint(c.location().distance);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ResourceUtils.getColor(R.color.profile_line_color));
                paint.setAlpha(Math.round(c.imageView.alpha * 255));
                paint.setStrokeWidth(1);

                float dashPathMeasures[] = {10, 10};
                paint.setPathEffect(new DashPathEffect(dashPathMeasures, 0));
                canvas.drawLine(p.x, p.y-scale(3), c.imageView.x + c.imageView.width/2, c.imageView.y+c.imageView.height + scale(2), paint);
            }
        }

        /**
         * A run of frames that touch or overlap horizontally, packed side by side with spacing
         * between them.
         */
        class Cluster {
            float spacing = 1;
            public List<BaseAnnotation.View> views = new ArrayList<>();

            public Cluster() {

            }

            /**
             * True when v overlaps, or lies within spacing of, any view already in the cluster.
             */
            public boolean viewShouldBeInCluster(BaseAnnotation.View v) {
                boolean inCluster = false;
                for(int i=0; i<views.size(); i++) {
                    BaseAnnotation.View v1 = views.get(i);
                    if (v.x > v1.x + v1.width + spacing || (v.x + v.width < v1.x - spacing)) {    // View does not overlap this one
                        continue;
                    }

                    inCluster = true;
                    break;
                }
                return inCluster;
            }

            public void addView(BaseAnnotation.View v) {
                this.views.add(v);
            }

            /**
             * Packs the views and centres the packed run on the middle of their current span, kept
             * inside the rect. Example: a span from 100 to 160 with a packed width of 90 gives a
             * target of 130 - 45 = 85.
             */
            public void spreadOutViewsAndCenter(Rectangle profileRect) {
                if (views.size() == 0) return;

                float totalBarelyBackLeft = Float.MAX_VALUE;
                float totalBarelyBackRight = Float.MIN_VALUE;
                for(int i=0; i<views.size(); i++) {
                    BaseAnnotation.View v = views.get(i);
                    totalBarelyBackLeft =  Math.min(totalBarelyBackLeft, v.x);
                    totalBarelyBackRight = Math.max(totalBarelyBackRight, v.x + v.width);
                }

                float targetLeft = (totalBarelyBackRight + totalBarelyBackLeft) / 2 - getWidth() / 2;
                float targetLeftAdjusted = Math.max(profileRect.x, Math.min(targetLeft, profileRect.x + profileRect.width - getWidth()));
                setLeft(targetLeftAdjusted);
            }

            public float getLeft() {
                if (views.size() == 0) return 0;
                return views.get(0).x;
            }

            /**
             * Places the views left to right in list order, each one after the previous view's
             * right edge plus spacing.
             */
            public void setLeft(float newLeft) {
                BaseAnnotation.View v0 = null;
                for(int i=0; i<views.size(); i++) {
                    BaseAnnotation.View v = views.get(i);
                    if (v0 != null) {
                        v.x = v0.x + v0.width + spacing;
                    } else {
                        v.x = newLeft;
                    }
                    v0 = v;
                }
            }

            public float getRight() {
                return getLeft() + getWidth();
            }

            /**
             * Sum of the view widths plus spacing between neighbours; 0 for an empty cluster.
             */
            public float getWidth() {
                float w = 0;
                BaseAnnotation.View v0 = null;
                for(int i=0; i<views.size(); i++) {
                    BaseAnnotation.View v = views.get(i);
                    w += v.width;
                    if (v0 != null) w += spacing;
                    v0 = v;
                }
                return w;
            }
        }

        /**
         * Gives each annotation its default position next to its own point. The returned frames
         * are the annotations' own view objects, so moving them moves the annotations.
         */
        ArrayList<BaseAnnotation.View> createDefaultLayoutViewArray(List<BaseAnnotation> annotations, boolean canBeVisible, boolean anyLabelsVisible) {
            ArrayList<BaseAnnotation.View> frames = new ArrayList<>();

            for (int l = 0; l < annotations.size(); l++) {
                BaseAnnotation a = annotations.get(l);
                layoutAnnot(a, canBeVisible, anyLabelsVisible);
                frames.add(a.imageView);
            }
            return frames;
        }

        /**
         * Spreads the frames inside the profile rect, widened by the side insets. Unless force is
         * set, if any frame ends off the view or more than 80 px from its course point, every
         * annotation goes back to its default, possibly overlapping, position. Labels are then
         * placed again over the final icon positions.
         */
        void layoutAnnots(List<BaseAnnotation> annotations, boolean canBeVisible, boolean anyLabelsVisible, boolean force) {
            ArrayList<BaseAnnotation.View> frames = createDefaultLayoutViewArray(annotations, canBeVisible, anyLabelsVisible);

            Rectangle containerRect = profileRect.clone();
            containerRect.x -= scale(PROFILE_H_INSET);
            containerRect.width += scale(PROFILE_H_INSET)*2;

            spreadOutViews(frames, 1, containerRect);

            // Check if any annotations look incorrect
            if (!force) {
                for (int l = 0; l < annotations.size(); l++) {
                    BaseAnnotation a = annotations.get(l);
                    float d = distanceToX(a.location().distance);
                    if (a.imageView.x < 0 || a.imageView.x + a.imageView.width > getWidth() || Math.abs(d - (a.imageView.x + a.imageView.width / 2)) > 80) {
                        frames = createDefaultLayoutViewArray(annotations, canBeVisible, anyLabelsVisible);
                        break;
                    }
                }
            }

            for (int l = 0; l < annotations.size(); l++) {
                BaseAnnotation a = annotations.get(l);
                a.labelView.x = a.imageView.x + a.imageView.width / 2 + a.labelView.width / 2 + scale(LABELVIEW_X_OFFSET);
                a.labelView.y = a.imageView.y - scale(4);
            }
        }

        void layoutAnnot(BaseAnnotation a, boolean canBeVisible, boolean anyLabelsVisible) {
            // The bitmap is rebuilt only when missing or when the profile hash changes. Without a
            // bitmap the annotation keeps its old layout.
            if (a.imageView.bitmap == null || a.lastHash != a.getProfileHash()) {
                a.imageView.bitmap = a.scaledImageBitmap();
                a.lastHash = a.getProfileHash();
            }
            Bitmap b = a.imageView.bitmap;
            if (b == null) return;
            a.imageView.width = a.imageView.bitmap.getWidth();
            a.imageView.height = a.imageView.bitmap.getHeight();
            a.imageView.visible = canBeVisible;
            a.imageView.alpha = 1.0f;
            float x = distanceToX(a.location().distance);
            float y = distanceToY(a.location().distance);
            float h = scale(a.profilePositionHeight());
            if (shortLabels) h = (float) Math.floor(h*0.65);
            a.imageView.x = x - a.imageView.width / 2;
            // The icon is centred horizontally on its point and lifted h above the profile, but
            // never above the top of the view. Example: y 300, h 100 and icon height 20 give
            // max(10, 200) - 10 = 190.
            a.imageView.y = Math.max(a.imageView.height / 2, y - h) - a.imageView.height / 2;

            // Tall views start labels at 14 and others at 10. The available height is the space
            // above the icon less a small margin.
            int initialFontSize = getHeight() > scale(400) ? MARKER_FONT_SIZE : MARKER_FONT_SIZE - 4;
            int font_size = initialFontSize;
            float minimumHeight = scale(5);
            float maxHeight = a.imageView.y - minimumHeight - scale(1);
            String labelText = shortLabels ? a.shortLabel() : a.label();
            Boolean fits = true;

            // Fits the rotated label above the icon. Width and height are swapped because the text
            // is drawn vertically. The font first shrinks to the minimum. Then the text is cut at
            // its last separator and the initial size is tried again. When nothing is left to cut,
            // the loop ends with the label as it stands.
            while (fits) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                a.labelView.fontSize = font_size;
                paint.setTextSize(scale(font_size));

                a.labelView.text = labelText;
                Rect bounds = new Rect();
                paint.getTextBounds(a.labelView.text, 0, a.labelView.text.length(), bounds);
                a.labelView.width = bounds.height();
                a.labelView.height = bounds.width();

                if (a.labelView.height <= maxHeight + 5) {
                    fits = false;
                    break;
                }
                if (font_size > MARKER_FONT_MIN_SIZE) {     // First try smaller font
                    --font_size;
                    continue;
                }

                // Cut off the label at the last separator and try again with the initial font size
                if (labelText.contains(StringUtils.dotAndSpaces())) {
                    // By default the part after the last separator is dropped. With
                    // dropGroupNameBeforeGap set, rider groups other than the lead group keep only
                    // the part after it.
                    labelText = !Tracker.getInstance().getParamBooleanForKey("dropGroupNameBeforeGap", false) || !(a instanceof RiderGroupAnnotation) || ((RiderGroupAnnotation) a).riderGroup.isLeadGroup ? labelText.substring(0, labelText.lastIndexOf(StringUtils.dotAndSpaces())) : labelText.substring(labelText.lastIndexOf(StringUtils.dotAndSpaces()) + StringUtils.dotAndSpaces().length());
                    fits = true;
                    font_size = initialFontSize;
                    continue;
                }

                // Nothing left to shorten
                if (a.labelView.height > maxHeight) {
                    fits = false;
                }
            }
            a.labelView.x = a.imageView.x + a.imageView.width / 2 + a.labelView.width / 2 + scale(LABELVIEW_X_OFFSET);
            a.labelView.y = a.imageView.y - minimumHeight;
            // A label is visible only when its annotation can be shown and labels are on for this
            // pass.
            a.labelView.visible = canBeVisible && anyLabelsVisible ? true : false;
            a.labelView.alpha = fits ? 1.0f : 1.0f;
        }

        /**
         * Makes up to five passes. Each pass groups consecutive overlapping frames into clusters,
         * then packs and centres each cluster left to right, so the space left to the next cluster
         * starts after the right edge of the one before. It stops once every frame stands alone or
         * the cluster count stops changing. The frames need to be in left-to-right course order.
         */
        void spreadOutViews(List<BaseAnnotation.View> startingViews, float spacing, Rectangle profileRect) {
            Cluster cluster;
            List<Cluster> clusters;
            int iterations = 5;
            int counter = 0;
            while (iterations-- > 0) {
                // Make groups of overlapping views while preserving original left positioning
                clusters = new ArrayList<>();
                cluster = null;
                for (int i = 0; i < startingViews.size(); i++) {
                    BaseAnnotation.View v = startingViews.get(i);
                    if (cluster == null || !cluster.viewShouldBeInCluster(v) ) {
                        cluster = new Cluster();
                        cluster.spacing = spacing;
                        clusters.add(cluster);
                    }

                    cluster.addView(v);
                }

                Rectangle profileRectWithExtraRoom = profileRect.clone();
                Rectangle availableRect = profileRectWithExtraRoom.clone();
                cluster = null;
                for (int i = 0; i < clusters.size(); i++) {
                    cluster = clusters.get(i);

                    // First position this cluster
                    cluster.spreadOutViewsAndCenter(availableRect);

                    // Example: with the rect starting at 0, a cluster ending at 120 moves the next
                    // start to 120 and shortens the width by 120.
                    if (cluster.getRight() > availableRect.x) {
                        availableRect.width -= cluster.getRight() - availableRect.x;
                        availableRect.x = cluster.getRight();
                    }
                }
                if (clusters.size() == startingViews.size()) {
                    break;
                }
                if (clusters.size() == counter) {
                    break;
                }
                counter = clusters.size();
            }

        }

        /**
         * Runs only for regular stages that are not time trials, and only while live or replaying,
         * or once just after live ended. Groups with a positive distance are collected in reverse
         * list order, and existing annotations are reused so cached bitmaps survive.
         */
        void gpsLoaded() {
            if (stage == null) return;
            if (!stage.type.equals("stage")) return;
            if (stage.isTimeTrial()) return;
            // Check if showing live/replay or just finished one
            if (!stage.getIsLive() && !stage.replayActive && !this.lastGpsLoadedWasLive) return;
            // A replay that is not live sets the flag false, so after the replay ends no final
            // update follows.
            this.lastGpsLoadedWasLive = stage.getIsLive();

            ArrayList<RiderGroupAnnotation> frames = new ArrayList<>();
            for (int i = stage.riderGroups.size() - 1; i >= 0; i--) {
                RiderGroup rg = stage.riderGroups.get(i);
                if (rg.location.distance > 0) {
                    RiderGroupAnnotation rga = findRiderGroupAnnotation(rg);
                    if (rga != null) {
                        frames.add(rga);
                    } else {
                        frames.add(new RiderGroupAnnotation(rg));
                    }
                }
            }

            // Replaces the whole rider-group list. Because removal and re-adding go through the
            // helpers, the groups end up after the markers in the drawing list and are drawn on
            // top.
            while(this.riderGroups.size() > 0) {
                BaseAnnotation a = this.riderGroups.get(0);
                this.removeAnnotationFromArray(a, this.riderGroups);
            }
            for (int i = 0; i < frames.size(); i++) {
                RiderGroupAnnotation rga = frames.get(i);
                this.addAnnotationToArray(rga, this.riderGroups);
            }
            invalidateSize();
            invalidateDisplayList();
        }
    }
}
