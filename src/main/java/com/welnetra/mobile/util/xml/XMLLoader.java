/*
 * Keeps a queue of XML load requests and runs each one on its own timer thread or as a background
 * task. Each result goes to the request's listener or a subclass hook, and also goes out as a
 * Loaded or Error event on the main thread. loadString records a request and schedules it;
 * LoadDataTask or loadDataInBackground then calls loadFromData. loadFromData picks a URL from an
 * optional VersionsManager or by decoding the request string, loads it under an optional timeout
 * guard and falls back to a disk cache copy. It then records the file's version in memory and
 * either reschedules or drops the request. Pausing, disabling and killing work on the shared
 * requests list under that list's lock, and each request guards its own timers with its own sync
 * objects.
 */
package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses can override the two empty hooks loadFromXMLWithData and loadErrorXMLWithData, which
 * are used only for requests that have no caller listener.
 */
public class XMLLoader extends EventDispatcher {
    public static final String Loaded = "XMLLoader_Loaded";
    public static final String Error = "XMLLoader_Error";

    /**
     * Retry modes: RetryNever loads once; RetryUntilSuccess reschedules only after a failure;
     * RetryForever also reschedules after success, but only when no VersionsManager is set.
     */
    public static int RetryNever = 1;
    public static int RetryUntilSuccess = 2;
    public static int RetryForever = 3;

    /**
     * Public so it can be read directly; set it through pause() and resume(), because pause() also
     * cancels pending timers.
     */
    public boolean paused = false;
    /**
     * Passed with the accuracy value to NetUtils.urlAfterSmartDecoding when building a network
     * URL.
     */
    public boolean addRandom = false;
    /**
     * Wall-clock milliseconds of the most recent successful load; stays 0 until one succeeds.
     */
    public long lastUpdateTime = 0;
    public boolean useMemoryVersions = false;// if set to yes, we don't refresh
                                             // an url if the version we have
                                             // loaded into memory is not older
                                             // than the one the version manager
                                             // indicates
    public String localCacheDirectory = null;// if set, the result of HTTP
                                             // fetches will be written to a
                                             // sub-directory
    public long accuracy = -1;// how accurate XMLLoader is allowed to be
    public boolean reloadOnVersionManagerUpdate = true;// if false, we don't
                                                       // reload content when
                                                       // version manager says
                                                       // it needs an update
    public boolean reloadOnFailureIfVersioned = true;// if true, then if there
                                                     // is a version manager,
                                                     // we reload content every
                                                     // sErrorVersionDelay on
                                                     // failure, otherwise we
                                                     // grow the delay to
                                                     // maxdelay exponentially
                                                     // on failure
    public boolean removeRequestsFromQueue = true;// if true, requests that
                                                  // aren't repeating will be
                                                  // removed from queue after
                                                  // one attempt to load
    private final ArrayList<XMLLoaderData> requests = new ArrayList<XMLLoaderData>();

    /**
     * Optional; when set, loadFromData asks it for a URL first and compares loaded versions
     * against it.
     */
    private VersionsManager versionsManager;
    /**
     * Maps each request URL string to the "version" attribute last loaded for it; 0 or absent
     * means unknown or flushed.
     */
    private KeyValueDictionary memoryVersions = new KeyValueDictionary();
    /**
     * One shared listener instance, so the same object can be removed from an old VersionsManager
     * and added to a new one.
     */
    private VersionsManagerUpdatedHandler versionsManagerUpdatedHandler = new VersionsManagerUpdatedHandler();

    // delays expressed in seconds
    public static long sErrorVersionDelay = 10;
    /**
     * Used after a load returns an older version than expected, as the upper bound of the next
     * delay.
     */
    public static long sWrongVersionDelay = 10;
    /**
     * Wait in seconds between a VersionsManager update event and the reload pass.
     */
    public static long sVersionManagerUpdatedDelay = 2;
    /**
     * Seconds passed to urlForString as the local timeout when a request leaves timeoutHaveLocal
     * at 0.
     */
    private static final long DEFAULT_TIMEOUT_HAVE_LOCAL = 120;
    /**
     * Count of LoadDataTask runs in progress across all loaders, changed only while holding the
     * XMLLoader class lock.
     */
    public static int loadingCount;
    public static boolean sDebug = false;

    /**
     * While false, scheduleLoadData and loadAllWaitingLoads start nothing new; timers scheduled
     * earlier are not cancelled.
     */
    private boolean _enabled = true;

    public XMLLoader() {
        super();
    }

    /**
     * Moves the shared update listener from the old manager to the new one; passing null just
     * detaches it.
     */
    public void setVersionsManager(VersionsManager versionsManager) {
        // Returning for the same instance avoids adding the listener twice.
        if (versionsManager == this.versionsManager) {
            return;
        }

        if (this.versionsManager != null) {
            this.versionsManager.removeEventListener("VersionsManager_Updated", versionsManagerUpdatedHandler);
        }

        this.versionsManager = versionsManager;

        if (this.versionsManager != null) {
            this.versionsManager.addEventListener("VersionsManager_Updated", versionsManagerUpdatedHandler);
        }
    }

    /**
     * Returns 0 for a null or empty URL and for URLs never loaded, and callers treat 0 as "no
     * version".
     */
    public long getMemoryVersionForURL(String urlString) {
        if (urlString == null || urlString.length() <= 0) {
            return 0;
        }

        return memoryVersions.longForKeyWithDefault(urlString, 0);
    }

    /**
     * Silently ignores null or empty URLs, so no empty key is ever stored.
     */
    public void setMemoryVersionForURL(long version, String urlString) {
        if (urlString == null || urlString.length() <= 0) {
            return;
        }

        memoryVersions.setLong(urlString, version);
    }

    /**
     * Storing 0 rather than deleting the key keeps the URL in keysInOrderAdded, so
     * memoryVersionsCurrent then reports false.
     */
    public void flushMemoryVersionsForURL(String urlString) {
        setMemoryVersionForURL(0, urlString);
    }

    public void flushMemoryVersions() {
        memoryVersions.deleteAllKeys();
    }

    /**
     * Without a VersionsManager nothing counts as stale; otherwise one stale URL is enough to
     * return false.
     */
    public boolean memoryVersionsCurrent() {
        if (versionsManager == null) {
            return true;
        }

        for (String urlString : memoryVersions.keysInOrderAdded()) {
            if (!memoryVersionsCurrentForURL(urlString)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Example: memory 5 and remote 7 gives false, memory 7 and remote 7 gives true, and memory 0
     * always gives false, even when the remote version is also 0.
     */
    public boolean memoryVersionsCurrentForURL(String urlString) {
        if (versionsManager == null) {
            return true;
        }

        long memVersion = getMemoryVersionForURL(urlString);
        long remoteVersion = versionsManager.getRemoteVersionForURL(urlString);

        if (memVersion == 0) {
            return false;
        }

        if (memVersion < remoteVersion) {
            return false;
        }

        return true;
    }

    /**
     * Cancels timers before killing requests, so no timer fires in between; paused is then
     * cleared, but nothing is reloaded because the queue is empty.
     */
    public void reset() {
        invalidateAllTimers();
        killAllRequests();
        flushMemoryVersions();
        this.paused = false;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    /**
     * Enabling reloads every live queued request at once, which also covers requests whose
     * scheduling was skipped while disabled.
     */
    public void setEnabled(boolean value) {
        if (value == _enabled) {
            return;
        }

        _enabled = value;

        if (_enabled) {
            loadAllWaitingLoads();
        }
    }

    /**
     * Queued requests stay in the list; only their pending timers are cancelled.
     */
    public void pause() {
        this.paused = true;
        invalidateAllTimers();
    }

    public void resume() {
        resume(false);
    }

    /**
     * Every live request is reloaded right away, whatever delay it was waiting on; the updateNow
     * argument is not read.
     */
    public void resume(boolean updateNow) {
        this.paused = false;
        loadAllWaitingLoads();
    }

    public void updateNow() {
        loadAllWaitingLoads();
    }

    /**
     * One-shot load with no data, no timeout and no retry.
     */
    public void loadString(String urlString) {
        loadString(urlString, null, RetryNever, 0, 0, null, 0, 0, 0);
    }

    public void loadString(String urlString, Object data) {
        loadString(urlString, data, RetryNever, 0, 0, null, 0, 0, 0);
    }

    public void loadString(String urlString, Object data, long timeout) {
        loadString(urlString, data, RetryNever, 0, 0, null, timeout, 0, 0);
    }

    /**
     * delayAfterSuccess is set to delay and maxDelay to 0, so failures do not lengthen the delay,
     * because the doubling needs delay < maxDelay.
     */
    public void loadString(String urlString, Object data, int retry, long delay) {
        loadString(urlString, data, retry, delay, 0, null, 0, delay, 0);
    }

    public void loadString(String urlString, Object data, int retry, long delay, long maxDelay) {
        loadString(urlString, data, retry, delay, maxDelay, null, 0, delay, 0);
    }

    /**
     * Delays and timeouts are in seconds; initialTimeout, when nonzero, replaces timeout for the
     * first attempt only.
     */
    public void loadString(String urlString, Object data, int retry, long delay, long maxDelay, IEventListener caller, long timeout, long delayAfterSuccess,
        long initialTimeout) {
        loadString(urlString, data, retry, delay, maxDelay, caller, timeout, delayAfterSuccess, initialTimeout, 0);
    }

    public void loadString(String urlString, Object data, int retry, long delay, long maxDelay, IEventListener caller, long timeout, long delayAfterSuccess,
        long initialTimeout, long timeoutHaveLocal) {
        XMLLoaderData xmlData = new XMLLoaderData();
        xmlData.urlString = urlString;
        xmlData.data = data;
        xmlData.retry = retry;
        xmlData.delay = delay;
        xmlData.caller = caller;
        xmlData.maxDelay = maxDelay;
        xmlData.originalDelay = delay;
        xmlData.timeout = timeout;
        xmlData.delayAfterSuccess = delayAfterSuccess;
        xmlData.initialTimeout = initialTimeout;
        xmlData.timeoutHaveLocal = timeoutHaveLocal;
        // The list is shared with timer threads, background tasks and the main-thread UpdateTask,
        // so every change takes its lock.
        synchronized (requests) {
            requests.add(xmlData);
        }
        // The first attempt is scheduled 1 ms later on a fresh Timer thread, so this call never
        // blocks on the network.
        scheduleLoadData(xmlData, 1);
    }

    /**
     * All four delay fields are set alike, so the next success sees delayAfterSuccess ==
     * originalDelay and keeps this delay instead of switching.
     */
    public void setUpdateDelay(long delay) {
        synchronized (requests) {
            for (int i = 0; i < requests.size(); i++) {
                XMLLoaderData xmlData = requests.get(i);
                if (xmlData.dead) {
                    continue;
                }

                xmlData.delayAfterSuccess = delay;
                xmlData.maxDelay = delay;
                xmlData.originalDelay = delay;
                xmlData.delay = delay;
            }
        }
    }

    /**
     * Marking each request dead lets a load already running inside loadFromData skip its callbacks
     * and dispose of itself.
     */
    public void killAllRequests() {
        synchronized (requests) {
            for (int i = 0; i < requests.size(); i++) {
                XMLLoaderData xmlData = requests.get(i);
                xmlData.dead = true;
                killTimerTask(xmlData);
            }

            requests.clear();
        }
    }

    /**
     * Matches by reference, so only requests created with this exact object are removed; matches
     * are collected first so the list is not changed while being indexed.
     */
    public void killRequestForData(Object data) {
        synchronized (requests) {
            ArrayList<XMLLoaderData> toKill = new ArrayList<XMLLoaderData>();

            for (int i = 0; i < requests.size(); i++) {
                XMLLoaderData xmlData = requests.get(i);
                if (xmlData.data != data) {
                    continue;
                }

                toKill.add(xmlData);
            }

            for (int i = 0; i < toKill.size(); i++) {
                XMLLoaderData xmlData = toKill.get(i);
                xmlData.dead = true;
                killTimerTask(xmlData);
                requests.remove(xmlData);
            }
        }
    }

    /**
     * Runs loadFromData synchronously on the calling thread without adding to the queue; with
     * timeout 0 no timeout timer is started.
     */
    public void loadStringRightNow(String urlString, Object data) {
        XMLLoaderData xmlData = new XMLLoaderData();
        xmlData.urlString = urlString;
        xmlData.data = data;
        xmlData.retry = RetryNever;
        loadFromData(xmlData);
    }

    /**
     * Does nothing while disabled or paused; otherwise each live request is handed to a background
     * task instead of waiting for its timer.
     */
    public void loadAllWaitingLoads() {
        if (!getEnabled()) {
            return;
        }

        if (paused) {
            return;
        }

        synchronized (requests) {
            for (int i = 0; i < requests.size(); i++) {
                XMLLoaderData xmlData = requests.get(i);
                if (xmlData.dead) {
                    continue;
                }

                loadDataInBackgroundAsap(xmlData);
            }
        }
    }
    
    private void loadDataInBackgroundAsap(final XMLLoaderData xmlData){
        TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
            @Override
            public void run() {
                loadDataInBackground(xmlData);
            }
        }, "XMLLoader");        
    }

    /**
     * Holding the request's lock while cancelling its timer means a timer that fires meanwhile
     * blocks in loadFromData until this load ends.
     */
    private void loadDataInBackground(XMLLoaderData xmlData) {
        synchronized (xmlData) {
            killTimerTask(xmlData);
            loadFromData(xmlData);
        }
    }

    protected void invalidateAllTimers() {
        // cancels pending load timers without removing the requests
        synchronized (requests) {
            for (int i = 0; i < requests.size(); i++) {
                XMLLoaderData xmlData = requests.get(i);
                killTimerTask(xmlData);
            }
        }
    }

    /**
     * Each scheduled load owns a whole Timer, so the Timer is cancelled too, which ends its
     * thread; both are nulled so a later call is a no-op.
     */
    private void killTimerTask(XMLLoaderData xmlData) {
        synchronized (xmlData.timerSyncObject) {
            if (xmlData.timerTask != null) {
                xmlData.timerTask.cancel();
                xmlData.timerTask = null;
                xmlData.timer.cancel();
                xmlData.timer = null;
            }
        }
    }

    /**
     * delay is in milliseconds; callers in loadFromData convert the request's second-based delay
     * by multiplying by 1000.
     */
    private void scheduleLoadData(XMLLoaderData xmlData, long delay) {
        if (!getEnabled()) {
            return;
        }

        if (paused) {
            return;
        }

        synchronized (xmlData.timerSyncObject) {
            // Any earlier pending load for this request is cancelled, so at most one timer per
            // request is waiting at a time.
            killTimerTask(xmlData);

            xmlData.timer = new Timer();
            xmlData.timerTask = new LoadDataTask(xmlData);
            xmlData.timer.schedule(xmlData.timerTask, delay);
        }
    }

    class LoadDataTask extends TimerTask {
        public XMLLoaderData xmlData;

        public LoadDataTask(XMLLoaderData xmlData) {
            this.xmlData = xmlData;
        }

        /**
         * Runs on the request's own Timer thread.
         */
        public void run() {
            synchronized (XMLLoader.class) {
                loadingCount++;
            }
            loadFromData(xmlData);
            synchronized (XMLLoader.class) {
                loadingCount--;
            }
        }
    }

    /**
     * Per-request state; loadFromData reads and updates it while holding the object's own lock.
     */
    class XMLLoaderData {
        Object data;
        String urlString;
        /**
         * The resolved URL for the current attempt; null between attempts unless it was already
         * set when an attempt began.
         */
        String url;
        long timeout;
        int retry;
        long delay;
        /**
         * Set after an old version was loaded and passed to the next urlForString call, then
         * cleared.
         */
        boolean versionManagerUseTimestampNextTime;
        Timer timer;
        LoadDataTask timerTask;
        Timer timeoutTimer;
        TimerTask timeoutTimerTask;
        boolean urlError;
        XML xml;
        /**
         * Set by the kill methods; checked before loading, before callbacks and at the end of
         * loadFromData.
         */
        boolean dead;
        IEventListener caller;
        long maxDelay;
        long originalDelay;
        long initialTimeout;
        long timeoutHaveLocal;
        long delayAfterSuccess;
        /**
         * timedOut is set by TimeOutTask; gotPastTimedLoad is set once the load returns, so a late
         * TimeOutTask reports nothing.
         */
        boolean timedOut;
        boolean gotPastTimedLoad;

        /**
         * timerSyncObject guards timer and timerTask, and timeoutTimerSyncObject guards the
         * timeout timer and the two flags above.
         */
        final Object timerSyncObject = new Object();
        final Object timeoutTimerSyncObject = new Object();

        public XMLLoaderData() {

        }

        @Override
        public void finalize() throws Throwable {
            dispose();
            super.finalize();
        }

        /**
         * Cancels both timers and their tasks and drops the loaded XML and the caller's data; a
         * disposed request is also removed from the queue.
         */
        void dispose() {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

            if (timeoutTimerTask != null) {
                timeoutTimerTask.cancel();
                timeoutTimerTask = null;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            xml = null;
            data = null;
        }
    }

    /**
     * Fires when a timed load runs past its timeout and reports an Error through the same two
     * paths as a failed load.
     */
    class TimeOutTask extends TimerTask {
        private XMLLoaderData xmlData;

        public TimeOutTask(XMLLoaderData xmlData) {
            this.xmlData = xmlData;
        }

        public void run() {
            synchronized (xmlData.timeoutTimerSyncObject) {
                // The load finished first, so there is nothing to report.
                if (xmlData.gotPastTimedLoad) {
                    return;
                }

                // loadFromData reads this flag after the load, treats the attempt as broken and
                // skips its own callbacks, so the error is reported once.
                xmlData.timedOut = true;

                try {
                    if (xmlData.caller != null) {
                        xmlData.caller.handleEvent(new XMLLoaderEvent(null, xmlData.data, XMLLoader.Error));
                    } else {
                        loadErrorXMLWithData(xmlData.xml, xmlData.data);
                    }

                    // Exceptions from the listener or hook are swallowed, so the timer thread
                    // survives.
                    dispatchEventOnMainThread(new XMLLoaderEvent(xmlData.xml, xmlData.data, XMLLoader.Error));
                } catch (Exception err) {
                }
            }
        }
    }

    /**
     * Static helper that decodes the URL string and loads it synchronously, with no queue or
     * retry.
     */
    public static XML decodeAndloadFromURL(String urlString, long timeout, boolean keepData) {
        urlString = NetUtils.urlAfterSmartDecoding(urlString);
        return loadFromURL(urlString, timeout, keepData);
    }

    /**
     * timeout is in seconds and converted to milliseconds for http or https; other strings load as
     * files, with the NetUtils.NSURL_FILE prefix removed if present.
     */
    private static XML loadFromURL(String urlString, long timeout, boolean keepData) {
        try {
            if (StringUtils.isHttpOrHttps(urlString)) {
                // keepData is requested when a disk cache path exists, so the raw text stays in
                // xml.data for writing to disk.
                if (keepData) {
                    return XML.fromURL_KeepData(urlString, (int) timeout * 1000);
                } else if (timeout > 0) {
                    return XML.fromURL(urlString, (int) timeout * 1000);
                } else {
                    return XML.fromURL(urlString);
                }
            } else {
                if (urlString.startsWith(NetUtils.NSURL_FILE)) {
                    return XML.fromFile(urlString.substring(NetUtils.NSURL_FILE.length()));
                } else {
                    return XML.fromFile(urlString);
                }
            }
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Hook for subclasses, called on the loading thread after a successful load when the request
     * has no caller.
     */
    protected void loadFromXMLWithData(XML xml, Object data) throws Exception {

    }

    /**
     * Hook for subclasses, called on the loading thread after a failed or timed-out load when the
     * request has no caller.
     */
    protected void loadErrorXMLWithData(XML xml, Object data) throws Exception {

    }

    /**
     * Only this request's lock is held for the whole attempt, because the network call happens
     * inside it.
     */
    private void loadFromData(XMLLoaderData xmlData) {
        boolean removeFromQueue = false;
        synchronized (xmlData) {
            if (xmlData.dead) {
                return;
            }

            // Taken before URL resolution; urlError is still false here because the previous
            // attempt cleared it.
            boolean wasBroken = xmlData.urlError;
            // Used at the end: a URL resolved during this attempt is cleared, so the next attempt
            // resolves a fresh one.
            boolean hadURL = xmlData.url != null;
            boolean urlIsFake = false;
            boolean killed = false;
            boolean wrongVersion = false;
            boolean loadedFromCache = false;

            try {
                if (versionsManager != null && xmlData.url == null) {
                    // ask the version manager for a url, unless the version in memory is already current
                    long dirtyVersion = versionsManager.getRemoteVersionForURL(xmlData.urlString);
                    long versionInMemory = getMemoryVersionForURL(xmlData.urlString);
                    // Skips the load only on an exact match. Example: remote 7 and memory 7 skip;
                    // memory 8 or 0 loads. A skipped attempt counts as a success for delays and
                    // retries but sends no callbacks.
                    if (useMemoryVersions && dirtyVersion > 0 && versionInMemory > 0 && dirtyVersion == versionInMemory) {
                        killed = true;
                        if (XMLLoader.sDebug) {
                            LogUtils.log("XMLLoader skipping " + xmlData.urlString);
                        }
                    } else {
                        long timeoutLocal = 0;
                        // initialTimeout wins while nonzero. Example: initialTimeout 5 and timeout
                        // 30 give 5 s on the first attempt and 30 s afterwards.
                        long timeout = xmlData.initialTimeout != 0 ? xmlData.initialTimeout : xmlData.timeout;

                        // allow timeout to be defined by caller
                        timeoutLocal = xmlData.timeoutHaveLocal != 0 ? xmlData.timeoutHaveLocal : DEFAULT_TIMEOUT_HAVE_LOCAL;
                        xmlData.url = versionsManager.urlForString(xmlData.urlString, timeoutLocal, timeout, xmlData.versionManagerUseTimestampNextTime);
                        xmlData.versionManagerUseTimestampNextTime = false;

                        if (xmlData.url != null) {
                            // A URL from the VersionsManager marks the content as served through
                            // it, which changes the version bookkeeping and failure handling
                            // below.
                            urlIsFake = true;
                            xmlData.initialTimeout = 0;

                            if (sDebug) {
                                LogUtils.log("XMLLoader from VM cache " + xmlData.url);
                            }
                        }
                    }
                } else {
                    System.out.print("no version manager");
                }

                if (!killed && xmlData.url == null) {
                    // A configured accuracy of 0 or less becomes min(10, delay). Example: delay 30
                    // gives 10 and delay 4 gives 4.
                    long accuracy = this.accuracy;
                    if (accuracy <= 0) {
                        accuracy = Math.min(10, xmlData.delay);
                    }

                    xmlData.url = NetUtils.urlAfterSmartDecoding(xmlData.urlString, addRandom, accuracy);
                    if (XMLLoader.sDebug && (xmlData.urlString.indexOf("versions.xml") == -1)) {
                        LogUtils.log("XMLLoader from net " + xmlData.url);
                    }
                }
            } catch (Exception err) {
                // With urlError set the fetch is skipped, so the attempt ends as an error unless
                // the disk cache copy loads.
                xmlData.urlError = true;
            }

            if (!killed) {
                try {
                    String cachePath = getLocalCachePathForURL(xmlData.urlString);
                    // True only when localCacheDirectory is set and the URL string parses.
                    Boolean couldReadFromDisk = !Boolean.valueOf(cachePath == null);
                    loadedFromCache = false;

                    // load from the url, keeping the raw data if there is a local cache path
                    if (!xmlData.urlError) {
                        long timeout = xmlData.initialTimeout != 0 ? xmlData.initialTimeout : xmlData.timeout;
                        if (timeout == 0) {
                            xmlData.xml = loadFromURL(xmlData.url, 0, couldReadFromDisk.booleanValue());
                        } else {
                            // Both flags are reset before the guard is armed so that a previous
                            // attempt cannot affect this one.
                            xmlData.gotPastTimedLoad = false;
                            xmlData.timedOut = false;

                            synchronized (xmlData.timeoutTimerSyncObject) {
                                if (xmlData.timeoutTimer == null) {
                                    xmlData.timeoutTimer = new Timer();
                                }

                                xmlData.timeoutTimerTask = new TimeOutTask(xmlData);
                                // Timeout is in seconds; the Timer is kept in the request and
                                // reused by later attempts.
                                xmlData.timeoutTimer.schedule(xmlData.timeoutTimerTask, timeout * 1000);
                            }

                            xmlData.xml = loadFromURL(xmlData.url, timeout, couldReadFromDisk.booleanValue());

                            synchronized (xmlData.timeoutTimerSyncObject) {
                                if (xmlData.timeoutTimerTask != null) {
                                    xmlData.timeoutTimerTask.cancel();
                                    xmlData.timeoutTimerTask = null;
                                }

                                xmlData.gotPastTimedLoad = true;
                                // A guard that already fired makes this attempt broken, even if
                                // the load later returned a valid document.
                                wasBroken = xmlData.timedOut;
                            }
                        }

                        xmlData.initialTimeout = 0;

                        // When only initialTimeout applied and no regular timeout follows, the
                        // timeout Timer and its thread are released.
                        if (xmlData.timeout == 0 && xmlData.timeoutTimer != null) {
                            xmlData.timeoutTimer.cancel();
                            xmlData.timeoutTimer = null;
                        }
                    }

                    if (xmlData.xml == null || !xmlData.xml.valid) {
                        if (urlIsFake) {
                            // An invalid document from the manager's URL makes it drop its local
                            // version for this URL.
                            versionsManager.deleteLocalVersionForURL(xmlData.urlString);
                        }
                    }

                    // Dead or timed-out attempts send no callbacks here; a timeout was already
                    // reported by TimeOutTask.
                    if (!xmlData.dead && !xmlData.timedOut) {
                        if (xmlData.xml == null || !xmlData.xml.valid) {
                            // fall back to the local cache copy
                            if (couldReadFromDisk) {
                                // shouldn't get timeouts here
                                xmlData.xml = loadFromURL(cachePath, 0, false);

                                if (xmlData.xml == null || !xmlData.xml.valid) {
                                    wasBroken = true;
                                } else {
                                    loadedFromCache = true;
                                    wasBroken = false;
                                }
                            } else {
                                wasBroken = true;
                            }
                        }

                        if (wasBroken) {
                            if (xmlData.caller != null) {
                                xmlData.caller.handleEvent(new XMLLoaderEvent(null, xmlData.data, XMLLoader.Error));
                            } else {
                                loadErrorXMLWithData(xmlData.xml, xmlData.data);
                            }
                            dispatchEventOnMainThread(new XMLLoaderEvent(xmlData.xml, xmlData.data, XMLLoader.Error));
                        } else {
                            
                            // write results locally
                            if (couldReadFromDisk && !loadedFromCache) {
                                // Only network results are written back; a copy just read from the
                                // cache is not rewritten.
                                String jsonString = xmlData.xml.data;
                                if (jsonString != null) {
                                    FileUtils.writeToDisk(xmlData.xml.data, cachePath);                                    
                                }
                            }
                            
                            // The raw text is released before the document is handed to listeners.
                            xmlData.xml.data = null;
                            
                            XML versionNode = xmlData.xml.getFirstChild();
                            // The version comes from the "version" attribute of the document's
                            // first child; 0 or less means none, and nothing is recorded in
                            // memory.
                            long version = versionNode.getAttributeLong("version", 0);

                            if (version <= 0) {
                                if (versionsManager != null) {
                                    LogUtils.log("XMLLoader a file without a version of " + xmlData.urlString);
                                }
                            } else {
                                setMemoryVersionForURL(version, xmlData.urlString);

                                if (versionsManager != null) {
                                    // wrongVersion is set only when the loaded version is less
                                    // than the version manager's local or remote version for this
                                    // URL.
                                    if (urlIsFake) {
                                        long localVersion = versionsManager.getLocalVersionForURL(xmlData.urlString);
                                        if (version < localVersion) {
                                            wrongVersion = true;
                                        }
                                        // The manager's local version is set to what was actually
                                        // loaded, even when that is older.
                                        versionsManager.setLocalVersionForURL(xmlData.urlString, version);
                                    } else {
                                        long remoteVersion = versionsManager.getRemoteVersionForURL(xmlData.urlString);
                                        if (version < remoteVersion) {
                                            wrongVersion = true;
                                        }
                                    }

                                    if (sDebug && wrongVersion) {
                                        LogUtils.log("XMLLoader got old version of " + xmlData.urlString);
                                    }
                                }
                            }

                            lastUpdateTime = System.currentTimeMillis();

                            if (xmlData.caller != null) {
                                xmlData.caller.handleEvent(new XMLLoaderEvent(xmlData.xml, xmlData.data, XMLLoader.Loaded));
                            } else {
                                loadFromXMLWithData(xmlData.xml, xmlData.data);
                            }

                            dispatchEventOnMainThread(new XMLLoaderEvent(xmlData.xml, xmlData.data, XMLLoader.Loaded));
                        }
                    }
                } catch (Exception err) {
                    if (xmlData.timeoutTimerTask != null) {
                        xmlData.timeoutTimerTask.cancel();
                        xmlData.timeoutTimerTask = null;
                    }
                    wasBroken = true;
                } finally {
                    xmlData.initialTimeout = 0;
                }
            }

            // Success: an old version shortens the delay. Example: delay 60 becomes min(10, 60) =
            // 10. Otherwise the delay resets to originalDelay or switches to delayAfterSuccess.
            if (!wasBroken) {
                // there was no error
                if (wrongVersion) {
                    // we got an old version of a file (from versions manager), so try again quickly
                    xmlData.delay = Math.min(sWrongVersionDelay, xmlData.delay);
                    xmlData.versionManagerUseTimestampNextTime = true;
                } else {
                    if (xmlData.delayAfterSuccess != xmlData.originalDelay) {
                        // reloading rate has changed, so switch to the delay for after success
                        xmlData.delay = xmlData.delayAfterSuccess;
                        xmlData.originalDelay = xmlData.delayAfterSuccess;
                        // maxDelay never shrinks below the new delay, so later doubling can reach
                        // at least delayAfterSuccess.
                        xmlData.maxDelay = Math.max(xmlData.delayAfterSuccess, xmlData.maxDelay);
                    } else {
                        if (xmlData.delay != xmlData.originalDelay) {
                            // stop exponential slowdown since success
                            xmlData.delay = xmlData.originalDelay;
                        }
                    }
                }
            } else {
                // there was an error in loading xml
                if (versionsManager != null && reloadOnFailureIfVersioned) {
                    // A VersionsManager with reloadOnFailureIfVersioned gives a flat 10 s retry;
                    // otherwise the delay doubles up to maxDelay. Example: 5 with max 60 gives 10,
                    // 20, 40, then 60.
                    xmlData.delay = sErrorVersionDelay;
                } else {
                    if (xmlData.delay < xmlData.maxDelay) {
                        xmlData.delay = Math.min(xmlData.delay * 2, xmlData.maxDelay);
                    }
                }
            }

            if (!hadURL) {
                xmlData.url = null;
            }

            // Clears the loaded document and error flag so the next attempt starts clean;
            // listeners keep their own references.
            xmlData.xml = null;
            xmlData.urlError = false;
            if (xmlData.dead) {
                xmlData.dispose();
                removeFromQueue = true;
            } else {
                // try again
                if (xmlData.retry == RetryNever) {
                    // With removeRequestsFromQueue false, a RetryNever request stays queued and
                    // loads again only through loadAllWaitingLoads or UpdateTask.
                    if (removeRequestsFromQueue) {
                        xmlData.dispose();
                        removeFromQueue = true;
                    }
                } else {
                    if (wasBroken) {
                        // broken but repeating
                        scheduleLoadData(xmlData, xmlData.delay * 1000);
                    } else {
                        // not broken, try again to catch updates
                        if (xmlData.retry == RetryForever) {
                            if (versionsManager == null) {
                                // only reschedule if we're NOT using a version
                                // manager (otherwise that should be handling
                                // repeating event)
                                scheduleLoadData(xmlData, xmlData.delay * 1000);
                            }
                        } else {
                            // not broken but not repeating
                            if (removeRequestsFromQueue) {
                                xmlData.dispose();
                                removeFromQueue = true;
                            }
                        }
                    }
                }
            }
        }

        // The list lock is taken only after the request's lock is released, so this method never
        // holds both at once.
        if (removeFromQueue) {
            synchronized (requests) {
                requests.remove(xmlData);
            }
        }
    }
    
    /**
     * Builds PLATFORM_DOCUMENTS + localCacheDirectory + the URL's path; the query is dropped.
     * Example: directory "feeds" and path "/a/b.xml" give documents + "feeds/a/b.xml". A malformed
     * URL gives null.
     */
    private String getLocalCachePathForURL(String urlString) {
        String localCachePath = null;
        if(localCacheDirectory != null && urlString != null) {
            try {
                URL url = new URL(urlString);
                String directory = NetUtils.PLATFORM_DOCUMENTS.concat(localCacheDirectory);
                String path = url.getPath();
                localCachePath = directory.concat(path);
            }
            catch(Exception err) {
                localCachePath = null;
            }
        }
        
        return localCachePath;
    }

    /**
     * Reacts to "VersionsManager_Updated" only when reloading is enabled and at least one
     * remembered version is stale, then schedules UpdateTask on the main thread after
     * sVersionManagerUpdatedDelay seconds.
     */
    private class VersionsManagerUpdatedHandler implements IEventListener {
        public void handleEvent(Event evt) {
            if (reloadOnVersionManagerUpdate && !memoryVersionsCurrent()) {
                TaskUtils.runTaskInMainThread(new UpdateTask(), sVersionManagerUpdatedDelay * 1000);
            }
        }
    }

    /**
     * Reloads in the background only the live requests whose memory version is stale, so requests
     * that are already current keep waiting on their timers.
     */
    private class UpdateTask implements TaskUtils.ITask {
        public void run() {
            // Pause and enabled state are checked again because either may have changed during the
            // delay.
            if (!getEnabled()) {
                return;
            }

            if (paused) {
                return;
            }

            synchronized (requests) {
                for (int i = 0; i < requests.size(); i++) {
                    XMLLoaderData xmlData = requests.get(i);
                    if (xmlData.dead) {
                        continue;
                    }

                    if (!memoryVersionsCurrentForURL(xmlData.urlString)) {
                        loadDataInBackgroundAsap(xmlData);
                    }
                }
            }
        }
    }
}
