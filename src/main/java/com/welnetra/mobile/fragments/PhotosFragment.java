/*
 * Shows a stage's photos as a grid of thumbnails, with a centered message drawn over the grid when
 * there are no photos or when the tour's userCanSeePhotos flag is off. setStage moves the
 * listeners from the old stage and its tour to the new ones, and the photos-loaded and
 * tour-permission events both lead to update. update rebuilds the grid adapter from a copy of the
 * stage's photo list. update is called from onCreate, onCreateContentView and setStage, but it
 * returns early until the activity, the stage and both views exist, so the last of these calls is
 * the one that fills the grid. Tapping a cell opens a slide show of the same stage at the tapped
 * index.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Photo;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class PhotosFragment extends BaseFragment {
	private FrameLayout rootView;

	/**
	 * Replaces whatever is in fragment_container with a SlideShowFragment that starts at the
	 * tapped grid position, which matches the index in the stage's photo list because the adapter
	 * holds a copy of that list in the same order.
	 */
	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SlideShowFragment fragment = new SlideShowFragment();
			fragment.setData(new SlideShowFragment.Data(stage, position));

			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			transaction.replace(R.id.fragment_container, fragment);
			// Putting the replacement on the back stack means pressing Back returns to this grid
			// instead of leaving the screen.
			transaction.addToBackStack(null);

			transaction.commit();
		}
	};

	private GridView gridView;
	private TextView messageView;

	private StagePhotosLoadedHandler stagePhotosLoadedHandler;
	private StagePhotosUnloadedHandler stagePhotosUnloadedHandler;
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler;

	/**
	 * The handlers are created once here, so setStage passes removeEventListener the same
	 * instances it earlier passed to addEventListener.
	 */
	public PhotosFragment() {
		super();
		stagePhotosLoadedHandler = new StagePhotosLoadedHandler();
		stagePhotosUnloadedHandler = new StagePhotosUnloadedHandler();
		userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "PhotosTableViewController";
		pageName = Sponsor.Photos;

		// Returns early if the grid and message views have not been built yet, because update
		// needs both of them.
		update();
	}

	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = new FrameLayout(getActivity());
		rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		gridView = new GridView(getActivity());
		gridView.setPadding(10, 10, 10, 10);
		// The column width is 100 dp converted to pixels: at density 2 this is 200 px. The grid
		// padding of 10 is in raw pixels and is not scaled.
		gridView.setColumnWidth((int)(100 * ResourceUtils.getDensity()));
		gridView.setHorizontalSpacing(scaleInt(0));
		gridView.setVerticalSpacing(scaleInt(10));

		// AUTO_FIT fits as many columns of that width as the screen allows, so a wider screen
		// shows more photos in each row.
		gridView.setNumColumns(GridView.AUTO_FIT);

		gridView.setOnItemClickListener(myOnItemClickListener);

		gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		rootView.addView(gridView);

		messageView = new TextView(getActivity());
		FrameLayout.LayoutParams messageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Converts 20 dp to pixels for the message margins: at density 3 this is 60 px.
		int marginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		messageLayoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
		messageLayoutParams.gravity = android.view.Gravity.CENTER;
		messageView.setLayoutParams(messageLayoutParams);
		messageView.setTextColor(getResources().getColor(R.color.centered_messages_fragment_message));
		// getDimension already returns pixels, so the size is given as PX to keep it from being
		// scaled a second time.
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.centered_message_font_size));
		messageView.setText(R.string.photos_empty_text);
		messageView.setSingleLine(false);

		// The message is added after the grid, so the FrameLayout draws it on top of the grid.
		rootView.addView(messageView);

		update();

		return rootView;
	}

	public void setData(Object data) {
		super.setData(data);
		// A non-Stage value here throws ClassCastException. A null value passes the cast and
		// clears the stage.
		setStage((Stage)data);
	}

	public void setStage(Stage newStage) {
		// Remove any previous event handlers
		if (stage != null) {
			stage.removeEventListener("Stage_PhotosLoaded", stagePhotosLoadedHandler);
			stage.removeEventListener("Stage_PhotosUnloaded", stagePhotosUnloadedHandler);

			// The tour can be null, so its listener is removed only when a tour is present; the
			// same guard applies when adding the listener.
			if (stage.tour != null) {
				stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}
		}
		super.setStage(newStage);

		if (stage != null) {
			// Listen for new data events
			stage.addEventListener("Stage_PhotosLoaded", stagePhotosLoadedHandler);
			stage.addEventListener("Stage_PhotosUnloaded", stagePhotosUnloadedHandler);

			if (stage.tour != null) {
				stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}

			// Refresh the data
			stage.getPhotos();
			update();
		}
	}

	protected void update() {
		if (getActivity() == null)
			return;

		// Any of these can still be null during creation, and the method does nothing until all of
		// them are set.
		if (this.stage == null || this.gridView == null || this.messageView == null)
			return;

		if (this.stage.tour.userCanSeePhotos) {
			// A shallow copy of the photo list is given to the adapter, so later changes to the
			// stage's list do not change the adapter's items until the next update.
			gridView.setAdapter(new PhotoGridAdapter(getActivity(), (ArrayList<Photo>)stage.getPhotos().clone()));
			messageView.setVisibility(stage.getPhotos().size() > 0 ? View.INVISIBLE : View.VISIBLE);
			// The text is reset because the branch below may have replaced it with the
			// unavailable-content text.
			messageView.setText(R.string.photos_empty_text);
		}
		else {
			// An empty adapter removes any photos shown before permission was lost.
			gridView.setAdapter(new PhotoGridAdapter(getActivity(), new ArrayList<Photo>()));
			messageView.setText(StringHelper.getEmptyTextForUnavailableContent(stage.tour));
			messageView.setVisibility(View.VISIBLE);
		}
	}

	private class StagePhotosLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	}

	private class StagePhotosUnloadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {

		}
	}

	private class UserCanSeeLiveDataChangedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	}

	/**
	 * getView builds every cell in code and never inflates a layout, so the resource id passed to
	 * the superclass is 0.
	 */
	class PhotoGridAdapter extends ArrayAdapter<Photo> {

		public PhotoGridAdapter(Context context, ArrayList<Photo> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LoaderImageView result = null;
			Photo photo = getItem(position);

			// Reuse an existing view if there is one, otherwise create a new one
			if (convertView == null) {
				// Each new cell starts with an empty URL and gets a dark gray background until its
				// image loads. It is sized as a square of 100 dp, the same as the column width.
				result = new LoaderImageView(getContext(), "");
				result.showSpinner = false;
				result.clearBackgroundColorOnLoad = true;
				result.setBackgroundColor(Color.DKGRAY);

				int density = (int)(100 * ResourceUtils.getDensity());
				result.setLayoutParams(new AbsListView.LayoutParams(density, density));
				result.setPadding(10,10,10,10);
			}
			else {
				// Recycled cells come from this grid, and this adapter only ever creates
				// LoaderImageView cells.
				result = (LoaderImageView) convertView;
			}

			// The URL is set for both new and recycled cells, so a reused cell shows the photo at
			// its new position.
			result.setImageURL(photo.getSource(0));

			// Return the completed view to render on screen
			return result;
		}
	}
}
