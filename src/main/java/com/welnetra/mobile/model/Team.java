/*
 * Holds one team's data and serves both real teams and fantasy teams. It matches the team against
 * search text and keeps favourite status in user defaults under a name-based key. Static helpers
 * group and order team lists. Favourite changes and unloading are announced through events from
 * EventDispatcher.
 */
package com.welnetra.mobile.model;

import android.annotation.SuppressLint;

import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.Comparator;

public class Team extends EventDispatcher
{
	public long timeGap;
	public long totalTime;
	public long position;
	public long stageWins;
	public long fantasyPoints;
	public String tourIdPointsCSV;
	public int fantasyChange;
	public String fantasy_hash;
	public long fantasy_id;
	public String name;
	public String code;
	public String category;
	public String bib;
	public long fantasyPosition;
	public long fantasyRegistrationTime;
	public String nationalityCode;
	public String nationality;
	public String bike;
	public String components;
	public String wheels;
	public String website;
	public String twitter;
	public String instagram;
	public boolean isFantasyTeam;
	public boolean isSeasonTeam;
	public boolean officialFantasyTeam;
	public boolean isMyFantasyTeam;
	public ArrayList<Rider> riders;
	
	public static final String Category_WorldTour = "WT";
	public static final String Category_ProTour = "PT";
	public static final String Category_Continental = "CT";
	
	public Team()
	{
		// Text fields start as empty strings so search and the comparators can call string methods
		// on them without null checks.
		name = "";
		code = "";
		category = "";
		bib = "";
		nationalityCode = "";
		nationality = "";
		bike = "";
		components = "";
		wheels = "";
		website = "";
		twitter = "";
		instagram = "";
		riders = new ArrayList<Rider>();		
		fantasy_hash = "";
		tourIdPointsCSV = "";
	}
	
	void unloading()
	{
		// Listeners hear Unloading before the riders list is emptied, so they can still read it.
		dispatchEvent(Unloading);
		riders.clear();
	}
	
	public boolean getFavorite()
	{
		return UserDefaults.getInstance().getBoolean(favoriteKey(), false);		
	}
	
	public void setFavorite(boolean favorite)
	{
		// Setting the same value again writes nothing and sends no FavoriteChanged event.
		if (favorite==getFavorite()) return;
		UserDefaults.getInstance().setBoolean(favoriteKey(), favorite);
		dispatchEvent(Team.FavoriteChanged);
	}
	
	private String favoriteKey()
	{
		// The key depends only on the name, so teams with the same name share one favourite flag,
		// and renaming a team loses its flag.
		return "favorite_" + name;
	}
	
	@SuppressLint("DefaultLocale")
	public boolean includeInSearch(String search)
	{
		// Matches, ignoring case, a prefix of the name or of any name word split on space, hyphen
		// or slash. It also matches nationality words, or a prefix of the code, wheels, bike or
		// components. A search beginning with "fav" also matches favourites. The search must not
		// be null.
		if (name.toLowerCase().startsWith(search.toLowerCase())
		|| StringUtils.subwordStartsWithStringInsensitiveWithSeparators(name, search, " -/")
		|| (nationality!=null && StringUtils.subwordStartsWithStringInsensitive(nationality, search)) 
		|| (nationalityCode!=null && StringUtils.startsWithStringInsensitive(nationalityCode, search))
		|| (wheels!=null && StringUtils.startsWithStringInsensitive(wheels, search))
		|| (bike!=null && StringUtils.startsWithStringInsensitive(bike, search))
		|| (components!=null && StringUtils.startsWithStringInsensitive(components, search))
		|| (getFavorite()==true && search.toLowerCase().startsWith("fav")) ) return true;
		return false;
	}
	
	public static final String Unloading = "Team_Unloading";
	public static final String FavoriteChanged = "Team_FavoriteChanged";
	
	public static ArrayList<String> countriesInTeams(ArrayList<Team> teams)
	{
		ArrayList<String> countryCodes = new ArrayList<String>();
		for (Team team: teams)
		{
			// only three-letter codes are collected, each once
			if (team.nationalityCode!=null && team.nationalityCode.length()==3 && countryCodes.indexOf(team.nationalityCode)<0) 
			{
				countryCodes.add(team.nationalityCode);
			}
		}
		// Codes end up ordered by the nationality they stand for, not by the code letters.
		Nationalities.sortNationalityCodesByNationality(countryCodes);
		return countryCodes;
	}
	
	public static ArrayList<Team> teamsInTeamsForCountry(ArrayList<Team> teams, String countryCode)
	{
		ArrayList<Team> teamsForCountry = new ArrayList<Team>();
		for (Team team: teams)
		{
			if (team.nationalityCode==null) continue;
			// The country match is exact and case-sensitive.
			if (team.nationalityCode.equals(countryCode)==true)
			{
				teamsForCountry.add(team);
			}
		}		
		return teamsForCountry;		
	}
	static public class TeamNameCompare implements Comparator<Team> 
	{
		@Override
		public int compare(Team team, Team otherTeam) 
		{
			return team.name.compareToIgnoreCase(otherTeam.name);		
		}	
	}
	
	static public class TeamStageWinsCompare implements Comparator<Team> 
	{
		@Override
		public int compare(Team team, Team otherTeam) 
		{
			// More stage wins sort first; ties fall back to name order ignoring case.
			if (team.stageWins==otherTeam.stageWins) return team.name.compareToIgnoreCase(otherTeam.name);
			return (team.stageWins < otherTeam.stageWins) ? 1 : -1;		
		}	
	}	
	
	
}
