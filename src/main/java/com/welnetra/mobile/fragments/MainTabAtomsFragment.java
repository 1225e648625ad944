/*
 * News tab that shows atoms from Tracker's news loader. hasURL reports whether that loader exists,
 * and the page view name is assigned before super.onCreate runs.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.AtomLoader;
import com.welnetra.mobile.model.Tracker;

public class MainTabAtomsFragment extends AtomsFragment {

    public static boolean hasURL() {
        return Tracker.getInstance().getNewsAtomLoader() != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageViewNameOverride = "News";
        super.onCreate(savedInstanceState);
    }

    @Override
    public AtomLoader getAtomLoader() {
        return Tracker.getInstance().getNewsAtomLoader();
    }
}
