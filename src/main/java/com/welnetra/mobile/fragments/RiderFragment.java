/*
 * Shows one rider's details: name, team jersey, flag, photo, favourite and fantasy stars, and a
 * details list. setData resolves the rider, and update() fills the views once both the inflated
 * view and a rider exist. The click handlers toggle the favourite flag, add or remove the rider
 * from the user's fantasy team, or push a photo or jersey image fragment. The private getters look
 * views up in riderView on each call, so they can only be used after onCreateContentView has
 * inflated it.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.FantasyInfo;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.views.RiderDetailsListView;

public class RiderFragment extends BaseFragment {
	Rider rider;
	View riderView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RiderViewController";
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		riderView = inflater.inflate(R.layout.rider_item_layout, container, false);
		
		// The favourite toggle needs a loaded tour that allows favourites; the star's alpha is
		// refreshed at once, and the toast is shown only while attached to an activity.
		getStar().setClickable(true);
		getStar().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Tour tour = Tracker.getInstance().tour;
				if (tour == null)
					return;
				
				if (!tour.userCanSeeFavorites) {
					Alert.showAlert(getActivity(), StringHelper.getEmptyTextForUnavailableSubRequired());
					return;
				}
				
				if (rider != null) {
					rider.setFavorite(!rider.getFavorite());
					updateStar();
					if (getActivity()!=null) {
						if (rider.getFavorite()) {
							Analytics.reportUserInteraction("TDF:add-favourite:" + rider.fullName);
							showToast(getResourceString(R.string.favorite_rider_added_message).replace("$RIDERNAME$", rider.fullName));
						} else {
							Analytics.reportUserInteraction("TDF:remove-favourite:" + rider.fullName);
							showToast(getResourceString(R.string.favorite_rider_removed_message).replace("$RIDERNAME$", rider.fullName));
						}
					}
				}
			}
		});

		// The fantasy star is hidden when fantasy cycling is off globally, but a tour-level check
		// still runs inside the click handler.
		getFantasyStar().setVisibility(!Tracker.getInstance().getFantasyCyclingEnabled() ? View.GONE : View.VISIBLE);
		getFantasyStar().setClickable(true);
		getFantasyStar().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The checks run in order: tour enabled, user subscription, team already
				// registered, then registration status. Only an open registration can change the
				// team.
				if (rider == null)
					return;
				
				Tour tour = Tracker.getInstance().tour;
				if (tour == null)
					return;
				
				if (!tour.fantasyCyclingEnabled) {
					showToast(R.string.fantasy_not_enabled_for_race_message);
				} else {
					FantasyInfo info = tour.fantasyInfo;
					
					if (!tour.userCanSeeFantasy) {
						showToast(StringHelper.appendSeeWelneTraUpgrades(tour.fantasyRequiresMega ? R.string.fantasy_requires_mega : R.string.subscription_coming_soon_message));
					} else if (info.getTeamIsRegistered()) {
						showToast(R.string.fantasy_sorry_team_registered);
					} else {
						int regStatus = info.getRegistrationStatus(true);
						if (regStatus == FantasyInfo.Registration_Open) {
							Rider currentRider = rider;
							// A rider with no fantasyTeam is added if the team has room and
							// canAddRider accepts him; otherwise he is removed. Each toast ends
							// with the riders-left count, or with a completion message when the
							// team is complete.
							if (currentRider.fantasyTeam == null) {
								if (tour.fantasyInfo.getTeamIsComplete()) {
									showToast(R.string.fantasy_sorry_team_full);
								} else if (tour.fantasyInfo.canAddRider(rider)) {
									tour.fantasyInfo.addRider(rider);
									String str = getResourceString(R.string.fantasy_rider_added).replace("$RIDERNAME$", rider.fullName);
									str += " " + (tour.fantasyInfo.getTeamIsComplete() ? getResourceString(R.string.fantasy_team_completed) : getResourceString(R.string.fantasy_team_needs_riders, "$COUNT$", "" + tour.fantasyInfo.ridersLeftToAdd()));
									showToast(str);
								} else {
									showToast(R.string.fantasy_sorry_rider_type);
								}
							} else {
								tour.fantasyInfo.removeRider(currentRider);
								String str = getResourceString(R.string.fantasy_rider_removed).replace("$RIDERNAME$", rider.fullName);
								str += " " + getResourceString(R.string.fantasy_team_needs_riders, "$COUNT$", "" + tour.fantasyInfo.ridersLeftToAdd());
								showToast(str);
							}
							// The star is redrawn only on the open-registration path, the only
							// path that changes the team.
							updateStar();
						} else if (regStatus == FantasyInfo.Registration_Closed_Need_Bibs) {
							showToast(R.string.fantasy_selection_not_open_bibs);
						} else if (regStatus == FantasyInfo.Registration_Closed_Need_Types) {
							showToast(R.string.fantasy_selection_not_open_types);
						} else if (regStatus == FantasyInfo.Registration_Closed_Need_UCI) {
							showToast(R.string.fantasy_selection_not_open);
						} else {
							showToast(R.string.fantasy_sorry_registration_closed);
						}
					}
				}
			}
		});

		getImage().setClickable(true);
		getImage().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (rider != null) {
					RiderPhotoFragment photoVC = new RiderPhotoFragment();
					photoVC.setData(rider);
					pushFragment(photoVC);
				}
			}
		});

		getJersey().setClickable(true);
		getJersey().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (rider == null)
					return;
				ImageFragment imageFragment = new ImageFragment();
				// The jersey URL uses the lower-cased team code, e.g. code "ABC" gives
				// sharedImagesURL + "/web/jersey_big_abc.png".
				imageFragment.setData(Config.getInstance().sharedImagesURL + "/web/jersey_big_" + rider.team.code.toLowerCase() + ".png");
				imageFragment.setTitle(rider.team.name);
				pushFragment(imageFragment);
			}
		});

		getDetailsList().setFragment(this);
		
		update();
		return riderView;
	}

	protected void metricChanged() {
		update();		
	}

	private RiderDetailsListView getDetailsList() {
		return ((RiderDetailsListView) riderView.findViewById(R.id.rider_item_details));
	}

	private ImageView getStar() {
		return (ImageView) riderView.findViewById(R.id.rider_item_star);
	}

	private ImageView getFantasyStar() {
		return (ImageView) riderView.findViewById(R.id.rider_item_fantasy);
	}

	/**
	 * The favourite star is drawn at alpha 255 when set and 100 when not. The fantasy star is
	 * hidden (alpha 0) for riders with hideTourData; otherwise it is 255 when in the fantasy team
	 * and 100 when not.
	 */
	private void updateStar() {
		if (getStar() != null && rider != null) {
			if (rider.getFavorite())
				getStar().setAlpha(255);
				else
					getStar().setAlpha(100);
		}

		if (getFantasyStar() != null && rider != null) {
			if (rider.hideTourData)
				getFantasyStar().setAlpha(0);
			else if (rider.fantasy)
				getFantasyStar().setAlpha(255);
			else 
				getFantasyStar().setAlpha(100);
		}
	}

	private LoaderImageView getImage() {
		return (LoaderImageView) riderView.findViewById(R.id.rider_item_photo);
	}

	private ImageView getJersey() {
		return (ImageView) riderView.findViewById(R.id.rider_item_jersey);
	}

	@Override
	public void setData(Object data) {
		super.setData(data);
		if (_data == null) {
			rider = null;
		} else if (Rider.class.isInstance(_data)) {
			rider = (Rider) _data;
		} else if (Result.class.isInstance(_data)) {
			rider = ((Result) _data).rider;
		} else if (TimeTrialResult.class.isInstance(_data)) {
			rider = ((TimeTrialResult) _data).rider;
		}
		update();
	}

	protected void update() {
		if (riderView == null || rider == null)
			return;

		setTitle(rider.fullName);

		setText(R.id.rider_item_name, rider.fullName);
		setImage(R.id.rider_item_jersey, ImageHelper.imageForTeam(rider.team));
		setImage(R.id.rider_item_flag, ImageHelper.imageForNationality(rider.nationalityCode));
		setLoaderImage(R.id.rider_item_photo, rider.photosURLs);
		updateStar();
		getDetailsList().setRider(rider);

		// Tour parameters can drop the jersey or the photo from the layout; GONE frees the space
		// as well as hiding the view.
		setIncludeInLayout(R.id.rider_item_jersey, !Tracker.getInstance().getParamBooleanForKey("alwaysUseFlagsForJerseys", false));
		setIncludeInLayout(R.id.rider_item_photo, !Tracker.getInstance().getParamBooleanForKey("hideRiderPhotos", false));
	}

	private void setText(int topLevelId, int textViewId, String string) {
		riderView.findViewById(topLevelId).setVisibility(string.length() > 0 ? View.VISIBLE : View.GONE);
		setText(textViewId, string);
	}

	/**
	 * A null string or the text "0" both show as an empty field.
	 */
	private void setText(int textViewId, String string) {
		TextView tv = (TextView) riderView.findViewById(textViewId);
		if (tv != null)
			tv.setText(string == null || string.equals("0") ? "" : string);
	}

	private void setImage(int imageViewId, Drawable drawable) {
		ImageView tv = (ImageView) riderView.findViewById(imageViewId);
		if (tv != null)
			tv.setImageDrawable(drawable);
	}

	private void setLoaderImage(int imageViewId, String[] urls) {
		LoaderImageView tv = (LoaderImageView) riderView.findViewById(imageViewId);
		if (tv != null)
			tv.setImageURLs(urls, R.drawable.headshot);
	}

	private void setIncludeInLayout(int itemId, boolean b) {
		View v = riderView.findViewById(itemId);
		if (v != null)
			v.setVisibility(b ? View.VISIBLE : View.GONE);

	}

}
