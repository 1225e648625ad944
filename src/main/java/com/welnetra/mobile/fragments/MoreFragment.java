/*
 * Builds the More tab's extra entries from a local XML file or Tracker's remote URL. Each named
 * class is asked, by reflection, whether it should be listed.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;

public class MoreFragment extends ExtrasFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        localFilename = "extra_tabs_android.xml";
        // The name ends in the four-digit current year (getYear counts from 1900), so cached XML
        // is stored under a new name each calendar year.
        localCacheName = "xml_cache_" + (1900 + new Date().getYear());
        pageViewNameOverride = "More";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleID() {
        return R.string.main_page_title_more;
    }

    @Override
    protected String getRemoteURL() {
        return Tracker.getInstance().config.extraTabsURL;
    }

    @Override
    protected String updateTitle(String name) {
        // A resource string for the name wins. Failing that, more_page_live_results becomes live
        // results before StringUtils.toMixed, and any other name is returned unchanged.
        String text = ResourceUtils.getResourceString(name);
        if (text.length() > 0) {
            return text;
        }

        String prefix = "more_page_";
        if (name.startsWith(prefix)) {
            text = name.substring(prefix.length());
            text = text.replace("_", " ");
            return StringUtils.toMixed(text);
        }

        return name;
    }

    @Override
    protected boolean classIsSupported(String name) {
        // The class stays listed if it cannot be loaded or lacks a public static no-argument
        // makeAvailableInMoreTab. It also stays listed if the call throws or returns null or a
        // non-Boolean.
        try {
            Class clazz = Class.forName(name);
            Method m = getStaticMethod(clazz, "makeAvailableInMoreTab");
            if (m != null) {
                return (Boolean)m.invoke(null);
            }
        } catch (Exception e) {
        }
        return true;
    }

    Method getStaticMethod(Class clazz, String name) throws Exception {
        Method m = clazz.getMethod(name, new Class[] {});
        if (Modifier.isStatic(m.getModifiers())) {
            return m;
        }
        return null;
    }

    @Override
    protected String getBaseName() {
        return "More";
    }
}
