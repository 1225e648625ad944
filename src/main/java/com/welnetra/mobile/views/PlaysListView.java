/*
 * A list of a stage's plays. It rebuilds its adapter from a clone of the stage's play list
 * whenever the stage is set, its plays load, or its tour reports a change in whether the user can
 * see live data. setStage moves the three event listeners from the old stage and its tour to the
 * new one, so one stage at a time feeds the list. For a live stage, the rebuild shifts the scroll
 * position by the number of added plays. The empty text switches to an unavailable-content message
 * when the tour disallows commentary.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.welnetra.mobile.adapters.PlayArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.Play;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.List;

public class PlaysListView extends BaseListView implements IStageClient {
	
	private Stage stage;
	
	/**
	 * Handlers are held in fields so the same instances can later be removed from the old stage.
	 */
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
	private StagePlaysLoadedHandler stagePlaysLoadedHandler = new StagePlaysLoadedHandler();
	private StagePlaysUnloadedHandler stagePlaysUnloadedHandler = new StagePlaysUnloadedHandler();

	public PlaysListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PlaysListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PlaysListView(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.setEmptyText(R.string.commentary_empty_text);		
	}
	
	@Override
	public Stage getStage() {
		return stage;
	}
	
	@Override
	public void setStage(Stage stage) {
		
		// Setting the same stage again does nothing, which avoids registering the listeners twice
		// and a needless rebuild.
		if(this.stage == stage) {
			return;
		}
		
		if(this.stage != null) {
			
			this.stage.removeEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			this.stage.removeEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);
			
			if(this.stage.tour != null) {
				this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);				
			}
							
		}
		
		this.stage = stage;
		
		if(this.stage != null) {
			
			this.stage.addEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			this.stage.addEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);
			
			if(this.stage.tour != null) {
				this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);				
			}
			
			// Only a non-null stage triggers a rebuild. With null the listeners are only detached
			// and the current adapter stays.
			this.update();			
			
		}
		
	}
	
	protected void update() {
		
		Context ctx = this.getContext();
		if(ctx == null) {
			return;
		}
		
		if(stage != null) {
			
			if(stage.getIsLive() && this.getListAdapter() != null && this.getList() != null) {
				
				int position = this.getList().getFirstVisiblePosition();
				//stick to the top
				if(position <= 5) {
					position = 0;
				}
				//otherwise stick to top item location
				if(position > 0) {
					// Example: 40 plays now and 37 rows in the old adapter, with first visible row
					// 10, give 3 + 10 = 13. A first visible row of 5 or less is reset to 0 and
					// stays at the top.
					position = (stage.getPlays().size() - this.getListAdapter().getCount()) + this.getList().getFirstVisiblePosition();
				}				
					
				// The adapter gets a clone of the play list rather than the stage's list object
				// itself.
				this.setListAdapter(new PlayArrayAdapter(this.getContext(), (List<Play>) stage.getPlays().clone(), this.getFragment()));				
				
				// The selection is applied only to an index inside the new list.
				if(position > 0 && position < stage.getPlays().size()) {
					this.getList().setSelection(position);
				}
				
			} else {
				this.setListAdapter(new PlayArrayAdapter(this.getContext(), (List<Play>) stage.getPlays().clone(), this.getFragment()));
			}						
			
		}
		
		// Only an explicit false for commentary visibility selects the unavailable-content text.
		// With no stage or no tour, the standard empty text is used.
		if(stage != null && stage.tour != null && stage.tour.userCanSeeCommentary == false) {
			 this.setEmptyText(StringHelper.getEmptyTextForUnavailableContent(stage.tour));			
		} else {
			this.setEmptyText(R.string.commentary_empty_text);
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

		/**
		 * Unloading plays triggers no rebuild.
		 */
		@Override
		public void handleEvent(Event event) {
			
		}

	}

}
