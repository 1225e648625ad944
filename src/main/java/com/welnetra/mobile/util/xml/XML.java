package com.welnetra.mobile.util.xml;

import android.util.Xml;

import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A parsed XML node. The object returned by the static loaders is the document: its only child
 * is the root element, so parsers start with getChild("<root name>") and getFirstChild() is the
 * root. Element names are matched as written, prefix included ("content:encoded").
 *
 * A document that could not be read or parsed has valid == false and no children.
 */
public class XML
{
	public boolean valid = false;
	// The raw document text; only kept by fromURL_KeepData.
	public String data = null;
	
	private String name;
	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private ArrayList<XML> children = new ArrayList<XML>();
	private StringBuilder text = null;
	
	private XML(String name)
	{
		this.name = name;
	}
	
	//<xml>Loading</xml>
	
	public static XML fromURL(String url)
	{
		return fromURL(url, 0, false);
	}
	
	/**
	 * timeoutMillis of 0 means no limit.
	 */
	public static XML fromURL(String url, int timeoutMillis)
	{
		return fromURL(url, timeoutMillis, false);
	}
	
	/**
	 * Like fromURL, but the raw text stays in data so that the caller can store it.
	 */
	public static XML fromURL_KeepData(String url, int timeoutMillis)
	{
		return fromURL(url, timeoutMillis, true);
	}
	
	/**
	 * path is a file path; bundle://, documents:// and file:// forms are accepted as well.
	 */
	public static XML fromFile(String path)
	{
		return fromFile(path, false);
	}
	
	private static XML fromFile(String path, boolean keepData)
	{
		String text;
		try
		{
			text = FileUtils.slurpFile(filePathForURL(path));
		}
		catch (Exception e)
		{
			LogUtils.log("XML could not read " + path);
			return new XML(null);
		}
		return fromString(text, keepData);
	}
	
	private static XML fromURL(String url, int timeoutMillis, boolean keepData)
	{
		if (url == null)
			return new XML(null);
		String decoded = NetUtils.urlAfterSmartDecoding(url);
		if (!StringUtils.isHttpOrHttps(decoded))
			return fromFile(decoded, keepData);
		String text;
		try
		{
			// NetUtils counts in seconds; a partial second is rounded up so it is not lost.
			long seconds = (timeoutMillis > 0) ? (timeoutMillis + 999) / 1000 : 0;
			text = NetUtils.slurpURL(decoded, seconds);
		}
		catch (Exception e)
		{
			LogUtils.log("XML could not load " + decoded);
			return new XML(null);
		}
		return fromString(text, keepData);
	}
	
	private static String filePathForURL(String url)
	{
		String path = NetUtils.filePathForBundleFile(url);
		if (path.startsWith(NetUtils.NSURL_FILE))
			path = path.substring(NetUtils.NSURL_FILE.length());
		return path;
	}
	
	/**
	 * Parses a whole document. On a parse error the result is invalid and has no children.
	 */
	private static XML fromString(String text, boolean keepData)
	{
		XML document = new XML(null);
		if (text == null || text.length() == 0)
			return document;
		if (keepData)
			document.data = text;
		// A byte order mark or blank lines before the declaration would stop the parser.
		int start = 0;
		while (start < text.length() && (text.charAt(start) == '\uFEFF' || Character.isWhitespace(text.charAt(start))))
			start++;
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			// Names keep their prefixes, so "content:encoded" is looked up as written.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(text.substring(start)));
			ArrayList<XML> stack = new ArrayList<XML>();
			stack.add(document);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				XML current = stack.get(stack.size() - 1);
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						XML element = new XML(parser.getName());
						for (int i = 0; i < parser.getAttributeCount(); i++)
							element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						current.children.add(element);
						stack.add(element);
						break;
					case XmlPullParser.END_TAG:
						stack.remove(stack.size() - 1);
						break;
					case XmlPullParser.TEXT:
						if (current != document)
						{
							if (current.text == null)
								current.text = new StringBuilder();
							current.text.append(parser.getText());
						}
						break;
				}
				eventType = parser.next();
			}
			document.valid = document.children.size() > 0;
		}
		catch (Exception e)
		{
			LogUtils.log("XML parse error: " + e.getMessage());
			document.children.clear();
			document.valid = false;
		}
		return document;
	}
	
	//<xml>Navigation</xml>
	
	public XML getFirstChild()
	{
		if (children.size() == 0)
			return null;
		return children.get(0);
	}
	
	/**
	 * The first child element with this name, or null.
	 */
	public XML getChild(String childName)
	{
		for (XML child : children)
		{
			if (child.name.equals(childName))
				return child;
		}
		return null;
	}
	
	public ArrayList<XML> getChildren()
	{
		return new ArrayList<XML>(children);
	}
	
	public ArrayList<XML> getChildren(String childName)
	{
		ArrayList<XML> result = new ArrayList<XML>();
		for (XML child : children)
		{
			if (child.name.equals(childName))
				result.add(child);
		}
		return result;
	}
	
	public Iterator<XML> getChildrenIterator(String childName)
	{
		return getChildren(childName).iterator();
	}
	
	/**
	 * The element's text (text, entities and CDATA joined by the parser), or null when it has none. Blank text between
	 * child elements does not count.
	 */
	public String getText()
	{
		if (text == null)
			return null;
		String result = text.toString();
		if (children.size() > 0 && result.trim().length() == 0)
			return null;
		return result;
	}
	
	//<xml>Attributes</xml>
	
	public String getAttributeString(String attributeName, String defaultValue)
	{
		String value = attributes.get(attributeName);
		return (value != null) ? value : defaultValue;
	}
	
	public long getAttributeLong(String attributeName, long defaultValue)
	{
		return parseLong(attributes.get(attributeName), defaultValue);
	}
	
	public int getAttributeInt(String attributeName, int defaultValue)
	{
		return (int) parseLong(attributes.get(attributeName), defaultValue);
	}
	
	public double getAttributeDouble(String attributeName, double defaultValue)
	{
		return parseDouble(attributes.get(attributeName), defaultValue);
	}
	
	public boolean getAttributeBoolean(String attributeName, boolean defaultValue)
	{
		return parseBoolean(attributes.get(attributeName), defaultValue);
	}
	
	//<xml>Child text</xml>
	
	/**
	 * The text of the first child element with this name; the default when that child is missing
	 * or has no text.
	 */
	public String getChildString(String childName, String defaultValue)
	{
		String value = childText(childName);
		return (value != null) ? value : defaultValue;
	}
	
	public long getChildLong(String childName, long defaultValue)
	{
		return parseLong(childText(childName), defaultValue);
	}
	
	public int getChildInt(String childName, int defaultValue)
	{
		return (int) parseLong(childText(childName), defaultValue);
	}
	
	public double getChildDouble(String childName, double defaultValue)
	{
		return parseDouble(childText(childName), defaultValue);
	}
	
	public boolean getChildBoolean(String childName, boolean defaultValue)
	{
		return parseBoolean(childText(childName), defaultValue);
	}
	
	private String childText(String childName)
	{
		XML child = getChild(childName);
		if (child == null)
			return null;
		return child.getText();
	}
	
	// Missing or unreadable values give the default.
	private static long parseLong(String value, long defaultValue)
	{
		if (value == null)
			return defaultValue;
		value = value.trim();
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
		}
		// "12.0" and similar are accepted and truncated.
		try
		{
			return (long) Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
	
	private static double parseDouble(String value, double defaultValue)
	{
		if (value == null)
			return defaultValue;
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
	
	// "true" (any case) and "1" read as true; any other non-empty value reads as false.
	private static boolean parseBoolean(String value, boolean defaultValue)
	{
		if (value == null)
			return defaultValue;
		value = value.trim();
		if (value.length() == 0)
			return defaultValue;
		return value.equalsIgnoreCase("true") || value.equals("1");
	}
}
