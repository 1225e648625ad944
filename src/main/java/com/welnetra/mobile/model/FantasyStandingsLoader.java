/*
 * Fetches a tour's fantasy standings feed and turns it into a FantasyStandings object, which is
 * sent in a FantasyStandingsLoaded event on the main thread. loadStandings and loadSeasonStandings
 * request the same templated URL. Each sets the season flag that loadFromXMLWithData reads to
 * choose between per-tour parsing and season parsing. Each branch drops data no newer than what
 * the tour already holds, then picks a categorised or a simple layout from the shape of the XML.
 * Per-tour parsing also writes fantasy points and positions directly onto the tour's teams and
 * riders, and may replace tour.bestFantasyTeam.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;

public class FantasyStandingsLoader extends BaseResultsLoader
{
	/**
	 * When this is a three-letter code, teamFromXML drops teams whose nationality differs,
	 * compared case-insensitively; any other value keeps all teams.
	 */
	public String nationalityCode;
	/**
	 * Timestamp of the last season data parsed. While it is 0, setSeasonStandingsTimestamp ignores
	 * every hint.
	 */
	private long seasonStandingsTimestamp;
	/**
	 * Newest hint already acted on, so repeated hints with the same value trigger only one
	 * refresh.
	 */
	private long pendingSeasonStandingsTimestamp;
	/**
	 * Read when the response arrives, so it must still match the request that was made.
	 */
	private boolean season;
	public static final String FantasyStandingsLoaded = "FantasyStandingsLoader_StandingsLoaded";

	public String getStandingsURL()
	{
		// Returns an empty string when there is no template, and both load methods then skip the
		// request.
		if ((template != null) && (template.length() > 0))
			return stringFromTemplate(template);
		
		return "";
	}

	/**
	 * Calls updateNow only when the hint is non-zero, season data has been parsed before, and the
	 * hint is newer than both the parsed and the pending timestamp. Example: parsed 100, pending
	 * 0, hint 120 triggers a refresh and pending becomes 120; a second hint of 120 is ignored.
	 */
	public void setSeasonStandingsTimestamp(long timestamp)
	{
		if (timestamp == 0)
			return;
		if (seasonStandingsTimestamp == 0)
			return;
		if (timestamp <= seasonStandingsTimestamp)
			return;
		if (timestamp <= pendingSeasonStandingsTimestamp)
			return;
		
		pendingSeasonStandingsTimestamp = timestamp;
		updateNow();
	}
	
	public void loadSeasonStandings()
	{
		season = true;
		String url = getStandingsURL();
		// Season requests pass 60 * 60 = 3600 as loadString's last argument.
		if (url.length() > 0)
			loadString(url, tour, XMLLoader.RetryForever, 60 * 60);
	}
	
	/**
	 * Does nothing, and does not call the base version.
	 */
	@Override
	public void reset()
	{
	}
	
	public void loadStandings()
	{
		season = false;
		// Per-tour requests pass delay, or five times delay once tour.isOver is set.
		String url = getStandingsURL();
		if (url.length() > 0)
			loadString(url, tour, XMLLoader.RetryForever, tour.isOver ? delay * 5 : delay);
	}

	public void standingsUnloaded()
	{
		// Cancels outstanding requests, then drops the in-memory copies cached for the standings
		// URL.
		killAllRequests();
		flushMemoryVersionsForURL(getStandingsURL());
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		// Without a results element the response is ignored and no event is sent.
		XML resultsXML = xml.getChild("results");
		if (resultsXML == null)
			return;
		
		if (season)
		{
			long timestamp = resultsXML.getAttributeLong("timestamp", 0);
			if (timestamp != 0) // a zero timestamp skips the staleness check
			{
				// Example: the tour holds seasonTimestamp 500; an incoming 500 is dropped and 501
				// is parsed.
				if ((tour._fantasyStandings != null) && (timestamp <= tour._fantasyStandings.seasonTimestamp))
					return;
			}
			
			// Stored even when it is 0, which keeps hints ignored. Clearing pending lets a later,
			// newer hint refresh again.
			seasonStandingsTimestamp = timestamp;
			pendingSeasonStandingsTimestamp = 0;

			FantasyStandings standings = new FantasyStandings();
			standings.seasonTimestamp = timestamp;

			// A nested results element marks the categorised season layout; otherwise teams sit
			// directly under the outer element.
			if (resultsXML.getChild("results") != null)
				loadCategoriesSeasonStandings(resultsXML, standings);
			else			
				loadSimpleSeasonStandings(resultsXML, standings);
			
			// The new object travels only in the event and is not stored on the tour here.
			dispatchEventOnMainThread(new TourEvent(tour, FantasyStandingsLoaded, standings));
		}
		else
		{
			long timestamp = resultsXML.getAttributeLong("timestamp", 0);
			if (timestamp != 0) // a zero timestamp skips the staleness check
			{
				if ((tour._fantasyStandings != null) && (timestamp <= tour._fantasyStandings.timestamp))
					return;
			}
			
			FantasyStandings standings = new FantasyStandings();
			standings.timestamp = timestamp;
	
			// A standings child marks the layout that also carries stage results, tour teams, tour
			// riders and a best team.
			if (resultsXML.getChild("standings") != null)
				loadCategoriesStandings(resultsXML, standings);
			else			
				loadSimpleStandings(resultsXML, standings);
			
			dispatchEventOnMainThread(new TourEvent(tour, FantasyStandingsLoaded, standings));
		}
	}

	private void loadSimpleStandings(XML resultsXML, FantasyStandings standings)
	{
		// Every accepted team takes an unofficial place, but only official teams advance
		// officialPlace. Example: official, unofficial, official gives unofficial places 1, 2, 3
		// and official places 1 and 2.
		int place = 1;
		int officialPlace = 1;

		for (XML child : resultsXML.getChildren("team"))
		{
			Team t = teamFromXML(child, true);
			if (t == null)
				continue;

			standings.unofficialResults.add(resultFromTeamAndPosition(t, place++));
			
			if (t.officialFantasyTeam)
			{
				// The official place is also written onto the Team itself.
				t.fantasyPosition = officialPlace;
				standings.results.add(resultFromTeamAndPosition(t, officialPlace++));
			}
		}
	}

	private void loadCategoriesStandings(XML resultsXML, FantasyStandings standings)
	{
		XML standingsChild = resultsXML.getChild("standings");
		if (standingsChild != null)
			loadSimpleStandings(standingsChild, standings);

		XML stage_results = resultsXML.getChild("stage_results");
		if (stage_results != null)
		{
			for (XML stage_child : stage_results.getChildren("stage"))
			{
				String stageNumber = stage_child.getAttributeString("stage_number", "");
				
				FantasyStandings.StageWinners sw = new FantasyStandings.StageWinners();
				sw.stageNumber = stageNumber;
				
				// Places restart at 1 for each stage. A stage with no usable teams still adds an
				// empty entry.
				int place = 1;
				for (XML child : stage_child.getChildren("team"))
				{
					Team t = teamFromXML(child, true);
					if (t == null)
						continue;
	
					Result result = resultFromTeamAndPosition(t, place++);
					result.stageNumber = stageNumber;
					sw.results.add(result);
				}
				
				standings.stageWinners.add(sw);
			}
		}
		
		XML tour_teams = resultsXML.getChild("tour_teams");
		if (tour_teams != null)
		{
			int place = 1;
			// Places count only codes found on the tour, so an unknown code leaves no gap in the
			// numbering.
			for (XML child : tour_teams.getChildren())
			{
				String t_code = child.getAttributeString("code", "");
				Team t = tour.getTeamByCode(t_code);
				if (t != null)
				{
					t.fantasyPoints = child.getAttributeLong("points", 0);
					t.fantasyPosition = place++;
				}
			}
		}

		XML tour_riders = resultsXML.getChild("tour_riders");
		if (tour_riders != null)
		{
			int place = 1;
			for (XML child : tour_riders.getChildren())
			{
				String r_bib = child.getAttributeString("bib", "");
				
				Rider r = tour.getRiderByBib(r_bib);
				if (r != null)
				{
					r.fantasyPoints = child.getAttributeLong("points", 0);
					r.fantasyPosition = place++;
					r.fantasyTeamCount = child.getAttributeLong("teamCount", 0);
					// stagePoints is a comma-separated list turned into a long array; an absent
					// attribute passes an empty string.
					r.fantasyStagePoints = StringUtils.csvToLongArray(child.getAttributeString("stagePoints", ""));
				}
			}
		}
		
		XML best_team = resultsXML.getChild("best_team");
		if (best_team != null)
		{
			// The best team is built only when riderBibs is non-empty. Bibs not found on the tour
			// are skipped, and missing name and nationality fall back to the given defaults.
			String r_bibs = best_team.getChildString("riderBibs", "");
			if (r_bibs.length() > 0)
			{
				Team t = new Team();
				t.isFantasyTeam = true;
				t.name = best_team.getChildString("name", "Tour Tracker");
				t.nationalityCode = best_team.getChildString("nationality", "USA");
				t.nationality = Nationalities.nationalityForCode(t.nationalityCode);
				t.fantasyPoints = best_team.getChildLong("points", 0);

				for (String r_bib : r_bibs.split(","))
				{
					Rider r = tour.getRiderByBib(r_bib);
					if (r != null)
						t.riders.add(r);
				}
				
				tour.bestFantasyTeam = t;
			}
		}
	}

	private void loadSimpleSeasonStandings(XML resultsXML, FantasyStandings standings)
	{
		loadSeasonTeamsFromXML(resultsXML, standings.seasonStandings);
	}
	
	private void loadCategoriesSeasonStandings(XML resultsXML, FantasyStandings standings)
	{
		// Children with an unrecognised category are skipped, and an empty category fills the
		// overall seasonStandings. Children with the same category append to one list, and each
		// child restarts its places at 1.
		for (XML rc : resultsXML.getChildren("results"))
		{
			String category = rc.getAttributeString("category", "");
			
			if (category.equals(""))
				loadSeasonTeamsFromXML(rc, standings.seasonStandings);
			else if (category.equals("WorldTour"))
				loadSeasonTeamsFromXML(rc, standings.worldTourStandings);
			else if (category.equals("GrandTour"))
				loadSeasonTeamsFromXML(rc, standings.grandToursStandings);
			else if (category.equals("SpringClassic"))
				loadSeasonTeamsFromXML(rc, standings.springClassicsStandings);
			else if (category.equals("CobbledClassic"))
				loadSeasonTeamsFromXML(rc, standings.cobbledClassicsStandings);
			else if (category.equals("Monument"))
				loadSeasonTeamsFromXML(rc, standings.monumentsStandings);
		}

		XML winnersXML = resultsXML.getChild("winners");
		if (winnersXML != null)
		{
			for (XML wc : winnersXML.getChildren("winner"))
			{
				FantasyStandings.TourWinner w = new FantasyStandings.TourWinner();
	
				w.tour_id = wc.getChildLong("tour_id", 0);
				w.tour_name = wc.getChildString("tour_name", "");
				
				w.team_name = wc.getChildString("team_name", "");
				w.team_nationality = wc.getChildString("team_nationality", "");
				w.team_points = wc.getChildLong("team_points", 0);
	
				standings.seasonWinners.add(w);
			}
		}
	}
	
	private void loadSeasonTeamsFromXML(XML resultsXML, ArrayList<Result> results)
	{
		// Season teams carry no rider list and are not split into official and unofficial; the
		// tourPoints text is kept as read.
		int place = 1;

		for (XML child : resultsXML.getChildren("team"))
		{
			Team t = teamFromXML(child, false);
			if (t == null)
				continue;

			t.isSeasonTeam = true;

			Result result = resultFromTeamAndPosition(t, place++);

			results.add(result);
		}
	}

	/**
	 * Returns null, so the team is skipped, when its name is empty, its nationality fails the
	 * nationalityCode filter, or riders are requested and riderBibs is empty. Bibs missing from
	 * the tour are dropped without rejecting the team, and a missing status counts as official.
	 */
	private Team teamFromXML(XML child, boolean includeRiders)
	{
		Team t = new Team();
		t.isFantasyTeam = true;

		t.fantasy_id = child.getAttributeLong("id", 0);
		t.fantasy_hash = child.getChildString("hash", "");

		t.name = child.getChildString("name", "");
		if (t.name.length() == 0)
			return null;
		t.nationalityCode = child.getChildString("nationality", "USA");
		if ((nationalityCode != null) && (nationalityCode.length() == 3) && (!nationalityCode.equalsIgnoreCase(t.nationalityCode)))
			return null;
		t.nationality = Nationalities.nationalityForCode(t.nationalityCode);
		t.fantasyPoints = child.getChildLong("points", 0);
		t.fantasyChange = child.getChildInt("change", 0);
		t.fantasyRegistrationTime = child.getChildLong("timeUTC", 0);
		
		if (includeRiders)
		{
			String riderBibs = child.getChildString("riderBibs", "");
			if (riderBibs.length() == 0)
				return null;
			
			for (String bib : riderBibs.split(","))
			{
				Rider r = tour.getRiderByBib(bib);
				if (r != null)
					t.riders.add(r);
			}
			
			t.officialFantasyTeam = child.getChildString("status", "official").equalsIgnoreCase("official");
		}
		else
		{
			t.tourIdPointsCSV = child.getChildString("tourPoints", "");
		}

		return t;
	}
	
	private Result resultFromTeamAndPosition(Team t, int position)
	{
		Result r = new Result();
		r.type = Result.Type_Points;
		r.team = t;
		r.position = position;
		// The result's value is the team's points and its change is the team's change figure.
		r.value = t.fantasyPoints;
		r.change = t.fantasyChange;
		
		return r;
	}

	private Team findTeamInResults(Team team, ArrayList<Result> results)
	{
		for (Result r : results)
		{
			if (r.team.fantasy_id == team.fantasy_id)
				return r.team;
		}

		return null;
	}
}
