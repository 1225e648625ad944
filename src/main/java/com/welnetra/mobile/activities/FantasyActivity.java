package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.FantasyCyclingFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows FantasyCyclingFragment, the fantasy hub, under the fantasy page title.
 */
public class FantasyActivity extends BaseFragmentActivity {

    public FantasyActivity() {
        super(R.string.main_page_title_fantasy, FantasyCyclingFragment.class);
    }

}
