package com.welnetra.mobile.activities;

import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.welnetra.mobile.library.R;

/**
 * Full-screen Chromecast controls, opened from the cast media notification and from a tap on a
 * video that is being cast. The Cast framework draws the controls; this adds the route button, so
 * the user can stop casting from here.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.expanded_controls_menu, menu);
		CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.expanded_controls_media_route_menu_item);
		return true;
	}
}
