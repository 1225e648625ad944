/*
 * Keeps local copies of remote files in a directory under NetUtils.PLATFORM_DOCUMENTS, keyed by
 * the last path segment of each URL. The public lookups return the path of a copy already on disk,
 * or null, straight away, and queue a background download. pendingRequests keeps one background
 * fetch per filename; RemoveRequestTask clears the entry on the main thread when the fetch ends.
 * Each download goes to a temp file, is checked against startString and any existing copy, then
 * renamed into place. CacheTask reports the result to listeners as Loaded or Error events.
 */
package com.welnetra.mobile.util;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.io.File;
import java.util.HashMap;

public class LocalCache extends EventDispatcher{
	//<cache>Events</cache>
	public static String Error="LocalCache_Error";
	public static String Loaded="LocalCache_Loaded";
	
	
	/**
	 * When true, cacheURLInBackground logs each filename it queues.
	 */
	public static boolean sDebug=false;
	
	//<cache>Fields</cache>
	public String localDirectory="cache";
	/**
	 * Base URL for the filename-based methods, which join it to the filename with "/"; while it is
	 * null they do nothing or return null.
	 */
	public String remoteDirectory=null;
	/**
	 * When non-empty, downloaded content must begin with this text or the download counts as
	 * failed.
	 */
	public String startString=null;
	/**
	 * Thread group name given to every background CacheTask.
	 */
	public String threadGroup="LocalCache";
	
	/**
	 * Maps filename to URL for background fetches in flight; every access synchronizes on the map
	 * itself.
	 */
	private HashMap<String, String> pendingRequests=new HashMap<String, String>();

	//<cache>Public</cache>
	
	public void seedCacheForFile(String filename,String path){
		if(remoteDirectory==null)return;
		seedCacheForURL(remoteDirectory+"/"+filename,path);
	}
	
	public void seedCacheForURL(String url,String path){
		final String fromPath=path;
		final String toPath=getCachePathForURL(url);
		if(toPath==null)return;
		// An existing cached copy is never overwritten, so a seed cannot replace a downloaded
		// file; copy errors are ignored.
		if(FileUtils.fileExistsAtPath(toPath))return;
		try{
			FileUtils.copyLocalFile(fromPath, toPath);
		}
		catch(Exception ex){}
	}

	public void deleteCachedFile(String filename){
		if(remoteDirectory==null)return;
		deleteCachedFileForURL(remoteDirectory+"/"+filename);
	}

	public void deleteCachedFileForURL(String url){
		final String path=getCachePathForURL(url);
		File file=new File(path);
		file.delete();
	}

	public String cachedFile(final String filename) {
		return cachedFile(filename,true);
	}
	public String cachedFile(final String filename,boolean persist) {
		return cachedFile(filename,persist,0);
	}
	/**
	 * Returns at once with what is on disk; when timeInterval > 0 it also schedules a repeating
	 * main-thread task that starts a CacheTask every timeInterval. Those tasks pass
	 * removeFromQueue false because they never entered pendingRequests.
	 */
	public String cachedFile(final String filename,boolean persist,long timeInterval) {
		if(remoteDirectory==null)return null;
		final String urlString=remoteDirectory+"/"+filename;
		final String cachePath=cachedFileForURL(urlString, persist);
		if(timeInterval>0){
			TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
				public void run() {
					TaskUtils.runTaskInBackground(new CacheTask(urlString,filename,false),threadGroup);
				}
			}, timeInterval, timeInterval);
		}
		return cachePath;
	}
	public String cachedFileForURL(String urlString) {
		return cachedFileForURL(urlString,true);
	}
	/**
	 * With persist true the file is refreshed even when present; with persist false and a copy on
	 * disk, the path is returned with no network work.
	 */
	public String cachedFileForURL(String urlString, boolean persist) {
		final String cachePath=getCachedPathForURL(urlString);
		if(cachePath==null||persist){
			cacheURLInBackground(urlString);
		}
		return cachePath;
	}

	public String cachedFileCalledFromBackground(String filename,int timeout,boolean catchup) {
		if(remoteDirectory==null)return null;
		final String urlString=remoteDirectory+"/"+filename;
		return cachedURLCalledFromBackground(urlString, timeout, catchup);
	}
	/**
	 * Blocks on the download for up to timeout; copySame also counts as not okay, so catchup then
	 * queues a background fetch.
	 */
	public String cachedURLCalledFromBackground(String urlString,int timeout,boolean catchup) {
		final boolean okay=(cacheFileRightNow(urlString, timeout)==copyOkay);
		if(!okay&&catchup) cacheURLInBackground(urlString);
		// Reads from disk after the attempt, so a failed download still returns an older copy if
		// one exists.
		return getCachedPathForURL(urlString);
	}
	
	//<cache>Private</cache>
	
	private String getCachePath(String filename){
		if(remoteDirectory==null)return null;
		final String urlString=remoteDirectory+"/"+filename;
		return getCachedPathForURL(urlString);
	}

	/**
	 * Builds the path without checking it exists. Example: localDirectory "cache" and URL
	 * ".../data/tours.json" give PLATFORM_DOCUMENTS + "cache/tours.json". URLs that share a
	 * filename share one slot.
	 */
	private String getCachePathForURL(String urlString){
		String destPath=null;
		String filename=StringUtils.filenameFromPath(urlString);
		String documentsPath=NetUtils.PLATFORM_DOCUMENTS;
		destPath=(localDirectory==null?documentsPath:documentsPath+localDirectory+"/");
		destPath+=filename;
		return destPath;
	}

	public String getCachedPathForURL(String urlString){
		final String cachePath=getCachePathForURL(urlString);
		final boolean exists=FileUtils.fileExistsAtPath(cachePath);
		return(exists?cachePath:null);
	}
	
	
	private int copyFileFromURL(String urlString,String destPath,int timeout){
		// Locks on this cache, so only one download-and-replace runs at a time.
		synchronized (this){
			// The partial download stays off destPath under a suffix from 0 to 999, so readers
			// never see a half-written file.
			String tempPath=destPath+"."+(int)(Math.random()*1000);
			if(FileUtils.copyFileFromURL(urlString, tempPath,timeout)){
				boolean exists=FileUtils.fileExistsAtPath(destPath);
				boolean needStart=(startString!=null&&startString.length()>0);
				// File contents are read only when they must be validated or compared.
				if(exists||needStart){
					try{
						String contents=FileUtils.slurpFile(tempPath);
						// Example: with startString "{", a downloaded page that begins "<" is
						// deleted and reported as copyFail.
						if(needStart&&!contents.startsWith(startString)){
							new File(tempPath).delete();
							return copyFail;
						}
						if(exists){
							String original=FileUtils.slurpFile(destPath);
							// Identical content keeps the old file and returns copySame, so no
							// Loaded event is sent.
							if(original.equals(contents)){
								new File(tempPath).delete();
								return copySame;
							}
							// The old copy is removed so the temp file can be renamed to its name.
							new File(destPath).delete();
						}
					}
					catch(Exception ex){
						new File(tempPath).delete();
						return copyFail;
					}
				}
				File tempFile=new File(tempPath);
				File destFile=new File(destPath);
				tempFile.renameTo(destFile);
				return copyOkay;
			}
		}
		// Reached when FileUtils.copyFileFromURL reports failure.
		return copyFail;
	}
	
	private void cacheURLInBackground(String urlString){
		String name=StringUtils.filenameFromPath(urlString);
		synchronized(pendingRequests){
			// Keyed by filename, not URL, so two URLs that end in the same name are not fetched
			// together.
			if(pendingRequests.get(name)!=null)return;// already there
			// The given URL is fetched as it is.
			pendingRequests.put(name,urlString);
		}
		if(sDebug)LogUtils.log("LocalCache.caching "+name);
		// removeFromQueue is true so the pendingRequests entry is cleared when the task ends.
		TaskUtils.runTaskInBackground(new CacheTask(urlString,name, true), threadGroup);
	}

	private int cacheFileRightNow(String urlString,int timeout){
		String destPath=getCachePathForURL(urlString);
		return copyFileFromURL(urlString, destPath, timeout);
	}

	/**
	 * Result codes from copyFileFromURL.
	 */
	static int copyOkay=1;
	static int copySame=2;
	static int copyFail=3;

	/**
	 * name is the filename key. The class is an inner class, so instances are tied to one cache.
	 */
	public class LocalCacheEvent extends Event
	{
		public String name;
		public String localPath;
		public LocalCacheEvent(String type,String name,String localPath)
		{
			super(type);
			this.name=name;
			this.localPath=localPath;
		}
	}
	
	private class CacheTask implements TaskUtils.ITask{
		String urlString;
		String name;
		boolean removeFromQueue;
		CacheTask(String urlString,String name,boolean removeFromQueue){
			this.urlString=urlString;
			this.name=name;
			this.removeFromQueue=removeFromQueue;
		}
		public void run() {
			final String localPath=getCachePathForURL(urlString);
			// Runs on a background thread and passes a timeout of 0 to the download.
			final int status=copyFileFromURL(urlString,localPath,0);
			if(status==copyOkay){
				dispatchEventOnMainThread(new LocalCacheEvent(Loaded,this.name,localPath));
			}
			else if(status==copySame){// leave it alone because it's not any different
			}
			else if(status==copyFail){
				dispatchEventOnMainThread(new LocalCacheEvent(Error,this.name,null));
			}
			if(removeFromQueue){
				// Removal is posted to the main thread, so requests for this name are ignored
				// until it runs.
				TaskUtils.runTaskInMainThread(new RemoveRequestTask(name));
			}
		}
	}
	
	/**
	 * Drops one filename from pendingRequests so it can be fetched again.
	 */
	private class RemoveRequestTask implements TaskUtils.ITask{
			String name;
			RemoveRequestTask(String name){
				this.name=name;
			}
			public void run(){
				synchronized(pendingRequests){
					pendingRequests.remove(name);
				}
			}
	}

}
