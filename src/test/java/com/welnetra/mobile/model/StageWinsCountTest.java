package com.welnetra.mobile.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The stage-win counts behind riders/rider_stage_wins and riders/team_stage_wins: a rider's win
 * counts for his team too, a team's win (team time trial) for the team alone, a stage without a
 * winner for nobody; most wins first, ties by name; counting again starts from zero.
 */
@RunWith(RobolectricTestRunner.class)
public class StageWinsCountTest {
	@Test
	public void winsAreCountedForRidersAndTheirTeams() {
		Tour tour = new Tour(1);
		Team nordwind = team(tour, "Nordwind Cycling");
		Team alpina = team(tour, "Alpina Racing");
		Rider dahl = rider(tour, nordwind, "Dahl");
		Rider martel = rider(tour, alpina, "Martel");
		Rider bellini = rider(tour, alpina, "Bellini");
		stage(tour, dahl, null);
		stage(tour, martel, null);
		stage(tour, null, null);
		stage(tour, null, nordwind);
		stage(tour, bellini, null);

		tour.updateStageWins();
		tour.updateStageWins();

		assertEquals(List.of(bellini, dahl, martel), tour.ridersByStageWins);
		assertEquals(1, dahl.stageWins);
		assertEquals(List.of(alpina, nordwind), tour.teamsByStageWins);
		assertEquals(2, alpina.stageWins);
		assertEquals(2, nordwind.stageWins);

		// a second win puts Martel first
		stage(tour, martel, null);
		tour.updateStageWins();
		assertEquals(List.of(martel, bellini, dahl), tour.ridersByStageWins);
		assertEquals(2, martel.stageWins);
		assertEquals(List.of(alpina, nordwind), tour.teamsByStageWins);
		assertEquals(3, alpina.stageWins);
	}

	private static Team team(Tour tour, String name) {
		Team team = new Team();
		team.name = name;
		tour.teams.add(team);
		return team;
	}

	private static Rider rider(Tour tour, Team team, String name) {
		Rider rider = new Rider();
		rider.name = name;
		rider.team = team;
		team.riders.add(rider);
		tour.riders.add(rider);
		return rider;
	}

	private static void stage(Tour tour, Rider rider, Team team) {
		Stage stage = new Stage(tour);
		if (rider != null || team != null) {
			stage.stageWinner = new Result();
			stage.stageWinner.rider = rider;
			stage.stageWinner.team = team;
		}
		tour.stages.add(stage);
	}
}
