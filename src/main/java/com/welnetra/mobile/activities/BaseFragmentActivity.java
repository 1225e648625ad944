/*
 * Hosts one fragment of the class given to the constructor, forwards path navigation to it, and
 * manages the fragment back stack. A navigateToPath that arrives before onResume, including one
 * from the intent's "path" extra in onCreate, is stored in deferredNavigateToPathPath and replayed
 * from onResume through reportReadyToNavigateToPath. Once the activity is ready, navigation pops
 * the whole back stack and hands the path to the hosted fragment if it implements
 * INavigateToPathHandler. While resumed, the activity is registered as the application's current
 * activity, and it passes stage updates to the fragment when built with useTodaysStage.
 */
package com.welnetra.mobile.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.IStackHandler;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;

import java.util.Locale;

/**
 * hosts a single fragment, manages its back stack and defers
 * navigateToPath until the activity is resumed
 */
public class BaseFragmentActivity extends AppCompatActivity implements IStageClient, IStackHandler, INavigateToPathHandler {
	/**
	 * Set through setTitleFromConstructor; in onCreate it takes precedence over pendingTitle when
	 * no title is set yet.
	 */
	protected String pendingTitleString;
	/**
	 * A string resource id, kept only when positive and resolved in onCreate.
	 */
	private int pendingTitle;
	/**
	 * Page name reported to Analytics on each resume; no report is sent while it is null.
	 */
	protected String baseName;
	private String title;

	public Fragment fragment;
	private Class<?> fragmentClass;
	/**
	 * When true, setStage forwards the stage to the hosted fragment.
	 */
	private boolean useTodaysStage;

	protected Stage stage = null;

	public BaseFragmentActivity(int pendingTitle, Class<?> fragmentClass) {
    	if (pendingTitle > 0) {
    		this.pendingTitle = pendingTitle;
    	}
		this.fragmentClass = fragmentClass;
	}
	
	/**
	 * Unlike the other constructor, this one resolves the title immediately; a non-positive id
	 * leaves the title null.
	 */
	public BaseFragmentActivity(int title, Class<?> fragmentClass, Boolean useTodaysStage) {
    	if (title > 0) {
    		this.title = getResourceString(title);
    	}
		this.fragmentClass = fragmentClass;
		this.useTodaysStage = useTodaysStage;
	}

	
	
	/**
	 * Set only in reportReadyToNavigateToPath and not cleared in onPause, so after the first
	 * resume every path is handled at once.
	 */
	protected boolean readyForNavigateToPath = false; 
	
	/**
	 * here is where we want to fire the deferred navigateToPath
	 */
	private void reportReadyToNavigateToPath() {
		this.readyForNavigateToPath = true;
		// navigateToPath goes through needToWaitNavigateToPath again, which now returns false and
		// clears the stored path, so the replay happens once.
		if (this.deferredNavigateToPathPath != null) {
			this.navigateToPath(deferredNavigateToPathPath);
		}
	}
	
	/**
	 * subclasses can call to override the deferral mechanism
	 */
	protected void tryDeferredNavigateToPath() {
		if (! this.readyForNavigateToPath) {
			return;
		}
		if (this.deferredNavigateToPathPath != null) {
			this.navigateToPath(this.deferredNavigateToPathPath);
		}
	}

	
	protected String deferredNavigateToPathPath = null;
	
	/**
	 * return true if App should wait for us to be ready to navigate to path
	 * @param path
	 * @return
	 */
	protected boolean needToWaitNavigateToPath(String path) {
		// Only the latest path is kept: a second call before the activity is ready overwrites the
		// first.
		if (!this.readyForNavigateToPath) {
			this.deferredNavigateToPathPath = path;
			return true;
		}
		this.deferredNavigateToPathPath = null;
		return false;
	}
	
	
	@Override
	public void navigateToPath(String path) {
		
		if (this.needToWaitNavigateToPath(path)) {
			return;
		}
		
		if (fragment != null) {
			if (fragment instanceof INavigateToPathHandler) {
				// Empties the back stack so the fragment starts from its root; the path is dropped
				// if the fragment is null or is not a handler.
				this.popAllFragments();

				((INavigateToPathHandler)fragment).navigateToPath(path);
			}
		}
	}
	
	
	public String getResourceString(int resId) {
		return StringUtils.getResourceString(resId);
	}
	
	protected void setTitleFromConstructor(String title) {
		this.pendingTitleString = title;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go to the root activity; with no root activity the event is reported as
		// unhandled.
		if (BaseApplication.getInstance().getRootActivity() != null) {
			return BaseApplication.getInstance().getRootActivity().onKeyDown(keyCode, event);
		}
		return false;
	}
	
	public static boolean sDebug = false;
    
	public static boolean updateResourcesForForcedLanguage(Resources resources) {
		// Only a two-letter code is applied. For example, "it" sets the default locale and the
		// resources configuration to Italian, while an empty or longer code leaves the resources
		// unchanged and returns false.
		if (Tracker.getInstance().getForcedLanguage().length() == 2) {
			Locale locale = new Locale(Tracker.getInstance().getForcedLanguage());
	        Locale.setDefault(locale);
	        Configuration config = new Configuration(resources.getConfiguration());
	        config.locale = locale;
	        resources.updateConfiguration(config, resources.getDisplayMetrics());
	        return true;
		}
		return false;
	}

	@Override
   	protected void onCreate(Bundle savedInstanceState) {

		// Runs before readyForNavigateToPath is set, so the path is only stored and is replayed in
		// onResume.
		String path = getIntent().getStringExtra("path");
		if (path != null) {
			navigateToPath(path);
		}

		// Applied before setContentView so that the layout and the title resolution below use the
		// forced locale.
		updateResourcesForForcedLanguage(getResources());

		if (sDebug) LogUtils.log(getClass().getSimpleName()+".onCreate()");
    	super.onCreate(savedInstanceState);
		
		try {
			if (title == null && pendingTitleString != null) {
				title = pendingTitleString;
			}
			else if (title == null && pendingTitle > 0) {
				title = getResourceString(pendingTitle);
			}
			
			setContentView(R.layout.main_tab_layout);
			
		    // A fresh start creates the fragment by reflection, which needs a public no-argument
		    // constructor; on a restore the fragment manager has already re-added it, so it is
		    // only looked up.
		    if (savedInstanceState == null) {
		    	fragment = (Fragment) fragmentClass.newInstance();
		        
		        // Add the fragment to the 'fragment_container' FrameLayout
		        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		    } else {
		    	// Or set the fragment from restored state info
		    	fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		    }
		    
		    IStageClientUtils.useTodaysStageOrFirst(this, useTodaysStage);
		    
	    } catch (Exception e) {
	    	// The failure is logged and swallowed, which can leave fragment null; navigateToPath
	    	// and update both check for that.
	    	LogUtils.log("BaseFragmentActivity failed to create fragment.");
		} 
	}

	@Override
	protected void onResume() {
		if (sDebug) LogUtils.log(getClass().getSimpleName()+".onResume()");
		super.onResume();
		BaseApplication.getInstance().setCurrentActivity(this);
		
		if (title != null) {
			BaseApplication.getInstance().setTitle(title);
		}

		this.reportPageView();
		// Runs after the page view is reported and fires any path deferred before this resume.
		this.reportReadyToNavigateToPath();
	}

	@Override
	protected void onPause() {
		if (sDebug) LogUtils.log(getClass().getSimpleName()+".onPause()");

		super.onPause();

		BaseApplication.getInstance().clearCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		if (sDebug) LogUtils.log(getClass().getSimpleName()+".onDestroy()");
		
		BaseApplication.getInstance().clearCurrentActivity(this);
		
		// Turns off both stage-tracking modes for this client before the activity goes away.
		IStageClientUtils.useTodaysStage(this, false);
		IStageClientUtils.useTodaysStageOrFirst(this, false);

		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if (sDebug) LogUtils.log("BaseFragmentActivity.onBackPressed()");
		// The application gets the first chance to handle back; a true result consumes the press.
		if (BaseApplication.getInstance().onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void pushFragment(Fragment frag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// Replace whatever is in the fragment container with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.fragment_container, frag);
        // The back-stack entry is what makes canGoBack true and lets popFragment undo this
        // replacement.
        transaction.addToBackStack(null);
        
        // Apply the changes
        transaction.commit();
	}

	/**
	 * pop all, at most 99 entries
	 */
	@Override
	public void popAllFragments() {
		// Caps the loop at 99 pops: with 120 entries, 21 remain afterwards.
		int i = 99;
		while (this.canGoBack()) {
			if (i > 0) {
				this.popFragment();
				i--;
			}
			else {
				break;
			}
		}
	}
	
	@Override
	public void popFragment() {
		try {
			// The pop is immediate so that the count checked in canGoBack has already changed on
			// the next loop test; exceptions are ignored.
			getSupportFragmentManager().popBackStackImmediate();
		} catch (Exception e) { }
	}
	
	@Override
	public boolean canGoBack() {
		return getSupportFragmentManager().getBackStackEntryCount() > 0;
	}
	
	@Override
	public Stage getStage() {
		return this.stage;
	}
	
	@Override
	public void setStage(Stage stage) {
		this.stage = stage;
		// Every stage change is pushed straight on to the fragment through update.
		update();
	}
	
	protected void update() {
		// Stages are forwarded only in useTodaysStage mode and only to a fragment that implements
		// IStageClient.
		if ( useTodaysStage ) {
			if ( fragment != null ) {
				if ( IStageClient.class.isInstance(fragment) ) {
					((IStageClient)fragment).setStage(stage);
				}
			}
		}
	}
	

	
	protected void reportPageView() {
		if (baseName != null) {
			this.reportPageView(baseName);
		}
	}
	
	protected void reportPageView(String baseName) {
		Analytics.reportPageView(baseName);
	}

	@Override
	public void selectedWhenSelected() {
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// the Tracker handles the results of the requests it started
		if (! Tracker.getInstance().handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
}
