/*
 * Reads typed values from a JSONObject and returns a fallback instead of throwing. Each getter
 * catches any exception, which covers a missing key, a value of the wrong type, or a null
 * jsonObject.
 */
package com.welnetra.mobile.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {
	public static boolean getBoolean(JSONObject jsonObject, String name, boolean defaultValue) {
		try {
			return jsonObject.getBoolean(name);
		} catch (Exception e) {
			return defaultValue;
		}
	}
    public static String getString(JSONObject jsonObject, String name, String defaultValue) {
        try {
            return jsonObject.getString(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /**
     * With emptyCheck, an empty string also yields the default: {"n": ""} with default x returns
     * x. A string of spaces is not treated as empty.
     */
    public static String getString(JSONObject jsonObject, String name, String defaultValue, boolean emptyCheck) {
        try {
            String val = jsonObject.getString(name);
            if (emptyCheck && val.length() == 0) return defaultValue;
            return val;
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public static int getInt(JSONObject jsonObject, String name, int defaultValue) {
        try {
            return jsonObject.getInt(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public static long getLong(JSONObject jsonObject, String name, long defaultValue) {
        try {
            return jsonObject.getLong(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public static double getDouble(JSONObject jsonObject, String name, double defaultValue) {
        try {
            return jsonObject.getDouble(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /**
     * Never returns null: a missing or non-array value gives a new empty JSONArray, so callers can
     * loop over the result directly.
     */
    public static JSONArray getArray(JSONObject jsonObject, String name) {
        try {
            return jsonObject.getJSONArray(name);
        } catch (Exception e) {
            return new JSONArray();
        }
    }
    /**
     * Likewise returns a new empty JSONObject on failure; the overload below lets the caller
     * choose the fallback, including null.
     */
    public static JSONObject getObject(JSONObject jsonObject, String name) {
        try {
            return jsonObject.getJSONObject(name);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
    public static JSONObject getObject(JSONObject jsonObject, String name, JSONObject defaultValue) {
        try {
            return jsonObject.getJSONObject(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
