package com.welnetra.mobile.util.xml;

/**
 * One key and its value in a KeyValueDictionary.
 */
class KeyValueEntry
{
	String key;
	String value;
}
