package com.welnetra.mobile.util.event;

/**
 * An event: its type, an optional payload, and the dispatcher that sent it (set by
 * EventDispatcher when the event is dispatched).
 */
public class Event
{
	public String type;
	public Object data;
	public EventDispatcher host;
	
	public Event(String type)
	{
		this.type = type;
	}
	
	public Event(String type, Object data)
	{
		this.type = type;
		this.data = data;
	}
}
