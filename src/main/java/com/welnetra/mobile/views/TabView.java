/*
 * A FrameLayout that wraps an inflated TabHost. Its tab indicators sit in a horizontal scroll
 * view, and the content of every tab lives in one shared container FrameLayout. addTab stores each
 * content view in a map keyed by the tab label, adds it to the container and registers a TabSpec
 * whose content is that same container. The tab change listener then hides the previous view and
 * shows the one mapped to the new tab id. Subclasses fill the tabs by overriding updateTabs, which
 * update runs only once initView has finished. Resize events and every added tab make the tab
 * widget re-measure to the host's width.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.HashMap;
import java.util.Locale;

public class TabView extends FrameLayout {

	protected int tab_layout = R.layout.base_tab_layout;
	protected FrameLayout containerView;
	protected TabHost tabHost;
	/**
	 * Set at the end of initView; until then update does nothing, so updateTabs never sees a
	 * half-built host.
	 */
	protected boolean created;
	private View currentView;
	protected String title;
	/**
	 * Keyed by tab label, which is also the TabHost tab id, so onTabChanged can find a tab's view
	 * from the id alone. A repeated label replaces the map entry, so getNumTabs counts it once.
	 */
	protected HashMap<String, View> views = new HashMap<String, View>();
	private String currentTab;
	protected boolean colorTabBackgrounds = false;
	protected boolean uppercaseLabels;
	protected boolean lowercaseLabels;

	/**
	 * -1 means no tab has been selected yet; clearTabs puts it back to -1.
	 */
	private int currentTabIndex = -1;
	public BaseFragment fragment;

	private IEventListener resizedListener = new ResizedListener();

	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	private BaseFragment getFragment() {
		return fragment;
	}

	public TabView(Context context) {
		super(context);
		initView(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}


	private void initView(Context context) {

		tabHost = (TabHost) LayoutInflater.from(context).inflate(
				R.layout.tab_view_layout, null);
		addView(tabHost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// listener is a field initialiser, which runs before the constructor body calls initView,
		// so it is already non-null here.
		tabHost.setOnTabChangedListener(listener);
		tabHost.setup();

		containerView = (FrameLayout) findViewById(R.id.tab_view_layout_container);

		// The resize view is optional in the layout. Without it, the tab widget is re-measured
		// only when tabs are added.
		ReportResizeView resizeView = (ReportResizeView) findViewById(R.id.tab_view_layout_resize_view);
		if (resizeView != null) {
			resizeView.addEventListener(ReportResizeView.Resized,
					resizedListener);
		}

		// Each indicator is measured by its own content rather than all being widened to match the
		// largest tab.
		getTabWidget().setMeasureWithLargestChildEnabled(false);

		created = true;
		update();

	}

	public void update() {
		if (!created)
			return;

		updateTabs();
	}

	protected void updateTabs() {

	}

	public int getCurrentTab() {
		if (tabHost != null)
			return tabHost.getCurrentTab();
		else
			return -1;
	}

	public void setCurrentTab(int ix) {
		if (tabHost != null)
			tabHost.setCurrentTab(ix);
	}

	public void setCurrentTabByTag(String tag) {
		if (tabHost != null)
			tabHost.setCurrentTabByTag(tag);
	}

	public int getNumTabs() {
		return views.size();
	}

	public void showTabs(boolean show) {
		// Hides the whole indicator strip while the selected content stays in place.
		getTabWidgetScrollView().setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void clearTabs() {
		// Tracking state returns to its initial values so that the next addTab starts like a fresh
		// view.
		currentTab = null;
		currentTabIndex = -1;
		currentView = null;
		tabHost.clearAllTabs();
		views.clear();
		containerView.removeAllViews();
	}

	public void addTab(String tabLabel, int resourceId, View view) {
		addTab(tabLabel, ResourceUtils.getResourceString(resourceId), view);
	}

	public void addTab(String tabLabel, String tag, View view) {

		// Despite its name, tag is the indicator text. If both flags are set, uppercase wins.
		if (uppercaseLabels){ tag = tag.toUpperCase(Locale.getDefault());
		}else if (lowercaseLabels){
			tag = tag.toLowerCase(Locale.getDefault());
		}

		views.put(tabLabel, view);

		containerView.addView(view);
		// Only the first tab's view starts visible. For example, the third view added gives size 3
		// and is made INVISIBLE until its tab is selected.
		view.setVisibility(views.size() == 1 ? View.VISIBLE : View.INVISIBLE);

		TabHost.TabSpec ts = tabHost.newTabSpec(tabLabel);
		// Every tab returns the same container, so the TabHost always shows the container, and
		// child visibility decides which content appears.
		ts.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.tab_view_layout_container);
			}
		});
		ts.setIndicator(createTabView(tabHost.getContext(), tag));

		tabHost.addTab(ts);

		forceTabWidgetUpdate();
	}

	private View createTabView(Context context, String tag) {
		View view = LayoutInflater.from(context).inflate(tab_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(tag);
		return view;
	}

	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {

			// Hiding the old view before looking up the new one keeps exactly one child visible,
			// even when the new id has no mapped view.
			if (currentView != null) {
				currentView.setVisibility(View.INVISIBLE);
			}
			currentTab = tabId;
			currentTabIndex = tabHost.getCurrentTab();
			currentView = views.get(currentTab);
			if (currentView != null) {
				currentView.setVisibility(View.VISIBLE);
			}
			if (colorTabBackgrounds){
				setTabColor(tabHost);
			}

		}	
	};

	public void setTabColor(TabHost tabhost) {
		// Paints every indicator with the normal colour first, then overwrites the current tab's
		// indicator with the selected colour. The argument is used only for its current index.
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			getTabWidget()
			.getChildAt(i)
			.setBackgroundColor(
					getResources().getColor(R.color.tab_indicator_normal));
		}
		getTabWidget()
		.getChildAt(tabhost.getCurrentTab())
		.setBackgroundColor(
				getResources().getColor(R.color.tab_indicator_selected));

	}

	private class ResizedListener implements IEventListener {
		public ResizedListener() {
		}

		public void handleEvent(Event event) {
			forceTabWidgetUpdate();
		}
	}

	// Sets the tab widget's minimum width to the host width and re-lays out the tabs.
	private void forceTabWidgetUpdate() {

		// Before the host has been laid out, its width is 0, so an early call sets no useful
		// minimum. The resize event applies the real width later.
		getTabWidget().setMinimumWidth(tabHost.getWidth());
		getTabWidget().requestLayout();
		getTabWidgetScrollView().requestLayout();

	}

	public TabWidget getTabWidget() {
		return tabHost.getTabWidget();
	}

	public HorizontalScrollView getTabWidgetScrollView() {
		// Looked up on each call rather than cached.
		return (HorizontalScrollView) findViewById(R.id.tab_view_layout_tabwidgetscrollview);
	}

}
