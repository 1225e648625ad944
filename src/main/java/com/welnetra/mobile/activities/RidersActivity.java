package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TeamsListFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows TeamsListFragment, the riders-and-teams menu, under the riders page title.
 */
public class RidersActivity extends BaseFragmentActivity {

    public RidersActivity() {
        super(R.string.main_page_title_riders, TeamsListFragment.class);
    }

}
