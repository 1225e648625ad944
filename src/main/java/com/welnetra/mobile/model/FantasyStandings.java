/*
 * Holds fantasy results in two groups that are refreshed separately. The per-tour group has
 * official and unofficial results plus the winners of each stage, stamped by timestamp. The season
 * group has category standings plus one winner per tour, stamped by seasonTimestamp. useDataFrom
 * and useSeasonDataFrom each replace only their own group's lists from another instance, so a
 * newly parsed object can be merged in without disturbing the other group.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

public class FantasyStandings
{
	/**
	 * The loader drops any incoming per-tour feed whose non-zero timestamp is not greater than
	 * this value.
	 */
	public long timestamp = 0;
	public ArrayList<Result> results = new ArrayList<>();
	public ArrayList<Result> unofficialResults = new ArrayList<>();
	public ArrayList<StageWinners> stageWinners = new ArrayList<>();
	
	public ArrayList<Result> seasonStandings = new ArrayList<>();
	public ArrayList<Result> worldTourStandings = new ArrayList<>();
	public ArrayList<Result> grandToursStandings = new ArrayList<>();
	public ArrayList<Result> springClassicsStandings = new ArrayList<>();
	public ArrayList<Result> cobbledClassicsStandings = new ArrayList<>();
	public ArrayList<Result> monumentsStandings = new ArrayList<>();
	
	public ArrayList<Result> seasonFavorites = new ArrayList<>();
	public ArrayList<Result> seasonAveragePositions = new ArrayList<>();
	public ArrayList<TourWinner> seasonWinners = new ArrayList<>();
	public long seasonTimestamp = 0;

	/**
	 * Shares the other instance's Result objects rather than copying them, and leaves every season
	 * list untouched.
	 */
	public void useDataFrom(FantasyStandings other)
	{
		timestamp = other.timestamp;
	
		results.clear();
		results.addAll(other.results);
		unofficialResults.clear();
		unofficialResults.addAll(other.unofficialResults);
	
		stageWinners.clear();
		stageWinners.addAll(other.stageWinners);
	}
	
	/**
	 * seasonFavorites and seasonAveragePositions are copied by neither this method nor
	 * useDataFrom.
	 */
	public void useSeasonDataFrom(FantasyStandings other)
	{
		seasonTimestamp = other.seasonTimestamp;
		
		seasonStandings.clear();
		seasonStandings.addAll(other.seasonStandings);
		worldTourStandings.clear();
		worldTourStandings.addAll(other.worldTourStandings);
		grandToursStandings.clear();
		grandToursStandings.addAll(other.grandToursStandings);
		springClassicsStandings.clear();
		springClassicsStandings.addAll(other.springClassicsStandings);
		cobbledClassicsStandings.clear();
		cobbledClassicsStandings.addAll(other.cobbledClassicsStandings);
		monumentsStandings.clear();
		monumentsStandings.addAll(other.monumentsStandings);
		
		seasonWinners.clear();
		seasonWinners.addAll(other.seasonWinners);
	}
	
	/**
	 * Empties only the two result lists; stage winners and season data stay.
	 */
	public void clear()
	{
		results.clear();
		unofficialResults.clear();
	}
	
	public Result stageWinnerForStage(Stage stage)
	{
		ArrayList<Result> winners = stageWinnersForStage(stage);
		// The loader fills each stage list in feed order starting at position 1, so the first
		// entry is the stage winner. Returns null when the stage is unknown or its list is empty.
		return (winners != null) && (winners.size() > 0) ? winners.get(0) : null;
	}
	
	public ArrayList<Result> stageWinnersForStage(Stage stage)
	{
		for (StageWinners sw : stageWinners)
		{
			// Stages are matched by their number string, and the first match wins if numbers
			// repeat. A null stage.number never matches, because equals is called on
			// sw.stageNumber.
			if (sw.stageNumber.equals(stage.number))
				return sw.results;
		}
		
		return null;
	}
	
	public static class StageWinners
	{
		public String stageNumber = "";
		public ArrayList<Result> results = new ArrayList<>();
	}
	
	public static class TourWinner
	{
		public long tour_id;
		public String tour_name;
		public String team_name;
		public String team_nationality;
		public long team_points;
	}
}
