/*
 * Shows an Atom feed whose URL comes from the tracker parameter extras_atom_url, falling back to
 * the style manager's value, with a delay read from extras_tab_atom_delay. makeAvailableInMoreTab
 * reports whether that URL is non-empty.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StyleManager;

public class ExtrasAtomsFragment extends AtomsFragment {
	public static boolean makeAvailableInMoreTab() {
		return Tracker.getInstance().getParamStringForKey("extras_atom_url", StyleManager.instance.valueForKeyWithDefault("extras_atom_url","")).length()>0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		makeAvailableInMoreTab();
	}
	
    protected int getDelay() {
    	return Tracker.getInstance().getParamIntForKey("extras_tab_atom_delay", Tracker.ExtrasNewsItemDelay_Default);
    }
    protected String getURL() {
    	return Tracker.getInstance().getParamStringForKey("extras_atom_url", StyleManager.instance.valueForKeyWithDefault("extras_atom_url",""));
    }
}
