/*
 * Shows the subscription-required fragment in place of news, titled like the news activities: the
 * news page title, or the tracker parameter main_tab_news_page_title when it is non-empty.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.SubscriptionRequiredForFeatureFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

public class NewsBlockedActivity extends BaseFragmentActivity {
    public NewsBlockedActivity() {
        super(R.string.main_page_title_news, SubscriptionRequiredForFeatureFragment.class);
        String titleParamString = Tracker.getInstance().getParamStringForKey("main_tab_news_page_title", "");
        if (titleParamString.length() > 0)
            setTitleFromConstructor(titleParamString);
     }
}
