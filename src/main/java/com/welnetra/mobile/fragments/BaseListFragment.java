/*
 * Builds a list screen in code (a progress spinner, a search bar, an empty-message text and a
 * ListView) and turns row taps into navigation: opening a URL in the browser, running a task,
 * starting an activity or pushing a detail fragment. Items gathered with addItem become a
 * BaseArrayAdapter on doneAddingItems, and setListAdapter copies the fragment's settings onto that
 * adapter, reveals the list, replays any deferred path navigation and scrolls to a requested
 * index. View fields are bound lazily by ensureList once onCreateContentView has run, so list
 * accessors need the view to exist first. Path navigation matches the head of a path against each
 * item's navigation tag and stores the path for later while the view or adapter is not ready.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.SearchBarView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class BaseListFragment extends BaseFragment implements
    INavigateToPathHandler {

	/**
	 * Last fallback for the detail class: onListItemClick resolves it with Class.forName only when
	 * the item and both class fields give no class.
	 */
	public String detailClassName;
	/**
	 * Fallback detail class for rows whose item sets none; setListAdapter also copies it onto
	 * every BaseArrayAdapter.
	 */
	public Class<?> detailClass;

	/**
	 * Fallback update event name; it and detailUpdateObject reach a detail fragment only when both
	 * resolve to non-null and the fragment is a newly created BaseFragment.
	 */
	public String detailUpdateEvent;
	public EventDispatcher detailUpdateObject;

	/**
	 * When true, onListItemClick returns at once, so neither taps nor path navigation open
	 * anything.
	 */
	public boolean disableClicks;
	
	/**
	 * When an item has no detailTitle, true gives the detail fragment the item's title and false
	 * leaves the title unset.
	 */
	public boolean useItemTitleAsDetailTitle = true; 
	/**
	 * Copied onto each BaseArrayAdapter in setListAdapter.
	 */
	public boolean allViewsAreSameType = true; 

    @Override
    protected boolean needToWaitNavigateToPath(String path) {
        // While the view or readiness is missing, the path is stored and true is returned so the
        // caller stops; tryDeferredNavigateToPath can replay it later.
        if (getView() == null) {
            this.deferredNavigateToPathPath = path;
            return true;
        }

        if (!readyForNavigateToPath) {
            this.deferredNavigateToPathPath = path;
            return true;
        }

        // Clearing the stored path here stops an already handled path from being replayed on the
        // next adapter change.
        this.deferredNavigateToPathPath = null;
        return false;
    }

    @Override
    public void navigateToPath(String path) {
        if (needToWaitNavigateToPath(path)) {
            LogUtils.log("Deferring: " + path);
            return;
        }

        LogUtils.log("Trying: " + path);

        // Only the head is matched in this list; the tail is passed on to the opened detail. For
        // example, a head of "news" matches an item tagged "NEWS", and the first match wins.
        String head = StringUtils.navigateToPathHead(path);
        // With a null head or an adapter that is not a BaseArrayAdapter, nothing happens and
        // nothing is stored for later.
        if (head != null && getListAdapter() instanceof BaseArrayAdapter) {
            BaseArrayAdapter adapter = (BaseArrayAdapter) getListAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                String navigationTag = adapter.getNavigationTag(adapter.getItem(i));
                if (navigationTag != null && navigationTag.equalsIgnoreCase(head)) {
                    LogUtils.log("Found: " + path);
                    // A synthetic click: null view and id 0 are safe because onListItemClick reads
                    // only the list, position and path.
                    onListItemClick(getListView(), null, i, 0L,
                            StringUtils.navigateToPathTail(path));
                    return;
                }
            }

            // Not in the list yet; try again once the adapter changes
            this.deferredNavigateToPathPath = path;
            LogUtils.log("Deferring: " + path);
        }
    }
	
	public void addItem(int resCaption, String url,  
	        String icon, int badge, Class<?> detailClass, Object detailData,
	        String detailTitle) {
		// Resolves the string resource and delegates; the item stays invisible until
		// doneAddingItems builds an adapter.
		addItem(this.getResourceString(resCaption), url, icon, badge, detailClass, detailData, 
				detailTitle);
	}
	
	public void addItem(String caption, String detailExternalURL,  
	        String icon,  int badge, Class<?> detailClass, Object detailData,
	        String detailTitle) {
	    
        // The item list is created on first use, so items stays null until the first addItem.
        if (items == null) {
            items = new ArrayList<BaseArrayAdapterItem>();
	    }

		BaseArrayAdapterItem item =  
		        new BaseArrayAdapterItem (caption, detailExternalURL, icon, 
		        		badge, detailClass, detailData, detailTitle);
		items.add(item);
	}
	
    public void addItem(String caption, String detailExternalURL,  
            String icon,  int badge, Class<?> detailClass, Object detailData,
            String detailTitle, String navigationTag) {
        
        if (items == null) {
            items = new ArrayList<BaseArrayAdapterItem>();
        }

        BaseArrayAdapterItem item =  
                new BaseArrayAdapterItem (caption, detailExternalURL, icon, 
                        badge, detailClass, detailData, detailTitle);
        // The tag is what navigateToPath compares against a path head.
        item.navigationTag = navigationTag;
        items.add(item);
    }
    
    public void removeAllItems() {
	    // No-op when nothing was ever added; otherwise the adapter is detached as well, so the
	    // next doneAddingItems counts as a first attachment and reveals the list.
	    if (items != null) {
	    	items.clear();
	        this.setListAdapter(null);
	    }
	}
    
    public void doneAddingItems() {
	    // Without an attached activity there is no context for the adapter, so the call silently
	    // does nothing.
	    if (getActivity() == null) {
	        return;
	    }

	    if (items != null) {
	    	setListAdapter(new BaseArrayAdapter(getActivity(), 
	        		items));
	    }
   }

	@Override
	public void onDestroy() {
		// In the normal lifecycle onDestroyView has already cleared mList, so this mainly drops
		// the held adapter reference.
		this.setListAdapter(null);
		super.onDestroy();
	}

    /**
     * Decision order: disableClicks, the item's own URL, the adapter's URL for the row, the item's
     * task, then a detail activity or fragment. Any exception, such as ClassNotFoundException or a
     * failed newInstance, is caught below and only logged.
     */
    public void onListItemClick(ListView l, View v, int position, long id, 
                                String path) {
        if (disableClicks) {
            return;
        }

		try {
			
			BaseArrayAdapterItem item = null;
			Object rowObject = l.getItemAtPosition(position);
	
			// item is set only when the row is a BaseArrayAdapterItem; other row objects still
			// flow through the adapter and fallback fields.
			if (BaseArrayAdapterItem.class.isInstance(rowObject)) {
				item = (BaseArrayAdapterItem)rowObject;
			}
	
			BaseArrayAdapter adapter = null;
			if (BaseArrayAdapter.class.isInstance(this.mAdapter)) {
				adapter = (BaseArrayAdapter)this.mAdapter;
			}
			
			if (item != null) {
				String url = item.detailExternalURL;
				// An empty string counts as no URL, so the click falls through to the next option.
				if (url != null && url.length() > 0) {
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
					launchBrowser.setData(Uri.parse(item.detailExternalURL));
					this.getContext().startActivity(launchBrowser);
					return;
				}
			}
			
			if (adapter != null) {
				// The adapter is asked for every row object, covering rows that are not
				// BaseArrayAdapterItem.
				String url = adapter.getExternalURL(rowObject);
				if (url != null && url.length() > 0) {
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
					launchBrowser.setData(Uri.parse(url));
					this.getContext().startActivity(launchBrowser);
					return;
				}
			}
			
			// A task replaces navigation entirely; no class or fragment is looked at.
			if (item != null && item.detailTask != null) {
				TaskUtils.runTaskInMainThread(item.detailTask);
				
			} else {
				
				// Precedence is item.detailClass, this.detailClass, item.detailClassName, then
				// this.detailClassName. For example, an item with only a class name under a
				// fragment whose detailClass is set opens detailClass, because names are read only
				// when both class fields are null.
				Class<?> detailClass = null;
				if (item != null) {
					detailClass = item.detailClass;
				}
				if (detailClass == null) {
					detailClass = this.detailClass;
				}
		
				if (detailClass == null) {
					String detailClassName = null;
					if (item != null) {
						detailClassName = item.detailClassName;
					}
					if (detailClassName == null) {
						detailClassName = this.detailClassName;
					}
					if (detailClassName != null) {
						detailClass = Class.forName(detailClassName);
					}
				}
		
				Fragment fragment = null;
				if (item != null) {
					fragment = item.detailFragment;
				}
				
				// With neither a class nor a preset fragment the tap does nothing.
				if (detailClass != null || fragment != null) {
							
					// Activity classes are launched by Intent with the path as the "path" extra; a
					// preset item.detailFragment is ignored on this branch.
					if (detailClass != null && Activity.class.isAssignableFrom(detailClass)) {
		
						Intent intent = new Intent(getActivity().getApplicationContext(), 
								detailClass);
		
						if (path != null) {
							intent.putExtra("path", path);
						}
						
						getActivity().startActivity(intent);
		
					} else {
						
						if (fragment == null) {
							// The cache is keyed by class; detailClass cannot be null here because
							// a null fragment means the class test above passed with a class.
							fragment = cachedFragments.get(detailClass);
						}
						
						// Only a newly created fragment gets its data, title and update event
						if (fragment == null) {
							// Needs an accessible no-argument constructor, and a non-Fragment
							// class fails the cast; both end in the catch below.
							fragment = (Fragment)detailClass.newInstance();
							// Only items that ask for caching are stored, and a cached fragment is
							// later reused with none of the setup below.
							if (item != null && item.cacheFragment) {
								cachedFragments.put(detailClass, fragment);
							}
		
							if (IDataClient.class.isInstance(fragment)) {
								// The row object is the data only for rows that are not
								// BaseArrayAdapterItem; for items, item.detailData is used even
								// when null, in which case setData is skipped.
								Object detailData = rowObject;
								if (item != null) {
									detailData = item.detailData;
								}
		
								if (detailData != null) {  
									((IDataClient)fragment)
										.setData(detailData);
								}
							}
		
							if (ITitleClient.class.isInstance(fragment)) {
								// For rows that are not BaseArrayAdapterItem the title stays null,
								// so setTitle is never called.
								String detailTitle = null;
								if (item != null) {
									detailTitle = item.detailTitle;
									if (detailTitle == null) {
										if (this.useItemTitleAsDetailTitle) {
											detailTitle = item.title;
										} else {
											detailTitle = null;
										}
									}
								}
		
								if (detailTitle != null) { 
									((ITitleClient)fragment)
										.setTitle(detailTitle);
								}
							}
		
							EventDispatcher detailUpdateObject = null;
							if (item != null) {
								detailUpdateObject = item.detailUpdateObject;
							}
							if (detailUpdateObject == null) {
								detailUpdateObject = this.detailUpdateObject;
							}
		
							String detailUpdateEvent = null;
							if (item != null) {
								detailUpdateEvent = item.detailUpdateEvent;
							}
							if (detailUpdateEvent == null) {
								detailUpdateEvent = this.detailUpdateEvent;
							}
		
							if (BaseFragment.class.isInstance(fragment) &&
									detailUpdateObject != null && detailUpdateEvent!= null) { 
								((BaseFragment)fragment)
									.setUpdateEvent(detailUpdateObject, detailUpdateEvent);
							}
						}

						// The path goes to the pushed fragment only after pushing; a
						// BaseListFragment child stores it until its own view and adapter are
						// ready.
						this.pushFragment(fragment);
					
						if (path != null && fragment instanceof INavigateToPathHandler) {
						    ((INavigateToPathHandler)fragment).navigateToPath(path);
						}
					}
				}
			} 
			
		} catch (Exception e) {
			LogUtils.log(e.toString());
		}
	}	

	public void refreshListUsingSameAdapter() {
		try {
			// Tells the current adapter its data changed so the list redraws; any exception is
			// ignored.
			if (this.mAdapter != null && this.mAdapter instanceof BaseAdapter) {
				((BaseAdapter)this.mAdapter).notifyDataSetChanged();
			}
		} catch (Exception e) {	
		}
	}

    protected Boolean shouldIgnoreClicks(int position) {
        // Only a BaseArrayAdapter can veto a tap; any other adapter never ignores clicks.
        if (BaseArrayAdapter.class.isInstance(this.mAdapter)) {
            if (((BaseArrayAdapter)this.mAdapter).shouldIgnoreClicks(this.mAdapter.getItem(position))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * View ids assigned in onCreateContentView and looked up again by ensureList with
     * findViewById.
     */
    static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	
    static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;

    static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
    
    static final int INTERNAL_MESSAGE_ID = 0x00ff0004;
    
    /**
     * Filled by addItem and wrapped into an adapter by doneAddingItems; null until the first add.
     */
    protected ArrayList<BaseArrayAdapterItem> items = null;
    /**
     * Detail fragments reused per class for items with cacheFragment set; a Hashtable rejects null
     * keys and values.
     */
    private Map<Class,Fragment> cachedFragments = new Hashtable<Class,Fragment>();

    protected boolean reverseOrder = false;
    /**
     * True while the search text is non-empty; set by the search bar's text listener.
     */
    protected boolean searchIsActive = false;
    /**
     * Drives the search bar's visibility in updateSearchViews.
     */
    protected boolean showSearchBar = false;
    /**
     * Created in onCreateContentView; while null, every search setter below is a no-op.
     */
    SearchBarView mSearchView;
    /**
     * Applied to the current BaseArrayAdapter now and to later adapters through setListAdapter.
     */
    public void setReverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
        
        if (this.mAdapter != null) {
            if (BaseArrayAdapter.class.isInstance(this.mAdapter)) {
                ((BaseArrayAdapter)this.mAdapter).reverseOrder 
                    = this.reverseOrder;
            }
        }
    }
    
    public boolean getSearchIsActive() {
        return this.searchIsActive;
    }

    protected void setSearchHiddenText(String hiddenText) {
        if (mSearchView == null) {
            return;
        }

        mSearchView.setHiddenText(hiddenText);
    }
    
    protected void setSearchText(String text) {
        if (mSearchView == null) {
            return;
        }

        mSearchView.setText(text);
    }

    /*
     * Hint Text
     */
    
    @Override
    protected void updateSearchHintText() {
        // Before the view exists the hint is only kept by the base class; onCreateContentView
        // calls this again to apply it.
        if (mSearchView == null) {
            return;
        }

        mSearchView.setHint(this.mSearchHintText);
    }

    /*
     * Magic Image and Text
     */
    @Override
    protected void updateSearchMagicImageAndText() {
        if (mSearchView == null) {
            return;
        }

        // A callback listener takes priority over plain magic text.
        if (mSearchMagicListener != null) {
            mSearchView.setSearchMagicImageAndCallback(
                mSearchMagicImage, 
                mSearchMagicListener);
            
        } else {
            mSearchView.setMagicImageAndText(mSearchMagicImage, 
                    mSearchMagicText);
        }
    }

    @Override
    protected boolean searchBarVisible() {
        return this.showSearchBar;
    }

    @Override
    protected void showSearchBar() {
        // A request made before the view exists is dropped, as the flag is not changed either.
        if (mSearchView == null) {
            return;
        }
        
        showSearchBarInternal(true);
    }

    @Override
    protected void hideSearchBar() {
        if (mSearchView == null) {
            return;
        }

        // Clears the query so a hidden bar leaves no old text behind.
        mSearchView.setText("");

        showSearchBarInternal(false);
    }

    private void showSearchBarInternal(boolean shown) {
        this.showSearchBar = shown;

        updateSearchViews();
    }
    
    private void updateSearchViews() {

        if (mSearchView == null) {
            return;
        }

        mSearchView.setVisibility(this.showSearchBar ? View.VISIBLE : View.GONE);
    }
    

    @Override
    public View onCreateContentView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Hierarchy: a root FrameLayout holds the progress container (hidden at first) and the
        // list container, which holds the centred empty text and a vertical layout with the search
        // bar above the ListView.
        final FragmentActivity context = getActivity();

        FrameLayout root = new FrameLayout(context);

        // ------------------------------------------------------------------

        LinearLayout pframe = new LinearLayout(context);
        pframe.setId(INTERNAL_PROGRESS_CONTAINER_ID);
        pframe.setOrientation(LinearLayout.VERTICAL);
        pframe.setVisibility(View.GONE);
        pframe.setGravity(Gravity.CENTER);

        ProgressBar progress = new ProgressBar(context, null, 
                android.R.attr.progressBarStyleLarge);
    	
        // Tints the spinner with the app's spinner colour.
        progress.getIndeterminateDrawable().setColorFilter(
            getResources().getColor(R.color.spinnerColor),
            PorterDuff.Mode.SRC_IN
            );
        
        pframe.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(pframe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // ------------------------------------------------------------------

        FrameLayout lframe = new FrameLayout(context);
        lframe.setId(INTERNAL_LIST_CONTAINER_ID);

        // ------------------------------------------------------------------

        final TextView tv = new TextView(getActivity());
        // The standard empty view; ensureList finds it by this id, hides it and turns web URLs in
        // it into links.
        tv.setId(INTERNAL_EMPTY_ID);
        tv.setGravity(android.view.Gravity.CENTER);
        // COMPLEX_UNIT_PX matches getDimension returning pixels.
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.centered_message_font_size));

        FrameLayout.LayoutParams lpEmpty = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        // Margins are raw pixels and are not scaled like the divider height.
        lpEmpty.setMargins(100, 40, 100, 40);
        lframe.addView(tv, lpEmpty);

        // ------------------------------------------------------------------

        LinearLayout listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);

        mSearchView = new SearchBarView(context);
        listContainer.addView(mSearchView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSearchView.setTextChangedListener(new IEventListener() {
            public void handleEvent(Event event) {
                // Typing "ab" sets searchIsActive true, filters an ArrayAdapter with "ab" and
                // blanks the empty text; clearing to "" restores mEmptyText and an empty filter.
                mLastSearch = (String)event.data;
                searchIsActive = mLastSearch != null && mLastSearch.length() > 0;

                if (mAdapter != null && ArrayAdapter.class.isInstance(mAdapter)) {
                    ((ArrayAdapter)mAdapter).getFilter().filter(mLastSearch);
                }

                if (mStandardEmptyView != null) {
                    mStandardEmptyView.setText(searchIsActive ? "" : mEmptyText);
                }
            }
        });

        mSearchView.setCancelListener(new IEventListener() {
            public void handleEvent(Event event) {
                hideSearchBar();
            }
        });

        // mLastSearch survives onDestroyView, so a recreated view shows the previous query.
        mSearchView.setText(mLastSearch);

        // Applies the visibility, hint and magic settings stored before the view existed.
        updateSearchViews();
        updateSearchHintText();
        updateSearchMagicImageAndText();

        FrameLayout.LayoutParams lpList = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        listView.setDrawSelectorOnTop(false);

        int gray = getResources().getColor(R.color.base_list_divider);
        listView.setDivider(new ColorDrawable(gray));
        // scaleInt scales the one-unit divider height.
        listView.setDividerHeight(scaleInt(1));

        // Height 0 with weight 1 makes the list take all space below the search bar.
        listContainer.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                0, 1));

        lframe.addView(listContainer, lpList);

        // ------------------------------------------------------------------

        root.addView(lframe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // ------------------------------------------------------------------

        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        
        return root;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds the view fields and replays a held adapter, pending empty text and requested
		// index.
		this.ensureList();
	}

    @Override
    public void onDestroyView() {
        // Cancels a pending focus request that would use mList after it is cleared; the cleared
        // fields make ensureList rebind a recreated view, while mAdapter is kept and reattached.
        mHandler.removeCallbacks(mRequestFocus);
        mList = null;
        mListShown = false;
        mListContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        mStandardEmptyView = null;
        super.onDestroyView();
    }

   /**
    * Posts mRequestFocus from ensureList and is cleared of it in onDestroyView.
    */
   final private Handler mHandler = new Handler();

    final private Runnable mRequestFocus = new Runnable() {
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };

    /**
     * Routes taps through shouldIgnoreClicks, then onListItemClick with no path.
     */
    final private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	if (shouldIgnoreClicks(position)) {
        		return;
        	}
        	onListItemClick((ListView)parent, v, position, id, null /* interestingPathTail */);
        }
    };

    /**
     * Text currently applied; null means the standard empty view is not yet the list's empty view.
     */
    CharSequence mEmptyText;
    /**
     * Held when setEmptyText runs before the view exists; ensureList applies it, and since it is
     * not cleared it is reapplied on each rebind.
     */
    CharSequence mPendingEmptyText;
    String mLastSearch;

    ListView mList;
    View mEmptyView;
    View mProgressContainer;
    View mListContainer;
    TextView mStandardEmptyView;
    /**
     * Whether the list container, rather than the spinner, is showing.
     */
    boolean mListShown;
    /**
     * Kept across view recreation; ensureList reattaches it.
     */
    ListAdapter mAdapter;

    /**
     * Set the currently selected list item to the specified
     * position with the adapter's data
     *
     * @param position
     */
    public void setSelection(int position) {
        // ensureList throws IllegalStateException when the view has not been created yet.
        ensureList();
        mList.setSelection(position);
    }

    /**
     * Get the position of the currently selected list item.
     */
    public int getSelectedItemPosition() {
        ensureList();
        return mList.getSelectedItemPosition();
    }

    /**
     * Get the cursor row ID of the currently selected list item.
     */
    public long getSelectedItemId() {
        ensureList();
        return mList.getSelectedItemId();
    }

    /**
     * Get the fragment's list view widget.
     */
    public ListView getListView() {
        ensureList();
        return mList;
    }

    /**
     * The default content for a ListFragment has a TextView that can
     * be shown when the list is empty.  If you would like to have it
     * shown, call this method to supply the text it should use.
     */
    public void setEmptyText(int textId) {
    	this.setEmptyText(this.getResourceString(textId));
    }

    /**
     * The default content for a ListFragment has a TextView that can
     * be shown when the list is empty.  If you would like to have it
     * shown, call this method to supply the text it should use.
     */
    public void setEmptyText(int textId, String detail1, String detail2) {
    	this.setEmptyText(this.getResourceString(textId, detail1, detail2));
    }

    /**
     * The default content for a ListFragment has a TextView that can
     * be shown when the list is empty.  If you would like to have it
     * shown, call this method to supply the text it should use.
     */
    public void setEmptyText(CharSequence text) {
        // Before the view exists the text is only held; afterwards the built-in empty view must
        // exist.
        if (getView() == null) {
        	mPendingEmptyText = text;
        	return;
        }

        ensureList();
        if (mStandardEmptyView == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }

        mStandardEmptyView.setText(text);
        // Only the first text installs the empty view; later calls just change its text.
        if (mEmptyText == null) {
            mList.setEmptyView(mStandardEmptyView);
        }

        mEmptyText = text;
    }

    /**
     * Control whether the list is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown   Whether the list is being displayed.  If false, an indeterminant
     *                progress indicator is shown.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Control whether the list is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown   Whether the list is being displayed.  If false, an indeterminant
     *                progress indicator is shown.
     * @param animate If true, an animation will be used to transition to the
     *                new state.
     */
    private void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        // Repeating the current state does nothing, so no animation restarts.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Get the ListAdapter associated with this fragment's ListView.
     */
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void setListAdapter(ListAdapter adapter) {
    	this.setListAdapter(adapter, -1);
    }
    
    /**
     * Index to scroll into view once the list is laid out; -1 means none.
     */
    int mEnsureIndexVisible = -1;
    public void setListAdapter(ListAdapter adapter, int ensureIndexVisible) {
    	
        // Whether an adapter was already set, so only the first attachment reveals the list.
        boolean hadAdapter = mAdapter != null;
        mEnsureIndexVisible = ensureIndexVisible;

    	// Fragment settings are copied onto every BaseArrayAdapter on each call.
    	if (adapter != null && BaseArrayAdapter.class.isInstance(adapter)) {
            ((BaseArrayAdapter)adapter).reverseOrder = this.reverseOrder;
            ((BaseArrayAdapter)adapter).detailClass = this.detailClass;
            ((BaseArrayAdapter)adapter).allViewsAreSameType = this.allViewsAreSameType;
        }
        
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
            // Animates the reveal only when the view is attached to a window.
            if (!mListShown && !hadAdapter) {
                setListShown(true, getView().getWindowToken() != null);
            }
            
            // New items may now contain a deferred path's target.
            this.tryDeferredNavigateToPath();

            if (mEnsureIndexVisible >= 0) {
                ensureVisible();
            }
        }
    }

    /**
     * Binds once; a root that is itself a ListView skips the container, empty and progress
     * lookups.
     */
    private void ensureList() {
        if (mList != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        if (root instanceof ListView) {
            mList = (ListView) root;
        } else {
            // A missing built-in empty text falls back to a view with id android.R.id.empty.
            mStandardEmptyView = (TextView) root.findViewById(INTERNAL_EMPTY_ID);
            if (mStandardEmptyView == null) {
                mEmptyView = root.findViewById(android.R.id.empty);
            } else {
            	mStandardEmptyView.setAutoLinkMask(Linkify.WEB_URLS);
                mStandardEmptyView.setVisibility(View.GONE);
                mStandardEmptyView.setTextColor(getResources().getColor(R.color.base_list_empty_text));
            }

            mProgressContainer = root.findViewById(INTERNAL_PROGRESS_CONTAINER_ID);
            mListContainer = root.findViewById(INTERNAL_LIST_CONTAINER_ID);
            View rawListView = root.findViewById(android.R.id.list);
            if (!(rawListView instanceof ListView)) {
                if (rawListView == null) {
                    throw new RuntimeException(
                            "Your content must have a ListView whose id attribute is " +
                                    "'android.R.id.list'");
                }
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' " +
                                "that is not a ListView class");
            }
            mList = (ListView) rawListView;
            if (mEmptyView != null) {
                mList.setEmptyView(mEmptyView);
            } else if (mEmptyText != null) {
                mStandardEmptyView.setText(mEmptyText);
                mList.setEmptyView(mStandardEmptyView);
            }
        }
        // Set true first so the later setListShown(false, false) is not skipped by its same-state
        // check.
        mListShown = true;

        mList.setOnItemClickListener(mOnClickListener);
        if (mAdapter != null) {
            ListAdapter adapter = mAdapter;
            // Clearing mAdapter makes setListAdapter treat it as a first attachment and reveal the
            // list.
            mAdapter = null;
            setListAdapter(adapter, mEnsureIndexVisible);
        } else {
            // We are starting without an adapter, so assume we won't
            // have our data right away and start with the progress indicator.
            if (mProgressContainer != null) {
                setListShown(false, false);
            }
        }
        // Posted so focus is requested after the current call returns instead of now.
        mHandler.post(mRequestFocus);
        
        if (mPendingEmptyText != null) {
        	this.setEmptyText(mPendingEmptyText);
        }
        
        // Covers a requested index with no adapter yet to trigger ensureVisible.
        if (mEnsureIndexVisible >= 0) {
        	ensureVisible();
        }
    }

	/**
	 * Retries every 100 ms while the list has no visible positions; once laid out it scrolls and
	 * resets the index. An exception, such as a destroyed view, stops the retries silently.
	 */
	private void ensureVisible() {
		try {
			ListView lv = this.getListView();

			int first = lv.getFirstVisiblePosition();
			int last = lv.getLastVisiblePosition();

			if (first == -1 || last == -1) {
				
				// List not laid out yet; retry shortly
				TaskUtils.runTaskInMainThread(new EnsureVisibleTask(), 100);
				
			} else {
			
				// With mEnsureIndexVisible 12, row 12 is placed scaleInt(50) below the top edge.
				lv.setSelectionFromTop(mEnsureIndexVisible, this.scaleInt(50));
	
				mEnsureIndexVisible = -1;
			}

		} catch (Exception e) {
			// Ignore exceptions...
		}
	}
	
	/**
	 * Runs ensureVisible again from the delayed main-thread task.
	 */
	private class EnsureVisibleTask implements TaskUtils.ITask {
		
		EnsureVisibleTask() {
		}
		
		public void run() {
			ensureVisible();
		}
	}
}
