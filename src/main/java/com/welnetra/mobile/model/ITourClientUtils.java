package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

/*
 * 
 * 	Maintains the tracker's current tour for ITourClient objects
 * 
 */

public class ITourClientUtils implements IEventListener
{
	// Singleton
	
	private static ITourClientUtils instance;
	
	// Data
	
	private Tour tour;
	private boolean listening = false;
	private ArrayList<ITourClient> clients = new ArrayList<ITourClient>();
	
	// Interface to ITourClients
	
	public static void useTour(ITourClient client, boolean flag)
	{
		synchronized (instance) {
			instance.listenToTracker();
			
			if (flag) {
				// Use it
				
				if (!instance.clients.contains(client))
					instance.clients.add(client);
				
				client.setTour(instance.tour);
			}
			else {
				// No use
				
				if (instance.clients.contains(client))
					instance.clients.remove(client);
				
				// Unregistering also clears the client's tour.
				client.setTour(null);
			}
		}
	}
	
	// Constructor
	
	static {
		instance = new ITourClientUtils();
	}
	
	private ITourClientUtils()
	{
	}
	
	/**
	 * The tracker is looked up on first use rather than in the static initializer, so loading this
	 * class does not create the tracker.
	 */
	private void listenToTracker()
	{
		if (listening)
			return;
		listening = true;
		
		Tracker tracker = Tracker.getInstance();
		tracker.addEventListener(Tracker.TourLoaded, this);
		tracker.addEventListener(Tracker.TourUnloading, this);
		tour = tracker.tour;
	}
	
	// Events
	
	/**
	 * Clients let go of the tour before it is unloaded, and receive the new one once it has loaded.
	 */
	@Override
	public void handleEvent(Event e)
	{
		if (e.type.equals(Tracker.TourLoaded))
			setTour(Tracker.getInstance().tour);
		else if (e.type.equals(Tracker.TourUnloading))
			setTour(null);
	}
	
	// Internal
	
	private void setTour(Tour tour_)
	{
		synchronized (this) {
			if (tour_ == tour)
				return;
			
			tour = tour_;
			
			for (int ii=0; ii<clients.size(); ++ii) {
				ITourClient client = clients.get(ii);
				client.setTour(tour);
			}
		}
	}
	
}
