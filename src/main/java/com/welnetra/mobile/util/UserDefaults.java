/*
 * A process-wide string store for settings, with typed setters and getters that encode booleans
 * and numbers as text. While the static `context` is set, every call uses the app's private
 * SharedPreferences and commits synchronously. Otherwise calls use an in-memory
 * KeyValueDictionary, read from an XML file when the instance is first created and fully rewritten
 * after each change. The backend is chosen on every call, so values written in one mode are not
 * seen in the other.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class UserDefaults 
{
	/**
	 * Set this before the first getInstance. The XML file is read only if this is null when the
	 * instance is created.
	 */
	public static Context context = null;
	private String userDefaultsFile = "userDefaults.xml";
	
	private static UserDefaults _instance = null;
	
	/**
	 * Creates the single instance and loads it under the class lock, so concurrent first calls
	 * still load only once.
	 */
	public static UserDefaults getInstance()
	{
		synchronized(UserDefaults.class) 
		{
			if (_instance == null)
			{
				_instance = new UserDefaults();
				
				_instance.loadUserDefaults();
			}
			
			return _instance;
		}

	}
	
	private KeyValueDictionary dictionary = new KeyValueDictionary();
	private KeyValueLoader loader = new KeyValueLoader();
	
	public void deleteAll()
	{
		synchronized(this) 
		{
			if(context != null)
			{
				SharedPreferences prefs = context.getSharedPreferences("com.torrerel.welnetra", Context.MODE_PRIVATE);
				prefs.edit().clear().commit();
			}
			else
			{
				dictionary.deleteAllKeys();
				
				saveUserDefaults();
			}
		}
	}
	
	/**
	 * In the preferences path the order follows the map's key set, which is not guaranteed to be
	 * insertion order.
	 */
	public ArrayList<String> keysInOrderAdded()
	{
		synchronized(this) 
		{
			if(context != null)
			{
				SharedPreferences prefs = context.getSharedPreferences("com.torrerel.welnetra", Context.MODE_PRIVATE);
				
				ArrayList<String> array = new ArrayList<String>();
				
				Map<String, ?> all = prefs.getAll();
				
				Set<String> keys = all.keySet();
				
				for(String str : keys)
					array.add(str);
				
				return array;
			}
			else
			{
				return dictionary.keysInOrderAdded();
			}
		}

	}
	
	public boolean hasKey(String key)
	{
		synchronized(this) 
		{
			if(context != null)
			{
				SharedPreferences prefs = context.getSharedPreferences("com.torrerel.welnetra", Context.MODE_PRIVATE);
				return prefs.contains(key);
			}
			else
			{			
				return dictionary.hasKey(key);
			}
		}

	}
	
	public void deleteKey(String key)
	{
		synchronized(this) 
		{
			if(context != null)
			{
				SharedPreferences prefs = context.getSharedPreferences("com.torrerel.welnetra", Context.MODE_PRIVATE);
				
				prefs.edit().remove(key).commit();
			}
			else
			{
				
				dictionary.deleteKey(key);
				
				saveUserDefaults();
			}
		}
	}
	
	public void setDefault(String key, String value)
	{
		synchronized(this) 
		{
			if(context != null)
			{
				SharedPreferences prefs = context.getSharedPreferences("com.torrerel.welnetra", Context.MODE_PRIVATE);
				
				// commit writes to disk before returning and blocks the calling thread until then.
				prefs.edit().putString(key, value).commit();
			}
			else
			{
				dictionary.setValue(key, value);
				saveUserDefaults();
			}
		}
	}
	
	public void setString(String key, String value)
	{
		setDefault(key, value);
	}
	
	public void setBoolean(String key, boolean value)
	{	
		// Booleans are stored as "true" or "false", which getBoolean parses case-insensitively.
		String strValue = value ? "true" : "false";
		setDefault(key, strValue);
	}
	
	public void setLong(String key, long value)
	{
		String strValue = Long.toString(value);
		setDefault(key, strValue);
	}

	public void setInt(String key, int value)
	{
		String strValue = Integer.toString(value);
		setDefault(key, strValue);
	}
	
	public String getString(String key)
	{
		return getString(key, null);
	}
	
	public String getString(String key, String defaultValue)
	{
		synchronized(this) 
		{
			if(context != null)
			{
				SharedPreferences prefs = context.getSharedPreferences("com.torrerel.welnetra", Context.MODE_PRIVATE);
				
				return prefs.getString(key, defaultValue);
			}
			else
			{
				String value = dictionary.valueForKey(key);
				
				return value != null ? value : defaultValue;
			}
		}
	}
	
	public boolean getBoolean(String key, boolean defaultValue)
	{	
		String strDefaultValue = defaultValue ? "true" : "false";

		// Any stored text other than "true", in any letter case, reads as false.
		return getString(key, strDefaultValue).equalsIgnoreCase("true");
	}
	
	public long getLong(String key, long defaultValue)
	{
		String strDefaultValue = Long.toString(defaultValue);

		// Throws NumberFormatException if the stored text is not a number, for example "abc".
		return Long.parseLong(getString(key, strDefaultValue));
	}
	
	public int getInt(String key, int defaultValue)
	{
		String strDefaultValue = Integer.toString(defaultValue);

		return Integer.parseInt(getString(key, strDefaultValue));
	}
	
	
	
	
	UserDefaults()
	{
	}
	
	// Without an Android context, defaults are kept in an XML file on disk
	private void loadUserDefaults()
	{
		if(context == null)
		{
			// For example, the file is "defaults/userDefaults.xml" under the platform documents
			// path.
			String path = NetUtils.PLATFORM_DOCUMENTS + "defaults/" + userDefaultsFile;
			
			loader.loadStringRightNow(path, dictionary);	
		}
	}

	
	private void saveUserDefaults()
	{
		if(context == null)
		{
			try
			{
				// The whole dictionary is rewritten on every change. Any exception is swallowed,
				// so a failed write leaves memory and disk out of step.
				String xml = KeyValueLoader.writeDictionaryToXML(dictionary);
				
				FileUtils.writeToDisk(xml, NetUtils.PLATFORM_DOCUMENTS + "defaults" + "/" + userDefaultsFile);
			}
			catch(Exception e)
			{}
			
		}
		
	}
	
}
