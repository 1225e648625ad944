/*
 * Keeps registered IStageClient objects pointed at a stage of the current tour. A single instance,
 * built in the static initializer, subscribes to tours through ITourClientUtils and to
 * Tour_TodaysStageChanged on the current tour. Each tour change or event pushes a stage to every
 * client. Clients in clients receive only today's stage, while orFirstClients receive a fallback
 * stage when there is none today. Registration and removal lock the instance.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

/*
 * 
 * 	Maintains stage for IStageClient objects
 * 
 */

public class IStageClientUtils implements IEventListener, ITourClient
{
	// Singleton
	
	private static IStageClientUtils instance;
	
	// Data
	
	private Tour tour;
	private ArrayList<IStageClient> clients = new ArrayList<IStageClient>();
	private ArrayList<IStageClient> orFirstClients = new ArrayList<IStageClient>();
	
	// Interface to IStageClients
	
	public static void useTodaysStage(IStageClient client, boolean flag)
	{
		synchronized (instance) {
			if (flag) {
				// Use it
				
				if (!instance.clients.contains(client))
					instance.clients.add(client);
				
				instance.updateClient(client);
			}
			else {
				// No use
				
				if (instance.clients.contains(client))
					instance.clients.remove(client);
				
				// Leaving also clears the client's stage, calling setStage(null) only when a stage
				// is set.
				if (client.getStage() != null)
					client.setStage(null);
			}
		}
	}
	
	public static void useTodaysStageOrFirst(IStageClient client, boolean flag)
	{
		synchronized (instance) {
			if (flag) {
				if (!instance.orFirstClients.contains(client))
					instance.orFirstClients.add(client);
				
				instance.updateOrFirstClient(client);
			}
			else {
				if (instance.orFirstClients.contains(client))
					instance.orFirstClients.remove(client);
				
				if (client.getStage() != null)
					client.setStage(null);
			}
		}
	}
	
	// Constructor
	
	static {
		instance = new IStageClientUtils();
	}
	
	private IStageClientUtils()
	{
		// Tours
		
		ITourClientUtils.useTour(this, true);
	}

	// Tour
	
	@Override
	public void setTour(Tour tour_)
	{
		// The old tour's listener is removed first, so a replaced tour no longer triggers updates.
		EventDispatcher oldTour = tour;
		if (oldTour != null) {
			oldTour.removeEventListener("Tour_TodaysStageChanged", this);
		}
		
		// Tour
		
		tour = tour_;
		
		// Events
		
		if (tour != null) {
			tour.addEventListener("Tour_TodaysStageChanged", this);
		}
		
		// Update the clients
		
		updateClients();
	}
	
	// Events
	
	@Override
	public void handleEvent(Event e)
	{
		// Today's stage has changed
		
		updateClients();
	}
	
	// Internal
	
	private void updateClients()
	{
		for (int ii=0; ii<clients.size(); ++ii) {
			IStageClient client = clients.get(ii);
			updateClient(client);
		}
		
		for (int ii=0; ii<orFirstClients.size(); ++ii) {
			IStageClient client = orFirstClients.get(ii);
			updateOrFirstClient(client);
		}
	}
	
	private void updateClient(IStageClient client)
	{
		Stage stage = (tour != null ? tour.todaysStage : null);
		// setStage is called only when the reference differs, so clients whose stage is unchanged
		// are not called.
		if (stage != client.getStage()) {
			client.setStage(stage);
		}
	}
	
	private void updateOrFirstClient(IStageClient client)
	{
		if (tour == null) {
			if (client.getStage() != null)
				client.setStage(null);
		}
		else {
			// Find good stage
			
			Stage stage = null;
			// The fallback order is today's stage, then the last stage once the tour is over, then
			// the first stage before it starts, then nextStage. With none of these the client gets
			// null; a finished 21-stage tour gives index 20.
			if (tour.todaysStage != null)
				stage = tour.todaysStage;
			else if (tour.isOver)
				stage = tour.getStageByIndex(tour.numStages - 1);
			else if (!tour.hasStarted)
				stage = tour.getStageByIndex(0);
			else if (tour.nextStage != null)
				stage = tour.nextStage;
			
			// Keep it
			
			if (stage != client.getStage()) {
				client.setStage(stage);
			}
		}
	}
	
}
