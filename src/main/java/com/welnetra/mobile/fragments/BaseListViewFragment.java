/*
 * Fragment that owns a BaseListView and keeps its settings, adapter, empty text and search state
 * in fields until that view exists. onCreateContentView creates the list view, copies the fields
 * into it and retries any deferred navigation; after that, setters update both the field and the
 * live view, while the item-building and refresh methods do nothing until a view exists.
 * navigateToPath finds the row whose navigation tag matches the path head and clicks it with the
 * path tail, or stores the path so it is retried when the view is created or a new adapter is set.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.views.BaseListView;

public class BaseListViewFragment extends BaseFragment implements INavigateToPathHandler
{
    /**
     * Held here so an adapter set before the view exists can be applied in onCreateContentView.
     */
    ListAdapter mAdapter;
    CharSequence mEmptyText;

    // we just keep everything and pass it on to the BaseListView
    public String detailClassName;
    public Class<?> detailClass;
    public boolean useItemTitleAsDetailTitle = true;
    public EventDispatcher detailUpdateObject;
    public String detailUpdateEvent;
    public boolean disableClicks;
    /**
     * Stored so that setters called before the view exists still have their value when it is
     * created.
     */
    protected boolean reverseOrder = false;
    protected boolean showSearchBar = false;
    private BaseListView mlistView;

    public BaseListViewFragment ()
    {
        super();
    }

    public void navigateToPath(String path)
    {
        // When navigation has to wait, this returns without storing the path here.
        if (needToWaitNavigateToPath (path))
        {
            LogUtils.log("Deferring: " + path);
            return;
        }

        LogUtils.log("Trying: " + path);
        String head = StringUtils.navigateToPathHead(path);
        if (head == null)
            return;

        // Only a BaseArrayAdapter exposes navigation tags, so any other adapter, or none, ends
        // navigation without deferring.
        if (! (getListAdapter() instanceof BaseArrayAdapter))
            return;

        BaseArrayAdapter adapter = (BaseArrayAdapter) getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            String navigationTag = adapter.getNavigationTag(adapter.getItem(i));
            // Tags match the head ignoring case, so a tag "Riders" matches a head "riders"; the
            // first matching row wins.
            if (navigationTag != null && navigationTag.equalsIgnoreCase(head))
            {
                LogUtils.log("Found: " + path);
                // Acts as a tap on row i with no row view and id 0, handing the rest of the path
                // on to the list view.
                onListItemClick(getListView(), null, i, 0, StringUtils.navigateToPathTail(path));
                return;
            }
        }

        // No row matched yet, so the path is kept and retried when the view is created or a new
        // adapter arrives.
        deferredNavigateToPathPath = path;
        LogUtils.log("Deferring: " + path);
    }

    @Override
    public void onDestroy()
    {
        // Clearing the adapter here also clears it on the list view if one still exists.
        setListAdapter(null);
        super.onDestroy();
    }

    public void setReverseOrder(boolean reverseOrder)
    {
        this.reverseOrder = reverseOrder;
        if (mlistView != null)
            mlistView.setReverseOrder(reverseOrder);
    }

    protected boolean getSearchIsActive()
    {
        if (mlistView != null)
            return mlistView.getSearchIsActive();
        else
            return false;
    }

    protected void updateSearchHintText()
    {
        if (mlistView != null)
            mlistView.setSearchHintText(mSearchHintText);
    }

    protected void updateSearchMagicImageAndText()
    {
        if (mlistView != null)
            mlistView.setSearchMagicImageAndText(mSearchMagicImage, mSearchMagicText);
    }

    protected boolean searchBarVisible()
    {
        return showSearchBar;
    }

    protected void showSearchBar()
    {
        showSearchBarInternal (true);
    }
    protected void hideSearchBar()
    {
        showSearchBarInternal (false);
    }
    private void showSearchBarInternal(boolean show)
    {
        showSearchBar = show;
        if (mlistView != null)
        {
            if (show)
                mlistView.showSearchBar();
            else
                mlistView.hideSearchBar();
        }
    }

    public void refreshListUsingSameAdapter()
    {
        if (mlistView != null)
            mlistView.refreshListUsingSameAdapter();
    }

    @Override
    public View onCreateContentView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // createListView is the hook through which subclasses supply another BaseListView.
        mlistView = createListView ();
        mlistView.setFragment (this);

        // set the params
        mlistView.detailClassName = detailClassName;
        mlistView.detailClass = detailClass;
        mlistView.useItemTitleAsDetailTitle = useItemTitleAsDetailTitle;
        mlistView.detailUpdateObject = detailUpdateObject;
        mlistView.detailUpdateEvent = detailUpdateEvent;
        mlistView.disableClicks = disableClicks;
        mlistView.setSearchHintText(mSearchHintText);

        mlistView.setEmptyText (mEmptyText);
        mlistView.setReverseOrder(reverseOrder);
        // The adapter is attached before deferred navigation is retried, because matching reads
        // the adapter's rows.
        mlistView.setListAdapter (mAdapter);

        // if there is a deferred path then try it
        tryDeferredNavigateToPath ();

        return mlistView;
    }

    protected BaseListView createListView()
    {
         return new BaseListView (getContext());
    }

    @Override
    public void onDestroyView()
    {
        if (mlistView != null)
            mlistView.onDestroyView();

        super.onDestroyView();
    }

    /**
     * Get the ListAdapter associated with this fragment's ListView.
     */
    public ListAdapter getListAdapter()
    {
        return mAdapter;
    }

    /**
     * Set a new ListAdapter for the fragment's ListView.
     */
    public void setListAdapter (ListAdapter adapter)
    {
        mAdapter = adapter;

        if (mlistView != null)
        {
            mlistView.setListAdapter (adapter);
            // A new adapter may contain the row a deferred path was waiting for, so navigation is
            // retried; with no view yet, the retry happens in onCreateContentView instead.
            tryDeferredNavigateToPath ();
        }
    }

    public ListView getListView()
    {
        if (mlistView != null)
            return mlistView.getListView();
        else
            return null;
    }

    /**
     * Resolves the string resource and then stores it like any other empty text.
     */
    public void setEmptyText(int strId)
    {
        setEmptyText (getResourceString (strId));
    }

    public void setEmptyText(CharSequence text)
    {
        mEmptyText = text;
        if (mlistView != null)
            mlistView.setEmptyText(mEmptyText);
    }

    public void removeAllItems()
    {
        if (mlistView != null)
            mlistView.removeAllItems();
    }

    /**
     * This method and the other add, remove and done methods are dropped without effect when no
     * list view has been created yet.
     */
    public void addItem (int viewResource, String title, String subtitle, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle)
    {
        if (mlistView != null)
            mlistView.addItem(viewResource, title, subtitle, imageResourceId, detailClass, detailData, detailTitle);
    }

    public void addItem (String title, String subtitle, String value, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle)
    {
        if (mlistView != null)
            mlistView.addItem(title, subtitle, value, imageResourceId, detailClass, detailData, detailTitle);
    }

    public void addItem (String title, String subtitle, String value, int imageResourceId, Class<?> detailClass, Object detailData, String detailTitle, String navigationTag)
    {
        if (mlistView != null)
            mlistView.addItem(title, subtitle, value, imageResourceId, detailClass, detailData, detailTitle, navigationTag);
    }

    public void doneAddingItems()
    {
        if (mlistView != null)
            mlistView.doneAddingItems();
    }

    /**
     * Passes a click on the item at the given position on to the list view,
     * together with the rest of the navigation path.
     */
    public void onListItemClick (ListView l, View v, int position, long id, String pathTail)
    {
        if (mlistView != null)
            mlistView.onListItemClick(l, v, position, id, pathTail);
    }
}
