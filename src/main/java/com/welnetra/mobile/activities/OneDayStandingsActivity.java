/*
 * Hosts the one-day tour standings fragment under the results page title, with no behaviour of its
 * own.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.OneDayTourStandingsFragment;
import com.welnetra.mobile.library.R;

public class OneDayStandingsActivity extends BaseFragmentActivity {
    public OneDayStandingsActivity() {
        super(R.string.main_page_title_results,OneDayTourStandingsFragment.class);        
    }
}
