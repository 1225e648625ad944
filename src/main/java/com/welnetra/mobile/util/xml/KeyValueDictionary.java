/*
 * Holds string key/value pairs in the order they were first added and announces each change with a
 * Changed event on the main thread. Its typed getters and setters store every value as text. Each
 * read and write locks on the dictionary object, and events are dispatched only after the lock is
 * released. suspendNotifications and resumeNotifications nest by count. Changes made while
 * suspended only set a flag, and the last resume sends one Changed in place of all of them.
 */
package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;

public class KeyValueDictionary extends EventDispatcher
{
	public static final String Changed = "KeyValueDictionary_Changed";
	
	/**
	 * Written directly by KeyValueLoader; zero means no timestamp is known.
	 */
	public long timestamp;
	private long suspendCount;
	private boolean notificationSuspended;

	private ArrayList<KeyValueEntry> entries = new ArrayList<KeyValueEntry>();
	
	/**
	 * Clears the entries without sending Changed, unlike deleteAllKeys.
	 */
	public void reset()
	{
		synchronized (this)
		{
			timestamp = 0;
			entries.clear();
		}
	}
	
	public void suspendNotifications()
	{
		synchronized (this)
		{
			suspendCount++;
		}
	}
	
	public void resumeNotifications()
	{
		boolean dispatchChanged = false;
		synchronized (this)
		{
			// Clamped at zero, so an extra resume cannot cancel a later suspend. For example,
			// suspend, suspend, resume leaves the count at 1 and sends nothing.
			suspendCount = Math.max(0, suspendCount - 1);
			if ((suspendCount == 0) && notificationSuspended)
			{
				dispatchChanged = true;
				notificationSuspended = false;
			}			
		}
		if (dispatchChanged)
			dispatchEventOnMainThread(Changed);		
	}
	
	private void dispatchChangedEvent()
	{
		boolean dispatchChanged;
		synchronized (this)
		{
			// While notifications are suspended the change is only recorded, so resume sends one
			// event however many changes happened.
			dispatchChanged = (suspendCount == 0);
			if (!dispatchChanged)
				notificationSuspended = true;
		}
		if (dispatchChanged)
			dispatchEventOnMainThread(Changed);
	}
	
	public int numKeys()
	{
		// Builds the whole key list only to count it.
		return keysInOrderAdded().size();
	}
	
	public ArrayList<String> keysInOrderAdded()
	{
		synchronized (this)
		{
			ArrayList<String> result = new ArrayList<String>();
			for (KeyValueEntry entry : entries)
				result.add(entry.key);		
			return result;
		}
	}
	
	public boolean hasKey(String key)
	{
		synchronized (this)
		{
			return (find(key) != null);
		}
	}
	
	public String valueForKeyWithDefault(String key, String _default)
	{
		synchronized (this)
		{
			KeyValueEntry entry = find(key);
			if (entry != null)
				return entry.value;
			else
				return _default;
		}
	}
	
	public String valueForKey(String key)
	{
		return valueForKeyWithDefault(key, null);
	}
	
	public long longForKeyWithDefault(String key, long _default)
	{
		String s = valueForKey(key);
		if (s != null)
			return Long.parseLong(s);
		else
			return _default;
	}
	
	public int intForKeyWithDefault(String key, int _default)
	{
		String s = valueForKey(key);
		if (s != null)
			return Integer.parseInt(s);
		else
			return _default;
	}
	
	public boolean booleanForKeyWithDefault(String key, boolean _default)
	{
		String s = valueForKey(key);
		// Any stored text other than true, in any case, reads as false; yes and 1 are examples.
		if (s != null)
			return s.equalsIgnoreCase("true");
		else
			return _default;
	}
	
	public void setValue(String key, String value)
	{
		synchronized (this) {
			KeyValueEntry entry = find(key);
			// An unchanged value sends no event. A new key goes to the end, so changing a value
			// keeps the order of first addition.
			if ((entry != null) && entry.value.equals(value))
				return;
			if (entry == null) {
				entry = new KeyValueEntry();
				entry.key = key;
				entry.value = value;
				entries.add(entry);
			}
			else
				entry.value = value;
		}
		dispatchChangedEvent();
	}
	
	public void setLong(String key, long value)
	{
		setValue(key, Long.toString(value));
	}
	
	public void setBoolean(String key, boolean value)
	{
		setValue(key, value ? "true" : "false");
	}
	
	public void deleteKey(String key)
	{
		synchronized (this) {
			KeyValueEntry entry = find(key);
			if (entry == null)
				return;
			entries.remove(entry);
		}
		dispatchChangedEvent();
	}	
	
	public void deleteAllKeys()
	{
		boolean changed = false;
		synchronized (this) {
			if (entries.size() > 0) {
				entries.clear();
				changed = true;
			}
		}
		if (changed)
			dispatchChangedEvent();
	}
	
	/**
	 * Linear search by equals. Callers that already hold the lock take it again here, which Java's
	 * reentrant monitors allow.
	 */
	KeyValueEntry find(String key)
	{
		synchronized (this) {
			for (KeyValueEntry entry : entries)
			{
				if (entry.key.equals(key))
					return entry;
			}
		}
		return null;
	}	
}
