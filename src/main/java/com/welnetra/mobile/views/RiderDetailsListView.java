/*
 * Shows one rider's details as a list of label/value rows, built from the Rider and from the
 * tracker's current tour, and hands them to a BaseArrayAdapter. Some rows carry a fragment class
 * and a data object: the team, the rider (for fantasy points per stage and for stage results) or
 * the biography string. Each nested fragment receives that object through setData and rebuilds in
 * update or updateBiography. Those methods return early until the fragment is created, so data may
 * arrive before or after onCreate. The whole list is rebuilt on every setRider call.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.BaseListFragment;
import com.welnetra.mobile.fragments.TeamFragment;
import com.welnetra.mobile.fragments.TextViewFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderStageResult;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// List of a rider's details
//
public class RiderDetailsListView extends BaseListView
{

	/**
	 * Null until setRider is called; while it is null, update returns without building anything.
	 */
	private Rider rider;

	//
	// Text fragment that shows a rider's biography, with the years highlighted
	//
	public static class RiderBiographyTextViewFragment extends TextViewFragment
	{
        @Override
	    public void onCreate(Bundle savedInstanceState)
		{
		    super.onCreate(savedInstanceState);
		    // Renders data that setData delivered earlier, when updateBiography returned early
		    // because created was false.
		    updateBiography();
		}
        
        @Override
        public void setData(Object data)
        {
        	// The data should be a String with a biography
        	_data = data;
        	// The data is stored even before creation so that onCreate can render it later.
        	updateBiography();
        }
        
        public void updateBiography()
        {
        	if(!created)
        		return;
        	
        	// A non-String value would throw ClassCastException here; null or empty text leaves
        	// the current text unchanged.
        	String text = (String) _data;
        	
        	if(text == null || text.length() <= 0)
        		return;
        	        	
        	SpannableStringBuilder spannable = new SpannableStringBuilder();
        	
        	spannable.append(text);
          
        	// The patterns are tried in order. First, a four-digit number followed by " • " and
        	// the rest of the line is emphasised; '.' stops at line ends, so "2012 • Stage win"
        	// emphasises that whole line. Only if no such line exists is every bare four-digit run
        	// emphasised instead, e.g. "1990" in "born 1990". The branches are empty because the
        	// result only decides whether the second pattern runs; setText is reached even when
        	// nothing matches.
        	if(tryThisOne(spannable, text, "[0-9][0-9][0-9][0-9] • .+"))
        	{
        	}
        	else if(tryThisOne(spannable, text, "[0-9][0-9][0-9][0-9]"))
        	{
        	}
        		              
            setText(spannable, TextView.BufferType.SPANNABLE);
        }
        
        /**
         * Returns true if the pattern matched at least once, after adding spans to every match. A
         * false return leaves the builder unchanged, so the caller can fall back to another
         * pattern.
         */
        private boolean tryThisOne(SpannableStringBuilder spannable, String text, String pat)  
        {
        	Pattern p;
        	Matcher m;

        	p = Pattern.compile(pat);
        	m = p.matcher(text);

        	boolean found = false;
        	while (m.find()) 
        	{
        		found = true;

        		// Make every match bold and header-sized
        		int start = m.start();
        		int end = m.end();
             
        		// Each match gets two spans with flags 0: bold style, and a pixel size read from
        		// the header_text_font_size dimension.
        		spannable.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);

        		spannable.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.header_text_font_size)), m.start(), m.end(), 0);
        	}
        	
        	return found;
        }
	}

	//
	// Fragment that shows a rider's fantasy points per stage
	//
	public static class RiderFantasyPointsFragment extends BaseListFragment
	{
		/**
		 * Set through setData or setRider; update does nothing while it is null.
		 */
		private Rider rider;

		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			baseName = "RiderFantasyPointsFragment";
			// Builds the list now in case the rider arrived before the fragment was created.
			update();
		}

		public void setData(Object data)
		{
			setRider((Rider)data);
		}
	
		public void setRider(Rider value)
		{
			rider = value;
			update();
		}
		
		/**
		 * The rows are: the total points first, then one row per stage, then an optional
		 * final-standings row.
		 */
		protected void update()
		{
			// Safety check against "context is null" crashes
			if(getActivity() == null)
				return;
			
			// Safety check against crashing when the fragment isn't created yet but we get a tour update notification
			if(!created)
				return;
			
			// Safety check for rider being bogus
			if(rider == null)
				return;
			
			Tour tour = Tracker.getInstance().tour;
			
			ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();
			
			// Total points
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_total_points), R.drawable.riders_by_bib, StringUtils.formatPoints(rider.fantasyPoints, true, false)));
			
			// All the stages
			for(int i=0; i<tour.stages.size() && i<rider.fantasyStagePoints.length;i++)
			{
				// The loop stops at the shorter of the tour's stage list and the rider's per-stage
				// array. For example, 21 stages and 22 entries give 21 stage rows. Stage index i
				// reads array entry i.
				Stage stage = tour.getStageByIndex(i);
					
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(StringHelper.localizedStageNameOrDescription(stage));
				item.index = StringHelper.oneLetterNameForStage(stage);
				item.value = StringUtils.formatPoints(rider.fantasyStagePoints[i], true, false);
				list.add(item);
			}
			
			// Final standings points, stored after the stage points
			if(rider.fantasyStagePoints.length > tour.numStages)
			{
					// An array longer than numStages holds an extra last entry. With numStages 21
					// and 22 entries, entry 21 is shown here, with "+" as its index instead of a
					// stage letter.
					BaseArrayAdapterItem item = new BaseArrayAdapterItem(getResourceString(R.string.fantasy_final_standings_points), 0, StringUtils.formatPoints(rider.fantasyStagePoints[rider.fantasyStagePoints.length-1], true, false));
						
					item.index = "+";
					
					list.add(item);					
			}
			
			// A new adapter replaces the old one on every update.
			setListAdapter(new BaseArrayAdapter(getActivity(), list, true));
		}
	}

	
	//
	// Fragment that shows the results of a rider.
	//
	public static class RiderResultsListFragment extends BaseListFragment
	{
		private Rider rider;

		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Builds the list now in case the rider was set before creation.
			update();
		}
	
		//
		// Update() -- this is the main method.
		//
		protected void update(){

			// Safety check against "context is null" crashes
			if(getActivity() == null)
				return;

			// Safety check against crashing when the fragment isn't created yet but we get a tour update notification
			if(!created)
				return;

			if(rider == null)
				return;

			// The adapter is rebuilt from rider.results on every update.
			setListAdapter(new RiderResultArrayAdapter(getContext(), (List<RiderStageResult>)rider.results.clone()));
		}		
		
		public void setData(Object data)
		{
			setRider((Rider)data);
		}
	
		public void setRider(Rider value)
		{
			rider = value;
			update();
		}
		
		//
		// RiderResultArrayAdapter
		//
		private class RiderResultArrayAdapter extends BaseArrayAdapter<RiderStageResult>
		{
			public RiderResultArrayAdapter(Context context, List<RiderStageResult> list)
			{
				super(context, list);
			}

			@Override
			public String getIndex(RiderStageResult result)
			{
				// The result's stage number is looked up in the current tour. An unknown stage
				// gives an empty index, and likewise an empty title below.
				Stage stage = Tracker.getInstance().tour.getStageByNumber(result.stageNumber);
				
				
				// Safety check for null stage
				if(stage == null)
					return "";
				
				return StringHelper.oneLetterNameForStage(stage);
			}
			
			@Override
			public String getTitle(RiderStageResult result)
			{
				Stage stage = Tracker.getInstance().tour.getStageByNumber(result.stageNumber);
				
				// Safety check for null stage
				if(stage == null)
					return "";
					
				
				return StringHelper.localizedStageNameOrDescription(stage);
			}
			
			@Override
			public String getSubtitle(RiderStageResult result)
			{
				// Produces "<stage label>: <ordinal> <gap> • <GC label>: <ordinal> <gap>", with
				// each ordinal and gap joined by a space. Here 0 is passed as the first argument
				// of formatTimeOrGap, while the main list passes rider.totalTime.
				return (RiderResultsListFragment.this.getResourceString(R.string.stage) + ": " + StringUtils.appendWithSeparator(StringUtils.formatOrdinalNumber(result.stagePosition), StringUtils.formatTimeOrGap(0, result.stageGap)," ") + " • " + RiderResultsListFragment.this.getResourceString(R.string.jersey_short_title_gc) + ": " + StringUtils.appendWithSeparator(StringUtils.formatOrdinalNumber(result.gcPosition), StringUtils.formatTimeOrGap(0, result.gcGap)," "));				
			}
		}
	}
	
	
	public RiderDetailsListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		// The rider is still null at this point, so update returns at once; only setRider fills
		// the list.
		update();
	}

	public RiderDetailsListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		update();
	}

	public RiderDetailsListView(Context context)
	{
		super(context);

		update();
	}

	//
	// onCreate() -- do all post-constructor setup
	//
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	//
	// setRider()
	//
	public void setRider(Rider value)
	{
		rider = value;
		// Rebuilds every row for the new rider.
		update();
	}
	
	protected void update()
	{
		if(getContext() == null)
			return;
		
		if(rider == null)
			return;
		
		// This tour may be null; each use below checks it first.
		Tour tour = Tracker.getInstance().tour;
		
		ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();

		// Selecting this row opens TeamFragment with the rider's team as its data, titled with the
		// team name.
		BaseArrayAdapterItem item = new BaseArrayAdapterItem(getResourceString(R.string.rider_info_team), null, rider.team.name, TeamFragment.class, rider.team);
		item.detailTitle = rider.team.name;
		list.add(item);
		
		// Specialty
		if(rider.type.length() > 0)
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_specialty), null, StringHelper.stringForRiderType(rider.type)));
		
		// Nationality
		if(rider.nationality.length() > 0)
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_nationality), null, rider.nationality));
				
		// Age
		if(rider.age > 0 && rider.age < 100)
		{
			// Age and birthday are shown only for ages 1 to 99; an age of 0 or one of 100 and over
			// hides both rows.
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_age), null, Integer.toString(rider.age)));
			
			// Birthdays
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_birthday), null, StringUtils.formatDate(rider.birthday, R.string.formatter_year_month_date)));
		}
		
		// Height
		if(rider.heightCM > 0)
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_height), null, StringUtils.formatHeight(rider.heightCM)));
		
		// Weight
		if(rider.weightG > 0)
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_weight), null, StringUtils.formatWeight(rider.weightG)));
		
		
		// When hideTourData is set, the bib, classification and fantasy rows are skipped, but the
		// stage-results and biography rows are still added.
		if(!rider.hideTourData)
		{
			// Bib, skipped when it is unset (0)
			if(rider.bibWithoutZeros.length() > 0 && !rider.bibWithoutZeros.equalsIgnoreCase("0"))
				list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_bib), null, rider.bibWithoutZeros));
			
			// Position 0 adds classification rows with empty values. The sprint and climb rows are
			// added only when the tour's boolean properties allow them.
			if(rider.position == 0)
			{
				// GC Leader
				list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_gc), null, ""));
				
				// Sprint leader
				if(tour!=null && tour.getPropertyBoolean("hasSprintLeader"))
					list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_sprint), null, ""));
				
				// Climb leader
				if(tour!=null && tour.getPropertyBoolean("hasClimbLeader"))
					list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_climb), null, ""));
			}
			else if(rider.position == Rider.Position_DNF)
			{
				// DNFers
				
				// Riders who died get no GC row
				if(!rider.dnfReason.equalsIgnoreCase("died"))
				{
					// The reason "didnotstart" is cleared so that the generic rider_info_dnf text
					// is shown. For "died" no row is added at all.
					String dnfReason = StringHelper.dnfReasonForRider(rider, true);
					
					if(rider.dnfReason.equalsIgnoreCase("didnotstart"))
						dnfReason = null;
					
					list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_gc), null, dnfReason!=null?dnfReason:getResourceString(R.string.rider_info_dnf)));
				}
			}
			else
			{
				// GC
				list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_gc), null, StringUtils.appendWithDot(StringUtils.formatOrdinalNumber(rider.position), StringUtils.formatTimeOrGap(rider.totalTime, rider.timeGap))));
				
				// Sprint
				if(rider.sprintPosition>0)
					list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_sprint), null, StringUtils.appendWithDot(StringUtils.formatOrdinalNumber(rider.sprintPosition), StringUtils.formatPoints(rider.sprintPoints,true,true))));
				
				// Climb
				if(rider.komPosition>0)
					list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_climb), null, StringUtils.appendWithDot(StringUtils.formatOrdinalNumber(rider.komPosition), StringUtils.formatPoints(rider.komPoints,true,true))));
				
				// Young
				if(rider.youngPosition>0)
					list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_young), null, StringUtils.appendWithDot(StringUtils.formatOrdinalNumber(rider.youngPosition), StringUtils.formatTimeOrGap(rider.totalTime, rider.youngTimeGap))));

				// Combination
				if(rider.combinationPosition>0)
					list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_combination), null, StringUtils.appendWithDot(StringUtils.formatOrdinalNumber(rider.combinationPosition), StringUtils.formatPoints(rider.combinationPoints,true,true))));
			}

	
			// If fantasy points are allowed to be shown
			if(tour!=null && tour.fantasyInfo.userCanSeeFantasyPoints())
			{
				// The fantasy row appears only for positive points. It opens
				// RiderFantasyPointsFragment only when per-stage entries exist and the tour has
				// more than one stage; otherwise it is a plain row.
				if(rider.fantasyPoints > 0)
				{
					// If there is more than one stage, we can drill down...
					if(rider.fantasyStagePoints.length>0 && tour.numStages>1)
						list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_fantasy_points), "", StringUtils.formatPoints(rider.fantasyPoints, true, true), RiderFantasyPointsFragment.class, rider));
					else
						list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_fantasy_points), null, StringUtils.formatPoints(rider.fantasyPoints, true, true)));	
				}
			}
		}
		
		// Reads the tracker's tour again rather than the local variable, with its own null check.
		if(Tracker.getInstance().tour!=null)
		{
			// Stage results, only for multi-stage tours with results
			if(Tracker.getInstance().tour.numStages>1 && rider.results.size()>0)
			{
				// A stage-results row is added only for tours with more than one stage and a
				// non-empty results list. It passes the rider to RiderResultsListFragment.
				list.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_results), "", "", RiderResultsListFragment.class, rider));
			}
		}
		
		// Bio
		if(rider.biography.length() > 0)
		{
			// The biography string itself is passed as the row's data, which matches the String
			// cast in RiderBiographyTextViewFragment.
			list.add(new BaseArrayAdapterItem(getResourceString(R.string.rider_info_palmares), "", "",  RiderBiographyTextViewFragment.class, rider.biography));
			
		}
		// Rows use rider_details_item_layout.
		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getContext(), R.layout.rider_details_item_layout, true, list));
	}	
	
	
}
