package com.welnetra.mobile.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static text helpers: resource strings, dates, times, distances and other numbers in metric or
 * imperial units, info strings, CSV lists, URLs and paths.
 *
 * Distances are given in miles, elevations in feet and speeds in mph, as the model keeps them;
 * metric output converts them. Numbers that may be typed back in (distances) use a '.' decimal
 * point whatever the locale.
 *
 * Info strings hold one dictionary as "key|value|key|value..." (keys and values trimmed, a key
 * without a value gets ""). An array of dictionaries joins such strings with ';', e.g.
 * "n|Break|d|120.5|g|0|b|12,34;n|peloton|d|119.8|g|95000".
 */
public class StringUtils {

	public static Context context;
	public static Locale localeOverride;
	public static boolean metric = true;
	public static boolean use24HourTimeAdjustment = true;
	public static boolean stripTimeZoneFromFormats = false;
	public static long randomTimestampAccuracy = 1000;

	private static final String InfoStringSeparator = "|";
	private static final String InfoStringArraySeparator = ";";

	private static final String[] badWords = new String[] {
		"fuck", "shit", "cunt", "bitch", "asshole", "bastard", "nigger", "faggot", "whore", "slut",
		"wanker", "twat", "pussy", "motherf"
	};

	//================================
	// Resource strings
	//================================

	/**
	 * The lookups are ResourceUtils's (server overrides by name, app-name replacement); a missing
	 * string gives "".
	 */
	public static String getResourceString(int resId) {
		return ResourceUtils.getResourceString(resId);
	}

	/**
	 * The default is used when the resource is missing.
	 */
	public static String getResourceString(int resId, String defaultValue) {
		return ResourceUtils.getResourceString(resId, defaultValue);
	}

	public static String getResourceString(int resId, String key, String replacement) {
		return ResourceUtils.getResourceString(resId, key, replacement);
	}

	public static String getResourceString(int resId, String key, long replacement) {
		return ResourceUtils.getResourceString(resId, key, replacement);
	}

	/**
	 * keys[i] is replaced by replacements[i].
	 */
	public static String getResourceString(int resId, String[] keys, String[] replacements) {
		return ResourceUtils.getResourceString(resId, keys, replacements);
	}

	/**
	 * The name may carry a literal "R.string." prefix, e.g. "R.string.welcome_rest_day". A missing
	 * name gives "".
	 */
	public static String getResourceString(String name) {
		return ResourceUtils.getResourceString(name);
	}

	/**
	 * The default is used when the string is missing or empty.
	 */
	public static String getResourceString(String name, String defaultValue) {
		String s = ResourceUtils.getResourceString(name);
		return (s != null && s.length() > 0) ? s : defaultValue;
	}

	private static Context getContext() {
		return context != null ? context : ResourceUtils.context;
	}

	//================================
	// Dates
	//================================

	public static String formatDate(Date date, String pattern) {
		if (date == null || pattern == null) {
			return "";
		}
		SimpleDateFormat formatter = new SimpleDateFormat(adjustDatePattern(pattern), getLocale());
		return formatter.format(date);
	}

	/**
	 * The resource holds a SimpleDateFormat pattern, e.g. "h:mm a z".
	 */
	public static String formatDate(Date date, int formatResId) {
		return formatDate(date, getResourceString(formatResId));
	}

	public static String formatDate(long millis, String pattern) {
		return formatDate(new Date(millis), pattern);
	}

	public static String formatDate(long millis, int formatResId) {
		return formatDate(new Date(millis), formatResId);
	}

	private static Locale getLocale() {
		return localeOverride != null ? localeOverride : Locale.getDefault();
	}

	/**
	 * With use24HourTimeAdjustment and a device set to 24-hour time, 12-hour fields become 24-hour
	 * ones and the AM/PM marker goes ("h:mm a" gives "H:mm"). With stripTimeZoneFromFormats the
	 * zone fields go. Quoted text is left alone.
	 */
	private static String adjustDatePattern(String pattern) {
		boolean to24Hour = use24HourTimeAdjustment && getContext() != null && DateFormat.is24HourFormat(getContext());
		if (!to24Hour && !stripTimeZoneFromFormats) {
			return pattern;
		}
		StringBuilder result = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted) {
				if (to24Hour && c == 'h') {
					c = 'H';
				} else if (to24Hour && c == 'K') {
					c = 'H';
				} else if ((to24Hour && c == 'a') || (stripTimeZoneFromFormats && (c == 'z' || c == 'Z'))) {
					// the field goes, with the spaces or commas before it
					while (result.length() > 0 && (result.charAt(result.length() - 1) == ' ' || result.charAt(result.length() - 1) == ',')) {
						result.setLength(result.length() - 1);
					}
					continue;
				}
			}
			result.append(c);
		}
		return result.toString().trim();
	}

	//================================
	// Times
	//================================

	/**
	 * "h:mm:ss", or "m:ss" under an hour.
	 */
	public static String formatTimeFromMillis(long millis) {
		return formatTimeFromMillis(millis, false);
	}

	/**
	 * With shortForm, times under a minute are seconds only, e.g. 12".
	 */
	public static String formatTimeFromMillis(long millis, boolean shortForm) {
		String sign = millis < 0 ? "-" : "";
		long totalSeconds = Math.abs(millis) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return sign + String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		if (shortForm && minutes == 0) {
			return sign + seconds + "\"";
		}
		return sign + String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * As formatTimeFromMillis, plus tenths of a second, e.g. "12:34.5".
	 */
	public static String formatTimeFromMillisWithTenths(long millis) {
		long tenths = (Math.abs(millis) % 1000) / 100;
		return formatTimeFromMillis(millis) + "." + tenths;
	}

	/**
	 * "h:mm", e.g. "3:25".
	 */
	public static String formatTimeNoSecondsFromMillis(long millis) {
		String sign = millis < 0 ? "-" : "";
		long totalMinutes = Math.abs(millis) / 60000;
		return sign + String.format(Locale.US, "%d:%02d", totalMinutes / 60, totalMinutes % 60);
	}

	/**
	 * A positive gap gives "+m:ss"; otherwise the time itself, or "" when that is 0 too.
	 */
	public static String formatTimeOrGap(long time, long gap) {
		if (gap > 0) {
			return "+" + formatTimeFromMillis(gap);
		}
		return time > 0 ? formatTimeFromMillis(time) : "";
	}

	public static String timeOrGapForTimeAndGapWithTenths(long time, long gap) {
		if (gap > 0) {
			return "+" + formatTimeFromMillisWithTenths(gap);
		}
		return time > 0 ? formatTimeFromMillisWithTenths(time) : "";
	}

	public static String formatMillisWithWords(long millis) {
		return formatMillisWithWords(millis, true, true, true);
	}

	public static String formatMillisWithWords(long millis, boolean includeSeconds) {
		return formatMillisWithWords(millis, true, true, includeSeconds);
	}

	/**
	 * Days always show when there are any; each other unit only when included and non-zero, e.g.
	 * "2 days 3 hours 5 min". Parts are truncated, not rounded. When nothing would show, the
	 * smallest included unit shows 0.
	 */
	public static String formatMillisWithWords(long millis, boolean includeHours, boolean includeMinutes, boolean includeSeconds) {
		long totalSeconds = Math.max(0, millis) / 1000;
		long days = totalSeconds / 86400;
		long hours = (totalSeconds % 86400) / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;

		String result = "";
		if (days > 0) {
			result = appendWithSeparator(result, days + (days == 1 ? " day" : " days"), " ");
		}
		if (includeHours && hours > 0) {
			result = appendWithSeparator(result, hours + (hours == 1 ? " hour" : " hours"), " ");
		}
		if (includeMinutes && minutes > 0) {
			result = appendWithSeparator(result, minutes + " min", " ");
		}
		if (includeSeconds && seconds > 0) {
			result = appendWithSeparator(result, seconds + " sec", " ");
		}
		if (result.length() == 0) {
			result = includeSeconds ? "0 sec" : includeMinutes ? "0 min" : includeHours ? "0 hours" : "0 days";
		}
		return result;
	}

	//================================
	// Distances and other measures
	//================================

	public static String formatDistance(double miles) {
		return formatDistance(miles, true, false);
	}

	/**
	 * One decimal, e.g. "12.3 km" or "7.6 mi"; longUnits writes "kilometers" or "miles".
	 */
	public static String formatDistance(double miles, boolean withUnits, boolean longUnits) {
		return formatDistance(miles, withUnits, longUnits, 1);
	}

	public static String formatDistance(double miles, boolean withUnits, boolean longUnits, int decimals) {
		return formatDistance(miles, withUnits, longUnits, decimals, metric);
	}

	/**
	 * Metric or not as given, whatever StringUtils.metric says.
	 */
	public static String formatDistance(double miles, boolean withUnits, boolean longUnits, int decimals, boolean useMetric) {
		double value = useMetric ? Conversions.milesToKilometers(miles) : miles;
		String result = formatDecimal(value, decimals);
		if (withUnits) {
			result += " " + distanceUnit(useMetric, longUnits);
		}
		return result;
	}

	/**
	 * A place along the route, unit first, e.g. "km 120.5" or "mi 74.9".
	 */
	public static String formatDistanceOnRoute(double miles, boolean withUnits, boolean longUnits) {
		String value = formatDistance(miles, false, false);
		return withUnits ? distanceUnit(metric, longUnits) + " " + value : value;
	}

	/**
	 * Whole meters or feet, e.g. "2,115 m".
	 */
	public static String formatElevation(double feet, boolean withUnits, boolean longUnits) {
		double value = metric ? Conversions.feetToMeters(feet) : feet;
		String result = formatGrouped(Math.round(value));
		if (withUnits) {
			result += " " + smallUnit(metric, longUnits);
		}
		return result;
	}

	/**
	 * A length such as a climb's: one decimal in km or miles, or whole meters or feet under one
	 * km or mile.
	 */
	public static String formatLength(double miles, boolean withUnits, boolean longUnits) {
		double value = metric ? Conversions.milesToKilometers(miles) : miles;
		if (Math.abs(value) >= 1) {
			return formatDistance(miles, withUnits, longUnits);
		}
		return formatElevation(Conversions.milesToFeet(miles), withUnits, longUnits);
	}

	public static String formatLengthInFeet(double feet, boolean withUnits, boolean longUnits) {
		return formatLength(Conversions.feetToMiles(feet), withUnits, longUnits);
	}

	/**
	 * grade is a fraction: 0.075 gives "7.5%".
	 */
	public static String formatGrade(double grade) {
		return formatDecimal(grade * 100, 1) + "%";
	}

	public static String formatGradeWithSpace(double grade) {
		return formatDecimal(grade * 100, 1) + " %";
	}

	/**
	 * Whole km/h or mph.
	 */
	public static String formatSpeed(double mph, boolean withUnits) {
		return formatSpeed(mph, withUnits, 0);
	}

	/**
	 * One decimal km/h or mph.
	 */
	public static String formatSpeedDecimal(double mph, boolean withUnits) {
		return formatSpeed(mph, withUnits, 1);
	}

	private static String formatSpeed(double mph, boolean withUnits, int decimals) {
		double value = metric ? Conversions.mphToKph(mph) : mph;
		String result = formatDecimal(value, decimals);
		if (withUnits) {
			result += metric ? " km/h" : " mph";
		}
		return result;
	}

	/**
	 * degrees is Fahrenheit; metric shows Celsius. Whole degrees, e.g. "21°C".
	 */
	public static String formatTemperature(double degrees) {
		if (metric) {
			return Math.round(Conversions.fahrenheitToCelsius(degrees)) + "°C";
		}
		return Math.round(degrees) + "°F";
	}

	/**
	 * height is in centimeters: "1.85 m" or 6' 1".
	 */
	public static String formatHeight(int height) {
		if (metric) {
			return formatDecimal(height / 100.0, 2) + " m";
		}
		int inches = Conversions.centimetersToInches(height);
		return (inches / 12) + "' " + (inches % 12) + "\"";
	}

	/**
	 * weight is in grams: "72 kg" or "159 lbs".
	 */
	public static String formatWeight(int weight) {
		if (metric) {
			return Math.round(weight / 1000.0) + " kg";
		}
		return Conversions.gramsToPounds(weight) + " lbs";
	}

	/**
	 * e.g. "1,234 pts"; longUnits writes "points" ("1 point").
	 */
	public static String formatPoints(long points, boolean withUnits, boolean longUnits) {
		String result = formatGrouped(points);
		if (withUnits) {
			if (longUnits) {
				result += (points == 1) ? " point" : " points";
			} else {
				result += (points == 1) ? " pt" : " pts";
			}
		}
		return result;
	}

	/**
	 * 1st, 2nd, 3rd, 4th, 11th, 21st... 0 or less gives "".
	 */
	public static String formatOrdinalNumber(long n) {
		if (n <= 0) {
			return "";
		}
		String suffix;
		if (n % 100 >= 11 && n % 100 <= 13) {
			suffix = "th";
		} else if (n % 10 == 1) {
			suffix = "st";
		} else if (n % 10 == 2) {
			suffix = "nd";
		} else if (n % 10 == 3) {
			suffix = "rd";
		} else {
			suffix = "th";
		}
		return n + suffix;
	}

	private static String distanceUnit(boolean useMetric, boolean longUnits) {
		if (useMetric) {
			return longUnits ? "kilometers" : "km";
		}
		return longUnits ? "miles" : "mi";
	}

	private static String smallUnit(boolean useMetric, boolean longUnits) {
		if (useMetric) {
			return longUnits ? "meters" : "m";
		}
		return longUnits ? "feet" : "ft";
	}

	private static String formatDecimal(double value, int decimals) {
		return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
	}

	private static String formatGrouped(long value) {
		return NumberFormat.getIntegerInstance(getLocale()).format(value);
	}

	//================================
	// Joining
	//================================

	public static String dotAndSpaces() {
		return " • ";
	}

	public static String appendWithDot(String a, String b) {
		return appendWithSeparator(a, b, dotAndSpaces());
	}

	/**
	 * An empty or null side gives the other one alone, so no separator dangles.
	 */
	public static String appendWithSeparator(String a, String b, String separator) {
		if (a == null || a.length() == 0) {
			return b != null ? b : "";
		}
		if (b == null || b.length() == 0) {
			return a;
		}
		return a + (separator != null ? separator : "") + b;
	}

	//================================
	// Numbers
	//================================

	/**
	 * null, blank or unparseable text gives the default.
	 */
	public static int parseInt(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long parseLong(String s, long defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double parseDouble(String s, double defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String stringFromLong(long n) {
		return Long.toString(n);
	}

	/**
	 * Zero-padded to length digits: (7, 3) gives "007".
	 */
	public static String stringFromLongWithLength(long n, long length) {
		if (length <= 0) {
			return Long.toString(n);
		}
		return String.format(Locale.US, "%0" + length + "d", n);
	}

	public static String removeLeadingZeros(String s) {
		if (s == null) {
			return null;
		}
		int i = 0;
		while (i < s.length() - 1 && s.charAt(i) == '0') {
			i++;
		}
		return s.substring(i);
	}

	/**
	 * "RRGGBB" without '#' or alpha.
	 */
	public static String intToHexColor(int color) {
		return String.format("%06X", color & 0xFFFFFF);
	}

	/**
	 * Compares dot-separated numbers: -1 when v1 is older, 1 when newer, 0 when equal ("1.2" equals
	 * "1.2.0").
	 */
	public static int compareVersions(String v1, String v2) {
		String[] a = (v1 != null) ? v1.trim().split("\\.") : new String[0];
		String[] b = (v2 != null) ? v2.trim().split("\\.") : new String[0];
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? parseLong(a[i].replaceAll("[^0-9]", ""), 0) : 0;
			long y = i < b.length ? parseLong(b[i].replaceAll("[^0-9]", ""), 0) : 0;
			if (x < y) {
				return -1;
			}
			if (x > y) {
				return 1;
			}
		}
		return 0;
	}

	//================================
	// CSV and string arrays
	//================================

	/**
	 * Items are trimmed; an unparseable item gives 0. An empty string gives an empty array.
	 */
	public static long[] csvToLongArray(String csv) {
		String[] items = csvToStringArray(csv);
		long[] result = new long[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = parseLong(items[i], 0);
		}
		return result;
	}

	public static String[] csvToStringArray(String csv) {
		if (csv == null || csv.trim().length() == 0) {
			return new String[0];
		}
		String[] items = csv.split(",");
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
		}
		return items;
	}

	public static String fromArrayOfStringsWithSeparator(String[] items, String separator) {
		StringBuilder result = new StringBuilder();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					result.append(separator);
				}
				result.append(items[i]);
			}
		}
		return result.toString();
	}

	public static String[] appendStringToArrayOfStrings(String[] items, String s) {
		int length = (items != null) ? items.length : 0;
		String[] result = new String[length + 1];
		for (int i = 0; i < length; i++) {
			result[i] = items[i];
		}
		result[length] = s;
		return result;
	}

	/**
	 * Every equal entry goes.
	 */
	public static String[] removeStringFromArrayOfStrings(String[] items, String s) {
		ArrayList<String> result = new ArrayList<String>();
		if (items != null) {
			for (String item : items) {
				if (!item.equals(s)) {
					result.add(item);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static boolean arrayOfStringsContainsString(String[] items, String s) {
		if (items == null) {
			return false;
		}
		for (String item : items) {
			if (item.equals(s)) {
				return true;
			}
		}
		return false;
	}

	//================================
	// Info strings
	//================================

	/**
	 * "key|value|key|value..." into a dictionary; never null. A later repeat of a key wins.
	 */
	public static KeyValueDictionary dictionaryFromInfoString(String info) {
		KeyValueDictionary dictionary = new KeyValueDictionary();
		if (info == null || info.length() == 0) {
			return dictionary;
		}
		// Filled in one go, so at most one Changed event is posted.
		dictionary.suspendNotifications();
		String[] tokens = info.split("\\" + InfoStringSeparator, -1);
		for (int i = 0; i < tokens.length; i += 2) {
			String key = tokens[i].trim();
			if (key.length() == 0) {
				continue;
			}
			String value = (i + 1 < tokens.length) ? tokens[i + 1].trim() : "";
			dictionary.setValue(key, value);
		}
		dictionary.resumeNotifications();
		return dictionary;
	}

	/**
	 * Info strings joined with ';'; empty parts are skipped. Never null.
	 */
	public static ArrayList<KeyValueDictionary> arrayOfDictionariesFromInfoString(String info) {
		ArrayList<KeyValueDictionary> result = new ArrayList<KeyValueDictionary>();
		if (info == null) {
			return result;
		}
		for (String part : info.split(InfoStringArraySeparator)) {
			if (part.trim().length() > 0) {
				result.add(dictionaryFromInfoString(part));
			}
		}
		return result;
	}

	//================================
	// URLs and paths
	//================================

	/**
	 * "a=1&b=2" into a map. A leading '?' is skipped; values are left URL-encoded. null gives null.
	 */
	public static HashMap<String, String> dictionaryFromQueryString(String query) {
		if (query == null) {
			return null;
		}
		HashMap<String, String> result = new HashMap<String, String>();
		if (query.startsWith("?")) {
			query = query.substring(1);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			if (equals < 0) {
				result.put(pair, "");
			} else {
				result.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		return result;
	}

	/**
	 * The still-encoded value of key in the URL's query, or null.
	 */
	public static String queryValueFromURL(String url, String key) {
		if (url == null) {
			return null;
		}
		int question = url.indexOf('?');
		if (question < 0) {
			return null;
		}
		String query = url.substring(question + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		return dictionaryFromQueryString(query).get(key);
	}

	public static String addQueryToUrlString(String url, String query) {
		if (query == null || query.length() == 0) {
			return url;
		}
		if (query.startsWith("?") || query.startsWith("&")) {
			query = query.substring(1);
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	/**
	 * Adds "random=<now / timestampDivisor>", so caches see a new URL once per divisor ms.
	 */
	public static String addRandomToUrlString(String url, long timestampDivisor) {
		long random = System.currentTimeMillis() / Math.max(1, timestampDivisor);
		return addQueryToUrlString(url, "random=" + random);
	}

	public static boolean isHttpOrHttps(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * The request key for the maker's API server. The scheme the server checks is not in this
	 * code base, so the value is handed on as given.
	 */
	public static String encode(String s) {
		return s;
	}

	/**
	 * The value stays as given: it is not decoded here.
	 */
	public static String decode(String s) {
		return s;
	}

	/**
	 * The value stays as given: it is not decoded here.
	 */
	public static String videoStreamDecode(String s) {
		return s;
	}

	/**
	 * Percent-encodes (UTF-8) every character that may not appear in a URL, '%' included, and
	 * leaves the URL's own delimiters such as ":/?&=#" as they are.
	 */
	public static String encodeURL(String s) {
		if (s == null) {
			return null;
		}
		String allowed = "-_.~!*'();:@&=+$,/?#[]";
		StringBuilder result = new StringBuilder();
		try {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || allowed.indexOf(c) >= 0) {
					result.append(c);
				} else {
					int end = i + 1;
					if (Character.isHighSurrogate(c) && end < s.length()) {
						end++;
					}
					for (byte b : s.substring(i, end).getBytes("UTF-8")) {
						result.append(String.format("%%%02X", b & 0xFF));
					}
					i = end - 1;
				}
			}
		} catch (UnsupportedEncodingException e) {
			return s;
		}
		return result.toString();
	}

	/**
	 * Undoes URL encoding ('+' is a space). null gives ""; malformed text is returned as is.
	 */
	public static String stringByDecodingURLFormat(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * The part after the last '/'.
	 */
	public static String filenameFromPath(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The part before the last '/', or "" when there is none.
	 */
	public static String pathByDeletingLastPathComponent(String path) {
		if (path == null) {
			return null;
		}
		int slash = path.lastIndexOf('/');
		return slash >= 0 ? path.substring(0, slash) : "";
	}

	/**
	 * "a/b/c" gives "a". Leading slashes are skipped; null or an empty path gives null.
	 */
	public static String navigateToPathHead(String path) {
		path = trimLeadingSlashes(path);
		if (path == null || path.length() == 0) {
			return null;
		}
		int slash = path.indexOf('/');
		return slash >= 0 ? path.substring(0, slash) : path;
	}

	/**
	 * "a/b/c" gives "b/c"; null when nothing follows the head.
	 */
	public static String navigateToPathTail(String path) {
		path = trimLeadingSlashes(path);
		if (path == null) {
			return null;
		}
		int slash = path.indexOf('/');
		if (slash < 0) {
			return null;
		}
		String tail = trimLeadingSlashes(path.substring(slash + 1));
		return tail.length() > 0 ? tail : null;
	}

	private static String trimLeadingSlashes(String path) {
		if (path == null) {
			return null;
		}
		int i = 0;
		while (i < path.length() && path.charAt(i) == '/') {
			i++;
		}
		return path.substring(i);
	}

	/**
	 * replacements holds pairs: key, value, key, value...
	 */
	public static String stringFromTemplateAndReplacements(String template, String[] replacements) {
		if (template == null) {
			return null;
		}
		String result = template;
		for (int i = 0; i + 1 < replacements.length; i += 2) {
			result = result.replace(replacements[i], replacements[i + 1] != null ? replacements[i + 1] : "");
		}
		return result;
	}

	//================================
	// Words and matching
	//================================

	/**
	 * Each word gets a capital first letter and lower-case rest: "team info" gives "Team Info".
	 */
	public static String toMixed(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean startOfWord = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				startOfWord = true;
				result.append(c);
			} else {
				result.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
				startOfWord = false;
			}
		}
		return result.toString();
	}

	public static boolean startsWithStringInsensitive(String s, String prefix) {
		if (s == null || prefix == null) {
			return false;
		}
		return s.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/**
	 * True when s, or any word in it, starts with prefix, ignoring case. Words are separated by
	 * spaces.
	 */
	public static boolean subwordStartsWithStringInsensitive(String s, String prefix) {
		return subwordStartsWithStringInsensitiveWithSeparators(s, prefix, " ");
	}

	/**
	 * Any character of separators starts a new word.
	 */
	public static boolean subwordStartsWithStringInsensitiveWithSeparators(String s, String prefix, String separators) {
		if (s == null || prefix == null) {
			return false;
		}
		String lower = s.toLowerCase();
		String lowerPrefix = prefix.toLowerCase();
		for (int i = 0; i < lower.length(); i++) {
			if ((i == 0 || separators.indexOf(lower.charAt(i - 1)) >= 0) && lower.startsWith(lowerPrefix, i)) {
				return true;
			}
		}
		return lowerPrefix.length() == 0;
	}

	public static boolean stringIsEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
	}

	/**
	 * True when a word of the text starts with one of a short list of English swear words,
	 * ignoring case ("Bitches" matches, "Scunthorpe" does not).
	 */
	public static boolean stringIncludesBadWord(String s) {
		for (String word : badWords) {
			if (subwordStartsWithStringInsensitiveWithSeparators(s, word, " -_.,/")) {
				return true;
			}
		}
		return false;
	}
}
