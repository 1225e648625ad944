/*
 * Hosts the UCI teams list fragment under the teams and riders title, adding no behaviour of its
 * own.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.UciTeamsListFragment;
import com.welnetra.mobile.library.R;

public class UciTeamsActivity extends BaseFragmentActivity {

    public UciTeamsActivity() {
        super(R.string.more_page_uci_teams_and_riders, UciTeamsListFragment.class);
    }

}
