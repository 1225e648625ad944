/*
 * Keeps a latitude, longitude and elevation box that grows as points or other boxes are added,
 * with the centre recomputed after every addition. reset puts every minimum above and every
 * maximum below the usual coordinate range, so the first point added sets both ends. useGpsPoint
 * and useGpsPoints reset first, while the add methods accumulate onto the current box.
 */
package com.welnetra.mobile.model;

public class GpsBounds
{
	public double minLatitude;
	public double maxLatitude;
	public double centerLatitude;
	public double minLongitude;
	public double maxLongitude;
	public double centerLongitude;
	public double minElevation;
	public double maxElevation;
	
	public GpsBounds()
	{
		reset();
	}
	
	public void reset()
	{
		// The box starts inverted, with min 90 above max -90, so the first value wins both
		// Math.min and Math.max; elevation is started the same way.
		minLatitude = 90;
		maxLatitude = -90;
		centerLatitude = 0;
		minLongitude = 180;
		maxLongitude = -180;
		centerLongitude = 0;
		minElevation = 50000;
		maxElevation = -50000;
	}

	public boolean isEmpty()
	{
		// True after reset and also for a single point, or for points sharing one latitude or
		// longitude, because equal min and max count as empty. Example: one point at 10, 20 gives
		// min equal to max on both axes.
		return (minLatitude >= maxLatitude) || (minLongitude >= maxLongitude);
	}
	
	public void useGpsPoint(GpsPoint p)
	{
		reset();
		addGpsPoint(p);
	}
	
	public void useGpsPoints(GpsPoint[] points)
	{
		reset();
		addGpsPoints(points);
	}

	/**
	 * Merging a freshly reset box changes no extreme, because its starting values lose every
	 * comparison; the centre is still recomputed.
	 */
	public void addBounds(GpsBounds bounds)
	{
		minLatitude = Math.min(minLatitude, bounds.minLatitude);
		maxLatitude = Math.max(maxLatitude, bounds.maxLatitude);
		minLongitude = Math.min(minLongitude, bounds.minLongitude);
		maxLongitude = Math.max(maxLongitude, bounds.maxLongitude);
		
		minElevation = Math.min(minElevation, bounds.minElevation);
		maxElevation = Math.max(maxElevation, bounds.maxElevation);

		centerLatitude = (maxLatitude + minLatitude) / 2;
		centerLongitude = (maxLongitude + minLongitude) / 2;
	}
	
	public void addGpsPoints(GpsPoint[] points)
	{
		for (int i = 0; i < points.length; i++)
			addGpsPoint(points[i]);
	}
	
	public void addGpsPoint(GpsPoint p)
	{
		minLatitude = Math.min(minLatitude, p.latitude);
		maxLatitude = Math.max(maxLatitude, p.latitude);
		minLongitude = Math.min(minLongitude, p.longitude);
		maxLongitude = Math.max(maxLongitude, p.longitude);
		
		minElevation = Math.min(minElevation, p.elevation);
		maxElevation = Math.max(maxElevation, p.elevation);

		// The centre is the midpoint of the extremes; for example, latitudes 40 and 50 give 45.
		centerLatitude = (maxLatitude + minLatitude) / 2;
		centerLongitude = (maxLongitude + minLongitude) / 2;
	}
}
