/*
 * A FrameLayout that stacks a progress spinner over a container holding an optional search bar, a
 * list and a centered empty-text view, and switches between the two. Callers add rows with addItem
 * and then call doneAddingItems, which wraps them in a BaseArrayAdapter and installs it through
 * setListAdapter. The first adapter to arrive while the spinner is showing reveals the list.
 * Search text filters any ArrayAdapter through its Filter. A click is handled by the first match
 * among an external URL on the item, an external URL from the adapter, a task on the item, or a
 * detail Activity or Fragment, and fragments are pushed through the owning BaseFragment.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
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

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.IDataClient;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.ITitleClient;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class BaseListView extends FrameLayout {

    // Whether to use the item title as the detail title when the item has no detail title.
    public boolean useItemTitleAsDetailTitle = true;
    // Items added via addItem, turned into an adapter in doneAddingItems
    private ArrayList<BaseArrayAdapterItem> mItems = null;
    // The list itself
    private BlockableListView mList;
    // Whether the adapter shows its items in reverse order.
    private boolean mReverseOrder = false;
    /**
     * Search counts as active only while the bar holds non-empty text; visibility of the bar is
     * tracked separately in the next field.
     */
    private boolean mSearchIsActive = false;
    private boolean mSearchBarVisible = false;

    // When set, list item clicks are ignored.
    public boolean disableClicks;
    /**
     * View-wide fallbacks used when the clicked item has none of its own; the class name is loaded
     * by reflection only when no Class object is set at either level.
     */
    public Class<?> detailClass;
    public String detailClassName;
    /**
     * Passed to the new fragment's setUpdateEvent only when both the dispatcher and the event name
     * resolve to non-null.
     */
    public EventDispatcher detailUpdateObject;
    public String detailUpdateEvent;

    /**
     * Kept equal to the adapter set on mList, so casts here reflect what the list is showing.
     */
    private ListAdapter mAdapter;
    /**
     * Null until the search bar reports a change, so the setText call in createContent passes
     * null.
     */
    private String mLastSearch;
    private SearchBarView mSearchView;
    private FrameLayout mListContainer;
    private LinearLayout mProgressContainer;
    private TextView mStandardEmptyView;
    /**
     * Remembered so the empty message can be restored after search text is cleared.
     */
    private CharSequence mEmptyText;
    /**
     * True means the list container is visible and the spinner hidden; setListShown does nothing
     * when asked for the current state.
     */
    private boolean mListShown;
    // The owning fragment
    private BaseFragment mFragment;
    /**
     * Keyed by detail class and filled only for items with cacheFragment set; a cached fragment is
     * pushed again without resetting its data, title or update event.
     */
    private Map<Class, Fragment> cachedFragments = new Hashtable<>();
    // Handler used to post the focus request.
    private final Handler mHandler = new Handler();
    /**
     * Tells the parent that the list can take focus; posted from setFragment so it runs after the
     * current layout pass.
     */
    private final Runnable mRequestFocus = new Runnable() {
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };
    // Handler for when items are clicked
    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Rows the BaseArrayAdapter marks as ignored never reach onListItemClick; an empty
            // path is passed for ordinary clicks.
            if (shouldIgnoreClicks(position)) return;
            onListItemClick((ListView) parent, v, position, id, "");
        }
    };

    /**
     * Last values given to the search bar setters.
     */
    private int mSearchMagicImage = 0;
    private String mSearchMagicText = "";
    private String mSearchHintText = "";

    public BaseListView(Context context) {
        super(context);
        createAndHide();
    }

    public BaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createAndHide();
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createAndHide();
    }

    /**
     * Cancels a focus request still queued from setFragment so it cannot run after the view is
     * torn down.
     */
    public void onDestroyView() {
        mHandler.removeCallbacks(mRequestFocus);
    }

    private void createAndHide() {
        createContent();
        // Forcing the flag to true first is needed because setListShown returns early when the
        // state already matches, so the call below really shows the spinner and hides the list.
        mListShown = true;
        setListShown(false, false);
        // Runs after all child views exist, so subclasses can work with the list and search bar.
        onCreate();
    }

    private void createContent() {
        //
        // Container for the progress bar
        //
        mProgressContainer = new LinearLayout(getContext());
        mProgressContainer.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden; setListShown(false, ...) makes it visible.
        mProgressContainer.setVisibility(View.GONE);
        mProgressContainer.setGravity(Gravity.CENTER);

        ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        // Tint the spinner with the app's spinner color.
        Drawable progressDrawable = progress.getIndeterminateDrawable();
        // SRC_IN replaces the spinner's colors with the spinner color while keeping its
        // transparency.
        progressDrawable.setColorFilter(getResources().getColor(R.color.spinnerColor), android.graphics.PorterDuff.Mode.SRC_IN);

        mProgressContainer.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(mProgressContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        //
        // Container for the empty view, the list and the search bar
        //
        mListContainer = new FrameLayout(getContext());

        mStandardEmptyView = new TextView(getContext());
        mStandardEmptyView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The dimension is read already converted to pixels, hence the PX unit.
        mStandardEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.centered_message_font_size));
        mStandardEmptyView.setTextColor(getResources().getColor(R.color.base_list_empty_text));
        // Web addresses in the empty message become tappable links.
        mStandardEmptyView.setAutoLinkMask(Linkify.WEB_URLS);
        mStandardEmptyView.setVisibility(View.GONE);
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // Margins are raw pixels and are not scaled by density.
        emptyParams.setMargins(100, 40, 100, 40);
		mStandardEmptyView.setLayoutParams(emptyParams);
        mListContainer.addView(mStandardEmptyView);

        LinearLayout listLayout = new LinearLayout(getContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);

        mSearchView = new SearchBarView(this.getContext());
        mSearchView.setTextChangedListener(new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                mLastSearch = (String) event.data;
                // The event data must be a String; an empty string, like null, marks search
                // inactive.
                mSearchIsActive = (mLastSearch != null) && (mLastSearch.length() > 0);
                // Only ArrayAdapter subclasses are filtered; other adapters keep showing every row
                // while text is typed.
                if (mAdapter != null && ArrayAdapter.class.isInstance(mAdapter)) {
                    ((ArrayAdapter) mAdapter).getFilter().filter(mLastSearch);
                }
                if (mStandardEmptyView != null) {
                    // The empty message is blanked while searching so a filter that matches
                    // nothing does not show the standard message, and restored from mEmptyText
                    // when the text is cleared.
                    mStandardEmptyView.setText(mSearchIsActive ? "" : mEmptyText);
                }

            }
        });
        mSearchView.setCancelListener(new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                // Cancel goes through hideSearchBar, which also clears the text before hiding the
                // bar.
                hideSearchBar();
            }
        });
        mSearchView.setText(mLastSearch);
        listLayout.addView(mSearchView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mSearchView.setVisibility(GONE);
        mSearchIsActive = false;
        mSearchBarVisible = false;

        mList = new BlockableListView(getContext());
        // The platform list id lets code that looks up android.R.id.list find this view.
        mList.setId(android.R.id.list);
        mList.setDrawSelectorOnTop(false);
        mList.setDivider(new ColorDrawable(getResources().getColor(R.color.base_list_divider)));
        // A one-unit divider scaled by density, truncated; at density 2.75 this gives 2 pixels.
        mList.setDividerHeight(scaleInt(1));
        mList.setOnItemClickListener(mOnClickListener);
        // ListView shows this view in place of the rows whenever the adapter is null or empty.
        mList.setEmptyView(mStandardEmptyView);

        listLayout.addView(mList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mListContainer.addView(listLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        addView(mListContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
    }

    // Helper
    protected int scaleInt(float metric) {
        // Multiplies by screen density and truncates, e.g. 10 at density 1.5 gives 15; if the
        // density lookup throws, the value is used unscaled.
        try {
            return (int) (ResourceUtils.getDensity() * metric);
        } catch (Exception ex) {
        }
        // Assume 1.0
        return (int) metric;
    }

    /**
     * Only a BaseArrayAdapter can mark a row as ignored; the index is the list position and is
     * passed to getItem, and every other adapter never ignores clicks.
     */
    protected Boolean shouldIgnoreClicks(int index) {
        return BaseArrayAdapter.class.isInstance(mAdapter) ?
                ((BaseArrayAdapter) mAdapter).shouldIgnoreClicks(mAdapter.getItem(index)) :
                false;
    }

    public boolean getSearchIsActive() {
        return mSearchIsActive;
    }

    public boolean getSearchIsVisible() {
        return mSearchBarVisible;
    }

    public ListView getList() {
        return mList;
    }

    public ArrayList<BaseArrayAdapterItem> getItems() {
        return mItems;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public void setFragment(BaseFragment fragment) {
        // A non-null fragment queues the focus request; clearing it cancels any request still
        // pending.
        mFragment = fragment;
        if (mFragment != null) {
            mHandler.post(mRequestFocus);
        } else {
            onDestroyView();
        }
    }

    protected String getResourceString(int resId) {
        // Returns an empty string when no owning fragment is set, so resource-based text set
        // before setFragment comes out empty.
        return mFragment != null ? mFragment.getResourceString(resId) : "";
    }

    /**
     * Does nothing without an owning fragment, so detail fragments are only shown once setFragment
     * has been called.
     */
    protected void pushFragment(Fragment fragment) {
        if (mFragment != null) {
            mFragment.pushFragment(fragment);
        }
    }

    public void setBlockLayoutChildren(boolean bool) {
        mList.setBlockLayoutChildren(bool);
    }

    public void setReverseOrder(boolean reverseOrder) {
        // Remembered for adapters installed later by setListAdapter, and applied now to a current
        // BaseArrayAdapter.
        mReverseOrder = reverseOrder;
        if (mAdapter != null && BaseArrayAdapter.class.isInstance(mAdapter)) {
            ((BaseArrayAdapter) mAdapter).reverseOrder = mReverseOrder;
        }
    }

    /**
     * Resolves what a tapped row opens; path is put on a detail Activity's intent as an extra and,
     * for a fragment implementing INavigateToPathHandler, passed to navigateToPath after it is
     * pushed.
     */
    public void onListItemClick(ListView l, View v, int position, long id, String path) {
        if (disableClicks) return;
        try {

            // The item is null when the row object is not a BaseArrayAdapterItem; then only
            // view-level settings apply and the raw row object becomes the fragment data.
            BaseArrayAdapterItem item = BaseArrayAdapterItem.class.isInstance(l.getItemAtPosition(position)) ?
                    (BaseArrayAdapterItem) l.getItemAtPosition(position) :
                    null;
            BaseArrayAdapter adapter = BaseArrayAdapter.class.isInstance(mAdapter) ?
                    (BaseArrayAdapter) mAdapter :
                    null;
            // Item can have a URL when a list item should just be viewed externally.
            if (item != null) {
                // An empty URL string counts as no URL.
                if (item.detailExternalURL != null && item.detailExternalURL.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(item.detailExternalURL));
                    getContext().startActivity(intent);
                    return;
                }
            }

            // The adapter can *also* supply an external URL for the object.
            String externalUrl = adapter != null ?
                    adapter.getExternalURL(l.getItemAtPosition(position)) :
                    null;
            // The adapter's URL is checked only after the item's own URL and before any task or
            // detail class.
            if (externalUrl != null && externalUrl.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(externalUrl));
                getContext().startActivity(intent);
                return;
            }

            // A detail task replaces navigation: it is run on the main thread and nothing else
            // happens.
            if (item != null && item.detailTask != null) {
                TaskUtils.runTaskInMainThread(item.detailTask);
                return;
            }


            // Detail class prefers the item's detail class, then the view's; then the class names likewise
            Class detailClass = item != null && item.detailClass != null ?
                    item.detailClass :
                    this.detailClass;
            if (detailClass == null) {
                String detailClassName = item != null && item.detailClassName != null ?
                        item.detailClassName :
                        this.detailClassName;
                // Class.forName throws for an unknown name; that is caught at the end of this
                // method and only logged.
                if (detailClassName != null) detailClass = Class.forName(detailClassName);
            }

            if (detailClass != null) {
                // Either open the next activity, or push a fragment
                if (Activity.class.isAssignableFrom(detailClass)) {
                    // The path extra is added whenever path is non-null, which includes the empty
                    // path passed by ordinary clicks.
                    Intent activityIntent = new Intent(getContext().getApplicationContext(), detailClass);
                    if (path != null) {
                        activityIntent.putExtra("path", path);
                    }
                    getContext().startActivity(activityIntent);
                } else {
                    // Reusing a cached fragment skips all data, title and event setup below.
                    Fragment fragment = cachedFragments.get(detailClass);
                    if (fragment == null) {
                        // newInstance needs an accessible no-argument constructor; failure lands
                        // in the catch below and nothing is shown.
                        fragment = (Fragment) detailClass.newInstance();
                        // Caching stores the same instance that is configured next, so later reuse
                        // sees this first setup.
                        if (item != null && item.cacheFragment) cachedFragments.put(detailClass, fragment);

                        // Set data
                        if (IDataClient.class.isInstance(fragment)) {
                            // With an item, its detailData is used even when null and then nothing
                            // is set; the raw row object is used only when there is no item.
                            Object data = item != null ?
                                    item.detailData :
                                    l.getItemAtPosition(position);
                            if (data != null) {
                                ((IDataClient) fragment).setData(data);
                            }
                        }
                        // Set title
                        if (ITitleClient.class.isInstance(fragment)) {
                            String title = null;
                            if (item != null) {
                                if (item.detailTitle != null) {
                                    title = item.detailTitle;
                                } else if (useItemTitleAsDetailTitle) {
                                    title = item.title;
                                }
                            }
                            if (title != null) ((ITitleClient) fragment).setTitle(title);
                        }

                        // Set update Event
                        EventDispatcher eventObj = item != null && item.detailUpdateObject != null ?
                                item.detailUpdateObject :
                                this.detailUpdateObject;
                        String eventStr = item != null && item.detailUpdateEvent != null ?
                                item.detailUpdateEvent :
                                this.detailUpdateEvent;
                        // Only BaseFragment subclasses receive the update event, and only when
                        // both parts resolved.
                        if (BaseFragment.class.isInstance(fragment) && eventObj != null &&
                                eventStr != null) {
                            ((BaseFragment) fragment).setUpdateEvent(eventObj, eventStr);
                        }
                    }
                    pushFragment(fragment);
                    // Navigate to the sub path if it is present and the fragment is of the correct
                    // type.
                    if (path != null &&
                            fragment instanceof INavigateToPathHandler) {
                        ((INavigateToPathHandler) fragment).navigateToPath(path);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while opening a URL, loading a class or building a fragment is logged
            // and the click has no other effect.
            LogUtils.log(ex.toString());
        }
    }

    // Notifies the current adapter that its data has changed.
    public void refreshListUsingSameAdapter() {
        // Only BaseAdapter subclasses are notified; exceptions from the notification are
        // swallowed.
        try {
            if(mAdapter != null && mAdapter instanceof BaseAdapter) {
                ((BaseAdapter)mAdapter).notifyDataSetChanged();
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * A ListView that can skip re-laying out its child views while blocked; rows stay where they
     * are until blocking is turned off and a later layout runs.
     */
    static class BlockableListView extends ListView {
        private boolean blockLayoutChildren;

        public BlockableListView(Context context) {
            super(context);
        }

        public void setBlockLayoutChildren(boolean bool) {
            blockLayoutChildren = bool;
        }

        @Override
        protected void layoutChildren() {
            if (!blockLayoutChildren)
                super.layoutChildren();
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        // Only the first adapter, set while the list is hidden, triggers the reveal below.
        boolean hadAdapter = mAdapter != null;

        // If the new adapter is a BaseArrayAdapter, pass on the list settings.
        if (adapter != null && BaseArrayAdapter.class.isInstance(adapter)) {
            ((BaseArrayAdapter) adapter).reverseOrder = mReverseOrder;
            ((BaseArrayAdapter) adapter).detailClass = detailClass;
        }
        // Reverse order and the view's detail class were copied onto a BaseArrayAdapter above,
        // before it is handed to the list.
        mAdapter = adapter;
        mList.setAdapter(adapter );

        // The fade runs only when the view is attached to a window; e.g. right after construction
        // the list is hidden and no adapter exists, so the first doneAddingItems shows it.
        if (!mListShown && !hadAdapter) {
            setListShown(true, getWindowToken() != null);
        }
    }

    public void setSelection(int position) {
        mList.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return mList.getSelectedItemPosition();
    }

    public long getSelectedItemId() {
        return mList.getSelectedItemId();
    }

    public ListView getListView() {
        return mList;
    }

    public void setEmptyText(int res) {
        setEmptyText(getResourceString(res));
    }

    public void setEmptyText(CharSequence text) {
        // Also stored so the search listener can restore it once search text is cleared.
        mEmptyText = text;
        mStandardEmptyView.setText(text);
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Cross-fades the spinner and list container when animating; otherwise cancels running fades
     * so the visibility change takes effect immediately.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    public void setSearchMagicImageAndText(int imageId, String text) {
        mSearchMagicImage = imageId;
        mSearchMagicText = text;
        mSearchView.setMagicImageAndText(imageId, text);
    }

    public void setSearchHintText(String hintText) {
        mSearchHintText = hintText;
        mSearchView.setHint(hintText);
    }

    public boolean searchBarVisible() {
        return mSearchBarVisible;
    }

    public void showSearchBar() {
        showSearchBarInternal(true);
    }

    public void hideSearchBar() {
        // The text is cleared before hiding so the bar is empty when shown again.
        mSearchView.setText("");
        showSearchBarInternal(false);
    }

    private void showSearchBarInternal(boolean showIt) {
        mSearchBarVisible = showIt;
        mSearchView.setVisibility(showIt ? VISIBLE : GONE);
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void removeAllItems() {
        // Does nothing when no items were ever added; otherwise the adapter is removed too, and
        // the list stays visible because mListShown is already true.
        if (mItems != null) {
            mItems.clear();
            // Clear the adapter as well
            setListAdapter(null);
        }
    }

    public void addItem(int title, String subtitle, String imgIdentifier, int color, Class<?> detailClass, Object detailData, String detailTitle) {
        addItem(getResourceString(title), subtitle, imgIdentifier, color, detailClass, detailData, detailTitle);
    }

    public void addItem(String title, String subtitle, String imgIdentifier, int color, Class<?> detailClass, Object detailData, String detailTitle) {
        // The item list is created on first use and then reused across doneAddingItems calls.
        if (mItems == null) mItems = new ArrayList<BaseArrayAdapterItem>();
        mItems.add(new BaseArrayAdapterItem(title, subtitle, imgIdentifier, color, detailClass, detailData, detailTitle));
    }

    public void addItem(String title, String subtitle, String imgIdentifier, int color, Class<?> detailClass, Object detailData, String detailTitle, String navigationTag) {
        if (mItems == null) mItems = new ArrayList<BaseArrayAdapterItem>();
        BaseArrayAdapterItem item = new BaseArrayAdapterItem(title, subtitle, imgIdentifier, color, detailClass, detailData, detailTitle);
        // Same as the overload above, plus a navigation tag set on the item.
        item.navigationTag = navigationTag;
        mItems.add(item);
    }

    public void doneAddingItems() {
        // Returns without building an adapter when there is no context.
        if (getContext() == null) return;
        if (mItems != null) {
            // Each call builds a fresh adapter over the same item list, so calling it again after
            // more addItem calls shows every item added so far.
            BaseArrayAdapter adapter = new BaseArrayAdapter(getContext(), mItems);
            setListAdapter(adapter);
        }
    }

    /*
    Called once the content has been created.  Derived classes can override it.
     */
    protected void onCreate() {
    }
}
