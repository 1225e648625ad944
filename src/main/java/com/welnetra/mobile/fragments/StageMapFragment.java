/*
 * Wraps one StageMapView that is created in onCreate and kept for the fragment's lifetime, and
 * forwards stage selection, option flags and lifecycle calls to it. Each call to
 * onCreateContentView builds a new FrameLayout and moves the same map into it. The two setters
 * store their flags in fields, so a value set before the map exists is still applied when it is
 * built. setData and setStage ignore a repeat of the same object, and both end in update, which
 * hands the current stage to the map.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.StageMapView;

public class StageMapFragment extends BaseFragment {

    /**
     * Created once in onCreate and reused across content view rebuilds, so the map's state
     * survives them. The lifecycle overrides below expect it to exist by then.
     */
    private StageMapView mapView;
    private FrameLayout host;
    /**
     * Defaults copied into the map in onCreate; values set through the setters before that are
     * kept here and copied instead.
     */
    private boolean includePauseLiveCoverage = false;
    private boolean includeTrackRiders = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "CourseMapViewController";
        pageName = Sponsor.Map;
        pageViewNameOverride = "Map";

        mapView = new StageMapView(getActivity());
        mapView.setFragment(this);
        mapView.includePauseLiveCoverage = includePauseLiveCoverage;
        mapView.includeTrackRiders = includeTrackRiders;

        // Pushes a stage that was assigned before onCreate into the newly built map.
        update();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // returning new container, resetting MapView
        if(host != null) {
            host.removeAllViews();
        }

        host = new FrameLayout(getActivity());
        host.addView(mapView);
        return host;
    }

    public void setIncludePauseLiveCoverage(boolean value) {
        this.includePauseLiveCoverage = value;
        if (mapView != null) {
            mapView.includePauseLiveCoverage = value;
        }
    }

    public void setIncludeTrackRiders(boolean value) {
        this.includeTrackRiders = value;
        if (mapView != null) {
            mapView.includeTrackRiders = value;
        }
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void pushFragment(Fragment f) {
        // Plays the click sound through the map view before the base class navigates to the new
        // fragment.
        mapView.playSoundEffect(SoundEffectConstants.CLICK);
        super.pushFragment(f);
    }

    @Override
    public void setData(Object data) {
        // Compared by identity: the same object is ignored, while an equal but distinct one goes
        // through. Data that is neither null nor a Stage is stored by super.setData but leaves the
        // stage unchanged.
        if (data == _data) {
            return;
        }
        super.setData(data);
        if (data == null) {
            setStage(null);
        } else if (data instanceof Stage) {
            setStage((Stage) data);
        }
    }

    @Override
    public void setStage(Stage value) {
        // Same stage reference returns early, so the map is not reset to the stage it already
        // shows.
        if (value == stage) {
            return;
        }
        super.setStage(value);
        update();
    }

    @Override
    protected void update() {
        // setStage can run before onCreate builds the map; update is called again there.
        if (mapView != null) {
            mapView.setStage(stage);
        }
    }
}
