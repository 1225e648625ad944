package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.MoreFragment;
import com.welnetra.mobile.library.R;

/**
 * Shows MoreFragment under the more page title.
 */
public class MoreActivity extends BaseFragmentActivity {

    public MoreActivity() {
        super(R.string.main_page_title_more, MoreFragment.class);
    }

}
