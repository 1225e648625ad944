/*
 * Holds a latitude, longitude and elevation and measures to another point. distanceTo gives a
 * great-circle distance in miles, lengthened by any elevation difference, and bearingTo gives the
 * initial compass bearing in whole degrees.
 */
package com.welnetra.mobile.model;

public class GpsPoint
{	
	// Data
	
	public	double	latitude;
	public	double	longitude;
	public	double	elevation;
	
	// Distance to other gps point in miles

	public double distanceTo(GpsPoint other)
	{
		// Identical coordinates return 0 early. Math.min keeps the acos argument at most 1, since
		// rounding just above 1 would make Math.acos return NaN.
		if (other.latitude == latitude && other.longitude == longitude)
			return 0;
		
		// Degrees become radians by dividing by 57.2958 (degrees per radian); bearingTo uses the
		// more precise 57.29577951.
		double sLatInRadians = latitude / 57.2958;
		double sLonInRadians = longitude / 57.2958;
		double fLatInRadians = other.latitude / 57.2958;
		double fLonInRadians = other.longitude / 57.2958;

		double resultInFeet = 2.09255249E7 * Math.acos(Math.min(1.0, Math.sin(sLatInRadians) * Math.sin(fLatInRadians) +
													  Math.cos(sLatInRadians) * Math.cos(fLatInRadians) * 
													  Math.cos(fLonInRadians - sLonInRadians)));

		double e1 = elevation;
		double e2 = other.elevation;
		// Elevation only counts when both points have a positive value. The difference is added as
		// the other side of a right triangle, so 3000 horizontal and 400 of climb give about
		// 3026.5 in the same unit.
		if (e1 > 0 && e2 > 0) {
			double diff = Math.abs(e2 - e1);
			resultInFeet = Math.sqrt(resultInFeet * resultInFeet + diff * diff);
		}
		
		// In miles
		
		return resultInFeet / 5280;
	}
	
	// Bearing to other gps point
	
	public int bearingTo(GpsPoint other)
	{
		if (latitude == other.latitude && longitude == other.longitude)
			return 0;
		
		double sLatInRadians = latitude / 57.29577951;
		double sLonInRadians = longitude / 57.29577951;
		double fLatInRadians = other.latitude / 57.29577951;
		double fLonInRadians = other.longitude / 57.29577951;
		
		double y = Math.sin(fLonInRadians - sLonInRadians) * Math.cos(fLatInRadians);
		double x = Math.cos(sLatInRadians) * Math.sin(fLatInRadians) - Math.sin(sLatInRadians) * Math.cos(fLatInRadians) *
					   Math.cos(fLonInRadians - sLonInRadians);
		// atan2 yields -180 to 180 degrees. Adding 360 and taking % 360 maps the result into 0 to
		// 360, so -90 becomes 270, and the int cast truncates 359.7 to 359.
		double bearingInDegrees = (Math.atan2(y, x) * 57.29577951 + 360) % 360;
		
		return (int)bearingInDegrees;
	}
	
	// Copy
	
	public void copyGpsPoint(GpsPoint gpsPoint)
	{
		latitude = gpsPoint.latitude;
		longitude = gpsPoint.longitude;
		elevation = gpsPoint.elevation;
	}
	
	// Reset
	
	public void reset()
	{
		latitude = 0;
		longitude = 0;
		elevation = 0;
	}
}
