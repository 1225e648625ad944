/*
 * Shows an Atom feed as a native list. onCreate creates the loader once through getAtomLoader and
 * subscribes a listener that rebuilds the adapter and then dispatches AtomsLoaded to this
 * fragment's own listeners. It then calls update to show any items already present. Subclasses
 * supply the feed through getURL and getQueryString; with an empty URL no loader exists and update
 * does nothing.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.AtomItemArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.AtomItem;
import com.welnetra.mobile.model.AtomLoader;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.List;

public class AtomsListFragment extends BaseListFragment {

	public static final String AtomsLoaded = "AtomsListFragment_AtomsLoaded";
	
	public static int defaultDelayInSeconds = 5 * 60;
	
	private EventDispatcher dispatcher = new EventDispatcher();
	
	private AtomLoader loader;
	
	private static Boolean showNewsInExternalBrowser() {		
		return Tracker.getInstance().getParamBooleanForKey("showNewsInExternalBrowser", Tracker.ShowNewsInExternalBrowser_Default);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "NewsTableViewController";
				
		setEmptyText(R.string.news_empty_text);
		
		// When the external-browser parameter is set, detailClass is null; otherwise items open in
		// AtomWebViewFragment.
		detailClass = showNewsInExternalBrowser() ? null : AtomWebViewFragment.class;
		
		loader = this.getAtomLoader();
		if (loader != null) loader.addEventListener("AtomLoader_AtomsLoaded", new IEventListener() {
			public void handleEvent(Event event) {
				update();
				
				dispatcher.dispatchEvent(AtomsListFragment.AtomsLoaded);
			}
		});
		
		update();
	}
	
	public void addEventListener(String eventName, IEventListener handler)
	{
		this.dispatcher.addEventListener(eventName, handler);
	}
	
	public void removeEventListener(String eventName, IEventListener handler)
	{
		this.dispatcher.removeEventListener(eventName, handler);
	}

	protected int getBackgroundColor() {
		return this.getResources().getColor(R.color.atom_view_background_color);
	}   	
	
	public AtomLoader getAtomLoader()
	{
		AtomLoader loader = null;
		
		// An empty URL yields null; otherwise the loader is started at once with URL, delay and
		// query string.
		if (getURL().length() > 0) {
			loader = new AtomLoader();
			
			loader.start(getURL(), getDelay(), getQueryString());
		}
		
		return loader;
	}

	protected int getDelay() {
		return defaultDelayInSeconds;
	}
	
	@SuppressWarnings("unchecked")
	protected void update() {
		if (getActivity() == null) 
			return;
		
		// The list is rebuilt only once created is true and a loader exists.
		if (created == false || loader == null) return;
		
		List<AtomItem> items = null;		
			// The adapter gets a shallow copy of the loader's ArrayList, so later changes to
			// loader.items do not alter the shown rows until the next update.
			items = (List<AtomItem>) loader.items.clone();		

		setListAdapter(new AtomItemArrayAdapter(getActivity(), items));
	}

	protected String getQueryString() {
		return "";
	}	
	
	protected String getURL() {
		return "";
	}
	
}
