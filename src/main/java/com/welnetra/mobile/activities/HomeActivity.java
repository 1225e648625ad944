/*
 * Shows HomeFragment under the home page title and makes this activity its stack handler when the
 * fragment supports one.
 */
package com.welnetra.mobile.activities;

import android.os.Bundle;

import com.welnetra.mobile.fragments.HomeFragment;
import com.welnetra.mobile.fragments.IStackHandlerClient;
import com.welnetra.mobile.library.R;

public class HomeActivity extends BaseFragmentActivity {

    public HomeActivity() {
        super(R.string.main_page_title_home, HomeFragment.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only fragments that implement IStackHandlerClient get this activity as their stack
        // handler.
        if (IStackHandlerClient.class.isInstance(fragment)) {
            ((IStackHandlerClient) fragment).setStackHandler(this);
        }
    }
}
