/*
 * Hands the standings title and the TourStandingsFragment class to the base activity's
 * constructor.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TourStandingsFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows TourStandingsFragment under the standings page title.
 */
public class StandingsActivity extends BaseFragmentActivity {

    public StandingsActivity() {
        // No third flag is passed, unlike the call in RaceDetailsActivity.
        super(R.string.main_page_title_standings, TourStandingsFragment.class);
    }

}
