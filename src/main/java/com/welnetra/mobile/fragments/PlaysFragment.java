/*
 * Lists the plays for a stage through BaseListFragment, with a search bar, a gold-star "favorites"
 * magic search and empty-list text. setStage moves the listeners from the old stage and tour to
 * the new ones. The plays-loaded event, the tour permission event and metricChanged all call
 * update, which rebuilds the list adapter from a copy of the stage's plays. When the stage is
 * live, update keeps the reader's place in the list unless they are near the top.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.PlayArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.List;

public class PlaysFragment extends BaseListFragment {

	private StagePlaysLoadedHandler stagePlaysLoadedHandler;
	private StagePlaysUnloadedHandler stagePlaysUnloadedHandler;
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler;

	public PlaysFragment() {
		super();
		userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
		stagePlaysLoadedHandler = new StagePlaysLoadedHandler();
		stagePlaysUnloadedHandler = new StagePlaysUnloadedHandler();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "PlaysTableViewController";
		pageName = Sponsor.Plays;
		setEmptyText(R.string.commentary_empty_text);
        setSearchBarEnabled(true);
        setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
        setSearchHintText(getResourceString(R.string.search_hint_commentary));
        // The subscription-purchase event of the Tracker singleton is registered through the base
        // class's addUpdateEvent.
        addUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");
		update();
	}

    protected void metricChanged() {
        update();
    }

	@Override
	public void setData(Object data) {
		super.setData(data);
		// This cast throws ClassCastException for data that is not a Stage.
		setStage((Stage) data);
	}

	public void setStage(Stage newStage) {
		// Remove any previous event handlers
		if (stage != null) {
			stage.removeEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			stage.removeEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);

			if (stage.tour != null) {
				stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}
		}
		super.setStage(newStage);

		if (stage != null) {
			// Listen for new data events
			stage.addEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			stage.addEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);

			if (stage.tour != null) {
				stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}

			update();
		}
	}

	protected void update() {
		if (getActivity() == null)
			return;

		// Adapters are built only once the base class's created flag is set. The empty text below
		// is still set before that.
		if (created) {
			if (this.stage != null) {
				if (this.stage.getIsLive() && mAdapter != null && mList != null) {
					// keep the scroll position when live, if scrolled past the first few rows
					int position = mList.getFirstVisiblePosition();
					// A first visible row of 5 or less counts as the top, so the list shows row 0
					// and newly added plays come into view.
					if (position <= 5) {
						position = 0;
					}
					if (position > 0) {
						// Shifts the position by the number of plays added since the current
						// adapter was built. For example, with row 12 at the top, 40 rows in the
						// old adapter and 43 plays now, the position becomes 43 - 40 + 12 = 15.
						position = this.stage.getPlays().size() - mAdapter.getCount() + mList.getFirstVisiblePosition();
					}
					setListAdapter(new PlayArrayAdapter(getActivity(), (List) stage.getPlays().clone(), this));
					// The selection is applied only when it falls inside the new list. A position
					// of 0 leaves the new list at its start.
					if (position > 0 && position < stage.getPlays().size()) {
						mList.setSelection(position);
					}
				}
				else {
					setListAdapter(new PlayArrayAdapter(getActivity(), (List) stage.getPlays().clone(), this));
				}
			}
		}

		// With no stage, or when the tour allows commentary, the normal empty text is used.
		// Otherwise the text explains that live coverage is unavailable.
		if (this.stage == null || this.stage.tour.userCanSeeCommentary) {
			setEmptyText(R.string.commentary_empty_text);
		}
		else {
			setEmptyText(StringHelper.getEmptyTextForUnavailableLiveCoverage(stage.tour));
		}

	}

	private class UserCanSeeLiveDataChangedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	}

	private class StagePlaysLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	}

	private class StagePlaysUnloadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {

		}
	}
}
