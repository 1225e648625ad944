package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * A stage photo in several sizes. sources runs from the smallest (index 0, a thumbnail) to the
 * largest.
 */
public class Photo implements Timestamped
{
	public long photo_id;
	public long timestamp;
	public String[] sources = new String[0];
	
	@Override
	public long getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * The URL for a size index. A size past the last one gives the largest; without sources the
	 * result is "".
	 */
	public String getSource(int size)
	{
		if (sources.length == 0)
			return "";
		return sources[Math.max(0, Math.min(size, sources.length - 1))];
	}
	
	public static class Photos
	{
		long version;
		ArrayList<Photo> photos = new ArrayList<Photo>();		// Visible at the replay time
		ArrayList<Photo> allPhotos = new ArrayList<Photo>();	// In order photos were received from server
		
		public void clear()
		{
			allPhotos.clear();
			photos.clear();
			version = 0;
		}
		
		/**
		 * Copies only allPhotos and version; the visible list is left unchanged.
		 */
		public void useData(Photos other)
		{
			allPhotos.clear();
			allPhotos.addAll(other.allPhotos);
			version = other.version;
		}
	}
}
