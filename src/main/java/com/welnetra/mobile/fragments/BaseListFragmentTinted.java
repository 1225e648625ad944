/*
 * Turns on image tinting for each BaseArrayAdapter handed to this list before passing it on, and
 * passes other adapters through unchanged.
 */
package com.welnetra.mobile.fragments;

import android.widget.ListAdapter;

public class BaseListFragmentTinted extends BaseListFragment
{
	@Override
	public void setListAdapter (ListAdapter adapter)
	{
        if (adapter != null && BaseArrayAdapter.class.isInstance(adapter))
            ((BaseArrayAdapter) adapter).useImageTint = true;
		super.setListAdapter (adapter);
	}
}
