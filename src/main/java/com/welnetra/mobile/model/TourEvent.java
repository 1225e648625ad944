package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;

/**
 * An event about a tour. data, when present, is what a loader delivers for that tour.
 */
public class TourEvent extends Event
{
	public Tour tour;
	
	public TourEvent(Tour tour, String type)
	{
		super(type);
		this.tour = tour;
	}
	
	public TourEvent(Tour tour, String type, Object data)
	{
		super(type, data);
		this.tour = tour;
	}
}
