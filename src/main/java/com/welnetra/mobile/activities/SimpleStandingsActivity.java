/*
 * Passes the results title and the fragment class on to the base activity's constructor.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.SimpleStandingsFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows SimpleStandingsFragment under the results page title.
 */
public class SimpleStandingsActivity extends BaseFragmentActivity {

    public SimpleStandingsActivity() {
        // Two-argument form, without the extra true flag that RaceDetailsActivity passes.
        super(R.string.main_page_title_results, SimpleStandingsFragment.class);
    }

}
