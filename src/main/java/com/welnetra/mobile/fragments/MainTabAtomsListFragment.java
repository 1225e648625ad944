/*
 * List form of the News tab, taking its atoms from Tracker's news loader; hasURL lets callers skip
 * the tab when that loader is null. The page names and the title are all set after super.onCreate
 * returns.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.AtomLoader;
import com.welnetra.mobile.model.Tracker;

public class MainTabAtomsListFragment extends AtomsListFragment {

    public static boolean hasURL() {
        return Tracker.getInstance().getNewsAtomLoader() != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "News";
        pageName = "News";
        pageViewNameOverride = "News";
        setTitle(R.string.main_page_title_news);
    }

    @Override
    public AtomLoader getAtomLoader() {
        return Tracker.getInstance().getNewsAtomLoader();
    }
}
