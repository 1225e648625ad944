/*
 * Lists play-by-play entries in PlayItemView rows and filters them either by text or by a
 * favorites keyword that is matched against each play's comment.
 */
package com.welnetra.mobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Play;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.views.PlayItemView;

import java.util.ArrayList;
import java.util.List;

public class PlayArrayAdapter extends BaseArrayAdapter<Play> {

	private BaseFragment fragment;

	public PlayArrayAdapter(Context context, List<Play> data,
			BaseFragment fragment) {
		super(context, data);
		viewResource = (R.layout.play_item_layout);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A view is obtained on every call and convertView is not reused; if none comes back, an
		// empty View keeps the list from receiving null.
		PlayItemView v = (PlayItemView) getView(parent, viewResource);
		if (v != null) {
			v.setPlay(getItem(position), fragment);
			view = v;
		} else {
			view = new View(getContext());
		}
		return view;
	}

	@Override
	protected boolean includeItemInSearch(Play play, String filter) {
		// The keyword "favorites", in any case, keeps a play whose comment contains the full name
		// of a favorite rider or the name of a favorite team; these names are matched as plain
		// substrings, so their case matters.
		if (filter.equalsIgnoreCase("favorites")) {
			ArrayList<Rider> favoriteRiders = new ArrayList<Rider>();
			Tracker t = Tracker.getInstance();
			favoriteRiders.addAll(t.tour.riders);	
			for (Rider favoriteRider : favoriteRiders) {
				if (play.comment.indexOf(favoriteRider.fullName) >= 0) {
					if (favoriteRider.getFavorite()) {
						return true;
					}
				}
			}
			ArrayList<Team> favoriteTeams = new ArrayList<Team>();
			favoriteTeams.addAll(t.tour.teams);
			for (Team favoriteTeam: favoriteTeams) {
				if (play.comment.indexOf(favoriteTeam.name) >= 0) {
					if (favoriteTeam.getFavorite()) {
						return true;
					}
				}
			}
			Rider rider = t.tour.getRiderByBib(filter);
			if (rider != null) {
				return play.comment.contains(rider.fullName);
			} else {
				return false;
			}
		} else {
			// Any other filter matches when a word in the comment starts with the filter, ignoring
			// case.
			return StringUtils.subwordStartsWithStringInsensitive(play.comment,  filter);
		}
	}
}
