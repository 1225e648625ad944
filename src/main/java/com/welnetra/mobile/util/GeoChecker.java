/*
 * Finds the device's two-letter country code and decides whether that country is permitted,
 * reporting results as events. loadCountryCode first reads saved codes from UserDefaults and
 * dispatches Loaded at once if a two-letter code is there, then starts a background task that
 * queries up to three network sources in turn. On success the codes are saved on the main thread
 * and Loaded is sent unless already sent; on failure Error is sent only if Loaded never was.
 * countryCode and regionCode are written on the background thread and read on the main thread.
 * checkGeoOkay is separate and should run after the country lists and a code are set.
 */
package com.welnetra.mobile.util;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import org.json.JSONObject;

public class GeoChecker extends EventDispatcher {
	
	// Constants
	public static final String Error = "GeoChecker_Error";
	public static final String Loaded = "GeoChecker_Loaded";
	
	// Public vars
	public boolean geoOkay;
	public String blockedCountries;
	public String allowedCountries;
	public String countryCode;
	public String regionCode;
	public boolean loadedDispatched;
	
	public GeoChecker() {
		reset();
	}
	
	/**
	 * geoOkay starts true, so a country counts as allowed until checkGeoOkay finds a reason to
	 * block it.
	 */
	public void reset() {
		geoOkay = true;
		countryCode = null;
		allowedCountries = null;
		blockedCountries = null;
		loadedDispatched = false;
	}
	
	public void loadCountryCode() {
		// Load any saved country code
		countryCode = UserDefaults.getInstance().getString("countryCode");
		regionCode = UserDefaults.getInstance().getString("regionCode");
		
		// If it got it right away, dispatch the event right away
		if (countryCode != null && countryCode.length() == 2) {
			// Marking Loaded as sent stops the background result from sending it a second time and
			// suppresses a later Error.
			loadedDispatched = true;
			dispatchEventOnMainThread(Loaded);
		}
		
		// Run in background thread
		TaskUtils.runTaskInBackground(getCountryCodeInBackground);
	}
	
	/**
	 * Only ever sets geoOkay to false, never back to true, so reset is needed before rechecking.
	 * Matching is case-insensitive but entries are not trimmed: with allowedCountries "US,CA" a
	 * code "ca" matches, while "US, CA" would not match "CA" and would block it.
	 */
	public void checkGeoOkay() {
		// Use allowedCountries to set geo to false, or if allowedCountries not set, then use blockedCountries to set geo to false
		String[] a;
		if (countryCode != null && countryCode.length() == 2 && allowedCountries != null && allowedCountries.length() >= 2) {
			a = allowedCountries.split(",");
			for (int i=0; i<a.length; i++) {
				if (a[i].equalsIgnoreCase(countryCode)) {
					return;
				}
			}
			geoOkay = false;
		} else if (countryCode != null && countryCode.length() == 2 && blockedCountries != null && blockedCountries.length() >= 2){
			a = blockedCountries.split(",");
			for (int i=0; i<a.length; i++) {
				if (a[i].equalsIgnoreCase(countryCode)) {
					geoOkay = false;
					return;
				}
			}
		}
	}
	
	// Background thread
	private TaskUtils.ITask getCountryCodeInBackground = new TaskUtils.ITask() {
		// Each source runs only if the ones before gave no two-letter code. Error is dispatched on
		// the main thread.
		public void run() {
			getCountryCodeNbc();
			if (countryCode == null || countryCode.length() != 2) {
				getCountryCodeWelneTra();
			}
			if (countryCode == null || countryCode.length() != 2) {
				getCountryCodeApple();
			}
			if (countryCode != null && countryCode.length() == 2) {
				TaskUtils.runTaskInMainThread(recordAndReportLoadedInMainThread);
			} else {
				if (!loadedDispatched) {
					dispatchEventOnMainThread(Error);
				}
			}
		}
	};
	private TaskUtils.ITask recordAndReportLoadedInMainThread = new TaskUtils.ITask() {
		public void run() {
    		UserDefaults.getInstance().setDefault("countryCode", countryCode);
    		UserDefaults.getInstance().setDefault("regionCode", regionCode);
    		if (!loadedDispatched) {
    			dispatchEventOnMainThread(Loaded);
    		}
		}
	};
	
	// Private methods - background thread methods
	private void getCountryCodeNbc() {
		String data;
		try {
			data = NetUtils.slurpURL("http://geo.broadcaster.example/", 3);
			// Strips one outer pair of parentheses so a wrapped reply still parses as JSON.
			if (data.startsWith("(") && data.endsWith(")")) {
				data = data.substring(1, data.length() - 1);
			}
			JSONObject json = new JSONObject(data);
			// A missing key makes getString throw; the catch leaves the fallback sources to run.
			if (json.getString("country_code") != null && json.getString("country_code").length() == 2) {
				countryCode = json.getString("country_code");
				regionCode = json.getString("region_code");
			}
		} catch (Exception e) {}
	}
	private void getCountryCodeWelneTra() {
		String data;
		try {
			data = NetUtils.slurpURL("http://geoip.data-host.example/php/geojsonp.php?callback=x", 3);
			// A reply shorter than three characters makes substring throw, which is swallowed and
			// leaves countryCode as it was.
			data = data.substring(2, data.length() - 1); // Strip off x(...)
			JSONObject obj = new JSONObject(data);
			if (obj.getString("countryCode") != null && obj.getString("countryCode").length() == 2) {
				countryCode = obj.getString("countryCode");
				regionCode = obj.getString("regionCode");
			}
		} catch (Exception e) {}
	}
	private void getCountryCodeApple() {
		String s;
		try {
			s = NetUtils.slurpURL("http://gsp1.apple.com/pep/gcc", 3);
			// The whole reply must be exactly two characters; this source never sets regionCode.
			if (s != null && s.length() == 2) {
				countryCode = s;
			}
		} catch (Exception e) {}
	}
}
