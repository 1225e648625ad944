package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.event.Event;

/**
 * Sent by KeyValueLoader with the dictionary that was loaded (or failed to load).
 */
public class KeyValueLoaderEvent extends Event
{
	public KeyValueLoader loader;
	public KeyValueDictionary dictionary;
	
	public KeyValueLoaderEvent(KeyValueLoader loader, KeyValueDictionary dictionary, String type)
	{
		super(type, dictionary);
		this.loader = loader;
		this.dictionary = dictionary;
	}
}
