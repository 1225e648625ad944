/*
 * Hosts the subscriptions fragment under the upgrades page title, adding no behaviour of its own.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.SubscriptionsFragment;
import com.welnetra.mobile.library.R;

public class UpgradesActivity extends BaseFragmentActivity {
    public UpgradesActivity() {
        super(R.string.more_page_upgrades,SubscriptionsFragment.class);
    }    
}
