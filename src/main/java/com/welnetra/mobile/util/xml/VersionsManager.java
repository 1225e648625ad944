package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Polls the versions file every delay seconds and keeps local copies of the data files it lists.
 *
 * The versions file (remoteRoot + fileName) lists each data file by its path relative to
 * remoteRoot, with the version of its current content:
 *
 * <versions>
 *   <file name="results/stage1results.xml" version="12"/>
 * </versions>
 *
 * The data file carries the same number as version="N" on its root element. Local copies live at
 * PLATFORM_DOCUMENTS + localRoot + name, and the versions of those copies are kept in the same
 * format in PLATFORM_DOCUMENTS + localRoot + "versions.xml".
 *
 * XMLLoaders ask urlForString for the URL to load: the local copy when it is as new as the remote
 * version, otherwise the file is first downloaded into the local copy.
 *
 * Events (on the main thread): VersionsManager_Loaded once after the first successful poll,
 * VersionsManager_Error once when the first poll fails (see isFirstLaunch),
 * VersionsManager_Updated after every later successful poll, VersionsManager_UpdatingFile
 * (data = the URL) when a file is downloaded.
 */
public class VersionsManager extends XMLLoader
{
	private static final String LOADED_EVENT = "VersionsManager_Loaded";
	private static final String ERROR_EVENT = "VersionsManager_Error";
	private static final String UPDATED_EVENT = "VersionsManager_Updated";
	private static final String UPDATING_FILE_EVENT = "VersionsManager_UpdatingFile";
	
	private static final String LOCAL_VERSIONS_FILE = "versions.xml";
	private static final long POLL_TIMEOUT = 30;
	private static final long DEFAULT_DELAY = 30;
	
	// Both roots end in "/". localRoot is relative to NetUtils.PLATFORM_DOCUMENTS.
	public String localRoot = "";
	public String remoteRoot = "";
	// The versions file, relative to remoteRoot (or a full URL).
	public String fileName = "versions.xml";
	// When true, a failed first poll sends Error. When false, it sends Loaded if versions from an
	// earlier launch are stored locally, and otherwise nothing until a poll succeeds.
	public boolean isFirstLaunch = true;
	
	private long delay = DEFAULT_DELAY;
	private boolean hasReported = false;
	private boolean remoteLoaded = false;
	private boolean localVersionsRead = false;
	private HashMap<String, Long> remoteVersions = new HashMap<String, Long>();
	private HashMap<String, Long> localVersions = new HashMap<String, Long>();
	
	public VersionsManager()
	{
		super();
	}
	
	/**
	 * In seconds. Applies to the running poll from its next scheduling.
	 */
	public void setDelay(long seconds)
	{
		delay = (seconds > 0) ? seconds : DEFAULT_DELAY;
		setUpdateDelay(delay);
	}
	
	/**
	 * Starts polling. Any earlier poll of this manager is dropped.
	 */
	public void load()
	{
		killAllRequests();
		readLocalVersions();
		loadString(versionsURL(), null, RetryForever, delay, delay, null, POLL_TIMEOUT, delay, 0);
	}
	
	/**
	 * Stops polling and forgets the versions; the local versions are read again at the next load.
	 */
	@Override
	public void reset()
	{
		super.reset();
		synchronized (this)
		{
			hasReported = false;
			remoteLoaded = false;
			localVersionsRead = false;
			remoteVersions.clear();
			localVersions.clear();
		}
	}
	
	//<versions>Versions per URL</versions>
	
	public long getRemoteVersionForURL(String url)
	{
		String name = nameForURL(url);
		if (name == null)
			return 0;
		synchronized (this)
		{
			Long version = remoteVersions.get(name);
			return (version != null) ? version.longValue() : 0;
		}
	}
	
	public long getLocalVersionForURL(String url)
	{
		String name = nameForURL(url);
		if (name == null)
			return 0;
		synchronized (this)
		{
			Long version = localVersions.get(name);
			return (version != null) ? version.longValue() : 0;
		}
	}
	
	public void setLocalVersionForURL(String url, long version)
	{
		String name = nameForURL(url);
		if (name == null)
			return;
		synchronized (this)
		{
			localVersions.put(name, Long.valueOf(version));
			writeLocalVersions();
		}
	}
	
	/**
	 * Called when the local copy could not be loaded: the copy is deleted with its version.
	 */
	public void deleteLocalVersionForURL(String url)
	{
		String name = nameForURL(url);
		if (name == null)
			return;
		synchronized (this)
		{
			localVersions.remove(name);
			writeLocalVersions();
			FileUtils.deleteFileAtPath(localPathForName(name));
		}
	}
	
	/**
	 * The URL an XMLLoader should load for url: "file://" + the local copy, downloading it first
	 * when the remote version is newer. Runs on the loader's thread. Timeouts are in seconds (0 =
	 * none): timeoutHaveLocalSeconds when an older copy exists, which is then used if the download
	 * fails, timeoutSeconds otherwise. useTimestamp adds a cache-busting parameter to the download.
	 * Returns null when url is not one of the manager's files, or when it has no copy to offer; the
	 * loader then fetches url itself.
	 */
	public String urlForString(String url, long timeoutHaveLocalSeconds, long timeoutSeconds, boolean useTimestamp)
	{
		String name = nameForURL(url);
		if (name == null)
			return null;
		String localPath = localPathForName(name);
		long remoteVersion;
		long localVersion;
		boolean remoteKnown;
		synchronized (this)
		{
			Long remote = remoteVersions.get(name);
			Long local = localVersions.get(name);
			remoteVersion = (remote != null) ? remote.longValue() : 0;
			localVersion = (local != null) ? local.longValue() : 0;
			remoteKnown = remoteLoaded;
		}
		boolean haveLocal = (localVersion > 0) && FileUtils.fileExistsAtPath(localPath);
		
		if (remoteVersion <= 0)
		{
			// Not versioned. A local copy still serves while the versions file cannot be had.
			if (haveLocal && !remoteKnown)
				return NetUtils.NSURL_FILE + localPath;
			return null;
		}
		
		if (haveLocal && localVersion >= remoteVersion)
			return NetUtils.NSURL_FILE + localPath;
		
		dispatchEventOnMainThread(new Event(UPDATING_FILE_EVENT, url));
		
		String fetchURL = useTimestamp ? StringUtils.addRandomToUrlString(url, 1) : url;
		long timeout = haveLocal ? timeoutHaveLocalSeconds : timeoutSeconds;
		String tempPath = localPath + ".download";
		try
		{
			String body = NetUtils.slurpURL(fetchURL, timeout);
			if (body == null || body.length() == 0)
				throw new Exception("empty");
			FileUtils.writeToDisk(body, tempPath);
			if (!FileUtils.moveFile(tempPath, localPath))
				throw new Exception("move");
		}
		catch (Exception e)
		{
			LogUtils.log("VersionsManager could not update " + url);
			FileUtils.deleteFileAtPath(tempPath);
			if (haveLocal)
				return NetUtils.NSURL_FILE + localPath;
			return null;
		}
		
		// The loader corrects this with the version it finds in the file.
		synchronized (this)
		{
			localVersions.put(name, Long.valueOf(remoteVersion));
			writeLocalVersions();
		}
		return NetUtils.NSURL_FILE + localPath;
	}
	
	//<versions>Polling</versions>
	
	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML versions = xml.getChild("versions");
		if (versions == null)
		{
			LogUtils.log("VersionsManager: no versions element in " + fileName);
			pollFailed();
			return;
		}
		HashMap<String, Long> newVersions = versionsFromXML(versions);
		boolean first;
		synchronized (this)
		{
			remoteVersions = newVersions;
			remoteLoaded = true;
			first = !hasReported;
			hasReported = true;
		}
		dispatchEventOnMainThread(new Event(first ? LOADED_EVENT : UPDATED_EVENT));
	}
	
	@Override
	protected void loadErrorXMLWithData(XML xml, Object data) throws Exception
	{
		pollFailed();
	}
	
	private void pollFailed()
	{
		String type = null;
		synchronized (this)
		{
			if (hasReported)
				return;
			if (isFirstLaunch)
				type = ERROR_EVENT;
			else if (localVersions.size() > 0)
				type = LOADED_EVENT;
			if (type != null)
				hasReported = true;
		}
		if (type != null)
			dispatchEventOnMainThread(new Event(type));
	}
	
	//<versions>Files</versions>
	
	private String versionsURL()
	{
		if (fileName.indexOf("://") >= 0)
			return fileName;
		return remoteRoot + fileName;
	}
	
	/**
	 * The path of url relative to remoteRoot, without a query; null for other URLs.
	 */
	private String nameForURL(String url)
	{
		if (url == null || remoteRoot == null || remoteRoot.length() == 0 || !url.startsWith(remoteRoot))
			return null;
		String name = url.substring(remoteRoot.length());
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		if (name.length() == 0)
			return null;
		return name;
	}
	
	private String localPathForName(String name)
	{
		return NetUtils.PLATFORM_DOCUMENTS + localRoot + name;
	}
	
	private static HashMap<String, Long> versionsFromXML(XML versions)
	{
		HashMap<String, Long> result = new HashMap<String, Long>();
		Iterator<XML> files = versions.getChildrenIterator("file");
		while (files.hasNext())
		{
			XML file = files.next();
			String name = file.getAttributeString("name", null);
			long version = file.getAttributeLong("version", 0);
			if (name != null && name.length() > 0 && version > 0)
				result.put(name, Long.valueOf(version));
		}
		return result;
	}
	
	private void readLocalVersions()
	{
		synchronized (this)
		{
			if (localVersionsRead)
				return;
			localVersionsRead = true;
			localVersions.clear();
			String path = localPathForName(LOCAL_VERSIONS_FILE);
			if (!FileUtils.fileExistsAtPath(path))
				return;
			XML xml = XML.fromFile(path);
			XML versions = xml.getChild("versions");
			if (versions != null)
				localVersions.putAll(versionsFromXML(versions));
		}
	}
	
	/**
	 * Callers hold the lock.
	 */
	private void writeLocalVersions()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<versions>\n");
		for (Map.Entry<String, Long> entry : localVersions.entrySet())
		{
			buf.append("<file name=\"" + escapeAttribute(entry.getKey()) + "\" version=\"" + entry.getValue() + "\"/>\n");
		}
		buf.append("</versions>\n");
		try
		{
			FileUtils.writeToDisk(buf.toString(), localPathForName(LOCAL_VERSIONS_FILE));
		}
		catch (Exception e)
		{
			LogUtils.log("VersionsManager could not write local versions");
		}
	}
	
	private static String escapeAttribute(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
