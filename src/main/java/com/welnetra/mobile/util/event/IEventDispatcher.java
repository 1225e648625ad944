package com.welnetra.mobile.util.event;

/**
 * Something listeners can register with, per event type.
 */
public interface IEventDispatcher
{
	void addEventListener(String type, IEventListener listener);
	
	void removeEventListener(String type, IEventListener listener);
}
