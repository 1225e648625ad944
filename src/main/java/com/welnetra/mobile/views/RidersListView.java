/*
 * Lists riders through a RiderArrayAdapter configured from this view's public flags. The flags are
 * copied into a new adapter on each setRiders call, so they must be set before that call; changing
 * them later has no effect until riders are set again. onCreate sets the empty-list text and makes
 * RiderFragment the detail class.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.fragments.RiderFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;

import java.util.ArrayList;

public class RidersListView extends BaseListView
{
	public boolean highlightFavorites = true;
	public boolean showFantasyPoints = false;		// Show fantasy points
	public boolean hideValues = false;
	public boolean showTeamName = true;
	public boolean showNationality = false;            // Show the nationality
	
	//
	// Constructors required by Android
	//
	public RidersListView(Context context) 
	{
		super(context);
	}

	public RidersListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public RidersListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	//
	// onCreate() -- do all post-constructor setup
	//
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		setEmptyText(R.string.riders_empty_text);
		
		detailClass = RiderFragment.class;
	}
	
	//
	// setRiders()
	//
	public void setRiders(ArrayList<Rider> riders)
	{
		// getRiderListAdapter can be overridden to supply another adapter. It sets
		// showFantasyPoints itself, and the remaining flags are copied here afterwards.
		RiderArrayAdapter riderListAdapter = getRiderListAdapter((ArrayList<Rider>) riders.clone());
	
		riderListAdapter.highlightFavorites = highlightFavorites;
		riderListAdapter.hideValues = hideValues;
		riderListAdapter.showTeamName = showTeamName;
		riderListAdapter.showNationality = showNationality;
		
		setListAdapter(riderListAdapter);
	}
	
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders)
	{
		RiderArrayAdapter riderListAdapter = new RiderArrayAdapter(getContext(), riders);
		
		riderListAdapter.showFantasyPoints = showFantasyPoints;
		
		return riderListAdapter;
	}
}
