/*
 * A FrameLayout base for views that hold a tour, a stage and arbitrary data, and that act as their
 * own event source by forwarding listener registration and dispatch to a private EventDispatcher.
 * Subclasses opt in to tracker metric updates with setListenForMetricChanged(true), which
 * registers a handler on the shared Tracker that calls the overridable metricChanged hook;
 * onDestroy removes it again. Loading the tour or stage is delegated to the client utility
 * classes, which work through the setters here. The rest are string resource shortcuts and density
 * scaling helpers.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welnetra.mobile.fragments.IDataClient;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.ITourClient;
import com.welnetra.mobile.model.ITourClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

public class BaseView extends FrameLayout implements ITourClient, IStageClient, IDataClient, IEventDispatcher {
    //<editor-fold desc="PROPERTIES">
    protected Tour tour;
    protected Stage stage;
    protected Object _data;
    /**
     * Each view has its own dispatcher, so listeners added here only hear events this view
     * dispatches.
     */
    private EventDispatcher eventDispatcher = new EventDispatcher();
    /**
     * Non-null exactly while this view is registered with the Tracker.
     */
    private MetricChangedHandler metricChangedHandler;
    //</editor-fold>

    //<editor-fold desc="CONSTRUCTORS">
    public BaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context) {
        super(context);
    }
    //</editor-fold>

    //<editor-fold desc="LIFECYCLE">
    public void onDestroy() {
        // Unregisters from the shared Tracker; without this call the Tracker keeps a listener that
        // reaches this view.
        setListenForMetricChanged(false);
    }

    //</editor-fold>

    private class MetricChangedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            metricChanged();
        }
    }

    public void setListenForMetricChanged(Boolean listen) {
        // Repeated calls with the same flag do nothing, so the handler is registered at most once.
        if (listen && metricChangedHandler == null) {
            metricChangedHandler = new MetricChangedHandler();
            Tracker.getInstance().addEventListener("Tracker_MetricChanged", metricChangedHandler);
        } else if (!listen && metricChangedHandler != null) {
            Tracker.getInstance().removeEventListener("Tracker_MetricChanged", metricChangedHandler);
            metricChangedHandler = null;
        }
    }

    //<editor-fold desc="EVENTS">
    protected void dispatchEvent(String type) {
        eventDispatcher.dispatchEvent(type);
    }

    protected void dispatchEvent(Event event) {
        eventDispatcher.dispatchEvent(event);
    }

    @Override
    public void addEventListener(String type, IEventListener listener) {
        eventDispatcher.addEventListener(type, listener);
    }

    @Override
    public void removeEventListener(String type, IEventListener listener) {
        eventDispatcher.removeEventListener(type, listener);
    }

    //</editor-fold>

    //<editor-fold desc="CORE FUNCTIONS">
    public void useTour(boolean isRecreate) {
        // The utility receives this view as the tour client and is expected to deliver the tour
        // through setTour.
        ITourClientUtils.useTour(this, isRecreate);
    }

    public void useTodaysStage(boolean isRecreate) {
        // Passes this view as the stage client; the stage arrives through setStage.
        IStageClientUtils.useTodaysStage(this, isRecreate);
    }

    public void useTodaysStageOrFirst(boolean isRecreate) {
        IStageClientUtils.useTodaysStageOrFirst(this, isRecreate);
    }
    //</editor-fold>

    //<editor-fold desc="VIRTUAL FUNCTIONS">
    protected void metricChanged() {

    }

    //</editor-fold>

    public Tour getTour() {
        return tour;
    }

    @Override
    public void setTour(Tour tour) {
        this.tour = tour;
    }

    public Stage getStage() {
        return stage;
    }

    @Override
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Object getData() {
        return _data;
    }

    public void setData(Object data) {
        this._data = data;
    }

    //region STRING RESOURCE HELPERS

    public String getResourceString(int resID, String replace) {
        return StringUtils.getResourceString(resID, replace);
    }

    public String getResourceString(int resID) {
        return StringUtils.getResourceString(resID);
    }

    protected String getResourceString(int resID, String key, String value) {
        return StringUtils.getResourceString(resID, key, value);
    }

    protected String getResourceString(int resID, String key, long value) {
        return StringUtils.getResourceString(resID, key, value);
    }

    protected String getResourceString(int resID, String[] keys, String[] values) {
        return StringUtils.getResourceString(resID, keys, values);
    }

    public String getResourceString(String key) {
        return StringUtils.getResourceString(key);
    }

    public String getResourceString(String key, String replace) {
        return StringUtils.getResourceString(key, replace);
    }

    //endregion

    // Disabled views are shown half transparent
    public void setEnabled(View v, Boolean enabled) {
        v.setEnabled(enabled);
        // Disabled views are drawn at half opacity and enabled ones fully opaque.
        v.setAlpha(enabled ? 1.0f : 0.5f);
    }

    // Helper
    protected int scaleInt(float metric) {
        // Density times the value, truncated toward zero; if the density lookup throws, the value
        // is returned unscaled.
        try {
            return (int) (ResourceUtils.getDensity() * metric);
        } catch (Exception ex) {
        }
        // Assume 1.0
        return (int) metric;
    }

    /**
     * Keeps the fraction: at density 1.5, 3 gives 4.5 here but 4 from scaleInt.
     */
    protected float scale(float metric) {
        try {
            return ResourceUtils.getDensity() * metric;
        } catch (Exception ex) {
        }
        // Assume 1.0
        return metric;
    }
}
