/*
 * Hosts the social media fragment under the social tab title, with hasURL exposing the fragment's
 * URL check statically.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.SocialMediaFragment;
import com.welnetra.mobile.library.R;

public class SocialMediaActivity extends BaseFragmentActivity {
    public SocialMediaActivity() {
        super(R.string.live_tab_title_social,SocialMediaFragment.class);
     }
    
    public static boolean hasURL() {
        return SocialMediaFragment.hasURL();
    }
}
