/*
 * Loads a KeyValueDictionary from an XML document fetched by XMLLoader, and writes a dictionary
 * back out as XML text. Fetch results arrive in loadFromXMLWithData or loadErrorXMLWithData. On
 * success, LoadTask applies the document on the main thread and then dispatches Loaded; on
 * failure, Error is dispatched. Applying a document sets the dictionary's values from its keyvalue
 * elements and removes keys the document lacks. All the Changed events this causes are folded into
 * at most one.
 */
package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.TaskUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class KeyValueLoader extends XMLLoader
{
	public static final String Loaded = "KeyValueLoader_Loaded";
	public static final String Error = "KeyValueLoader_Error";
	
	public void loadDictionaryFromURL(KeyValueDictionary dictionary, String url)
	{
		// The dictionary travels as the request data and comes back in the result callbacks.
		// RetryNever makes a single attempt.
		loadString(url, dictionary, RetryNever, 0, 0, null, 0, 0, 0);
	}
	
	public void loadDictionaryFromURL(KeyValueDictionary dictionary, String url,
		long retryInterval)
	{
		// The same request, but using RetryForever with the given interval.
		loadString(url, dictionary, RetryForever, retryInterval, 0, null, 0, 0, 0);
	}
	
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		KeyValueDictionary dictionary = (KeyValueDictionary)data;
		TaskUtils.runTaskInMainThread(new LoadTask(dictionary, xml));
	}
	
	protected void loadErrorXMLWithData(XML xml, Object data) throws Exception
	{
		KeyValueDictionary dictionary = (KeyValueDictionary)data;
		dispatchEventOnMainThread(new KeyValueLoaderEvent(this, dictionary, Error));
	}
	
	private class LoadTask implements TaskUtils.ITask
	{
		KeyValueDictionary dictionary;
		XML xml;
		
		LoadTask(KeyValueDictionary _dictionary, XML _xml)
		{
			dictionary = _dictionary;
			xml = _xml;
		}
		
		public void run()
		{
			// Loaded is sent only when the document was applied. An older document returns false
			// and sends nothing.
			if (loadDictionaryFromXML(dictionary, xml))
				dispatchEventOnMainThread(new KeyValueLoaderEvent(KeyValueLoader.this, dictionary, Loaded));		
		}
	}
	
	public static boolean loadDictionaryFromXML(KeyValueDictionary dictionary, XML xml)
	{
		// Holding the dictionary's lock for the whole update keeps other threads from reading a
		// half-applied document. The dictionary's own methods take the same lock again, which Java
		// allows.
		synchronized (dictionary)
		{
			try
			{
				// Suspending first, with resume in finally, folds every setValue and deleteKey
				// below into at most one Changed event, including on the early return.
				dictionary.suspendNotifications();
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> badKeys = new ArrayList<String>();
				XML keyvalues = xml.getChild("keyvalues");
				if (keyvalues != null)
				{
					long timestamp = keyvalues.getAttributeLong("timestamp", 0);
					// A document is skipped only when both timestamps are positive and the new one
					// is not newer. For example, stored 100 with incoming 100 returns false, while
					// incoming 0 is always applied.
					if ((timestamp > 0) && (dictionary.timestamp > 0) && (timestamp <= dictionary.timestamp))
						return false;
					dictionary.timestamp = timestamp;					
					Iterator<XML> keyValueIterator = keyvalues.getChildrenIterator("keyvalue");
					while (keyValueIterator.hasNext())
					{
						XML keyvalue = keyValueIterator.next();
						String key = keyvalue.getAttributeString("key", null);
						String value = keyvalue.getText();
						// Elements missing a key attribute or text are ignored, so their keys
						// count as absent and are deleted below.
						if ((key != null) && (value != null))
						{
							dictionary.setValue(key, value);
							keys.add(key);
						}
					}
					// Any stored key that this document does not name is deleted, so the
					// dictionary ends up holding only the document's keys.
					for (String key : dictionary.keysInOrderAdded())
						if (! keys.contains(key))
							badKeys.add(key);
					for (String key : badKeys)
						dictionary.deleteKey(key);
				}
				// A document with no keyvalues child changes nothing but still returns true.
				return true;
			}
			finally
			{
				dictionary.resumeNotifications();
			}
		}
	}
	
	public static String writeDictionaryToXML(KeyValueDictionary dictionary)
	{
		synchronized (dictionary)
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<keyvalues>\n");
			// Keys go into an escaped attribute and values into CDATA. The output carries no
			// timestamp attribute.
			for (String key : dictionary.keysInOrderAdded())
				buf.append("<keyvalue key=\"" + escapeAttribute(key) + "\"><![CDATA[" + escapeCData(dictionary.valueForKey(key)) + "]]></keyvalue>\n");
			buf.append("</keyvalues>\n");
			return buf.toString();
		}
	}
	
	// Escapes characters that would end or break a double-quoted attribute value.
	private static String escapeAttribute(String s)
	{
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	// Splits any "]]>" so the value cannot close its CDATA section early.
	private static String escapeCData(String s)
	{
		if (s == null)
			return null;
		// For example, a]]>b becomes a]]]]><![CDATA[>b, which a parser reads back as a]]>b.
		return s.replace("]]>", "]]]]><![CDATA[>");
	}
}
