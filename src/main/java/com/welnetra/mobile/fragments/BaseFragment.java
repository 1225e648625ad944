/*
 * Serves as the common base for the app's screens. It inflates a wrapper layout holding a
 * "presented by" sponsor view and a stage navigation bar, and places the subclass's own content
 * inside it. It stores the title, tour, stage and a data payload, and refreshes the app-level
 * title, sponsor, search bar and go-back state on attach and resume. Fragments are pushed and
 * popped either through an optional stack handler or through the fragment manager. About 250 ms
 * after each resume it reports an analytics page view, named by joining the back-stack names with
 * "|||". Static helpers turn rider, team, tour and upgrade names inside text into clickable spans.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.activities.BaseFragmentActivity;
import com.welnetra.mobile.activities.BaseTabActivity;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.ITourClient;
import com.welnetra.mobile.model.ITourClientUtils;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.PresentedByView;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements ITourClient, IStageClient, IDataClient, ITitleClient, IStackHandlerClient, FragmentManager.OnBackStackChangedListener {

	// ===========================================================
	// Constants
	// ===========================================================

	public static boolean sDebug;
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private MetricChangedHandler metricChangedHandler;
	/**
	 * Payload of any type, handed in by whoever creates the fragment; for example
	 * RiderClickableSpan stores a Rider here. onDestroy sets it back to null.
	 */
	protected Object _data;
	/**
	 * Null means no title has been set: setDefaultTitle only fills it while it is null,
	 * updateTitle skips null, and getPageViewName falls through to baseName.
	 */
	protected String _title;
	
	protected Tour tour;
	protected Stage stage;
	/**
	 * Last fallback in getPageViewName, used when there is neither an override nor a title.
	 */
	protected String baseName;
	
	/**
	 * Root of the inflated wrapper layout. It stays null until onCreateView runs, so updateSponsor
	 * does nothing before that.
	 */
	protected View hostView;
	protected View contentView;
	
	/**
	 * Holds the single dispatcher/event pair managed by setUpdateEvent. It is kept apart from the
	 * updateObjects/updateEvents lists used by addUpdateEvent.
	 */
	protected String updateEvent;
	protected EventDispatcher updateObject;
	
	/**
	 * Becomes true on the first onResume through reportReadyToNavigateToPath and is never set back
	 * to false here. Until then, a requested path is kept in deferredNavigateToPathPath, and each
	 * later request overwrites the earlier one.
	 */
	protected boolean readyForNavigateToPath = false;
	protected String deferredNavigateToPathPath = null;
	
	/**
	 * A subclass may change these before onCreateView runs. The layout must contain a view with
	 * root_layout_content_id whenever onCreateContentView returns content.
	 */
	protected int root_layout = R.layout.sponsored_fragment_layout;
	protected int root_layout_content_id = R.id.sponsored_fragment_layout_frame;
	
	/**
	 * Container id used by pushFragment's replace when there is no stack handler. It is copied
	 * into pushed BaseFragments so they push into the same container.
	 */
	public int fragment_container = R.id.fragment_container;
	
	/**
	 * When this is set, pushFragment, popFragment and onBackStackChanged go through it instead of
	 * the fragment manager.
	 */
	protected IStackHandler stackHandler;
	
	protected boolean created = false;
	
	/**
	 * When false, getSponsorImage and getSponsorURL return null, but getSponsorText still returns
	 * any text it finds.
	 */
	protected boolean showSponsor = true;
	protected String pageName;
	protected String presentedByText;
	/**
	 * Read only when presentedByText is null, and only if the id is above 0.
	 */
	protected int presentedByTextId;
	protected boolean onlyReportPageViewOnce = true;
	protected boolean haveReportedPageView = false;
	/**
	 * Highest-priority name in getPageViewName; it wins over both _title and baseName.
	 */
	protected String pageViewNameOverride = null;
	
	protected View stageNavigationBar;
	/**
	 * Remembered so that showStageNavigationBar can be called before the views exist; onCreateView
	 * applies it again once the bar is found.
	 */
	protected boolean stageNavigationBarVisible = false;
	protected ImageView previousStageButton;
	protected ImageView nextStageButton;
	protected TextView stageNameView;
	
	/**
	 * Search state kept for the subclass hooks (updateSearchHintText,
	 * updateSearchMagicImageAndText). The magic image is paired with either a listener or a text,
	 * never both.
	 */
	protected String mSearchHintText = "";
	protected boolean mSearchBarEnabled;
	int mSearchMagicImage;
	String mSearchMagicText;
	IEventListener mSearchMagicListener;

	// calls update() whenever an image has been loaded
	protected ImageCache.ImageCacheDelegate callUpdateImageCacheDelegate = new ImageCache.ImageCacheDelegate() {
		
		// Asks the fragment to redraw through update(). The drawable argument itself is not used.
		@Override
		public void imageCacheUpdated(Drawable drawable)
		{
			update();
		}
		
		@Override
		public String backupUrlForName(String name, String type, boolean flag)
		{
			// This delegate supplies no backup URL for any name.
			return null;
		}
		
		@Override
		public void imageCacheUpdateFailed()
		{
		}
		
		@Override
		public boolean useBackupUrlOnly()
		{
			// Returning false means the primary URL is used, not only the backup.
			return false;
		}
	};
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public BaseFragment()
	{
		super();
		
		// The hint already starts as ""; setting the magic text here makes it "" rather than null,
		// and the image 0.
		mSearchHintText = "";
		mSearchMagicImage = 0;
		mSearchMagicText = "";
	}
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	protected void reportReadyToNavigateToPath()
	{
		// The flag is set first, so that the navigateToPath call below passes
		// needToWaitNavigateToPath instead of deferring the same path again.
		readyForNavigateToPath = true;
		if (deferredNavigateToPathPath != null)
		{
			navigateToPath(deferredNavigateToPathPath);
		}
	}
	
	/**
	 * Replays a pending path the same way as reportReadyToNavigateToPath, but never sets the flag.
	 * It does nothing until the first onResume has run.
	 */
	protected void tryDeferredNavigateToPath()
	{
		if (readyForNavigateToPath == false)
		{
			return;
		}
		
		if (deferredNavigateToPathPath != null)
		{
			navigateToPath(deferredNavigateToPathPath);
		}
	}

	/**
	 * While not ready, it stores the path and returns true, so the caller stops. Once ready, it
	 * clears any pending path and returns false so the caller goes on; for example,
	 * "more/upgrades" asked for before onResume is kept and replayed at resume.
	 */
	protected boolean needToWaitNavigateToPath(String path)
	{
		if (readyForNavigateToPath == false)
		{
			deferredNavigateToPathPath = path;
			return true;
		}
		
		deferredNavigateToPathPath = null;
		return false;
	}
	
	/**
	 * At this level only the deferral bookkeeping runs. When ready, the method returns without
	 * doing anything else.
	 */
	public void navigateToPath(String path)
	{
		boolean wait = needToWaitNavigateToPath(path);
		if (wait == true)
		{
			return;
		}
	}
	
	
	
	
	/**
	 * These overloads pass straight through to StringUtils, whether the string is looked up by
	 * resource id or by name, with or without key replacement.
	 */
	public String getResourceString(int resourceId, String key)
	{
		return StringUtils.getResourceString(resourceId, key);
	}
	
	public String getResourceString(int resourceId)
	{
		return StringUtils.getResourceString(resourceId);
	}
	
	protected String getResourceString(int resourceId, String key0, String replacement0)
	{
		return StringUtils.getResourceString(resourceId, key0, replacement0);
	}
	
	protected String getResourceString(int resourceId, String key0, long replacement0)
	{
		return StringUtils.getResourceString(resourceId, key0, replacement0);
	}
	
	protected String getResourceString(int resourceId, String[] keys, String[] replacements)
	{
		return StringUtils.getResourceString(resourceId, keys, replacements);
	}
	
	public String getResourceString(String name)
	{
		return StringUtils.getResourceString(name);
	}
	
	public String getResourceString(String name, String defaultValue)
	{
		return StringUtils.getResourceString(name, defaultValue);
	}
	
	public void setDefaultTitle(int title)
	{
		// Ids of 0 or below are taken to mean that no default title is wanted.
		if (title > 0)
		{
			setDefaultTitle(getResourceString(title));
		}
	}
	
	public void setDefaultTitle(String title)
	{
		// An explicit setTitle always ends up showing: if it comes first, the default is skipped
		// here; if it comes later, it overwrites the default.
		if (_title == null)
		{
			setTitle(title);
		}
	}
	
	public void setTitle(int title)
	{
		setTitle(getResourceString(title));
	}
	
	public void setTitle(String title)
	{
		// Passing null stores null, but updateTitle then skips, so the title already shown stays.
		_title = title;
		updateTitle();
	}
	
	public Object getData()
	{
		return _data;
	}
	
	public void setData(Object data)
	{
		_data = data;
	}
	
	public void useTour(boolean flag)
	{
		// These three calls register this fragment as a tour or stage client through the utils.
		// onDestroy calls each with false to release it.
		ITourClientUtils.useTour(this, flag);
	}
	
	public void useTodaysStage(boolean flag)
	{
		IStageClientUtils.useTodaysStage(this, flag);
	}
	
	public void useTodaysStageOrFirst(boolean flag)
	{
		IStageClientUtils.useTodaysStageOrFirst(this, flag);
	}
	
	public void setTour(Tour tour)
	{
		this.tour = tour;
	}
	
	public Tour getTour()
	{
		return tour;
	}
	
	public void setStage(Stage stage)
	{
		// Changing the stage refreshes the arrows, the stage name and the sponsor. The separate
		// tour field is left as it was.
		this.stage = stage;
		
		updateStageNavigationBar();
		updateSponsor();
	}
	
	
	public Stage getStage()
	{
		return stage;
	}
	
	
	public void showStageNavigationBar(boolean flag)
	{
		stageNavigationBarVisible = flag;
		if (stageNavigationBar != null)
		{
			int visibility = stageNavigationBarVisible ? View.VISIBLE : View.GONE;
			stageNavigationBar.setVisibility(visibility);
		}
	}
	
	/**
	 * For a stage at index 0 of a 21-stage tour, the previous arrow is disabled (0 is not above 0)
	 * and the next arrow is enabled (0 < 20). At index 20, next is disabled. The explicit alpha of
	 * .75/.25 replaces the 1.0/0.5 that setEnabled sets.
	 */
	protected void updateStageNavigationBar()
	{
		if (stageNameView != null)
		{
			stageNameView.setText(stage != null ? StringHelper.localizedStageName(stage) : "");
		}
		
		if (previousStageButton != null)
		{
			setEnabled(previousStageButton, (stage != null && stage.index > 0));
			previousStageButton.setAlpha((stage != null && stage.index > 0) ? .75f : .25f);
		}
		if (nextStageButton != null)
		{
			setEnabled(nextStageButton, (stage != null && stage.tour != null && stage.index < stage.tour.numStages - 1));
			nextStageButton.setAlpha((stage != null && stage.tour != null && stage.index < stage.tour.numStages - 1) ? .75f : .25f);
		}
	}
	
	/**
	 * Tolerates a null view, such as a layout without arrows. It dims a disabled view to half
	 * alpha.
	 */
	protected static void setEnabled(View view, Boolean flag)
	{
		if (view == null)
		{
			return;
		}
		
		view.setEnabled(flag);
		view.setAlpha(flag ? 1.0f : 0.5f);
	}
	
	protected void showPreviousStage()
	{
		// Uses the same condition that enables the arrow, so a click on a disabled arrow, or a
		// null stage or tour, changes nothing.
		if (stage != null && stage.tour != null && stage.index > 0)
		{
			setStage(stage.tour.getStageByIndex(stage.index-1));
		}
	}
	
	protected void showNextStage()
	{
		if (stage != null && stage.tour != null && stage.index < stage.tour.numStages - 1)
		{
			setStage(stage.tour.getStageByIndex(stage.index+1));
		}
	}
	
	
	protected void showToast(int resourceId)
	{
		showToast(getResourceString(resourceId));
	}
	
	protected void showToast(int resourceId, boolean longLength)
	{
		showToast(getResourceString(resourceId), longLength);
	}

	
	protected void showToast(String message)
	{
		showToast(message, true);
	}
	
	/**
	 * The message is only shown while the fragment is attached to an activity.
	 */
	protected void showToast(String message, boolean longLength)
	{
		if (getActivity() != null)
		{
			showToast(getActivity(), message, longLength);
		}
	}
	
	/**
	 * Resolves the string through the given context's resources, so the context must not be null.
	 */
	public static void showToast(Context context, int resourceId, boolean longLength)
	{
		String message = context.getResources().getString(resourceId);
		showToast(context, message, longLength);
	}
	
	public static void showToast(Context context, String message, boolean longLength)
	{
		// Shows the message through the application instance rather than the given context;
		// longLength is not passed on.
		BaseApplication.getInstance().showToast(message);
	}
	

	protected void showAlertOnce(int stringId, String defaultsKey)
	{
		showAlertOnce(getResourceString(stringId), defaultsKey);
	}
	
	protected void showAlertOnce(String string, String defaultsKey)
	{
		// A null or empty key means the alert is shown every time. Otherwise a key already stored
		// as true makes this return without showing anything.
		if (defaultsKey != null && defaultsKey.length() > 0)
		{
			boolean alreadyShown = UserDefaults.getInstance().getBoolean(defaultsKey, false);
			if (alreadyShown == true)
			{
				return;
			}
		}
		
		if (defaultsKey != null && defaultsKey.length() > 0)
		{
			// The key is marked as shown before showAlert runs. If the fragment is detached at
			// that moment, the alert is skipped and will still count as shown next time.
			UserDefaults.getInstance().setBoolean(defaultsKey, true);
		}
		
		showAlert(string);
	}
	
	protected void showAlert(int stringId)
	{
		showAlert(getResourceString(stringId));
	}

	
	protected void showAlert(String string)
	{
		// Like the toasts, the alert needs an attached activity and is silently skipped otherwise.
		if (getActivity() != null)
		{
			Alert.showAlert(getActivity(), string);
		}
	}
	
	protected void showYesNoAlert(String string, IEventListener listener)
	{
		if (getActivity() != null)
		{
			Alert.showYesNoAlert(getActivity(), string, listener);
		}
	}
	
	
	/**
	 * Empty hook for subclasses. It is called from onAttach, from callUpdateImageCacheDelegate and
	 * from updateListener.
	 */
	protected void update()
	{
	}
	
	/**
	 * Hook for the subclass's screen content. Returning null leaves only the wrapper layout.
	 */
	protected View onCreateContentView(LayoutInflater inflater,
		    ViewGroup container, Bundle savedInstanceState)
	{
		return null;
	}
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);

		// hostView may still be null at attach, so updateSponsor can do nothing here; onResume
		// repeats these refreshes.
		updateTitle();
		updateSponsor();
		updateSearchBar();
		update();
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onCreate()");
		}
		super.onCreate(savedInstanceState);
		
		// Keep the fragment when it's rotated
		setRetainInstance(true);
		
		// The null check keeps the listener from being registered twice. onDestroy removes it and
		// sets the field back to null.
		if (metricChangedHandler == null)
		{
			metricChangedHandler = new MetricChangedHandler();
			Tracker.getInstance().addEventListener("Tracker_MetricChanged", metricChangedHandler);
			
		}
		
		created = true;
		
	}
	
	/**
	 * Turns each "Tracker_MetricChanged" event from the Tracker into a call to the metricChanged
	 * hook.
	 */
	private class MetricChangedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			metricChanged();
			
		}
	}
	
	/**
	 * Empty hook that subclasses can use to react to Tracker metric changes.
	 */
	protected void metricChanged() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onCreateView()");
		}

		
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		hostView = inflater.inflate(root_layout, container, false);
		ViewGroup contentArea = (ViewGroup)hostView.findViewById(root_layout_content_id);
		
		contentView = onCreateContentView(inflater, contentArea, savedInstanceState);
		if (contentView != null)
		{
			// Content without layout params is given MATCH_PARENT in both directions; content that
			// has its own params keeps them.
			if (contentView.getLayoutParams() == null)
			{
				contentArea.addView(contentView, new ViewGroup.LayoutParams
					(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
					));
			}
			else
			{
				contentArea.addView(contentView);
			}
		}
		
		
		// A layout may lack the navigation bar or any of its parts, so each lookup here and each
		// later use is null-checked.
		stageNavigationBar = hostView.findViewById(R.id.stage_navigation_bar);
		showStageNavigationBar(stageNavigationBarVisible);
		
		previousStageButton = (ImageView)hostView.findViewById(R.id.stage_navigation_bar_left_arrow);
		if (previousStageButton != null)
		{
			previousStageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					showPreviousStage();
				}
			});
		}
		
		nextStageButton = (ImageView)hostView.findViewById(R.id.stage_navigation_bar_right_arrow);
		if (nextStageButton != null)
		{
			nextStageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					showNextStage();
				}
			});
		}
		
		stageNameView = (TextView)hostView.findViewById(R.id.stage_navigation_bar_stage_name);
		
		// Now that the views exist, this fills in the arrows and the stage name for a stage that
		// may have been set earlier.
		updateStageNavigationBar();
		
		return hostView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onStart()");
		}
		super.onStart();
	}

	@Override
	public void onResume()
	{
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onResume()");
		}
		
		super.onResume();
		
		// Registers for back-stack changes while resumed; onPause removes the listener.
		// reportPageView only schedules a task, so the analytics call comes later.
		updateTitle();
		updateSponsor();
		updateSearchBar();
		reportPageView();
		
		if (getFragmentManager() != null)
		{
			getFragmentManager().addOnBackStackChangedListener(this);
		}
		
		// Called once directly so that the app's go-back state matches this fragment right away,
		// without waiting for the next change.
		onBackStackChanged();
		
		// Done last, so that any deferred navigation runs only after title, sponsor, search and
		// listeners have been set up.
		reportReadyToNavigateToPath();
	}
	
	
	@Override
	public void onPause()
	{
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onPause()");
		}
		
		if (getFragmentManager() != null)
		{
			getFragmentManager().removeOnBackStackChangedListener(this);
		}
		
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// The search bar is hidden before the fragment stops, whether or not searching is enabled.
		hideSearchBar();
		
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onStop()");
		}
		
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onDestroyView()");
		}
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (sDebug)
		{
			LogUtils.log(getClass().getName() + ".onDestroy()");
		}
		
		// Undoes everything registered over the fragment's life: the metric listener, the tour and
		// stage usage, the data, the single update event and every listed update registration.
		if (metricChangedHandler != null)
		{
			Tracker.getInstance().removeEventListener("Tracker_MetricChanged", metricChangedHandler);
			metricChangedHandler = null;
		}
		
		useTour(false);
		useTodaysStage(false);
		useTodaysStageOrFirst(false);
		setData(null);
		setUpdateEvent(null, null);
		removeUpdateEvents();
		
		super.onDestroy();
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void onBackStackChanged()
	{
		// The stack handler decides if one is set. Otherwise going back is enabled when the
		// fragment manager's back stack is not empty; for example, a count of 0 disables it. With
		// neither, the state is left as it was.
		if (this.stackHandler != null)
		{
			BaseApplication.getInstance().setGoBackEnabled(this.stackHandler.canGoBack());
		}
		else if (getFragmentManager() != null)
		{
			BaseApplication.getInstance().setGoBackEnabled(getFragmentManager().getBackStackEntryCount() > 0);
		}
	}
	
	/**
	 * Applies the stored flag again so that the application's search listener points at this
	 * fragment after it attaches or resumes.
	 */
	private void updateSearchBar()
	{
		setSearchBarEnabled(mSearchBarEnabled);
	}
	
	/**
	 * True installs a listener that switches between showing and hiding the bar according to
	 * searchBarVisible. With the base searchBarVisible, which returns false, each event calls
	 * showSearchBar. False clears the application listener and hides the bar.
	 */
	protected void setSearchBarEnabled(boolean flag)
	{
		mSearchBarEnabled = flag;
		
		if (flag == true)
		{
			BaseApplication.getInstance().setSearchEventListener(new IEventListener() {
				
				@Override
				public void handleEvent(Event event)
				{
					if (searchBarVisible() == true)
					{
						hideSearchBar();
					}
					else
					{
						showSearchBar();
					}
				}
			});
		}
		else
		{
			BaseApplication.getInstance().setSearchEventListener(null);
			hideSearchBar();
		}
	}
	
	/**
	 * This and the empty show, hide and update methods below are hooks for subclasses that have a
	 * search bar.
	 */
	protected boolean searchBarVisible()
	{
		return false;
	}
	
	protected void showSearchBar()
	{
		
	}
	
	protected void setSearchHintText(String string)
	{
		mSearchHintText = string;
		updateSearchHintText();
	}
	
	/**
	 * Sets the image together with a callback and clears the text. setSearchMagicImageAndText does
	 * the reverse, so the two are exclusive.
	 */
	protected void setSearchMagicImageAndCallback(int image, IEventListener listener)
	{
		mSearchMagicImage = image;
		mSearchMagicListener = listener;
		mSearchMagicText = "";
		updateSearchMagicImageAndText();
	}
	
	protected void setSearchMagicImageAndText(int image, String string)
	{
		mSearchMagicImage = image;
		mSearchMagicText = string;
		mSearchMagicListener = null;
		updateSearchMagicImageAndText();
	}
	
	protected void updateSearchHintText()
	{
		
	}
	
	protected void updateSearchMagicImageAndText()
	{
		
	}
	
	protected void hideSearchBar()
	{
		
	}
	
	protected void updateTitle()
	{
		// Both the application title and the activity title are set. The activity title is set
		// only while attached.
		if (_title != null)
		{
			BaseApplication.getInstance().setTitle(_title);
			if (getActivity() != null)
			{
				getActivity().setTitle(_title);
			}
		}
	}
	
	/**
	 * Both setters refresh the sponsor view at once. That refresh only has an effect after
	 * onCreateView.
	 */
	protected void setShowSponsor(Boolean flag)
	{
		showSponsor = flag;
		updateSponsor();
	}
	
	
	protected void setPageName(String pageName)
	{
		this.pageName = pageName;
		updateSponsor();
	}
	
	
	/**
	 * Needs hostView and a presented-by view in the layout. On each call it pushes image, text and
	 * URL together, so any of them can become null.
	 */
	protected void updateSponsor()
	{
		if (hostView != null)
		{
			PresentedByView presentedByView = (PresentedByView)hostView.findViewById(R.id.sponsored_fragment_layout_presented_by_view);
			if (presentedByView != null)
			{
				presentedByView.setSponsorImage(getSponsorImage(presentedByView));
				presentedByView.setPresentedByText(getSponsorText());
				presentedByView.setSponsorURL(getSponsorURL());
			}
		}
	}
	
	/**
	 * Returns null when the sponsor is hidden or no page name is set. The view is passed to the
	 * helper as the drawable client.
	 */
	protected Drawable getSponsorImage(IDrawableClient client)
	{
		if (showSponsor == false)
		{
			return null;
		}
		
		if (pageName != null && pageName.length() > 0)
		{
			return SponsorHelper.sponsorImageForPage(pageName, client);
		}

		return null;
	}

	protected String getSponsorURL()
	{
		if (showSponsor == false)
		{
			return null;
		}

		if (pageName != null && pageName.length() > 0)
		{
			return SponsorHelper.sponsorURLForPage(pageName);
		}

		return null;
	}
	
	/**
	 * Priority goes to the explicit text, then the resource id, then a string resource named after
	 * the page. For example, page name "stages" looks up "stages_presented_by". An empty result
	 * counts as none.
	 */
	protected String getSponsorText()
	{
		if (presentedByText != null)
		{
			return presentedByText;
		}
		
		if (presentedByTextId > 0)
		{
			return getResourceString(presentedByTextId);
		}
		
		if (pageName != null && pageName.length() > 0)
		{
			String text = ResourceUtils.getResourceString(pageName + "_presented_by");
			if (text != null && text.length() > 0)
			{
				return text;
			}
		}
		
		
		return null;
	}
	
	public void setStackHandler(IStackHandler stackHandler)
	{
		this.stackHandler = stackHandler;
	}
	
	public void pushFragment(Fragment fragment)
	{
		// The pushed fragment is given the same stack handler, so its own pushes land on the same
		// stack.
		if (this.stackHandler != null)
		{
			if (IStackHandlerClient.class.isInstance(fragment))
			{
				IStackHandlerClient fc = (IStackHandlerClient)fragment;
				fc.setStackHandler(this.stackHandler);
			}
			this.stackHandler.pushFragment(fragment);
			
		}	
		else
		{
			if (BaseFragment.class.isInstance(fragment))
			{
				((BaseFragment)fragment).fragment_container = this.fragment_container;
			}
			// The back-stack entry is named by the pushed fragment's page view name at push time;
			// reportPageView later reads these names to build the page hierarchy. Fragments that
			// are not BaseFragments get a null name.
			String pageName = BaseFragment.class.isInstance(fragment) ? ((BaseFragment)fragment).getPageViewName() : null;
			
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(fragment_container, fragment);
			fragmentTransaction.addToBackStack(pageName);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Without a stack handler, it tries the two activity types in turn; a failed cast or a null
	 * activity is caught and the next type is tried. If neither matches, nothing is popped.
	 */
	public void popFragment()
	{
		if (this.stackHandler != null)
		{
			this.stackHandler.popFragment();
		}	
		else
		{
			try
			{
				BaseTabActivity activity = (BaseTabActivity)getActivity();
				activity.popFragment();
				return;
			}
			catch (Exception e)
			{
				
			}

			try
			{
				BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
				activity.popFragment();
				return;
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * One shared instance (updateListener) serves both update mechanisms, so removeEventListener
	 * can find the same object that was added.
	 */
	private class UpdateListener implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			update();
		}
	}
	
	/**
	 * These are parallel lists: entry i of updateObjects belongs with entry i of updateEvents, so
	 * they are always added and removed together.
	 */
	protected ArrayList<EventDispatcher> updateObjects = new ArrayList<EventDispatcher>();
	protected ArrayList<String> updateEvents = new ArrayList<String>();
	
	public void addUpdateEvent(EventDispatcher object, String event)
	{
		// Nothing prevents duplicates: adding the same pair twice registers it twice and adds two
		// list entries.
		object.addEventListener(event, updateListener);
		this.updateObjects.add(object);
		this.updateEvents.add(event);
	}
	
	/**
	 * Removes only the first list entry that matches. The object is compared by identity and the
	 * event with equals, with null events matching only null.
	 */
	public void removeUpdateEvent(EventDispatcher object, String event)
	{
		object.removeEventListener(event, updateListener);
		for (int i=0; i<updateObjects.size(); ++i)
		{
			if (updateObjects.get(i) == object && (event == null ? updateEvents.get(i) == null : event.equals(updateEvents.get(i))))
			{
				this.updateObjects.remove(i);
				this.updateEvents.remove(i);
				break;
			}
		}
	}
	
	public void removeUpdateEvents()
	{
		for (int i=0; i<updateObjects.size(); ++i)
		{
			updateObjects.get(i).removeEventListener(updateEvents.get(i), updateListener);
		}
		
		updateObjects.clear();
		updateEvents.clear();
	}
	
	private IEventListener updateListener = new UpdateListener();
	
	/**
	 * Replaces the previous pair, detaching from the old dispatcher first. Passing a null object
	 * leaves no update event registered.
	 */
	public void setUpdateEvent(EventDispatcher object, String event)
	{
		if (this.updateObject != null)
		{
			this.updateObject.removeEventListener(updateEvent, updateListener);
		}
		this.updateObject = object;
		this.updateEvent = event;
		
		if (object != null)
		{
			object.addEventListener(event, updateListener);
		}
	}
	
	/**
	 * Converts a value to pixels by screen density; for example, 10 at density 2.0 gives 20. If
	 * the density lookup throws, the value is returned unscaled.
	 */
	protected float scale(float value)
	{
		try
		{
			return value * ResourceUtils.getDensity();
		}
		catch (Exception e)
		{
			
		}
		
		return value;
	}
	
	protected int scaleInt(float value)
	{
		try
		{
			// The cast truncates; for example, 10.5 at density 1.5 gives 15.75, which becomes 15.
			return (int)(value * ResourceUtils.getDensity());
		}
		catch (Exception e)
		{
			
		}
		
		return (int)value;
	}
	
	public String getPageViewName()
	{
		if (this.pageViewNameOverride != null)
		{
			return this.pageViewNameOverride;
		}
		
		if (this._title != null)
		{
			return this._title;
		}
		
		return this.baseName;
	}
	
	protected void reportPageView()
	{
		// the page view is reported after a short delay
		TaskUtils.ITask task = new TaskUtils.ITask() {
			
			@Override
			public void run() {
				// The name is read when the task runs, not when it is scheduled, so a title set
				// within the delay is used. A null or empty name means nothing is reported.
				String pageName = getPageViewName();
				if (pageName != null && pageName.length() > 0)
				{
					if (stackHandler == null && getFragmentManager() != null)
					{
						// add parent (grand parent, ...) pages to page hierarchy
						int index = getFragmentManager().getBackStackEntryCount() - 2;
						while (index >= 0)
						{
							FragmentManager.BackStackEntry backStackEntry = getFragmentManager().getBackStackEntryAt(index);
							String parentPageName = backStackEntry.getName();
							if (parentPageName != null && parentPageName.length() > 0)
							{
								pageName = parentPageName + "|||" + pageName;
							}
							--index;
						}
					}
					
					// add the activity's root page to page hierarchy
					BaseFragmentActivity baseFragmentActivity = null;
					Activity activity = getActivity();
					if (activity != null && BaseFragmentActivity.class.isInstance(activity))
					{
						baseFragmentActivity = (BaseFragmentActivity)activity;
						
						Fragment fragment = baseFragmentActivity.fragment;
						// The activity's root fragment is prepended unless it is this fragment,
						// for example "Home|||A|||B|||C".
						if (BaseFragment.class.isInstance(fragment) && fragment != BaseFragment.this)
						{
							BaseFragment baseFragment = (BaseFragment)fragment;
							String parentPageName = baseFragment.getPageViewName();
							if (parentPageName != null && parentPageName.length() > 0)
							{
								pageName = parentPageName + "|||" + pageName;
							}
						}
					}
					// add "live" to page hierarchy if we're in "live"
					else if (activity != null && LiveTabActivity.class.isInstance(activity))
					{
						pageName = "Live" + "|||" + pageName;
					}
					
					reportPageView(pageName);
				}
			}
		};
		// Runs on the main thread after 250 ms.
		TaskUtils.runTaskInMainThread(task, 250L);
	}
	
	/**
	 * Single exit point to Analytics, which subclasses can override to change what is reported.
	 */
	protected void reportPageView(String pageName)
	{
		Analytics.reportPageView(pageName);
	}
	
	
	
	protected CharSequence addRiderLinksToText(String text)
	{
		return addRiderLinksToText(text, this);
	}
	
    /**
     * Returns null when there is no current tour or when the text names no rider and no team, so
     * callers must fall back to the plain text. The first two loops only detect a match; the later
     * loops place a span on every occurrence found.
     */
    public static CharSequence addRiderLinksToText(String text, BaseFragment owner)
    {
    	ArrayList<Rider> riders;
    	ArrayList<Team> teams;
    	boolean hasRiderName;
    	boolean hasTeamNameOrCode;
    	SpannableStringBuilder builder;
		int startIndex;
    	
    	if (Tracker.getInstance().tour == null)
    	{
    		return null;
    	}
    	
    	// does text contain a rider full name?
    	riders = new ArrayList<Rider>();
    	// The rider and team collections are copied into local lists before being looped over.
    	riders.addAll(Tracker.getInstance().tour.riders);
		hasRiderName = false;
    	for (Rider rider : riders)
    	{
    		if (text.indexOf(rider.fullName) >= 0)
    		{
    			hasRiderName = true;
    			break;
    		}
    	}
    	
    	// does text contain a team name or code?
    	teams = new ArrayList<Team>();
    	teams.addAll(Tracker.getInstance().tour.teams);
    	hasTeamNameOrCode = false;
    	for (Team team : teams)
    	{
    		if (text.indexOf(team.name) >= 0 || text.indexOf(team.code) >= 0)
    		{
    			hasTeamNameOrCode = true;
    			break;
    		}
    	}

    	// if no rider names and no team names, we don't need to construct links
    	if (hasRiderName == false && hasTeamNameOrCode == false)
    	{
    		return null;
    	}
    	
    	// we found at least one rider name or a at least one team name or code; let's construct links
    	builder = new SpannableStringBuilder();
		builder.append(text);

		
		// add rider links
		if (hasRiderName == true)
		{
	    	for (Rider rider : riders)
	    	{
        		startIndex = 0;
        		
	    		startIndex = text.indexOf(rider.fullName, startIndex);
	    		while (startIndex >= 0)
	    		{
	    			builder.setSpan(new RiderClickableSpan(rider, owner), startIndex, startIndex + rider.fullName.length(), 0);
	    			// Searching resumes at the end of the match so the same occurrence is not
	    			// found again. A team code inside a rider's name also gets a team span over
	    			// the same characters.
	    			startIndex = text.indexOf(rider.fullName, startIndex + rider.fullName.length());
	    		}
	    	}
		}
		
		// add team links
		if (hasTeamNameOrCode == true)
		{
	    	for (Team team : teams)
	    	{
        		startIndex = 0;
        		
	    		startIndex = text.indexOf(team.name, startIndex);
	    		while (startIndex >= 0)
	    		{
	    			builder.setSpan(new TeamClickableSpan(team, owner), startIndex, startIndex + team.name.length(), 0);
	    			startIndex = text.indexOf(team.name, startIndex + team.name.length());
	    		}
	        	
        		startIndex = 0;
        		
	    		startIndex = text.indexOf(team.code, startIndex);
	    		while (startIndex >= 0)
	    		{
	    			// Team names and team codes are searched separately, so "name (code)" gets two
	    			// spans that both open the same team.
	    			builder.setSpan(new TeamClickableSpan(team, owner), startIndex, startIndex + team.code.length(), 0);
	    			startIndex = text.indexOf(team.code, startIndex + team.code.length());
	    		}
	    	}
		}
		
		return builder;
    }
    
    /**
     * Links only the first occurrence of each tour's name and skips the current tour by id, so it
     * needs a current tour in Tracker. The builder is created lazily, so the result is null when
     * nothing matches.
     */
    public static CharSequence addTourLinksToText(String text, BaseFragment owner)
    {
    	SpannableStringBuilder builder;
		int startIndex;
    	
    	// populate tour information
    	ArrayList<Tour> tours = new ArrayList<Tour>();
    	tours.addAll(Tracker.getInstance().toursOldToNew);
    	builder = null;
    	for (Tour tour : tours)
    	{
        	if (tour.tour_id == Tracker.getInstance().tour.tour_id)
        	{
        		continue;
        	}
        	
			startIndex = 0;
			startIndex = text.indexOf(tour.name, 0);
	    	
			if (startIndex >= 0)
			{
				if (builder == null)
				{
					builder = new SpannableStringBuilder();
					builder.append(text);
				}
				
		        builder.setSpan(new TourClickableSpan(tour, owner), startIndex, startIndex + tour.name.length(), 0);
			}
    	}

    	return builder;
    }
    
    
    public static CharSequence addNextTourAndUpgradeLinkToText(String text, BaseFragment owner)
    {
    	SpannableStringBuilder builder;
		String str;
		int startIndex;
		int beforeEndIndex;
		String tourName;
		
    	builder = null;
		
    	// ¶ marks where to start looking for the next tour's name; the marker itself is removed
    	beforeEndIndex = text.indexOf("¶");
    	if (beforeEndIndex >= 0)
    	{
    		// For example, "Next: ¶Tour X" has the marker at index 6. The text becomes "Next: Tour
    		// X", and the search below starts at 6 and finds the name there.
    		text = text.substring(0, beforeEndIndex) + text.substring(beforeEndIndex + 1);
    		
        	Tour tour = Tracker.getInstance().getNextTour();
        	if (tour != null)
        	{
        		tourName = tour.name;
        		
 				// Searching starts where the marker was, so a copy of the tour name before it is
 				// not linked.
 				startIndex = text.indexOf(tourName, beforeEndIndex);
                if (startIndex >= 0)
                {
    				builder = new SpannableStringBuilder();
    				builder.append(text);
    				
    				builder.setSpan(new TourClickableSpan(tour, owner), startIndex, startIndex + tourName.length(), 0);
                }
        	}
    	}
		
    	// Reading a string from the fragment's resources requires the owner to be attached. The
    	// upgrades link is searched for even without a marker, and is added to the same builder
    	// when one exists.
    	str = owner.getString(R.string.more_page_upgrades);
       	
	    startIndex = 0;
	    startIndex = text.indexOf(str, 0);
	    if (startIndex >= 0)
	    {
	    	
			if (builder == null)
			{
				builder = new SpannableStringBuilder();
				builder.append(text);
			}
			
	        builder.setSpan(new UpgradesClickableSpan(owner), startIndex, startIndex + str.length(), 0);
	    }
	    
    	// Null when neither the next tour nor the upgrades text was linked.
    	return builder;
    }
    
    
    // ======================================================
    // Classes
    // ======================================================
    
    static class InstagramClickableSpan extends WebClickableSpan
    {
    	/**
    	 * Builds a profile URL from the handle and leaves the click handling to WebClickableSpan;
    	 * TwitterClickableSpan below does the same.
    	 */
    	InstagramClickableSpan(String instagramName, BaseFragment owner)
    	{
    		super("https://www.instagram.com/" + instagramName, owner);
    	}
    	
    }
    
    static class TwitterClickableSpan extends WebClickableSpan
    {
    	TwitterClickableSpan(String twitterName, BaseFragment owner)
    	{
    		super("https://twitter.com/" + twitterName, owner);
    	}
    	
    }
    
    static class WebClickableSpan extends ClickableSpan
    {
    	BaseFragment owner;
    	String url;
    	
    	WebClickableSpan(String url, BaseFragment owner)
    	{
    		this.url = url;
    		this.owner = owner;
    	}
    	
        public void onClick(View widget) {
        	widget.playSoundEffect(SoundEffectConstants.CLICK);
        	
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	if (this.url.startsWith("http") == false)
        	{
        		this.url = "https://" + this.url;
        	}
        	intent.setData(Uri.parse(this.url));
        	owner.getContext().startActivity(intent);
        }
        
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // The link color and the underline setting come from resources. The tour, upgrade,
            // rider and team spans below use the same two resources.
            ds.setColor(owner.getResources().getColor(R.color.rider_link_color));
            ds.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
        }
    }
    
    
    
    // ======================================================
    // Classes
    // ======================================================
    
    static class TourClickableSpan extends ClickableSpan
    {
    	Tour tour;
    	BaseFragment owner;
    	
    	TourClickableSpan(Tour tour, BaseFragment owner)
    	{
    		this.tour = tour;
    		this.owner = owner;
    	}
    	
        public void onClick(View widget) {
        	widget.playSoundEffect(SoundEffectConstants.CLICK);
        	// The tour name replaces "$TOUR$" in the confirmation text. Only a Yes answer asks the
        	// Tracker to load the tour by id.
        	String message = StringUtils.getResourceString(R.string.load_tour_confirmation, "$TOUR$", tour.name);
        	Alert.showYesNoAlert(owner.getActivity(), message, new IEventListener() {
				
				@Override
				public void handleEvent(Event event) {
					if (event.type.equals(Alert.YesClicked))
					{
						Tracker.getInstance().requestTourLoad(tour.tour_id);
					}
				}
			});
        }
        
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(owner.getResources().getColor(R.color.rider_link_color));
            ds.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
        }
    }
    
    static class UpgradesClickableSpan extends ClickableSpan
    {
    	BaseFragment owner;
    	
    	UpgradesClickableSpan(BaseFragment owner)
    	{
    		this.owner = owner;
    	}
    	
        public void onClick(View widget) {
        	widget.playSoundEffect(SoundEffectConstants.CLICK);
        	
        	// Goes through the application's path navigation rather than the owner's fragment
        	// stack.
        	BaseApplication.getInstance().navigateToPath("more/upgrades");
        }
        
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(owner.getResources().getColor(R.color.rider_link_color));
            ds.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
        }
    }
    
    
    
    // ======================================================
    // Classes
    // ======================================================
    
    static class RiderClickableSpan extends ClickableSpan
    {
    	Rider rider;
    	BaseFragment owner;
    	
    	RiderClickableSpan(Rider rider, BaseFragment owner)
    	{
    		this.rider = rider;
    		this.owner = owner;
    	}
    	
        public void onClick(View widget) {
        	widget.playSoundEffect(SoundEffectConstants.CLICK);
        	// The rider becomes the new fragment's data. Pushing through the owner uses its stack
        	// handler or container, exactly like pushFragment.
        	RiderFragment fragment = new RiderFragment();
        	fragment.setData(rider);
            owner.pushFragment(fragment);
        }
        
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(owner.getResources().getColor(R.color.rider_link_color));
            ds.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
        }
    }
    
    
    // ======================================================
    // Classes
    // ======================================================
    
    static class TeamClickableSpan extends ClickableSpan
    {
    	Team team;
    	BaseFragment owner;
    	
    	TeamClickableSpan(Team team, BaseFragment owner)
    	{
    		this.team = team;
    		this.owner = owner;
    	}
    	
        public void onClick(View widget) {
        	widget.playSoundEffect(SoundEffectConstants.CLICK);
        	// The same flow as RiderClickableSpan, with the team as the data of a TeamFragment.
        	TeamFragment fragment = new TeamFragment();
        	fragment.setData(team);
            owner.pushFragment(fragment);
        }

        
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(owner.getResources().getColor(R.color.rider_link_color));
            ds.setUnderlineText(owner.getResources().getBoolean(R.bool.underline_rider_links));
        }
    }
	
}
