/*
 * Keeps the user's fantasy team for one tour: which riders are picked, whether the team is
 * registered with the fantasy server, and the registration and selection rules. setTour must be
 * called first, because nearly every other method reads the current tour and returns early or
 * returns a default when it is null. Rider picks and per-tour registration details are stored in
 * UserDefaults under keys that include the tour id, and last-used details are stored under keys
 * without it. registerTeam, restoreTeam, unregisterTeam and the suspend calls send requests
 * through one shared XMLLoader. Their results come back as Register_Team_Success or
 * Register_Team_Failed events.
 */
package com.welnetra.mobile.model;

import android.net.Uri;

import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;
import com.welnetra.mobile.util.xml.XMLLoaderEvent;

import java.util.Date;

public class FantasyInfo extends EventDispatcher implements ITourClient {

	/**
	 * Values returned by getRegistrationStatus; Registration_Open is the only one that lets
	 * selection or registration go ahead.
	 */
	public static final int Registration_Open = 0;
	public static final int Registration_Closed_Disabled = 1;
	public static final int Registration_Closed_Forced = 2;
	public static final int Registration_Closed_Tour_Over = 3;
	public static final int Registration_Closed_Need_Bibs = 4;
	public static final int Registration_Closed_Need_Types = 5;
	public static final int Registration_Closed_Need_UCI = 6;

	/**
	 * Event types sent from registerTeam and restoreTeam; the failure event carries one of the
	 * Reason strings below or the server's own result text.
	 */
	public static String Register_Team_Failed = "Fantasy_Register_Team_Failed";
	public static String Register_Team_Success = "Fantasy_Register_Team_Success";

	/**
	 * Reason strings; most of these are passed with Register_Team_Failed, and Reason_TeamNotFound
	 * is matched against the server result in unregisterTeam.
	 */
	public static String Reason_Unknown = "unknown";
	public static String Reason_Already_Registered = "team_already_exists";
	public static String Reason_Registration_Closed = "registration_closed";
	public static String Reason_TeamNoBibs = "team_no_bibs";
	public static String Reason_TeamNotComplete = "team_not_complete";
	public static String Reason_TeamNotLegal = "team_not_legal";
	public static String Reason_TeamNotFound = "team_does_not_exist";
	public static String Reason_Invalid_Key = "invalid_key";

	/**
	 * Set in setTour when a stored rider key no longer matches any rider in the loaded tour, so
	 * that rider was dropped from the team.
	 */
	public boolean riderWasRemovedDuringLoad;

	/**
	 * Current tour; its fantasyTeam holds the picked riders, and its tour_id is part of every
	 * per-tour storage key.
	 */
	private Tour tour;
	/**
	 * One loader is shared by all server requests made by this class.
	 */
	private XMLLoader registerLoader;

	/**
	 * Fallback per-type limits used by maxRidersOfType when the matching fantasy_max_* parameter
	 * is not set.
	 */
	private static int Num_GC_Riders = 1;
	private static int Num_Sprints_Riders = 1;
	private static int Num_Mountains_Riders = 1;

	public FantasyInfo() {
		registerLoader = new XMLLoader();
	}

	/**
	 * Swapping tours first empties the old tour's in-memory team, then rebuilds the new one from
	 * storage.
	 */
	public void setTour(Tour newTour) {
		if (tour != null)
			tour.fantasyTeam.riders.clear();
		tour = newTour;
		if (tour != null) {
			// make sure we know the team name and ID
			if (getTeamIsRegistered()) {
				tour.fantasyTeam.name = getRegisteredTeamName();
				tour.fantasyTeam.fantasy_id = getRegisteredTeamID();
			}

			// Date.getYear() counts from 1900, so adding 1900 gives the calendar year used to pick
			// the storage scheme.
			if (tour.date.getYear() + 1900 >= 2018)
				// fantasy riders are saved in a single array, using riderKey as
				// the unique identifier. No more backwards compatibility with
				// the old scheme of riders being matched using UCI
			{
				riderWasRemovedDuringLoad = false;

				// The stored key list is read and then emptied, and each rider that still resolves
				// is added back through setIsFantasyRider. This rewrites the list in the current
				// key form and drops keys that match no rider.
				String[] riderKeys = getFantasyArray();
				setFantasyArray(new String[0]);

				for (String key : riderKeys) {
					Rider rider = getRiderFromKey(key);
					if (rider != null) {
						setIsFantasyRider(rider, true);
						addRiderInternal(rider);
					} else
						riderWasRemovedDuringLoad = true;
				}
			} else
			// For older tours we will continue to use the uci based method of
			// storing fantasy riders
			{
				// Here the per-rider flags stay in storage, so only the in-memory team is rebuilt.
				for (Rider rider : tour.riders)
					if (getIsFantasyRider(rider))
						addRiderInternal(rider);
			}
		}
	}

	/**
	 * Picks the nationality in order: the Tracker's fantasy code, then the last code saved from a
	 * registration, then the Tracker's country code.
	 */
	private String getNationalityCodeForRegistration() {
		if (Tracker.getInstance().getFantasyNationalityCode() != null)
			return Tracker.getInstance().getFantasyNationalityCode();

		if (getLastFantasyCountryCode3().length() > 0)
			return getLastFantasyCountryCode3();

		return Tracker.getInstance().countryCode;
	}

	/**
	 * Checks run in a fixed order and the first one to fail sends its reason, so a team that is
	 * both incomplete and without bibs reports Reason_TeamNotComplete. No request is sent unless
	 * every check passes.
	 */
	public void registerTeam(String name, String email) {
		try {
			if (tour == null) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_Unknown);
				return;
			}

			if (getTeamIsRegistered()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_Already_Registered);
				return;
			}

			if (!getTeamIsComplete()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_TeamNotComplete);
				return;
			}

			if (!teamHasBibs()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_TeamNoBibs);
				return;
			}

			if (!getTeamIsLegal()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_TeamNotLegal);
				return;
			}

			if (!getRegistrationIsOpen()) {
				dispatchEventOnMainThread(Register_Team_Failed, Reason_Registration_Closed);
				return;
			}

			name = name.trim();
			email = email.trim();

			String bibs = "";
			String dataRides = "";
			// Data rides are sent only when every rider has a valid one. With three riders where
			// the second is invalid, the flag turns false at the second rider and dataRides is
			// reset to empty, so no partial list is sent.
			Boolean allDataRidesValid = true;
			for (Rider rider : tour.fantasyTeam.riders) {
				bibs = StringUtils.appendWithSeparator(bibs, rider.bib, ",");
				if (allDataRidesValid && rider.uciDataRideIsValid())
					dataRides = StringUtils.appendWithSeparator(dataRides, rider.uciDataRide, ",");
				else
					allDataRidesValid = false;
			}

			dataRides = allDataRidesValid ? dataRides : "";

			String countryCode = getNationalityCodeForRegistration();
			// Current Unix time in seconds, passed through StringUtils.encode to form the request
			// key.
			String timeString = "" + new Date().getTime() / 1000;
			String key = StringUtils.encode(timeString);
			String template = Tracker.getInstance().config.fantasyRegistrationTemplate;
			// returnTeamXML=true asks the server to return the team, which the listener below
			// reads.
			String url = template + "/registerteam" + "?tour_id=" + tour.tour_id + "&email=" + Uri.encode(email) + "&name=" + Uri.encode(name) +
					"&riderbibs=" + bibs + "&nationality=" + countryCode +
					"&key=" + key +
					"&freeTrial=" + (Tracker.getInstance().userUsingFreeTrial() ? "true" : "false") +
					"&riderDataRides=" + dataRides +
					"&returnTeamXML=true";

			registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0,
					new IEventListener() {
						public void handleEvent(Event event) {
							// A loaded reply that holds a team element counts as success. Any
							// other loaded reply fails with its result text, or "error" when there
							// is none. Any other event type fails with Reason_Unknown.
							if (event.type.equalsIgnoreCase("XMLLoader_Loaded")) {
								XMLLoaderEvent loadEvent = (XMLLoaderEvent)event;
								XML xmlTeam = loadEvent.xml.getChild("team");
								if (xmlTeam != null) {
									long fantasy_id = xmlTeam.getAttributeLong("id",0);
									String teamEmail = xmlTeam.getChildString("email", "");
									String teamName = xmlTeam.getChildString("name", "");
									String nationalityCode = xmlTeam.getChildString("nationality", "");
									String bibs = xmlTeam.getChildString("riderBibs", "");
									String hash = xmlTeam.getChildString("hash", "");

									processRegisteredOrRestored(fantasy_id, teamEmail, teamName, nationalityCode, bibs, hash);
									dispatchEventOnMainThread(Register_Team_Success);
								}
								else {
									String reason = loadEvent.xml.getChildString("result", "error");
									dispatchEventOnMainThread(Register_Team_Failed, reason);
								}
							}
							else {
								dispatchEventOnMainThread(Register_Team_Failed, Reason_Unknown);
							}
						}
					},
					10, 0, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends a suspend request without a listener, so the result is not read.
	 */
	public void suspendTeam() {
		try {
			if (tour == null)
				return;

			String email = getRegisteredTeamEmail();
			if (email.length() == 0)
				return;

			// The flag key has no tour id and is set before the request is sent. Once it is set,
			// later calls for any tour return here without sending.
			if (UserDefaults.getInstance().getBoolean("have_called_suspend", false))
				return;

			UserDefaults.getInstance().setBoolean("have_called_suspend", true);

			String template = Tracker.getInstance().config.fantasyRegistrationTemplate;
			String timeString = "" + new Date().getTime() / 1000;
			String key = StringUtils.encode(timeString);

			String url = template + "/suspendteam" + "?tour_id=" + tour.tour_id + "&email=" + Uri.encode(email) + "&key=" + key;

			registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0, null, 10, 0, 0);

		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors suspendTeam, using its own once-only flag.
	 */
	public void unsuspendTeam() {
		try {
			if (tour == null)
				return;

			String email = getRegisteredTeamEmail();
			if (email.length() == 0)
				return;

			if (UserDefaults.getInstance().getBoolean("have_called_unsuspend", false))
				return;

			UserDefaults.getInstance().setBoolean("have_called_unsuspend", true);

			String template = Tracker.getInstance().config.fantasyRegistrationTemplate;
			String timeString = "" + new Date().getTime() / 1000;
			String key = StringUtils.encode(timeString);

			String url = template + "/unsuspendteam" + "?tour_id=" + tour.tour_id + "&email=" + Uri.encode(email) + "&key=" + key;

			registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0, null, 10, 0, 0);

		} catch (Exception e) {
		}
	}

	/**
	 * Needs a stored registration email; without one there is nothing to unregister and no request
	 * is sent.
	 */
	public void unregisterTeam() {
		try {
			if (tour == null)
				return;

			String email = getRegisteredTeamEmail();
			if (email.length() == 0)
				return;

			String template = Tracker.getInstance().config.fantasyRegistrationTemplate;
			String timeString = "" + new Date().getTime() / 1000;
			String key = StringUtils.encode(timeString);

			String url = template + "/unregisterteam" + "?tour_id=" + tour.tour_id + "&email=" + Uri.encode(email) + "&key=" + key;

			registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0,
					new IEventListener() {
						public void handleEvent(Event event) {
							if (event.type.equalsIgnoreCase("XMLLoader_Loaded")) {
								XMLLoaderEvent loadEvent = (XMLLoaderEvent)event;
								String result = loadEvent.xml.getChildString("result", "error");

								// A server reply that the team does not exist is treated like
								// success, so the local registration is cleared either way.
								boolean success = result.equalsIgnoreCase("success") || result.equalsIgnoreCase(Reason_TeamNotFound);
								if (success) {
									setRegisteredTeamEmail("");
									setRegisteredTeamName("");
									setRegisteredTeamID(0);
									setTeamIsRegistered(false);
								}
							}
							else if (event.type.equalsIgnoreCase("XMLLoader_Error")) {
							}
						}
					},
					10, 0, 0);

		} catch (Exception e) {
		}
	}

	/**
	 * Looks up an existing server team by email and handles the reply exactly as registerTeam
	 * does. It has no local checks because the team already exists on the server.
	 */
	public void restoreTeam(String email) {
		try {
			if (tour == null)
				return;

			String template = Tracker.getInstance().config.fantasyRegistrationTemplate;
			String timeString = "" + new Date().getTime() / 1000;
			String key = StringUtils.encode(timeString);

			String url = template + "/restoreteam" + "?tour_id=" + tour.tour_id + "&email=" + Uri.encode(email) + "&key=" + key;

			registerLoader.loadString(url, null, XMLLoader.RetryNever, 0, 0,
					new IEventListener() {
						public void handleEvent(Event event) {
							if (event.type.equalsIgnoreCase("XMLLoader_Loaded")) {
								XMLLoaderEvent loadEvent = (XMLLoaderEvent)event;
								XML xmlTeam = loadEvent.xml.getChild("team");
								if (xmlTeam != null) {
									long fantasyID = xmlTeam.getAttributeLong("id",0);
									String teamEmail = xmlTeam.getChildString("email", "");
									String teamName = xmlTeam.getChildString("name", "");
									String nationalityCode = xmlTeam.getChildString("nationality", "");
									String bibs = xmlTeam.getChildString("riderBibs", "");
									String hash = xmlTeam.getChildString("hash", "");

									processRegisteredOrRestored(fantasyID, teamEmail, teamName, nationalityCode, bibs, hash);
									dispatchEventOnMainThread(Register_Team_Success);
								}
								else {
									String reason = loadEvent.xml.getChildString("result", "error");
									dispatchEventOnMainThread(Register_Team_Failed, reason);
								}
							}
							else {
								dispatchEventOnMainThread(Register_Team_Failed, Reason_Unknown);
							}
						}
					},
					10, 0, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Shared by register and restore. It saves the tour-independent last-used values and the
	 * per-tour registration values, then updates the in-memory team from the server reply.
	 */
	private void processRegisteredOrRestored(long fantasyID, String email, String name, String nationalityCode, String bibs, String hash) {
		setLastFantasyName(name);
		setLastFantasyEmail(email);
		setLastFantasyCountryCode3(nationalityCode);
		setLastFantasyHash(hash);

		setRegisteredTeamID(fantasyID);
		setRegisteredTeamEmail(email);
		setRegisteredTeamName(name);

		Team fantasyTeam = tour.fantasyTeam;
		fantasyTeam.name = name;
		fantasyTeam.fantasy_id = fantasyID;
		fantasyTeam.nationalityCode = nationalityCode;
		fantasyTeam.nationality = Nationalities.nationalityForCode(nationalityCode);

		// An empty bib list keeps the current local riders. Otherwise the team is replaced with
		// the riders matching the server bibs, and bibs with no rider are skipped.
		if (bibs != null && bibs.length() > 0) {
			String[] ridersWithBibs = bibs.split(",");
			// Always removes index 0, because removeRider shrinks the same list; rules are
			// bypassed so this works even after registration.
			while (tour.fantasyTeam.riders.size() > 0)
				removeRider(tour.fantasyTeam.riders.get(0), false);
			for (String bib : ridersWithBibs) {
				Rider rider = tour.getRiderByBib(bib);
				if (rider != null)
					addRider(rider, false);
			}
		}

		// Marks the team registered only after the riders are in place, then matches it against
		// the fantasy standings.
		setTeamIsRegistered(true);
		tour.lookForMyFantasyTeamInTourStandings(tour.getFantasyStandings(), false);
		tour.lookForMyFantasyTeamInSeasonStandings(tour.getFantasyStandings());
	}

	/**
	 * Replaces the local riders with the server team's riders, ignoring selection rules, and keeps
	 * its nationality code as the last-used one.
	 */
	public void copyMyServerTeamToMyLocalTeam(Team serverTeam) {
		while (tour.fantasyTeam.riders.size() > 0)
			removeRider(tour.fantasyTeam.riders.get(0), false);

		for (Rider rider : serverTeam.riders)
			addRider(rider, false);

		setLastFantasyCountryCode3(serverTeam.nationalityCode);
	}

	/**
	 * Rosters are always visible once final results exist. Before that, the tour must have
	 * started, official registration must be closed, and the user must be registered.
	 */
	public boolean userCanSeeFantasyRosters() {
		if (tour.finalResultsAvailable())
			return true;
		if (!tour.hasStarted)
			return false;
		if (getOfficialRegistrationIsOpen())
			return false;
		if (!getTeamIsRegistered())
			return false;
		return true;
	}

	/**
	 * Same conditions as userCanSeeFantasyRosters.
	 */
	public boolean userCanSeeFantasyPoints() {
		if (tour.finalResultsAvailable())
			return true;
		if (!tour.hasStarted)
			return false;
		if (getOfficialRegistrationIsOpen())
			return false;
		if (!getTeamIsRegistered())
			return false;
		return true;
	}

	/**
	 * Returns true when per-type limits should not apply: no tour or a single stage, fantasy
	 * disabled, specialities not required, or the race has started and rosters still lack rider
	 * types. The last case is on unless its parameter is turned off.
	 */
	public boolean riderLimitsDisabled() {
		if (tour == null || tour.numStages <= 1)
			return true;
		if (!Tracker.getInstance().getFantasyCyclingEnabled())
			return true;
		if (!Tracker.getInstance().getParamBooleanForKey("fantasy_requires_specialities", true))
			return true;
		if (Tracker.getInstance().getParamBooleanForKey("fantasy_remove_limits_when_race_starts", true) &&
				tour != null && !tour.rostersHaveTypes() &&
				tour.getFirstStage() != null &&
				System.currentTimeMillis() > tour.getFirstStage().startTime)
			return true;
		return false;
	}

	/**
	 * The selection key mode comes from two parameters. Bibs win over hash, and with neither set,
	 * data rides are used.
	 */
	public boolean useBibsForSelection() {
		return Tracker.getInstance().getParamBooleanForKey("fantasy_use_bibs_for_selection", false);
	}

	public boolean useHashForSelection() {
		return Tracker.getInstance().getParamBooleanForKey("fantasy_use_hash_for_selection", false);
	}

	public boolean useDataRideForSelection() {
		return !useBibsForSelection() && !useHashForSelection();
	}

	/**
	 * Rider selection and team registration share one status check but ask for different roster
	 * data.
	 */
	public boolean getRiderSelectionIsOpen() {
		return getRegistrationStatus(true) == Registration_Open;
	}

	public boolean getRegistrationIsOpen() {
		return getRegistrationStatus(false) == Registration_Open;
	}

	/**
	 * Checks run in priority order: the debug flag opens everything, disabled fantasy closes it,
	 * then forced open beats forced closed, and then the tour-over check runs.
	 */
	public int getRegistrationStatus(boolean riderSelection) {
		if (Tracker.getInstance().getParamBooleanForKey("fantasy_debug_teams", false))
			return Registration_Open;

		if (!Tracker.getInstance().getFantasyCyclingEnabled())
			return Registration_Closed_Disabled;

		if (Tracker.getInstance().getParamBooleanForKey("fantasy_open", false))
			return Registration_Open;

		if (Tracker.getInstance().getParamBooleanForKey("fantasy_closed", false))
			return Registration_Closed_Forced;

		if (tour == null || tour.isOver || tour.finalResultsAvailable())
			return Registration_Closed_Tour_Over;

		// Rider selection needs rider types when limits apply, bibs in bib mode, and data rides in
		// data-ride mode. Registration only needs complete rosters, and reports Need_Bibs when
		// they are not.
		if (riderSelection) {
			if (!riderLimitsDisabled() && !tour.rostersHaveTypes())
				return Registration_Closed_Need_Types;

			if (useBibsForSelection() && !tour.rostersHaveBibs())
				return Registration_Closed_Need_Bibs;

			if (useDataRideForSelection()) {
				if(!tour.rostersHaveDataRide())
					return Registration_Closed_Need_UCI;
			}
			return Registration_Open;
		} else {
			if (!tour.rostersAreComplete())
				return Registration_Closed_Need_Bibs;
		}

		return Registration_Open;
	}

	/**
	 * Official registration means registration is open and the current time is still inside the
	 * official window.
	 */
	public boolean getOfficialRegistrationIsOpen() {
		if (!getRegistrationIsOpen())
			return false;
		return timeIsBeforeOfficialCutoff(System.currentTimeMillis());
	}

	/**
	 * The window ends fantasy_official_hours after the tour start. For example, 24 hours gives
	 * startTime plus 86,400,000 ms, and a tour with no stages has no window.
	 */
	public boolean timeIsBeforeOfficialCutoff(long time) {
		if (tour.numStages == 0)
			return false;
		long fantasyOfficialHours = Tracker.getInstance().getParamLongForKey("fantasy_official_hours", Tracker.Fantasy_OfficialHours_Default);
		return time < tour.startTime + Conversions.hoursToMilliseconds(fantasyOfficialHours);
	}

	/**
	 * Team size comes from the tour property, with 7 when it is missing.
	 */
	public int ridersPerTeam() {
		return tour.getPropertyInt("fantasy_team_size", 7);
	}

	/**
	 * Complete means exactly the team size, neither fewer nor more.
	 */
	public boolean getTeamIsComplete() {
		return tour.fantasyTeam.riders.size() == ridersPerTeam();
	}

	/**
	 * Counts riders whose type matches exactly, including case.
	 */
	public int ridersOfType(String type) {
		int num = 0;
		for (Rider rider : tour.fantasyTeam.riders)
			num += rider.type.equals(type) ? 1 : 0;

		return num;
	}

	/**
	 * Checks only the gc, sprint and kom counts against their limits; riders of other types are
	 * not limited here.
	 */
	public boolean getTeamIsLegal() {
		if (ridersOfType("gc") > maxRidersOfType("gc"))
			return false;

		if (ridersOfType("sprint") > maxRidersOfType("sprint"))
			return false;

		if (ridersOfType("kom") > maxRidersOfType("kom"))
			return false;

		return true;
	}

	public int ridersLeftToAdd() {
		return ridersPerTeam() - tour.fantasyTeam.riders.size();
	}

	/**
	 * Fails as soon as any picked rider has an empty bib; an empty team passes.
	 */
	public boolean teamHasBibs() {
		for (Rider rider : tour.fantasyTeam.riders)
			if (rider.bib.length() == 0)
				return false;
		return true;
	}

	/**
	 * The debug flag makes every team look unregistered, which also lifts the registration block
	 * in canAddRider.
	 */
	public boolean getTeamIsRegistered() {
		if (Tracker.getInstance().getParamBooleanForKey("fantasy_debug_teams", false))
			return false;

		return tour != null && UserDefaults.getInstance().getBoolean("fantasy_team_registered_tour_" + tour.tour_id, false);
	}

	/**
	 * Writes and dispatches only on a real change, so Tour_FantasyTeamRegisteredChanged fires once
	 * per change.
	 */
	public void setTeamIsRegistered(boolean isRegistered) {
		if (isRegistered == getTeamIsRegistered())
			return;

		if (tour != null) {
			UserDefaults.getInstance().setBoolean("fantasy_team_registered_tour_" + tour.tour_id, isRegistered);

			tour.dispatchEventOnMainThread("Tour_FantasyTeamRegisteredChanged");
		}
	}

	public String getRegisteredTeamEmail() {
		return tour != null ? UserDefaults.getInstance().getString("fantasy_registered_team_email_tour_" + tour.tour_id, "") : "";
	}

	public void setRegisteredTeamEmail(String email) {
		if (tour != null)
			UserDefaults.getInstance().setString("fantasy_registered_team_email_tour_" + tour.tour_id, email);
	}

	public String getRegisteredTeamName() {
		return tour != null ? UserDefaults.getInstance().getString("fantasy_registered_team_name_tour_" + tour.tour_id, "") : "";
	}

	public void setRegisteredTeamName(String teamName) {
		if (tour != null)
			UserDefaults.getInstance().setString("fantasy_registered_team_name_tour_" + tour.tour_id, teamName);
	}

	public long getRegisteredTeamID() {
		return tour != null ? UserDefaults.getInstance().getLong("fantasy_registered_team_id_tour_" + tour.tour_id, 0) : 0;
	}

	public void setRegisteredTeamID(long teamID) {
		if (tour != null)
			UserDefaults.getInstance().setLong("fantasy_registered_team_id_tour_" + tour.tour_id, teamID);
	}

	public void addRider(Rider rider) {
		addRider(rider, true);
	}

	/**
	 * applyRules=false skips canAddRider, which lets server syncs and setTour add riders even
	 * while selection is closed.
	 */
	public void addRider(Rider rider, boolean applyRules) {
		if (applyRules && !canAddRider(rider))
			return;

		// A rider can be in only one fantasy team list, so it is first taken out of any team it is
		// already in.
		if (rider.fantasyTeam != null)
			rider.fantasyTeam.riders.remove(rider);

		addRiderInternal(rider);

		setIsFantasyRider(rider, true);

		dispatchEventOnMainThread("Rider_FantasyavoriteChanged");
	}

	public void removeRider(Rider rider) {
		removeRider(rider, true);
	}

	/**
	 * Same pattern as addRider: check the rules if asked, update the team in memory, persist, then
	 * notify.
	 */
	public void removeRider(Rider rider, boolean applyRules) {
		if (applyRules && !canRemoveRider(rider))
			return;

		removeRiderInternal(rider);

		setIsFantasyRider(rider, false);

		dispatchEventOnMainThread("Rider_FantasyavoriteChanged");
	}

	/**
	 * Adding requires open selection, an unregistered team and a free slot. A rider with no type
	 * skips the per-type limit; otherwise, with a gc limit of 1 and one gc rider already picked, 1
	 * < 1 fails.
	 */
	public boolean canAddRider(Rider rider) {
		if (!getRiderSelectionIsOpen())
			return false;

		if (getTeamIsRegistered())
			return false;

		if (tour.fantasyTeam.riders.size() >= ridersPerTeam())
			return false;

		if (rider.type.length() == 0)
			return true;

		return numRidersOfType(rider.type) < maxRidersOfType(rider.type);
	}

	/**
	 * Removal is blocked by the same selection and registration rules as adding, but not by
	 * limits.
	 */
	public boolean canRemoveRider(Rider rider) {
		if (!getRiderSelectionIsOpen())
			return false;

		if (getTeamIsRegistered())
			return false;

		return true;
	}

	/**
	 * Newer tours look up the rider's key in the stored comma-separated list; older tours read one
	 * boolean per rider, keyed by tour id and UCI.
	 */
	private boolean getIsFantasyRider(Rider rider) {
		if (tour == null)
			return false;

		if (tour.date.getYear() + 1900 >= 2018)
			// fantasy riders are saved in a single array, using riderKey as the unique identifier.
			// No more backwards compatibility with the old scheme of riders being matched using UCI
			return StringUtils.arrayOfStringsContainsString(getFantasyArray(), getRiderKey(rider));
		else
		// For older tours we will continue to use the uci based method of storing fantasy riders
			return tour != null && UserDefaults.getInstance().getBoolean("fantasy_rider_included_tour_" + tour.tour_id + "_uci_" + rider.uci, false);
	}

	private void setIsFantasyRider(Rider rider, boolean isFantasyRider) {
		if (tour == null)
			return;

		// The check against the current state stops the same key from being appended twice.
		if (tour.date.getYear() + 1900 >= 2018) {
			if (isFantasyRider == getIsFantasyRider(rider))
				return;

			String[] riderKeys = getFantasyArray();

			setFantasyArray(isFantasyRider ?
					StringUtils.appendStringToArrayOfStrings(riderKeys, getRiderKey(rider)) :
					StringUtils.removeStringFromArrayOfStrings(riderKeys, getRiderKey(rider)));
		}
		else
			UserDefaults.getInstance().setBoolean("fantasy_rider_included_tour_" + tour.tour_id + "_uci_" + rider.uci, isFantasyRider);
	}

	/**
	 * The list is stored as one comma-separated string; a missing or empty string gives an empty
	 * array.
	 */
	private String[] getFantasyArray() {
		if (tour == null)
			return new String[0];

		String csv =  UserDefaults.getInstance().getString("fantasy_riders_tour_" + tour.tour_id, "");

		return csv != null && csv.length() > 0 ? csv.split(",") : new String[0];
	}

	private void setFantasyArray(String[] riders) {
		String csv = StringUtils.fromArrayOfStringsWithSeparator(riders, ",");

		if (tour != null)
			UserDefaults.getInstance().setString("fantasy_riders_tour_" + tour.tour_id, csv);
	}

	/**
	 * The key follows the selection mode: the bib in bib mode, the hash in hash mode, and
	 * otherwise the data ride, falling back to the hash when the data ride is invalid.
	 */
	private String getRiderKey(Rider rider) {
		if (useBibsForSelection()) {
			return rider.bib;
		}
		if (useHashForSelection()) {
			return hash(rider);
		}
		if (rider.uciDataRideIsValid())
			return rider.uciDataRide;
		else
			return hash(rider);
	}

	/**
	 * Lookup tries every key type whatever the current mode, so keys saved under another mode
	 * still resolve.
	 */
	private Rider getRiderFromKey(String riderKey) {
		// Riders are matched by data ride, then by bib, then by a hash
		// created from the rider's full name and his team's code

		Rider rider = tour.getRiderByUciDataRide(riderKey);
		if (rider != null)
			return rider;

		rider = tour.getRiderByBib(riderKey);
		if (rider != null)
			return rider;

		return getRiderByHash(riderKey);
	}

	/**
	 * Scans every rider and returns the first one whose hash matches, or null.
	 */
	private Rider getRiderByHash(String keyForRider) {
		for(Rider r : tour.riders) {
			if (keyForRider.equals(hash(r)))
				return r;
		}
		return null;
	}

	/**
	 * A polynomial hash over the full name followed by the team code, computed in a long that
	 * wraps on overflow. For example, name "A" and code "B" give 65, then 31 * 65 + 66 = 2081.
	 */
	private static String hash(Rider r) {
		long h;
		h = 0;
		for (int i = 0; i < r.fullName.length(); i++)
			h = 31 * h + r.fullName.charAt(i);
		for (int i = 0; i < r.team.code.length(); i++)
			h = 31 * h + r.team.code.charAt(i);
		return "" + h;
	}

	/**
	 * Counts types without regard to case, unlike ridersOfType.
	 */
	private int numRidersOfType(String type) {
		int num = 0;
		for (Rider rider : tour.fantasyTeam.riders)
			if (rider.type.equalsIgnoreCase(type))
				++num;

		return num;
	}

	/**
	 * When limits are disabled, or the type is not gc, sprint or kom, the limit is the team size,
	 * so the type never blocks a pick before the team is full.
	 */
	private int maxRidersOfType(String type) {
		if (riderLimitsDisabled())
			return ridersPerTeam();
		else if (type.equalsIgnoreCase("gc"))
			return Tracker.getInstance().getParamIntForKey("fantasy_max_gc_riders", Num_GC_Riders);
		else if (type.equalsIgnoreCase("sprint"))
			return Tracker.getInstance().getParamIntForKey("fantasy_max_sprint_riders", Num_Sprints_Riders);
		else if (type.equalsIgnoreCase("kom"))
			return Tracker.getInstance().getParamIntForKey("fantasy_max_kom_riders", Num_Mountains_Riders);

		return ridersPerTeam();
	}

	/**
	 * Changes only the in-memory team; callers persist the pick separately when needed.
	 */
	private void addRiderInternal(Rider rider) {
		rider.fantasy = true;
		tour.fantasyTeam.riders.add(rider);
		rider.fantasyTeam = tour.fantasyTeam;
	}

	/**
	 * Undoes addRiderInternal, clearing the rider's flag and team link before removing it from the
	 * list.
	 */
	private void removeRiderInternal(Rider rider) {
		rider.fantasy = false;
		rider.fantasyTeam = null;
		tour.fantasyTeam.riders.remove(rider);
	}

	// Chat Rooms
	public String getChatRoomID() {
		return UserDefaults.getInstance().getString("chatRoomID", "");
	}

	public void setChatRoomID(String roomID) {
		UserDefaults.getInstance().setString("chatRoomID", roomID);
	}

	// Tour independent settings

	public String getLastFantasyEmail() {
		return UserDefaults.getInstance().getString("last_fantasy_email", "");
	}

	public void setLastFantasyEmail(String email) {
		UserDefaults.getInstance().setString("last_fantasy_email", email);
	}

	public String getLastFantasyHash() {
		return UserDefaults.getInstance().getString("last_fantasy_hash", "");
	}

	public void setLastFantasyHash(String hash) {
		UserDefaults.getInstance().setString("last_fantasy_hash", hash);
	}

	public String getLastFantasyName() {
		return UserDefaults.getInstance().getString("last_fantasy_name", "");
	}

	public void setLastFantasyName(String name) {
		UserDefaults.getInstance().setString("last_fantasy_name", name);
	}

	/**
	 * Used by getNationalityCodeForRegistration as the second choice of nationality.
	 */
	public String getLastFantasyCountryCode3() {
		return UserDefaults.getInstance().getString("last_fantasy_country_code_3", "");
	}

	public void setLastFantasyCountryCode3(String code3) {
		UserDefaults.getInstance().setString("last_fantasy_country_code_3", code3);
	}
}
