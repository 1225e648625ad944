/*
 * Hosts one ProfileView that draws either a stage profile or a single course marker (climb) on
 * that stage's profile. The view is created in onCreate and is re-added to a new FrameLayout host
 * each time the content view is built. The height fraction and the two include flags are stored in
 * fields, so values set before the view exists are applied in onCreate, and later values are
 * pushed to the view at once. update pushes the current climb or stage into the view, and a climb
 * takes precedence over a stage.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.ProfileView;

public class ProfileFragment extends BaseFragment {

	private CourseMarker climb;

	private FrameLayout host;
	private ProfileView profileView;
	/**
	 * Fraction of the view's height given to the profile, passed to
	 * ProfileView.setProfilePercentHeight.
	 */
	private float profilePercentHeight = 0.4f;
	private boolean includePauseLiveCoverage = false;
	private boolean includeTrackRiders = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ProfileViewController";
		pageName = Sponsor.Profile;
		pageViewNameOverride = "Profile";
		profileView = new ProfileView(getActivity());
        profileView.setFragment(this);

		profileView.setProfilePercentHeight(profilePercentHeight);
		profileView.includePauseLiveCoverage = includePauseLiveCoverage;
		profileView.includeTrackRiders = includeTrackRiders;

		update();
	}

	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
		// profileView lives longer than the host. The old host releases it, because a view can
		// have only one parent when it is added to the new host.
		if (host != null) {
			host.removeAllViews();
		}

		host = new FrameLayout(getActivity());

		if (climb != null) {
			setClimb(climb);
		}
		else if (stage != null) {
			setStage(stage);
		}

		host.addView(profileView);
		return host;
	}

	@Override
	public void pushFragment(Fragment fragment) {
		// Plays the click sound on the profile view before the base class pushes the new fragment.
		profileView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
		super.pushFragment(fragment);
	}

	public void setData(Object data) {
		super.setData(data);
		// Null clears both the stage and the climb. Data that is neither a CourseMarker nor a
		// Stage is passed to the base class only.
		if (data == null) {
			setStage(null);
			setClimb(null);
		}
		else if (data instanceof CourseMarker) {
			setClimb((CourseMarker)data);
		}
		else if (data instanceof Stage) {
			setStage((Stage)data);
		}
	}

	public void setStage(Stage newStage) {
		// A call with the same reference returns without calling the base setter or update.
		if (newStage == stage)
			return;

		super.setStage(newStage);
		update();
	}

	public void setClimb(CourseMarker newClimb) {
		if (newClimb == climb)
			return;

		climb = newClimb;
		update();
	}

	public void setProfilePercentHeight(float value) {
		profilePercentHeight = value;
		if (profileView != null)
			profileView.setProfilePercentHeight(profilePercentHeight);
	}

	public void setIncludePauseLiveCoverage(boolean value) {
		includePauseLiveCoverage = value;
		if (profileView != null)
			profileView.includePauseLiveCoverage = includePauseLiveCoverage;
	}

	public void setIncludeTrackRiders(boolean value) {
		includeTrackRiders = value;
		if (profileView != null)
			profileView.includeTrackRiders = includeTrackRiders;
	}

	protected void update() {
		if (profileView == null)
			return;

		if (climb != null) {
			// The view is given the stage that the climb's course belongs to, so that the marker
			// is drawn on the right profile.
			profileView.setStage(climb.course.stage);
			profileView.setClimb(climb);
		}
		else if (stage != null) {
			profileView.setStage(stage);
			profileView.setClimb(null);
		}
		else {
			profileView.setStage(null);
			profileView.setClimb(null);
		}
	}

    protected void metricChanged() {
        if (profileView != null)
            profileView.metricChanged();
    }
}
