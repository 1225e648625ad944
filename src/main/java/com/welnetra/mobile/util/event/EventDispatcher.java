/*
 * Keeps a list of (event type, listener) pairs and calls each listener whose type equals the
 * event's type. Delivery happens either at once on the calling thread or later through a task run
 * on the main thread. Adding, removing and snapshotting all lock on the list. A listener may
 * therefore add or remove listeners while an event is being delivered, and the change takes effect
 * from the next dispatch. A static shared instance provides a process-wide channel through the
 * static methods.
 */
package com.welnetra.mobile.util.event;

import com.welnetra.mobile.util.TaskUtils;

import java.util.ArrayList;

public class EventDispatcher implements IEventDispatcher
{
	private static EventDispatcher globalEventDispatcher = new EventDispatcher();
	
	public static void addGlobalEventListener(String type, IEventListener listener)
	{
		globalEventDispatcher.addEventListener(type, listener);
	}
	
	public static void dispatchGlobalEvent(String type)
	{
		Event event = new Event(type);
		globalEventDispatcher.dispatchEvent(event);
	}
	
	public static void dispatchGlobalEventOnMainThread(String type)
	{
		Event event = new Event(type);
		globalEventDispatcher.dispatchEventOnMainThread(event);
	}
	
	/**
	 * Removal sets handler to null, so a dispatch that already took its snapshot skips the removed
	 * entry.
	 */
	class EventHandlerEntry
	{
		String type;
		IEventListener handler;
		EventHandlerEntry(String _type, IEventListener _handler)
		{
			type = _type;
			handler = _handler;
		}
	}	
	
	private class DispatchTask implements TaskUtils.ITask
	{
		Event event;
		DispatchTask(Event e) {
			event = e;
		}
		public void run()
		{
			// Delivers through host, the dispatcher that queued the event, so the main-thread path
			// ends in the same synchronous dispatchEvent.
			event.host.dispatchEvent(event);
		}
	}
	
	private ArrayList<EventHandlerEntry> handlers = new ArrayList<EventHandlerEntry>();
	
	public void addEventListener(String type, IEventListener handler)
	{
		synchronized(handlers)
		{
			// Listeners are matched by identity, and a type and listener pair that is already
			// present is not added twice.
			if (findEventListener(type, handler) == null)
				handlers.add(new EventHandlerEntry(type, handler));
		}
	}
	
	public void removeAllListeners()
	{
		synchronized(handlers)
		{
			handlers.clear();
		}
	}
	
	public void removeEventListener(String type, IEventListener handler)
	{
		synchronized(handlers)
		{
			ArrayList<EventHandlerEntry> found = new ArrayList<EventHandlerEntry>();
			for (int i = 0; i < handlers.size(); i++)
			{
				EventHandlerEntry entry = handlers.get(i);
				// Setting the handler to null is what stops a dispatch already in progress from
				// still calling the removed listener.
				if (type.equals(entry.type) && (handler == entry.handler))
				{
					found.add(entry);
					entry.handler = null;
				}
			}
			handlers.removeAll(found);
		}
	}
	
	private EventHandlerEntry findEventListener(String type, IEventListener handler)
	{
		for (int i = 0; i < handlers.size(); i++)
		{
			EventHandlerEntry entry = handlers.get(i);
			if (type.equals(entry.type) && (handler == entry.handler))
				return entry;
		}
		return null;
	}
	
	public void dispatchEvent(String type)
	{
		dispatchEvent(new Event(type));
	}
	
	public void dispatchEventOnMainThread(String type)
	{
		dispatchEventOnMainThread(new Event(type));
	}
	
	public void dispatchEventOnMainThread(String type, Object data)
	{
		dispatchEventOnMainThread(new Event(type, data));
	}
	
	public void dispatchEvent(Event event)
	{
		// An event dispatched while no listener is registered is dropped, not queued.
		if (handlers.size() == 0)
			return;
		event.host = this;
		ArrayList<EventHandlerEntry> snapshot;
		synchronized(handlers)
		{
			// Listeners run over a copy of the list, so a listener that adds or removes listeners
			// does not disturb this loop.
			snapshot = new ArrayList<EventHandlerEntry>(handlers);
		}
		for (int i = 0; i < snapshot.size(); i++)
		{
			EventHandlerEntry entry = snapshot.get(i);
			IEventListener handler = entry.handler;
			if (handler != null && event.type.equals(entry.type))
			{
				try
				{
					handler.handleEvent(event);
				}
				catch (Exception e)
				{
					// A listener that throws is reported and skipped. Later listeners still run,
					// and nothing is rethrown.
					System.out.println(handler.toString() + " event dispatch exception.");
				}
			}
		}
	}
	
	public void dispatchEventOnMainThread(Event event)
	{
		// The listener count is checked when the event is queued; the delivery snapshot is taken
		// later, on the main thread.
		if (handlers.size() == 0)
			return;
		event.host = this;
		TaskUtils.runTaskInMainThread(new DispatchTask(event));
	}
}
