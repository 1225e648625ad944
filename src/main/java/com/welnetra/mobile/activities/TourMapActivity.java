/*
 * Hosts the tour map fragment under the tour map page title, with no behaviour of its own.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TourMapFragment;
import com.welnetra.mobile.library.R;

public class TourMapActivity extends BaseFragmentActivity {
    public TourMapActivity() {
        super(R.string.main_page_title_tour_map,TourMapFragment.class);        
    }
}
