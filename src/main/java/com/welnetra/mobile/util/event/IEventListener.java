/*
 * Receives Event objects through handleEvent; listeners are registered per event type with an
 * IEventDispatcher.
 */
package com.welnetra.mobile.util.event;

public interface IEventListener
{
	void handleEvent(Event event);
}
