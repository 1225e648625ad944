package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.StageListFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows StageListFragment, the list of the tour's stages, under the stages page title.
 */
public class StagesActivity extends BaseFragmentActivity {

    public StagesActivity() {
        super(R.string.main_page_title_stages, StageListFragment.class);
    }

}
