package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.StagesVideosFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows StagesVideosFragment, the videos of each stage, under the videos page title.
 */
public class VideosActivity extends BaseFragmentActivity {

    public VideosActivity() {
        super(R.string.main_page_title_videos, StagesVideosFragment.class);
    }

}
