/*
 * Shows the photos of one stage as swipeable pages, one image view per photo, opening at a chosen
 * page. setData casts the incoming object to Data, moves the stage listeners to the new stage
 * through setStage and rebuilds the pager. update can run from onCreateContentView, from
 * setSlideShowData or from the photos-loaded event, and does nothing until both the pager and the
 * slide show data exist. Each stage switch detaches both handlers from the old stage before
 * attaching them to the new one.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welnetra.mobile.model.Photo;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class SlideShowFragment extends BaseFragment {

	private StagePhotosLoadedHandler stagePhotosLoadedHandler = new StagePhotosLoadedHandler();
	private StagePhotosUnloadedHandler stagePhotosUnloadedHandler = new StagePhotosUnloadedHandler();

	private Data slideShowData;

	/**
	 * Pairs the stage whose photos are shown with the page to open first; update reads both fields
	 * directly.
	 */
	public static class Data {

		Stage stage;
		int startIndex;

		public Data(Stage stage, int startIndex) {
			this.stage = stage;
			this.startIndex = startIndex;
		}

	}

	private ViewPager gridView;

	public SlideShowFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The pager is built in code rather than inflated; setPadding takes raw pixels, so the 10
		// on each side does not scale with screen density.
		gridView = new ViewPager(getActivity());
		gridView.setPadding(10, 10, 10, 10);

		// Covers data that arrived before the view existed; when data arrives later,
		// setSlideShowData calls update instead.
		update();

		return gridView;
	}

	@Override
	public void setData(Object data) {
		super.setData(data);

		// The cast throws ClassCastException for any object that is not a Data, while null passes
		// through and clears the slide show.
		setSlideShowData((Data) data);
	}

	private void setSlideShowData(Data data) {
		// Detaching the previous stage first keeps its events from rebuilding this pager after the
		// data changes.
		if (this.slideShowData != null) {
			setStage(null);
		}

		this.slideShowData = data;

		// A null argument only detaches the old stage; update is not called, so the pager keeps
		// its previous adapter.
		if (data != null) {
			setStage(data.stage);
			update();
		}
	}

	@Override
	public void setStage(Stage stage) {

		// Listeners must come off the old stage before super.setStage replaces the reference, or
		// the old stage would keep calling these handlers.
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_PhotosLoaded", stagePhotosLoadedHandler);
			this.stage.removeEventListener("Stage_PhotosUnloaded", stagePhotosUnloadedHandler);
		}

		super.setStage(stage);

		if (this.stage != null) {
			this.stage.addEventListener("Stage_PhotosLoaded", stagePhotosLoadedHandler);
			this.stage.addEventListener("Stage_PhotosUnloaded", stagePhotosUnloadedHandler);
		}
	}

	@Override
	protected void update() {
		if (getActivity() == null) return;

		if (this.gridView == null || slideShowData == null) {
			return;
		}

		// Each call builds a fresh adapter and jumps back to startIndex, so a photos-loaded event
		// returns the viewer to the start page. The photos come from slideShowData.stage, not from
		// this.stage.
		PhotosAdapter adapter = new PhotosAdapter(getActivity(), slideShowData.stage.getPhotos());
		gridView.setAdapter(adapter);
		gridView.setCurrentItem(slideShowData.startIndex);
	}

	private class StagePhotosLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event e) {
			update();
		}
	}

	private class StagePhotosUnloadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event e) {
		}
	}

	/**
	 * Creates one LoaderImageView per page when the pager asks for it and removes it when the
	 * pager discards it. The view itself serves as the page's key object.
	 */
	class PhotosAdapter extends PagerAdapter {

		private Context context;
		private ArrayList<Photo> photos;

		public PhotosAdapter(Context mContext, ArrayList<Photo> photos) {
			super();

			this.context = mContext;
			this.photos = photos;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final Photo photo = photos.get(position);
			// The view is inserted at child index 0 and returned as the key, so isViewFromObject
			// can match it to its page by identity.
			final LoaderImageView loaderImageView = new LoaderImageView(context, photo.getSource(3));
			((ViewPager) container).addView(loaderImageView, 0);

			return loaderImageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((LoaderImageView) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LoaderImageView) object);
		}

	};

}
