/*
 * Plain holder of teams and riders, each kept in one overall list and three lists split by tier;
 * it fills nothing itself.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

public class UciTeams {

	public ArrayList<Team> allTeams = new ArrayList<Team>();
	public ArrayList<Team> worldTourTeams = new ArrayList<Team>();
	public ArrayList<Team> proTourTeams = new ArrayList<Team>();
	public ArrayList<Team> continentalTeams = new ArrayList<Team>();

	public ArrayList<Rider> allRiders = new ArrayList<Rider>();
	public ArrayList<Rider> worldTourRiders = new ArrayList<Rider>();
	public ArrayList<Rider> proTourRiders = new ArrayList<Rider>();
	public ArrayList<Rider> continentalRiders = new ArrayList<Rider>();
	
}
