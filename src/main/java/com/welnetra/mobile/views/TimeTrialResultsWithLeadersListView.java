/*
 * Fills one time-trial list, chosen by type and split, for the current stage. update reads the
 * stage's TimeTrialResults and builds a flat list of adapter items: an optional section of the
 * most recent results with its own header, then a standings header, then one row per result. It
 * installs the list as a new adapter and sets the empty text. On the start list, rows can be
 * faded, and the list then scrolls to the first row that is not faded.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.RiderFragment;
import com.welnetra.mobile.fragments.TeamFragment;
import com.welnetra.mobile.fragments.TimeTrialResultsFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;

public class TimeTrialResultsWithLeadersListView extends TimeTrialResultsListView
{
	/**
	 * The tab view overwrites this with its own value, which is 0 by default there.
	 */
	public int recentCount = 3;
	
	public TimeTrialResultsWithLeadersListView(Context context) {
		super(context);
	}

	public TimeTrialResultsWithLeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeTrialResultsWithLeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void update()
	{
		// Returning here leaves whatever adapter was set before in place.
		if (getContext() == null)
			return;
		
		if (stage == null)
			return;
		
		if (type == null)
			return;
		
		TimeTrialResults results = stage.getTimeTrialResults();
		
		ArrayList<TimeTrialResult> currentResults = results.getDataForTypeAndIndex(type, splitIndex);
		// Fading is used only for the start list, only when the Tracker is not hiding starters,
		// and only when the results carry start times.
		boolean includeStartTimes = type.equalsIgnoreCase(TimeTrialResults.START_LIST) && !Tracker.getInstance().getHideTimeTrialStarters() && results.hasStartTimes();
		
		// Team or rider is decided from the first result alone; an empty list counts as riders.
		Boolean teams = (currentResults.size() > 0) && currentResults.get(0).team != null;
		
		// With no results, detailClass is null, so rows have no detail screen to open.
		detailClass = (currentResults.size() == 0) ? null : (teams ? TeamFragment.class : RiderFragment.class);

		ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();
		
		/** Show Lasts and Nexts first */
		Boolean hasLastSection = false;
		// Only finish and split lists get a key, so the start list never has a recent section.
		String lastsKey = null;
			
		if (type.equalsIgnoreCase(TimeTrialResults.FINISH_TIMES))
		{
			lastsKey = TimeTrialResults.RECENT_FINISH_TIMES;
		}
		else if (type.equalsIgnoreCase(TimeTrialResults.SPLIT_TIMES))
		{
			lastsKey = TimeTrialResults.RECENT_SPLIT_TIMES;
		}
		
		if (lastsKey != null)
		{
			if (recentCount > 0)
			{
				// The recent results are read for the same split index as the main list.
				ArrayList<TimeTrialResult> lasts = results.getDataForTypeAndIndex(lastsKey, splitIndex);
		
				if (lasts.size() > 0)
				{
					String sectionTitle = getResourceString(teams ? R.string.timetrial_last_teams_section_title : R.string.timetrial_last_riders_section_title);
					hasLastSection = true;
					addLastNextSection(sectionTitle, lastsKey, lasts, recentCount, list);
				}
			}
		}
		
		// The standings header is added only after a recent section, to separate the two parts of
		// the list.
		if (hasLastSection)
		{
			BaseArrayAdapterItem segment = BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.timetrial_standings_section_title), "");
			list.add(segment);
		}
		
		// Despite its name, this ends up holding the index of the first row that is not faded. For
		// faded, faded, not faded it becomes 2. The start list never has a recent section, so that
		// index is also the row's position in the adapter.
		int firstFadedIndex = -1;
		for (int i=0; i<currentResults.size(); i++)
		{
			TimeTrialResult result = currentResults.get(i);
			
			/** Build Result */
			if (type.equalsIgnoreCase(TimeTrialResults.START_LIST))
			{
				// Start-list rows carry an empty index text and an image, while other rows carry
				// the index text and no image.
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(TimeTrialResultsListView.getTitle(result), TimeTrialResultsListView.getSubtitleForStartList(result), TimeTrialResultsListView.getValueForStartList(result), "", TimeTrialResultsListView.getImage(result), null, result, null);

				item.backgroundColor = TimeTrialResultsListView.getBackgroundColor(result);

				list.add(item);

				if (includeStartTimes) {
					boolean faded = TimeTrialResultsListView.getFadedForStartList(result);
					item.isFaded = faded;

					if (firstFadedIndex == -1 && !faded) {
						firstFadedIndex = i;
					}
				}
			}
			else
			{
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(TimeTrialResultsListView.getTitle(result), TimeTrialResultsListView.getSubtitle(result), TimeTrialResultsListView.getValue(result), TimeTrialResultsListView.getIndex(result), null, null, result, null);

				item.backgroundColor = TimeTrialResultsListView.getBackgroundColor(result);

				list.add(item);
			}
		}
		
		// Layout is blocked only when a scroll target exists. The finally block unblocks it and
		// selects the row even if setting the adapter throws.
		try {
			if (firstFadedIndex >= 0) {
				// Block layout while the adapter is replaced, then select the first non-faded row
				setBlockLayoutChildren(true);
			}

			setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getContext(), list));
		}
		finally {
			if (firstFadedIndex >= 0) {
				setBlockLayoutChildren(false);
				setSelection(firstFadedIndex);
			}
		}
			
		/**
		 * Set the Empty Text
		 */
		setEmptyText(getEmptyTextForType(stage, type, results));
	}

	/*
	 * Section Headers and Rows
	 */
	private BaseArrayAdapterItem.IncludeItemInSearchHandler searchHandler = new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
		@Override
		public boolean includeItemInSearch(BaseArrayAdapterItem item, String lowercaseSearchText) {
			// A row is matched through the static sIncludeItemInSearch, using the TimeTrialResult
			// held in the row's detailData.
			TimeTrialResult ttResult = (TimeTrialResult)item.detailData;
			return sIncludeItemInSearch(ttResult, lowercaseSearchText);
		}
	};

	/**
	 * Adds a header that opens TimeTrialResultsFragment for this stage, the recent key and the
	 * split, followed by up to count rows. With count 3 and only 2 results, two rows are added and
	 * the loop returns early.
	 */
	private void addLastNextSection(String sectionTitle, String type, ArrayList<TimeTrialResult> array, int count, ArrayList<BaseArrayAdapterItem> list)
	{
		BaseArrayAdapterItem segment = BaseArrayAdapterItem.segmentHeader(sectionTitle, "", TimeTrialResultsFragment.class, new TimeTrialResultsFragment.Data(this.stage, type, this.splitIndex), null, null);
		list.add(segment);
		for (int i=0; i<count; i++)
		{
			if (i >= array.size())
				return;
			
			TimeTrialResult result = array.get(i);

			String heading = TimeTrialResultsListView.getTitle(result);
			String subHeading = TimeTrialResultsListView.getSubtitle(result);
			String startNumber = TimeTrialResultsListView.getIndex(result);
			String value = TimeTrialResultsListView.getValue(result);

			// Each recent row searches by rider first, then by team, and is kept when it has
			// neither.
			BaseArrayAdapterItem.IncludeItemInSearchHandler ttisHandler = new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
				@Override
				public boolean includeItemInSearch(BaseArrayAdapterItem item, String lowercaseSearchText) {
					Result ttResult = (Result) item.detailData;
					if (ttResult.rider != null) {
						return ttResult.rider.includeInSearch(lowercaseSearchText);
					} else if (ttResult.team != null) {
						return ttResult.team.includeInSearch(lowercaseSearchText);
					}
					return true; // Default to including rows that we don't know about
				}
			};
			BaseArrayAdapterItem item = new BaseArrayAdapterItem(
					heading,
					subHeading,
					value,
					startNumber,
					null,
					0,
					null,
					result,
					null,
					null,
					null,
					ttisHandler,
					null);

			// Uses the same background colour rule as the standings rows.
			item.backgroundColor = TimeTrialResultsListView.getBackgroundColor(result);

			list.add(item);
		}
	}
}
