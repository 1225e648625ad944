/*
 * Lets the user choose which main tabs are shown, and which sections appear inside the home tab.
 * Every checkbox reads and writes its flag on the Tracker singleton. The home sub-items are
 * collected while they are added, and they are enabled only while the home tab itself is included.
 * That state is set once at the end of the home block and again whenever Tracker fires
 * "UpdateMainTabs", a listener that is registered in onCreate and removed in onDestroy. Each
 * optional row is added only when its feature is available, through Tracker or StyleManager flags
 * or a URL check on an activity class.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.welnetra.mobile.activities.NewsAtomActivity;
import com.welnetra.mobile.activities.SocialMediaActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class ShowTabsFragment extends ScrollingInfoFragment {
    
	/**
	 * Holds the view returned by parentForCheckbox for each home sub-item checkbox, so enabling or
	 * disabling acts on that whole view. It is filled only inside the home-tab block of addViews.
	 */
	private ArrayList<View> homeItems = new ArrayList<View>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener field is already set here because field initialisers run at construction,
		// before onCreate, even though the field is declared further down.
		Tracker.getInstance().addEventListener("UpdateMainTabs", tabsChangedListener);
	}
	
	@Override
	public void onDestroy() {
		// Removed before super.onDestroy, matching the registration in onCreate, so the Tracker
		// singleton stops calling updateHomeItems on this fragment once it is destroyed.
		Tracker.getInstance().removeEventListener("UpdateMainTabs", tabsChangedListener);
		
		super.onDestroy();
	}
	
	private IEventListener tabsChangedListener = new IEventListener() {		
		@Override
		public void handleEvent(Event event) {
			updateHomeItems();
		}
	};

	// Home sub-items are only enabled while the home tab itself is included
	private void updateHomeItems() {
		for (View item : homeItems) {
			// The home-tab flag is re-read for each item; an empty list leaves nothing to change.
			if (Tracker.getInstance().getIncludeHomeTab())
				BaseFragment.setEnabled(item, true);
			else
				BaseFragment.setEnabled(item,false);
		}
	}
	
	private void addHomeItem(CheckBox checkbox) {
		View item = parentForCheckbox(checkbox);
		this.homeItems.add(item);
	}
	
	/**
	 * The Tracker parameter is read first, with the StyleManager value (itself falling back to
	 * _default) as its fallback; this nests the other way from the languages check in
	 * SettingsFragment.
	 */
	private boolean availableInHome(String key, boolean _default) {
		return Tracker.getInstance().getParamBooleanForKey(key, StyleManager.instance.booleanForKeyWithDefault(key, _default));
	}
	
	@Override
	protected void addViews() {
		// The whole home block, including the home checkbox and its sub-items, exists only when
		// the tour has a home tab, so homeItems stays empty otherwise.
		if (Tracker.getInstance().hasHomeTab) {
			addCheckbox(getString(R.string.main_page_title_home), Tracker.getInstance().getIncludeHomeTab(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setIncludeHomeTab(((CheckBox) v).isChecked());
				}
			});
			
			// Rows added while indent is true are the home sub-items; it is cleared after the last
			// one so the later tab rows are not indented.
			indent = true;
			
			// This addCheckbox overload returns the CheckBox, which is passed straight to
			// addHomeItem so the row joins the home group.
			addHomeItem(addCheckbox(getString(R.string.settings_open_live_when_live), Tracker.getInstance().getOpenLiveWhenLive(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setOpenLiveWhenLive(((CheckBox) v).isChecked());
				}
			}, getResourceString(R.string.settings_open_live_when_live_description)));
			
			if (availableInHome(StyleManager.IncludeRaceCalendarInHome, StyleManager.IncludeRaceCalendarInHome_Default))
				addHomeItem(addCheckbox(getString(R.string.home_race_calendar), Tracker.getInstance().getIncludeRaceCalendarInHome(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setIncludeRaceCalendarInHome(((CheckBox) v).isChecked());
					}
				}));
			
			if (availableInHome(StyleManager.IncludeRaceDataInHome, StyleManager.IncludeRaceDataInHome_Default))
				addHomeItem(addCheckbox(getString(R.string.main_page_title_details), Tracker.getInstance().getIncludeRaceDataInHome(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setIncludeRaceDataInHome(((CheckBox) v).isChecked());
					}
				}));
			
			if (availableInHome(StyleManager.IncludeTourVideosInHome, StyleManager.IncludeTourVideosInHome_Default))
				addHomeItem(addCheckbox(getString(R.string.main_page_title_videos), Tracker.getInstance().getIncludeVideosInHome(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setIncludeVideosInHome(((CheckBox) v).isChecked());
					}
				}));
			
			if (availableInHome(StyleManager.IncludeFeaturedContentInHome, StyleManager.IncludeFeaturedContentInHome_Default))
				addHomeItem(addCheckbox(getString(R.string.home_featured_content), Tracker.getInstance().getIncludeFeaturedContentInHome(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setIncludeFeaturedContentInHome(((CheckBox) v).isChecked());
					}
				}));

			if (availableInHome(StyleManager.IncludeCyclingNewsInHome, StyleManager.IncludeCyclingNewsInHome_Default))
				addHomeItem(addCheckbox(getString(R.string.main_page_title_news), Tracker.getInstance().getIncludeCyclingNewsInHome(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setIncludeCyclingNewsInHome(((CheckBox) v).isChecked());
					}
				}));

			// The fantasy label also appears below as a separate tab row; this one stores the
			// in-home flag, the other the tab flag.
			if (availableInHome(StyleManager.IncludeFantasyCyclingInHome, StyleManager.IncludeFantasyCyclingInHome_Default))
				addHomeItem(addCheckbox(getString(R.string.main_page_title_fantasy), Tracker.getInstance().getIncludeFantasyCyclingInHome(), new OnClickListener() {
					@Override
					public void onClick(View v) {				
						Tracker.getInstance().setIncludeFantasyCyclingInHome(((CheckBox) v).isChecked());
					}
				}));

			
			indent = false;
			// Run once after every sub-item exists so their enabled state matches the stored
			// home-tab flag before any event arrives.
			updateHomeItems();
		}
		
		// Each remaining tab row depends on its own availability check; only the tour map row
		// below is added without one.
		if (GeneralChatFragment.chatIsAvailableInTabs())
			addCheckbox(getString(R.string.main_page_title_chat), Tracker.getInstance().getIncludeChatTab(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setIncludeChatTab(((CheckBox) v).isChecked());
				}
			});
		
		if (Tracker.getInstance().fantasyCyclingEnabled)
			addCheckbox(getString(R.string.main_page_title_fantasy), Tracker.getInstance().getIncludeFantasyTab(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setIncludeFantasyTab(((CheckBox) v).isChecked());
				}
			});
		
		if (NewsAtomActivity.hasURL())
			addCheckbox(getString(R.string.main_page_title_news), Tracker.getInstance().getIncludeNewsTab(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setIncludeNewsTab(((CheckBox) v).isChecked());
				}
			});
		
		addCheckbox(getString(R.string.main_page_title_tour_map), Tracker.getInstance().getIncludeTourMapTab(), new OnClickListener() {
			@Override
			public void onClick(View v) {				
				Tracker.getInstance().setIncludeTourMapTab(((CheckBox) v).isChecked());
			}
		});
		
		if (SocialMediaActivity.hasURL())
			addCheckbox(getString(R.string.live_tab_title_social), Tracker.getInstance().getIncludeSocialTab(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setIncludeSocialTab(((CheckBox) v).isChecked());
				}
			});

		if (Tracker.getInstance().supportsUciTeams())
			addCheckbox(getString(R.string.main_page_title_uci), Tracker.getInstance().getIncludeUciTab(), new OnClickListener() {
				@Override
				public void onClick(View v) {				
					Tracker.getInstance().setIncludeUciTab(((CheckBox) v).isChecked());
				}
			});
		
	}

}
