package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TourVideosFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows TourVideosFragment under the videos page title.
 */
public class TourVideosActivity extends BaseFragmentActivity {

    public TourVideosActivity() {
        super(R.string.main_page_title_videos, TourVideosFragment.class);
    }

}
