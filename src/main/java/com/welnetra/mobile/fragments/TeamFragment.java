/*
 * Shows the detail page for one team: its name, country line, jersey, flag, favourite star, gear,
 * web and social links, and either its riders or its per-tour season results. setData resolves a
 * Team from a Team, Result or TimeTrialResult and calls update. update only draws once both the
 * inflated view and the team exist, so whichever of setData and onCreateContentView runs last
 * triggers the draw. Tour and Tracker change events registered in onCreate re-run update. The
 * fantasy switch and the season-team flag decide between the fantasy layout and the plain layout.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.views.BaseListView;
import com.welnetra.mobile.views.RidersListView;

import java.util.ArrayList;

public class TeamFragment extends BaseFragment {

	/**
	 * Resolved by setData. Stays null until data of a supported type arrives.
	 */
	Team team;
	
	/**
	 * Copied into the rider list only when the content view is created. Later changes take effect
	 * at the next view creation.
	 */
	public boolean highlightFavorites = true;
	/**
	 * When fantasy cycling is enabled, setting this to true selects the fantasy country line and
	 * the fantasy rider columns, even for a team that is not a season team.
	 */
	public boolean showFantasyPoints = false;
	
	View teamView;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		baseName = "TeamViewController";
		
		// The tour events are registered only if a tour exists at creation. The highlight event on
		// the Tracker is registered in every case.
		if(Tracker.getInstance().tour != null) {
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
		}
		addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		teamView = inflater.inflate(R.layout.team_item_layout, container, false);
		
		getStar().setClickable(true);
		getStar().setOnClickListener(new View.OnClickListener(){ 
			public void onClick(View v) {
				// Without a tour, or without favourites access, the tap only shows the
				// subscription alert and changes nothing.
				if(Tracker.getInstance().tour == null || !Tracker.getInstance().tour.userCanSeeFavorites) {
					Alert.showAlert(getActivity(), StringHelper.getEmptyTextForUnavailableSubRequired());
					return;
				}
				
				// The user's own fantasy team cannot be toggled. For a fantasy team, "favourite"
				// is reported to the user as membership in the league.
				if(team != null && !team.isMyFantasyTeam) {

					team.setFavorite(!team.getFavorite());
					updateStar();
					
					// Toasts are shown only while the fragment is attached. The $TEAMNAME$
					// placeholder in each message is replaced with the team name.
					if(getActivity() != null) {
						if(team.getFavorite())
							if(team.isFantasyTeam) {
								showToast(getResourceString(R.string.fantasy_team_added_to_league_message).replace("$TEAMNAME$", team.name));
							} else {
								showToast(getResourceString(R.string.favorite_team_added_message).replace("$TEAMNAME$", team.name));
							}	
						else
							if(team.isFantasyTeam) {
								showToast(getResourceString(R.string.fantasy_team_removed_from_league_message).replace("$TEAMNAME$", team.name));
							} else {
								showToast(getResourceString(R.string.favorite_team_removed_message).replace("$TEAMNAME$", team.name));
							}
					}
				}
			}});
		
		// The rider list keeps a reference to this fragment, which onDestroy clears again.
		getRiders().setFragment(this);
		getRiders().highlightFavorites = highlightFavorites;
		
		update();
		
		return teamView;
	}
	
	@Override
	public void onDestroy() {
        // getRiders dereferences teamView, so the reference is cleared only if the content view
        // was ever inflated.
        if(teamView != null)
            getRiders().setFragment(null);
        super.onDestroy();
	}
	
	/**
	 * Each of these lookups runs findViewById on teamView on every call, so none may be used
	 * before onCreateContentView.
	 */
	private TextView getName() {
		return (TextView) teamView.findViewById(R.id.team_item_name);
	}	
	private TextView getCountry() {
		return (TextView) teamView.findViewById(R.id.team_item_country);
	}
	private TextView getGear() {
		return (TextView) teamView.findViewById(R.id.team_item_gear);
	}
	private View getGearContainer() {
		return teamView.findViewById(R.id.team_item_gear_container);
	}
	private TextView getWebsite() {
		return (TextView) teamView.findViewById(R.id.team_item_website);
	}
	private View getWebsiteContainer() {
		return teamView.findViewById(R.id.team_item_website_container);
	}
	private TextView getTwitter() {
		return (TextView) teamView.findViewById(R.id.team_item_twitter);
	}
	private View getTwitterContainer() {
		return teamView.findViewById(R.id.team_item_twitter_container);
	}
	private TextView getInstagram() {
		return (TextView) teamView.findViewById(R.id.team_item_instagram);
	}
	private View getInstagramContainer() {
		return teamView.findViewById(R.id.team_item_instagram_container);
	}	
	private ImageView getJersey() {
		return (ImageView) teamView.findViewById(R.id.team_item_jersey);
	}
	private ImageView getFlag() {
		return (ImageView) teamView.findViewById(R.id.team_item_flag);
	}
	private ImageView getStar() {
		return (ImageView) teamView.findViewById(R.id.team_item_star);
	}
	private RidersListView getRiders() {
		return (RidersListView) teamView.findViewById(R.id.team_item_riders);
	}
	private BaseListView getSeasonResults() {
		return (BaseListView) teamView.findViewById(R.id.team_item_season_results);
	}
	
	/**
	 * The star is hidden for the tour's best fantasy team, compared by reference. Alpha uses the
	 * 0–255 scale: 255 for a favourite and 100 otherwise.
	 */
	private void updateStar() {
		Tour tour = Tracker.getInstance().tour;
		if(getStar() != null && team != null && tour != null) {
			getStar().setVisibility(team != tour.bestFantasyTeam ? View.VISIBLE : View.GONE);
			getStar().setAlpha(team.getFavorite() ? 255 : 100);
		}
	}
	
	/**
	 * Fantasy teams, and tours whose teams are or look like nations, get the generic jersey and no
	 * flag. Otherwise the alwaysUseFlagsForJerseys parameter picks the nationality image over the
	 * team jersey.
	 */
	private void updateJersey() {
		if(getJersey() != null && team != null) {
			boolean showNationalityJersey = Tracker.getInstance().getParamBooleanForKey("alwaysUseFlagsForJerseys", false);
			Tour tour = Tracker.getInstance().tour;
			boolean hideNationalities = tour != null && tour.teamsAreOrSeemToBeNations();
			
			getJersey().setImageDrawable(team.isFantasyTeam || hideNationalities ?
					ResourceUtils.getResourceDrawable("jersey_xxx") :
					(showNationalityJersey ?
							ImageHelper.imageForNationality(team.nationalityCode) : 
							ImageHelper.imageForTeam(team)));
			
			getJersey().setClickable(true);
			getJersey().setOnClickListener(new View.OnClickListener(){ 
				public void onClick(View v) {
					ImageFragment imageFragment = new ImageFragment();
					
					// The large jersey URL is built from the lower-cased team code. For example,
					// code "ABC" gives sharedImagesURL + "/web/jersey_big_abc.png".
					String jerseyPath = ((Config.getInstance()).sharedImagesURL + "/web/jersey_big_" + team.code.toLowerCase() + ".png");
					
					imageFragment.setData(jerseyPath);
					imageFragment.setTitle(team.name);
					
					pushFragment(imageFragment);
				}});

			// In the fantasy and nation-like cases a null drawable is set, which clears the flag.
			getFlag().setImageDrawable(team.isFantasyTeam || hideNationalities ? null : ImageHelper.imageForNationality(team.nationalityCode));
		}
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		
		// A data object of any other type leaves team as it was. Null clears it.
		if(_data == null)
			team = null;
		else if(Team.class.isInstance(_data))
			team = (Team) _data;
		else if(Result.class.isInstance(_data))
			team = ((Result) _data).team;
		else if(TimeTrialResult.class.isInstance(_data))
			team = ((TimeTrialResult) _data).team;
		
		update();
	}

	@Override
	protected void update() {
		// Before the view exists or a team is set this does nothing. onCreateContentView calls it
		// again, so data set earlier is drawn then.
		if(teamView != null && team != null) {
			setTitle(team.name);

			setText(R.id.team_item_name, team.name);
			updateStar();
			updateJersey();
			
			RidersListView riderListView = getRiders();
			BaseListView tourListView = getSeasonResults();
			// Visibility and the rider-list flags are reset on every update, because the season
			// branch below flips them and the list view persists between updates.
			riderListView.setVisibility(View.VISIBLE);
			tourListView.setVisibility(View.GONE);
			riderListView.showTeamName = team.isFantasyTeam == true;
			riderListView.showNationality = team.isFantasyTeam == false;
			
			// The country line joins nationality, code, ordinal fantasy position and points with
			// dots, skipping an empty code and a zero position or points. For example, position 3
			// and points 0 give nationality, code and the ordinal of 3, with no points.
			if(Tracker.getInstance().fantasyCyclingEnabled && (showFantasyPoints || team.isSeasonTeam)) {
				String countryText = team.nationality;
				
				if(team.code.length() > 0)
					countryText = StringUtils.appendWithDot(countryText, team.code);
				
				if(team.fantasyPosition > 0)
					countryText = StringUtils.appendWithDot(countryText, StringUtils.formatOrdinalNumber(team.fantasyPosition));
				
				if(team.fantasyPoints > 0)
					countryText = StringUtils.appendWithDot(countryText, StringUtils.formatPoints(team.fantasyPoints, true, false));
				
				setText(R.id.team_item_country, countryText);
				
				// A season team lists its per-tour results in place of riders.
				if(team.isSeasonTeam) {
					riderListView.setVisibility(View.GONE);
					tourListView.setVisibility(View.VISIBLE);
					
					ArrayList<BaseArrayAdapterItem> things = createSeasonTourResults(team);
					BaseArrayAdapter adapter = new BaseArrayAdapter(getContext(), things);
					tourListView.setListAdapter(adapter);	
				}
				else if(team.isFantasyTeam && !team.isMyFantasyTeam && !Tracker.getInstance().tour.fantasyInfo.userCanSeeFantasyRosters()) {
					riderListView.setEmptyText(R.string.fantasy_rosters_hidden);
					riderListView.setRiders(new ArrayList<>());
				} else {
					riderListView.showFantasyPoints = true;
					// Fantasy point values are shown only when the user may see fantasy points.
					riderListView.hideValues = !Tracker.getInstance().tour.fantasyInfo.userCanSeeFantasyPoints();
					riderListView.setRiders(team.riders);
				}
			}
			else {	
				// Plain layout: nationality joined with the code, and both fantasy flags switched
				// off, since a previous update may have left them on.
				setText(R.id.team_item_country, StringUtils.appendWithDot(team.nationality, team.code));
				
				riderListView.showFantasyPoints = false;
				riderListView.hideValues = false;
				riderListView.setRiders(team.riders);
			}
			
			String gearText = "";
			
			// The gear line combines bike and components. If both are empty, the whole container
			// is hidden.
			if(team.bike.length() > 0)
				gearText = getResourceString(R.string.team_info_bike) + ": " + team.bike;
			
			if(team.components.length() > 0)
				gearText = StringUtils.appendWithDot(gearText, getResourceString(R.string.team_info_components) + ": " + team.components);
			
			getGear().setText(gearText);
			getGearContainer().setVisibility((gearText.length() > 0 ? View.VISIBLE : View.GONE));
			
			// website
			String websiteText = "";
			
			if(team.website.length() > 0)
				websiteText = "Web: " + team.website;
			
			// The link span covers only the address after the "Web: " prefix. For "Web: x.org" it
			// runs from index 5 to 10. LinkMovementMethod is what lets the span receive taps.
			if(websiteText.length() > 0) {
				SpannableStringBuilder websiteSpan = new SpannableStringBuilder();
				websiteSpan.append(websiteText);
				websiteSpan.setSpan(new WebClickableSpan(team.website, TeamFragment.this), websiteText.indexOf(team.website), websiteText.length(), 0);

				getWebsite().setMovementMethod(LinkMovementMethod.getInstance());
				getWebsite().setText(websiteSpan, TextView.BufferType.SPANNABLE);
				
				getWebsiteContainer().setVisibility(View.VISIBLE);
			}
			else
				getWebsiteContainer().setVisibility(View.GONE);
			
			// twitter
			String twitterText = "";
			
			if(team.twitter.length() > 0)
				twitterText = "Twitter: " + team.twitter;
			
			// Same pattern as the website: only the handle after "Twitter: " is clickable.
			if(twitterText.length() > 0) {
				SpannableStringBuilder twitterSpan = new SpannableStringBuilder();
				twitterSpan.append(twitterText);
				twitterSpan.setSpan(new TwitterClickableSpan(team.twitter, TeamFragment.this), twitterText.indexOf(team.twitter), twitterText.length(), 0);

				getTwitter().setMovementMethod(LinkMovementMethod.getInstance());
				getTwitter().setText(twitterSpan, TextView.BufferType.SPANNABLE);
				
				getTwitterContainer().setVisibility(View.VISIBLE);
			}
			else
				getTwitterContainer().setVisibility(View.GONE);
			
			// instagram
			String instagramText = "";
			
			if(team.instagram.length() > 0)
				instagramText = "Instagram: " + team.instagram;
			
			// Same pattern again: only the handle after "Instagram: " is clickable.
			if(instagramText.length() > 0) {
				SpannableStringBuilder instagramSpan = new SpannableStringBuilder();
				instagramSpan.append(instagramText);
				instagramSpan.setSpan(new InstagramClickableSpan(team.instagram, this), instagramText.indexOf(team.instagram), instagramText.length(), 0);

				getInstagram().setMovementMethod(LinkMovementMethod.getInstance());
				getInstagram().setText(instagramSpan, TextView.BufferType.SPANNABLE);
				
				getInstagramContainer().setVisibility(View.VISIBLE);
			}
			else
				getInstagramContainer().setVisibility(View.GONE);
		}
	}
	
	/**
	 * tourIdPointsCSV is read as triples of tour id, position and points, so it is expected to
	 * hold a multiple of three fields. For example, "12,3,45,7,1,0" lists tour 12 as the ordinal
	 * of 3 joined with its name, valued at 45 points. Tour 7 is skipped because its points are 0.
	 * Unknown tour ids are skipped, and unparseable numbers become 0.
	 */
	private ArrayList<BaseArrayAdapterItem> createSeasonTourResults(Team team){
		final ArrayList<BaseArrayAdapterItem> things = new ArrayList<BaseArrayAdapterItem>();
		
		if(team.tourIdPointsCSV.length() > 0) {
			String[] ary = team.tourIdPointsCSV.split(",");
			
			for(int i=0; i<ary.length; i+=3) {
				Tour tour = findTourWithIdString(ary[i]);
				if(tour != null) {
					int position = StringUtils.parseInt(ary[i+1], 0);
					int points = StringUtils.parseInt(ary[i+2], 0);
					
					if(points > 0) {
						BaseArrayAdapterItem thing = new BaseArrayAdapterItem(tour.name);
						
						thing.title = StringUtils.appendWithDot(StringUtils.formatOrdinalNumber(position), tour.name);
						thing.value = StringUtils.formatPoints(points, true, false);
						
						things.add(thing);
					}
				}
			}
		}
		
		return things;
	}
	
	/**
	 * Returns the first tour in toursOldToNew whose id matches, using a linear scan. Ids that are
	 * 0, negative or unparseable return null without scanning.
	 */
	private Tour findTourWithIdString(String tour_id_str) {
		int tour_id = StringUtils.parseInt(tour_id_str, 0);
		if(tour_id > 0) {
			for(int i=0; i<Tracker.getInstance().toursOldToNew.size(); ++i) {
				Tour tour = Tracker.getInstance().toursOldToNew.get(i);
				if(tour.tour_id == tour_id)
					return tour;
			}
		}
		
		return null;
	}
	
	private void setText(int resId, String text) {	
		TextView textView = (TextView) teamView.findViewById(resId);
		// A view id missing from the layout is skipped silently.
		if(textView != null)
			textView.setText(text);
	}
}
