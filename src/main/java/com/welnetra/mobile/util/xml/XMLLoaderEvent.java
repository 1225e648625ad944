package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.event.Event;

/**
 * Sent by XMLLoader: the loaded document (null or invalid on errors) and the data passed with the
 * request.
 */
public class XMLLoaderEvent extends Event
{
	public XML xml;
	
	public XMLLoaderEvent(XML xml, Object data, String type)
	{
		super(type, data);
		this.xml = xml;
	}
}
