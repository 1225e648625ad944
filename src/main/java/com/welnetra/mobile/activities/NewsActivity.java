/*
 * Hosts the main news fragment under the news page title, which the tracker parameter
 * main_tab_news_page_title replaces when non-empty; hasURL reports the fragment's URL check
 * statically.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.MainTabNewsFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

public class NewsActivity extends BaseFragmentActivity {
    public NewsActivity() {
        super(R.string.main_page_title_news,MainTabNewsFragment.class);
        String titleParamString = Tracker.getInstance().getParamStringForKey("main_tab_news_page_title", "");
        if (titleParamString.length() > 0)
            setTitleFromConstructor(titleParamString);
     }
    
    public static boolean hasURL() {
        return MainTabNewsFragment.hasURL();
    }    
}
