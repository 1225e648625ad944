package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.StageDetailsFragment;
import com.welnetra.mobile.library.R;

/**
 * Details tab of a one-stage race: StageDetailsFragment for that stage, under the details page
 * title. The activity uses today's stage (or the first one) and passes it on to the fragment.
 */
public class RaceDetailsActivity extends BaseFragmentActivity {

    public RaceDetailsActivity() {
        super(R.string.main_page_title_details, StageDetailsFragment.class, true);
    }

}
