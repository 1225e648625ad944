package com.welnetra.mobile.model;

/**
 * Receives the current tour, or null, from ITourClientUtils whenever it changes.
 */
public interface ITourClient
{
	void setTour(Tour tour);
}
