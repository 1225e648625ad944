/*
 * Turns news feed items into list rows, choosing between a thumbnail layout and a tinted icon
 * layout, and between opening items in an in-app web view fragment and in an external browser.
 * Both choices come from Tracker parameters, which each method reads again on every call rather
 * than caching.
 */
package com.welnetra.mobile.adapters;

import android.content.Context;

import com.welnetra.mobile.fragments.AtomWebViewFragment;
import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.AtomItem;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

public class AtomItemArrayAdapter extends BaseArrayAdapter<AtomItem> {

	/**
	 * Builds the row for one item from the same getters the adapter overrides; when news opens
	 * externally, detailClass is null and detailExternalURL carries the link, otherwise
	 * AtomWebViewFragment shows the item passed as detailData.
	 */
	public BaseArrayAdapterItem getItemForAtom(AtomItem item) {
		BaseArrayAdapterItem result = new BaseArrayAdapterItem(item.title);
		result.viewResource = viewResource;
		result.subtitle = getSubtitle(item);
		result.imageResourceId = getImageResourceId(item);
		result.imageURL = getImageURL(item);
		result.detailExternalURL = getExternalURL(item);
		result.useImageTint = useImageTint;
		result.detailClass = showNewsInExternalBrowser() ? null : AtomWebViewFragment.class;
		result.detailData = item;
		return result;
	}

	private static Boolean newsHasThumbnails() {
		return Tracker.getInstance().getParamBooleanForKey("newsHasThumbnails", Tracker.NewsHasThumbnails_Default);
	}

	private static Boolean showNewsInExternalBrowser() {
		return Tracker.getInstance().getParamBooleanForKey("showNewsInExternalBrowser", Tracker.ShowNewsInExternalBrowser_Default);
	}

	public AtomItemArrayAdapter(Context context, List<AtomItem> data) {
		super(context, data);
		// With thumbnails the row uses the thumbnail layout, a background colour and untinted
		// images; without them it uses the plain layout, no background resource (0) and a tinted
		// icon.
		this.viewResource = newsHasThumbnails() ? R.layout.news_item_thumbnail_layout :		
																																								R.layout.news_item_layout;
		
		this.imageBackgroundColorResource = 		newsHasThumbnails() ? R.color.news_item_background : 0;
		this.useImageTint = 										!newsHasThumbnails();
		this.useDefaultSetters = true;
	}

	@Override
	public String getTitle(AtomItem item) {
		return item.title;
	}

	@Override
	public String getSubtitle(AtomItem item) {
		// Items without a positive timestamp get no subtitle.
		if (item.timestamp > 0) {
			int resourceId = R.string.formatter_day_month_date_time_timezone;
			return StringUtils.formatDate(item.timestamp, resourceId);
		}
		return null;
	}

	@Override
	public String getImageURL(AtomItem item) {
		String result = null;
		if (newsHasThumbnails()) {
			String url = item.thumbnail;
			// When thumbnails are on, a missing or empty thumbnail falls back to a fixed
			// placeholder image URL; when they are off, null leaves the row to the drawable from
			// getImageResourceId.
			result = (url != null && url.length() > 0 ? item.thumbnail : "https://images.example/images/videos/thumbnail_bw.jpg");
		}
		return result;
	}

	@Override
	public int getImageResourceId(AtomItem item) {
		return newsHasThumbnails() ? 0 : R.drawable.stage_reports;
	}

	@Override
	public String getExternalURL(AtomItem item) {
		return showNewsInExternalBrowser() ? item.linkWithQueryString : null;
	}
	
}
