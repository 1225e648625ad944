/*
 * Web tab whose URL comes from Tracker's main_tab_news_url parameter. If that is absent, it uses
 * the style's value for the same key, and then an empty string. hasURL is true only for a
 * non-empty result.
 */
package com.welnetra.mobile.fragments;

import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StyleManager;

public class MainTabNewsFragment extends WebViewFragment {

    public static boolean hasURL() {
        return getDefaultURL().length() > 0;
    }

    private static String getDefaultURL() {
        return Tracker.getInstance().getParamStringForKey("main_tab_news_url", StyleManager.instance.valueForKeyWithDefault("main_tab_news_url", ""));
    }

    @Override
    protected String getURL() {
        return getDefaultURL();
    }

    protected int getDelay() {
        return Tracker.getInstance().getParamIntForKey("main_tab_atom_delay", Tracker.MainTabNewsItemDelay_Default);
    }
}
