/*
 * Hosts a TabHost in which each tab keeps its own back stack of fragments, all shown in one shared
 * container. addTab stores a label, a fragment class and an empty stack for each tag. When a tab
 * is selected, the change listener either creates that class as the first fragment on the stack or
 * shows the top of the existing stack again. pushFragment and popFragment swap fragments by
 * detaching and attaching them in a single transaction, and they track currentFragment and the
 * list of fragments already added. The back button pops within the current tab until only its root
 * is left. update() defers updateTabs until resume while the activity is paused.
 */
package com.welnetra.mobile.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.IStackHandler;
import com.welnetra.mobile.fragments.IStackHandlerClient;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.ReportResizeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class BaseTabActivity extends AppCompatActivity implements IStackHandler {
    /**
     * When true, the lifecycle methods and onBackPressed log their names through LogUtils.
     */
    public static boolean sDebug;

    public String getResourceString(int id) {
        return StringUtils.getResourceString(id);
    }

    /**
     * Layout inflated for each tab indicator by createTabView, which needs it to contain a
     * TextView with id tabsText.
     */
    protected int tab_layout = R.layout.base_tab_layout;
    /**
     * When true, every tab change repaints all indicators with the normal colour and then the
     * selected tab with the selected colour.
     */
    protected boolean colorTabBackgrounds = false;

    private TabHost tabHost;
    /**
     * Tag of the selected tab, set by the change listener and reset to null by clearTabs; it is
     * the key that canGoBack, onBackPressed, popFragment and the one-argument pushFragment look
     * up.
     */
    private String currentTab;

    protected String title;

    /**
     * addTab checks this before lowercaseLabels, so uppercase wins if both are set.
     */
    protected boolean uppercaseLabels;
    protected boolean lowercaseLabels;

    protected boolean paused = false;
    /**
     * Set by update() while paused and cleared in onResume, which then runs update().
     */
    protected boolean updateOnResume = false;

    /**
     * One stack per tab tag; its top is the fragment shown when that tab is selected.
     */
    private HashMap<String, Stack<Fragment>> fragmentStacks;
    private HashMap<String, Class<?>> fragmentClasses;
    private Fragment currentFragment;
    /**
     * Fragments already handed to the FragmentManager by pushFragment and not yet popped;
     * pushFragment checks it to choose between attach and add.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private boolean justCreated = true;

    private ArrayList<String> tagsAdded = new ArrayList<String>();

    /**
     * When true, every resume calls update(), not only a resume that follows an update deferred
     * while paused.
     */
    protected boolean alwaysUpdateOnResume = false;

    /**
     * Lets update() do nothing until onCreate has built the tab host.
     */
    protected boolean created;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* BEGIN localization */
        BaseFragmentActivity.updateResourcesForForcedLanguage(getResources());
        /* END localization */

        if (sDebug) {
            LogUtils.log(getClass().getSimpleName() + ".onCreate()");
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_tabs_layout);

        fragmentStacks = new HashMap<String, Stack<Fragment>>();
        fragmentClasses = new HashMap<String, Class<?>>();

        tabHost = (TabHost) findViewById(R.id.realtabhost);
        tabHost.setOnTabChangedListener(listener);
        // TabHost.setup() must run before any tab is added to a host found with findViewById.
        tabHost.setup();

        ReportResizeView rrv = (ReportResizeView) findViewById(R.id.base_tabs_layout_resize_view);
        if (rrv != null) {
            // Each resize spreads the tabs across the new width again.
            rrv.addEventListener(ReportResizeView.Resized, resizedListener);
        }

        // Off, so tab widths come from the weights set in updateTabWidths rather than from the
        // widest tab.
        getTabWidget().setMeasureWithLargestChildEnabled(false);

        created = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override public void selectedWhenSelected() {}

    private IEventListener resizedListener = new ResizedListener();

        private class ResizedListener implements IEventListener {
        @Override
        public void handleEvent(Event e) {
                forceTabWidgetUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        if (sDebug) {
            LogUtils.log(getClass().getSimpleName() + ".onDestroy()");
        }

        BaseApplication.getInstance().clearCurrentActivity(this);

        clearTabs();

        ReportResizeView rrv = (ReportResizeView) findViewById(R.id.base_tabs_layout_resize_view);
        if (rrv != null) {
            rrv.removeAllListeners();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (sDebug) {
            LogUtils.log(getClass().getSimpleName() + ".onPause()");
        }

        super.onPause();
        BaseApplication.getInstance().clearCurrentActivity(this);
        paused = true;
    }

    @Override
    protected void onResume() {
        if (sDebug) {
            LogUtils.log(getClass().getSimpleName() + ".onResume()");
        }

        super.onResume();
        // This activity is registered as current on resume and cleared on pause and destroy, so
        // BaseApplication treats it as current only while it is in the foreground.
        BaseApplication.getInstance().setCurrentActivity(this);
        if (title != null) {
            BaseApplication.getInstance().setTitle(title);
        }

        paused = false;

        if (alwaysUpdateOnResume) {
            updateOnResume = false;
            update();
        }
        else if (updateOnResume) {
            updateOnResume = false;
            update();
        }
    }

    // Instance state is intentionally not saved.
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onBackPressed() {
        if (sDebug) {
            LogUtils.log("BaseTabActivity.onBackPressed()");
        }
        // The application gets the first claim on back; if it handles the press, nothing else
        // happens.
        if (BaseApplication.getInstance().onBackPressed()) return;

        // With only the tab's root fragment left, the default back handling runs; otherwise the
        // top fragment is popped.
        if (fragmentStacks.get(currentTab).size() == 1) {
            super.onBackPressed();
        }
        else {
            popFragment();
        }
    }


    /**
     * While paused, this only marks the update as pending for onResume. For example, two calls
     * while paused cause a single updateTabs on resume.
     */
    protected final void update() {
        if (!created) return;
        if (paused) {
            updateOnResume = true;
        }
        else {
            updateTabs();
        }
    }

    /**
     * Hook for subclasses; it is empty here.
     */
    protected void updateTabs() {
    }

    protected Fragment getCurrentFragment() { return currentFragment; }

    public void setCurrentTab(String tag) {
        tabHost.setCurrentTabByTag(tag);
    }

    public void setCurrentTab(int index) {
        tabHost.setCurrentTab(index);
    }

    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // currentTab is set first because pushFragment and later back handling read it.
            currentTab = tabId;
            if (justCreated) {
                justCreated = false;
            }

            if (fragmentStacks.get(currentTab).size() == 0) {

                try {
                    Class cls = fragmentClasses.get(currentTab);
                    // newInstance needs a public no-argument constructor; any failure here or in
                    // the push is logged and the tab stays empty.
                    Fragment fragment = (Fragment) cls.newInstance();

                    if (IStackHandlerClient.class.isInstance(fragment)) {
                        ((IStackHandlerClient) fragment).setStackHandler(BaseTabActivity.this);
                    }

                    pushFragment(currentTab, fragment, true);
                }
                catch (Exception e) {
                    LogUtils.log("BaseTabActivity can't open tab " + currentTab + ": " + e);
                }
            }
            else {
                // On a return visit the top fragment is reused and not pushed again; because it is
                // already in fragments, pushFragment attaches it instead of adding it.
                Fragment fragment = fragmentStacks.get(tabId).lastElement();
                pushFragment(currentTab, fragment, false);
            }

            if (colorTabBackgrounds) setTabColor(tabHost);
        }};

    public void clearTabs() {
        currentTab = null;
            tabHost.clearAllTabs();
        fragmentStacks.clear();
        fragmentClasses.clear();
    }
    /**
     * The stack and class are stored before tabHost.addTab because adding the first tab selects
     * it, which runs the change listener that reads both maps.
     */
    public void addTab(String tag, int labelResId, Class<?> fragmentClass) {

        String label = getResourceString(labelResId);

        if (uppercaseLabels) {
            label = label.toUpperCase(Locale.getDefault());
        }
        else if (lowercaseLabels) {
            label = label.toLowerCase(Locale.getDefault());
        }

        fragmentStacks.put(tag, new Stack<Fragment>());
        fragmentClasses.put(tag, fragmentClass);

            TabHost.TabSpec spec = tabHost.newTabSpec(tag);

            // Every tab shares the same fragment_container view; the visible content is changed by
            // fragment transactions, not by the TabHost.
            spec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return findViewById(R.id.fragment_container);
                }
            });

            spec.setIndicator(createTabView(tabHost.getContext(), label));
            tabHost.addTab(spec);

        tagsAdded.add(tag);

        forceTabWidgetUpdate();

    }

    private View createTabView(Context context, String label) {
        View view = LayoutInflater.from(context).inflate(tab_layout, null);

        TextView tv = (TextView) view.findViewById(R.id.tabsText);

        tv.setText(label);

        return view;
    }

    public void setTabColor(TabHost tabhost) {
        for (int i = 0; i < getTabWidget().getChildCount(); i++) {
            getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tab_indicator_normal));
        }
        // Only the indicator at the host's current index gets the selected colour.
        getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.tab_indicator_selected));
    }

    private void updateTabWidths() {
        int tabCount = getTabWidget().getChildCount();

        if (tabCount > 0) {
            // Spread the tabs evenly across the widget
            final float tabw = 1.0f / (float) tabCount;

            for (int i = 0; i < tabCount; i++) {
                TabWidget tw = getTabWidget();
                View tab = tw.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                params.weight = tabw;
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                tab.setLayoutParams(params);
            }
        }
    }

    private void forceTabWidgetUpdate() {
        updateTabWidths();
        // The minimum width is set to the host's width so the widget fills it and the weights
        // share the space.
        getTabWidget().setMinimumWidth(tabHost.getWidth());
        getTabWidget().requestLayout();
    }

    public TabWidget getTabWidget() {
        return tabHost.getTabWidget();
    }

    @Override
    public void pushFragment(Fragment fragment) {
        // Shows the fragment in the current tab and pushes it onto that tab's stack.
        pushFragment(currentTab, fragment, true);
    }

    @Override
    public boolean canGoBack() {
        boolean can = false;
        if (currentTab != null && fragmentStacks.get(currentTab) != null) {
            // Going back is possible only when the tab holds more than its root fragment.
            if (fragmentStacks.get(currentTab).size() > 1) {
                can = true;
            }
        }
        return can;
    }

    /**
     * The old fragment is detached and the new one attached or added in one transaction; with
     * pushToTabStack false the stack is left as it is.
     */
    public void pushFragment(String tag, Fragment fragment, boolean pushToTabStack) {
        if (pushToTabStack) {
            fragmentStacks.get(tag).push(fragment);
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        if (currentFragment != null) {
            ft.detach(currentFragment);
        }
        currentFragment = fragment;
        if (fragments.contains(fragment)) {
            ft.attach(fragment);
        }
        else {
            fragments.add(fragment);
            ft.add(R.id.fragment_container, fragment, null);
        }

        ft.commit();
    }

    @Override
    public void popFragment() {
        Stack < Fragment > fragmentstack = fragmentStacks.get(currentTab);
        // Does nothing when one or no fragment is left; the top fragment is removed from the
        // manager and from fragments, and the new top is attached.
        if (fragmentstack.size() > 1) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.detach(currentFragment);
            ft.remove(currentFragment);
            fragmentstack.pop();
            fragments.remove(currentFragment);
            currentFragment = fragmentstack.get(fragmentstack.size() - 1);
            ft.attach(currentFragment);
            ft.commit();

        }
    }

    @Override
    public void popAllFragments() {
        int i = 99;    // upper bound on pops so a misbehaving stack can't loop forever
        // Pops until only the root is left; for example, a stack of 3 takes two pops.
        while (canGoBack()) {
            i--;
            if (i < 0) break;
            popFragment();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Tracker gets the first claim on the result; only results it does not handle reach the
        // superclass.
        if (Tracker.getInstance().handleActivityResult(requestCode, resultCode, intent)) return;

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
