/*
 * Rider holds one cyclist's identity, standings, jersey and fantasy data as public fields, and
 * extends EventDispatcher to notify listeners when the favorite flag changes or the rider is
 * unloaded. Several setters derive related fields: setBib fills bibInt and bibWithoutZeros, and
 * setUci splits an 11-character code into a nationality code and a yyyymmdd birthday, which in
 * turn set nationality, birthday and age. The favorite flag lives in UserDefaults rather than in a
 * field, under a key built from the first valid identifier. Nested comparators order riders by
 * bib, name, position or stage wins, and static helpers group riders by country code.
 */
package com.welnetra.mobile.model;

import android.annotation.SuppressLint;

import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class Rider extends EventDispatcher {
	public static final int Position_START = 0;   // no position assigned
	/**
	 * Stored in position as a sentinel; isStillRacing and the "dnf" search compare against it, and
	 * being large it sorts dropped riders after ranked ones under RiderPositionCompare.
	 */
	public static final int Position_DNF   = 666; // riders who dropped out
	
	public static final String FavoriteChanged = "Rider_FavoriteChanged";	// fired when user sets or unsets rider as favorite
	public static final String FantasyChanged = "Rider_FantasyavoriteChanged";
	public static final String Unloading = "Rider_Unloading";	// fired when this rider must no longer be referenced by any other object
	
	public long     position;       					// 1, 2, etc. (raw data)
	public long		stageWins;
	public long		totalTime;
	public long		timeGap;
	public long		pointsPosition;				// color jerseys (raw data)
	public long		pointsPoints;
	public long		sprintPosition;
	public long		sprintPoints;
	public long		komPosition;
	public long		komPoints;
	public long		youngPosition;
	public long		youngTimeGap;
	public long		combinationPosition;
	public long		combinationPoints;
	public Team 	team;
	public String   bib;         					// rider number
	/**
	 * Filled only by setBib, so it stays 0 while the bib is empty; RiderBibCompare relies on a
	 * name tie-break for that case.
	 */
	public int      bibInt;
	public String   bibWithoutZeros;			// bib without leading zeros, used for searching
	public String 	uci;									// 11-character uci code
	public String   uciDataRide;					// 11-character uci code for uci data ride
	public String   name;
	public String   firstName;
	public String   lastName;
	public String   fullName;    					// useful for searching
	public String   biography;
	public String   nationalityCode;
	public String   nationality;					// spelled out
	public String[] photosURLs;
	public Date 		birthday;
	/**
	 * Whole years, computed by setBirthdayString from the birthday and the current date.
	 */
	public int 			age;
	public int 			heightCM;							// centimeters
	public int 			weightG;							// grams
	public boolean  dnfReported;					// rider is no longer racing
	public boolean  fantasy;
	public long[]  	fantasyStagePoints;
	public ArrayList<RiderStageResult> results = new ArrayList<>();
	public int      dnfStageIndex; 	 			// zero-based stage on which rider did not finish, -1 if none
	public String   dnfReason;
	public String   type; 		     			// use Rider.Type_ constants
	public boolean  hideTourData;
	public long 	fantasyTeamCount;
	public Team 	fantasyTeam;
	public long  	fantasyPosition;
	public long  	fantasyPoints;

	public static final String Type_GC = "gc";
	public static final String Type_Sprints = "sprint";
	public static final String Type_Mountains = "kom";
	
	public static final String Dnf_Died = "died";
	public static final String Dnf_Crash = "crash";
	public static final String Dnf_Abandon = "abandon";
	public static final String Dnf_Disqualified = "disqualified";
	public static final String Dnf_DidNotStart = "didnotstart";
	public static final String Dnf_Unknown = "unknown";
	public static final String Dnf_Time = "time";
      
	@SuppressLint("DefaultLocale")
	public boolean includeInSearch(String lowerCaseSearchWord) { 
		if (lowerCaseSearchWord.equals("#"))
			return true;
		if (fullName.toLowerCase().startsWith(lowerCaseSearchWord.toLowerCase()))
			return true;
		if (StringUtils.subwordStartsWithStringInsensitive(firstName, lowerCaseSearchWord))
			return true;
		if (StringUtils.subwordStartsWithStringInsensitive(lastName, lowerCaseSearchWord))
			return true;
		if (bibWithoutZeros != null && bibWithoutZeros.equals(lowerCaseSearchWord))
			return true;
		if (bibWithoutZeros != null && bibWithoutZeros.equals(lowerCaseSearchWord.replace("#", ""))) // allow bib search with #
			return true;
		if (nationality != null && StringUtils.subwordStartsWithStringInsensitive(nationality, lowerCaseSearchWord))
			return true;
		if (nationalityCode != null && StringUtils.startsWithStringInsensitive(nationalityCode, lowerCaseSearchWord))
			return true;
		if (position == Rider.Position_DNF && lowerCaseSearchWord.toLowerCase().equals("dnf"))
			return true;
		// getFavorite reads UserDefaults on every call, so each searched rider costs one storage
		// lookup here.
		if (getFavorite() && lowerCaseSearchWord.toLowerCase().startsWith("fav"))
			return true;
		if (fantasy && lowerCaseSearchWord.toLowerCase().startsWith("fav"))
			return true;
		if (team != null && StringUtils.subwordStartsWithStringInsensitive(team.name, lowerCaseSearchWord))
			return true;
		return false;
	}
	
	/**
	 * inBib must be non-null and, if non-empty, numeric, or parseInt throws. An empty bib leaves
	 * bibInt and bibWithoutZeros unchanged. Example: "007" gives bibInt 7 and bibWithoutZeros "7".
	 */
	public void setBib(String inBib) {
		bib = inBib;
		if (bib.length() > 0) {
			bibInt = Integer.parseInt(bib);
			bibWithoutZeros = bibInt + "";
		}
	}
	   
   /**
    * For an 11-character code such as "XYZ19900415", "XYZ" goes to setNationalityCode and
    * "19900415" to setBirthdayString; any other length stores the code without deriving anything.
    */
   public void setUci(String inUci) {
		uci = inUci;
		if (uci.length() == 11) {
			setNationalityCode(uci.substring(0, 3));
			setBirthdayString(uci.substring(3));
		}
   }
   
   /**
    * Codes that are not exactly three characters are ignored, keeping the previous nationality.
    */
   public void setNationalityCode(String inNationalityCode) {
		if (inNationalityCode.length() != 3)
			return;
		nationalityCode = inNationalityCode;
	   	nationality = Nationalities.nationalityForCode(nationalityCode);
   }
   
   /**
    * Input of the wrong length, or with non-numeric parts, is ignored and leaves birthday and age
    * unchanged, since the exception is swallowed.
    */
   public void setBirthdayString(String inBirthdayString) { // yyyymmdd
		if (inBirthdayString.length() != 8)
			return;
	  	String yearText = inBirthdayString.substring(0, 4);
	  	String monthText = inBirthdayString.substring(4, 6);
	  	String dayText = inBirthdayString.substring(6, 8);
	  	try{
	  		int year = Integer.parseInt(yearText);
	  		int month = Integer.parseInt(monthText);
	  		int day = Integer.parseInt(dayText);
		  	Calendar birthdayCalendar = new GregorianCalendar();
		  	// Calendar months are zero-based, so "04" is set as 3.
		  	birthdayCalendar.set(year, month-1, day);
		  	birthday = birthdayCalendar.getTime();
		  	Calendar nowCalendar = new GregorianCalendar();
		  	age = nowCalendar.get(Calendar.YEAR) - birthdayCalendar.get(Calendar.YEAR);
		  	// Subtracts a year while this year's birthday is still ahead: with today in March and
		  	// a birthday in April, the plain year difference is one too high.
		  	if (nowCalendar.get(Calendar.MONTH) < birthdayCalendar.get(Calendar.MONTH) || (nowCalendar.get(Calendar.MONTH) == birthdayCalendar.get(Calendar.MONTH) && nowCalendar.get(Calendar.DATE) < birthdayCalendar.get(Calendar.DATE))){
		  		age--;
	  		}
	  	} catch (Exception e) {
	  	};
   }
   
   public boolean uciIsValid() {
	   // Rejects codes whose last four characters, the month and day part of the birthday, are
	   // "0000".
	   return uci != null && uci.length() == 11 && !uci.endsWith("0000");
   }
   
   public boolean uciDataRideIsValid() {
	   return uciDataRide != null && uciDataRide.length() == 11 && !uciDataRide.equals("00000000000");
   }
   
   public boolean isStillRacing() {
	   return position != Rider.Position_DNF && !dnfReported;
   }
   
   public boolean getFavorite() {
	   return UserDefaults.getInstance().getBoolean(favoriteKey(), false);
   }
   
   public void setFavorite(boolean yesNo) {
	   // Returning early avoids rewriting storage and dispatching FavoriteChanged when the value
	   // does not change.
	   if (yesNo == getFavorite())
		   return;
	   UserDefaults.getInstance().setBoolean(favoriteKey(), yesNo);
	   dispatchEvent(FavoriteChanged);
   }
   
   private String favoriteKey() {
	   // Prefers uciDataRide, then uci, then fullName, so the flag follows the rider across
	   // reloads only while the same identifier stays valid; if a different one becomes valid, the
	   // key changes and the stored flag is no longer found.
	   return "favorite_" + (uciDataRideIsValid() ? uciDataRide : (uciIsValid() ? uci : fullName));
   }
   
   /**
    * Every string starts empty rather than null, so search, comparators and setters can call
    * methods on them without null checks.
    */
   public Rider() {
	   name = "";
	   firstName = "";
	   lastName = "";
	   fullName = "";
	   uci = "";
	   uciDataRide = "";
	   nationalityCode = "";
	   nationality = "";
	   biography = "";
	   bib = "";
	   bibWithoutZeros = "";
	   photosURLs = new String[0];
	   dnfStageIndex = -1;
	   dnfReason = "";
	   type = "";
	   fantasyStagePoints = new long[0];
	   results = new ArrayList<>();
   }
   
   /**
    * Copies only identity and profile fields; standings, results, DNF and fantasy data stay at the
    * defaults from this(), and birthday and team are shared references, not copies.
    */
   public Rider(Rider copyRider) {
		this();
		this.name = copyRider.name;
		this.firstName = copyRider.firstName;
		this.lastName = copyRider.lastName;
		this.fullName = copyRider.fullName;
		this.uci = copyRider.uci;
		this.uciDataRide = copyRider.uciDataRide;
		this.nationalityCode = copyRider.nationalityCode;
		this.nationality = copyRider.nationality;
		this.birthday = copyRider.birthday;
		this.age = copyRider.age;
		this.biography = copyRider.biography;
		this.heightCM = copyRider.heightCM;
		this.weightG = copyRider.weightG;
		this.team = copyRider.team;
		this.bib = copyRider.bib;
		this.bibInt = copyRider.bibInt;
		this.bibWithoutZeros = copyRider.bibWithoutZeros;
   }

	// must make sure to call this when unloading
	void unloading() {
		// Drops the fantasy team reference, then dispatches Unloading so listeners can release
		// this rider.
		fantasyTeam = null;
		dispatchEvent(Unloading);
	}
	
	/**
	 * Ascending bibInt, with ties broken by name ignoring case.
	 */
	public static class RiderBibCompare implements Comparator<Rider> {
	    
		@Override
	    public int compare(Rider rider1, Rider rider2) {
			if (rider1.bibInt == rider2.bibInt)
				return rider1.name.compareToIgnoreCase(rider2.name);		// e.g. many riders share an unset bib of zero
	      return rider1.bibInt < rider2.bibInt ? -1 : 1;
	    }
	}
	
	public static class RiderNameCompare implements Comparator<Rider> {
	    
		@Override
	    public int compare(Rider rider1, Rider rider2) {
			return rider1.name.compareToIgnoreCase(rider2.name);
	    }

	}
	
	public static class RiderPositionCompare implements Comparator<Rider> {
		
		@Override
		public int compare(Rider rider1, Rider rider2) {
			// Ascending position, so unranked riders at 0 come first and DNF riders at 666 come
			// last.
			if (rider1.position == rider2.position)
				return rider1.lastName.compareToIgnoreCase(rider2.lastName);  // use last name if positions are the same, e.g., both zero
	      	return rider1.position < rider2.position ? -1 : 1;
		}

	}
	
	public static class RiderStageWinsCompare implements Comparator<Rider> {
		
		@Override
		public int compare(Rider rider1, Rider rider2) {
			if (rider1.stageWins == rider2.stageWins)
				return rider1.name.compareToIgnoreCase(rider2.name);
	      	// Reversed test, so riders with more stage wins sort first.
	      	return rider1.stageWins < rider2.stageWins ? 1 : -1;
		}

	}

	/**
	 * Keeps distinct three-character codes in first-seen order using a linear indexOf check, then
	 * sorts them by spelled-out nationality; an empty input gives an empty list.
	 */
	public static ArrayList<String> countriesInRiders(ArrayList<Rider> riders) { // sorted by nationality
		ArrayList<String> countries = new ArrayList<>();
		for (Rider rider : riders)
			if (rider.nationalityCode != null && rider.nationalityCode.length() == 3) // it's frequently blank
				if (countries.indexOf(rider.nationalityCode) < 0)
					countries.add(rider.nationalityCode);
		Nationalities.sortNationalityCodesByNationality(countries);
		return countries;
	}

	/**
	 * Matches codes exactly and case-sensitively, and returns a new list without changing the
	 * input.
	 */
	public static ArrayList<Rider> ridersInRidersForCountry(ArrayList<Rider> riders, String countryCode) {
		ArrayList<Rider> ridersForCountry = new ArrayList<>();
		for (Rider rider : riders)
			if (rider.nationalityCode != null && rider.nationalityCode.equals(countryCode))
				ridersForCountry.add(rider);
		return ridersForCountry;
	}

}
