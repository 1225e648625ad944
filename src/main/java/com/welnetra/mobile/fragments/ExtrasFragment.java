/*
 * Builds a list of menu entries from a key/value dictionary. Each key is a title, optionally
 * written as "index|||title", and each value is a target: a "class:" or "activity:" class name, or
 * a URL that opens in WebViewFragment. startLoading tries three sources in order: a cached copy of
 * the remote file, then a bundled local file, then the remote URL. Each loaded dictionary reaches
 * a listener that calls reloadExtras and then starts the next step, such as refreshing the cache
 * or fetching remotely; every listener first removes all listeners from the shared moreTabsLoader.
 * A tour-loaded event rebuilds the list from the current dictionary, and onDestroy detaches from
 * the loader, the cache and Tracker.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LocalCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.KeyValueLoaderEvent;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ExtrasFragment extends BaseListFragment {
   /**
    * Dictionary last shown; reloadExtras compares it by identity to decide whether a rebuild can
    * be skipped.
    */
   private KeyValueDictionary currentDictionary;
   /**
    * Number of entries added from currentDictionary; together with currentDictionary it lets
    * reloadExtras skip an unchanged rebuild.
    */
   private int currentCount = 0;
   public String remoteURL;
   public String localFilename;
   /**
    * When non-empty, this takes priority over remoteURL and localFilename for both the bundled
    * file ("<name>.xml") and the remote URL (from Tracker's config).
    */
   public String keyValuesName;
   /**
    * Local cache directory; caching is used only when this is non-empty and a remote URL exists.
    */
   public String localCacheName;
   private LocalCache localCache;

   /**
    * Set by getFinalLocalURL when the language-suffixed bundled file was found, so
    * getFinalRemoteURL adds the same language suffix to the remote URL.
    */
   private boolean localIsLanguageSpecific;
   /**
    * Shared by remote and cache loads, and passed as the source of the events built for local
    * loads.
    */
   private KeyValueLoader moreTabsLoader;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      baseName = getBaseName();

      if (getTitleID() != 0) {
         setDefaultTitle(getTitleID());
      }
      if (moreTabsLoader == null) {
         moreTabsLoader = new KeyValueLoader();
      }
      // The handler is a field, so onDestroy can remove this same instance.
      Tracker.getInstance().addEventListener("Tracker_TourLoaded", tourLoadedHandler);

      startLoading();
   }

   @Override
   public void onDestroy() {
      // Kills pending requests and drops listeners so that no late callback reaches a destroyed
      // fragment.
      if (currentDictionary != null) {
         currentDictionary.deleteAllKeys();
         currentDictionary = null;
      }
      if (moreTabsLoader != null) {
         moreTabsLoader.removeAllListeners();
         moreTabsLoader.killAllRequests();
         moreTabsLoader = null;
      }
      if (localCache != null) {
         localCache.removeAllListeners();
         localCache = null;
      }
      Tracker.getInstance().removeEventListener("Tracker_TourLoaded", tourLoadedHandler);
      super.onDestroy();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   protected String getBaseName() {
      return keyValuesName != null ? keyValuesName : "Extras";
   }

   /******************************************************************************************************
    * Method that children should override
    ******************************************************************************************************/
   protected String getRemoteURL() {
      return remoteURL;
   }

   /**
    * Returns whether the target yields an item; when really is false it only checks, which lets
    * reloadExtras count entries before rebuilding. A title such as "more_page_news" gives the
    * predicate "news". The predicate is taken from the raw title before updateTitle runs.
    */
   protected boolean addThisItem(String title, String target, Boolean really) {
      String predicate = null;
      if (title.startsWith("more_page_")) {
         predicate = title.substring("more_page_".length());
      }
      title = updateTitle(title);

      // indexOf == 0 is a prefix test; "class:com.x.Foo" gives "com.x.Foo". If the class can't be
      // loaded, the method logs the name and returns false, so the entry is skipped.
      if (target.indexOf("class:") == 0) {
         String className = target.substring("class:".length());
         Class c;
         try {
            if (!classIsSupported(className)) {
               return false;
            }
            c = Class.forName(className);
            if (really) {
               addItem(title, null, null, 0, c, null, title, predicate);
            }
            return true;
         }
         catch (Exception e) {
            LogUtils.log("ExtrasFragment can't find class " + className);
            return false;
         }
      }
      else if (target.indexOf("activity:") == 0) {
         String className = target.substring("activity:".length());
         Class c;
         try {
            if (!classIsSupported(className)) {
               return false;
            }
            c = Class.forName(className);
            if (really) {
               addItem(title, null, null, 0, c, null, title, predicate);
            }
            return true;
         }
         catch (Exception e) {
            LogUtils.log("ExtrasFragment can't find class " + className);
            return false;
         }
      }
      else {
         // Any other value is treated as a URL; if decoding gives an empty string, no item is
         // added.
         String url = NetUtils.urlAfterSmartDecoding(target, true);
         if (url.length() > 0) {
            if (really) {
               addItem(title, null, null, 0, WebViewFragment.class, url, title, predicate);
            }
            return true;
         }
      }
      return false;
   }

   protected boolean classIsSupported(String className) {
      return true;
   }

   /**
    * Zero means no default title is set in onCreate.
    */
   protected int getTitleID() {
      return 0;
   }

   protected String updateTitle(String title) {
      return title;
   }

   /**
    * Reuses the same dictionary, so the list is rebuilt only if the number of usable entries has
    * changed.
    */
   private void tourLoaded() {
      if (currentDictionary != null) {
         reloadExtras(currentDictionary);
      }
   }

   private String getFinalLocalURL() {
      if (keyValuesName != null && keyValuesName.length() > 0) {
         String localPath = keyValuesName + ".xml";
         if (bundleFileExists(localPath)) {
            return addBundleIfNeeded(localPath);
         }
         else {
            return null;
         }
      }
      // we do this so that we can use a local file
      String urlString = localFilename;
      if (urlString == null || urlString.length() == 0) {
         return null;
      }
      else {
         urlString = insertLanguage(urlString);
         if (bundleFileExists(urlString)) {
            localIsLanguageSpecific = true;
            return addBundleIfNeeded(urlString);
         }
         // they didn't bother with languages, we'll just go with the main thing
         urlString = localFilename;
         if (bundleFileExists(urlString)) {
            localIsLanguageSpecific = false;
            return addBundleIfNeeded(urlString);
         }
      }
      return null;
   }

   private String insertLanguage(String urlString) {
      // Strips ".xml" and always appends "_<language>.xml", so "menu" becomes "menu_fr.xml" as
      // well.
      if (urlString.endsWith(".xml")) {
         urlString = urlString.substring(0, urlString.length() - 4);
      }
      urlString += "_" + Tracker.getInstance().getLanguage();
      urlString += ".xml";
      return urlString;
   }

   private String addBundleIfNeeded(String urlString) {
      if (!urlString.startsWith("bundle://")) {
         urlString = "bundle://" + urlString;
      }
      return urlString;
   }

   private boolean bundleFileExists(String localPath) {
      // Normalises the path to a bundle URL before converting it to a file path, so callers may
      // pass it with or without the prefix.
      localPath = addBundleIfNeeded(localPath);
      localPath = NetUtils.filePathForBundleFile(localPath);
      return FileUtils.fileExistsAtPath(localPath);
   }

   private String getFinalRemoteURL() {
      if (keyValuesName != null && keyValuesName.length() > 0) {
         return Tracker.getInstance().config.getKeyValuesURL(keyValuesName);
      }
      String urlString = getRemoteURL();
      if (urlString == null || urlString.length() == 0) {
         return null;
      }
      // Calls getFinalLocalURL to refresh localIsLanguageSpecific before it is read.
      if (getFinalLocalURL() != null && localIsLanguageSpecific) {
         urlString = insertLanguage(urlString);
      }
      return urlString;
   }

   private boolean hasLocalCacheAndRemoteURL() {
      return getFinalRemoteURL() != null && localCacheName != null && localCacheName.length() > 0;
   }

   /**
    * The cache is created lazily, keyed on the directory part of the remote URL. When that
    * directory changes, the old cached file is deleted and the directory is updated. With fileOnly
    * false this returns the path of an existing cached copy. Callers pass true only to act on the
    * cache and ignore the result; the cache's Loaded event then goes to cachedUpdatedListener.
    */
   private String getCachedRemoteURL(boolean fileOnly) {
      String finalRemoteURL = getFinalRemoteURL();
      if (finalRemoteURL != null && localCacheName != null && localCacheName.length() > 0) {
         String remoteDirectory = StringUtils.pathByDeletingLastPathComponent(finalRemoteURL);
         if (localCache == null) {
            localCache = new LocalCache();
            localCache.remoteDirectory = remoteDirectory;
            localCache.localDirectory = localCacheName;
            localCache.startString = "<?xml";
            localCache.addEventListener(LocalCache.Loaded, cachedUpdatedListener);
         }
         else if (!localCache.remoteDirectory.equals(remoteDirectory)) {
            localCache.deleteCachedFileForURL(finalRemoteURL);
            localCache.remoteDirectory = remoteDirectory;
         }
         // The cache is looked up by the file name alone, e.g. "extras.xml" from
         // ".../dir/extras.xml".
         String prefix = StringUtils.filenameFromPath(finalRemoteURL);
         String localURL;
         if (fileOnly) {
            localURL = localCache.cachedFile(prefix, true);
         }
         else {
            localURL = localCache.getCachedPathForURL(prefix);
         }
         if (localURL != null) {
            return localURL;
         }
      }
      return null;
   }

   /**
    * Parses synchronously and calls the listener at once with a built event, so local and
    * asynchronous loads share the same handlers.
    */
   private void loadDictionaryFromLocalURL(String localURL, IEventListener f) {
      KeyValueDictionary dictionary = new KeyValueDictionary();
      KeyValueLoader.loadDictionaryFromXML(dictionary, XMLLoader.decodeAndloadFromURL(localURL, 0, false));
      f.handleEvent(new KeyValueLoaderEvent(moreTabsLoader, dictionary, "KeyValueLoader_Loaded"));
   }

   private void startLoading() {
      String localURL = getCachedRemoteURL(false);
      if (localURL != null) {
         loadDictionaryFromLocalURL(localURL, cachedFileLoaded);
         return;
      }

      localURL = getFinalLocalURL();
      if (localURL != null) {
         loadDictionaryFromLocalURL(localURL, localFileLoaded);
         return;
      }

      String remoteURL = getFinalRemoteURL();
      if (remoteURL != null) {
         moreTabsLoader.addEventListener("KeyValueLoader_Loaded", remoteFileLoaded);
         // The listener is attached before the request starts, so a fast completion is not missed.
         moreTabsLoader.loadDictionaryFromURL(new KeyValueDictionary(), remoteURL);
      }
   }

   /**
    * An empty dictionary leaves the current list in place. Values that are empty are skipped. The
    * key "2|||News" gives index 2 and title "News"; keys without the separator keep index 0. The
    * part before "|||" must parse as an int.
    */
   private void reloadExtras(KeyValueDictionary dictionary) {
      if (dictionary.keysInOrderAdded().size() == 0) {
         return;
      }
      ArrayList<ExtrasHelper> stuffToAdd = new ArrayList<ExtrasHelper>();
      ExtrasHelper helper;
      for (String key : dictionary.keysInOrderAdded()) {
         String value = dictionary.valueForKey(key);
         if (value.length() > 0) {
            helper = new ExtrasHelper();
            helper.title = key;
            helper.value = value;
            // keys may be of the form "index|||title"
            String components[] = key.split("\\|\\|\\|");
            if (components.length == 2) {
               helper.index = Integer.parseInt(components[0]);
               helper.title = components[1];
            }
            stuffToAdd.add(helper);
         }
      }
      // Collections.sort is stable, so entries with equal indexes keep the order in which they
      // were added. Plain keys (index 0) sort before positive indexes.
      Collections.sort(stuffToAdd, new ExtrasHelperCompare());
      // A dry run counts the usable entries without touching the list.
      int addCount = 0;
      for (ExtrasHelper loopHelper : stuffToAdd) {
         if (addThisItem(loopHelper.title, loopHelper.value, false)) {
            addCount++;
         }
      }
      if (dictionary == currentDictionary && addCount == currentCount) {
         return;
      }

      // Clears the list and adds the items for real, then marks it complete.
      removeAllItems();
      for (ExtrasHelper loopHelper : stuffToAdd) {
         addThisItem(loopHelper.title, loopHelper.value, true);
      }
      doneAddingItems();

      currentDictionary = dictionary;
      currentCount = addCount;
   }

   /******************************************************************************************************
    * Inner classes
    ******************************************************************************************************/
   private class TourLoadedHandler implements IEventListener {
      @Override
      public void handleEvent(Event e) {
         tourLoaded();
      }
   };

   private class ExtrasHelper {
      public String title;
      public String value;
      public int index;
   };

   /**
    * Orders entries by ascending index and treats equal indexes as ties.
    */
   private static class ExtrasHelperCompare implements Comparator<ExtrasHelper> {
      @Override
      public int compare(ExtrasHelper arg0, ExtrasHelper arg1) {
         if (arg0.index == arg1.index) {
            return 0;
         }
         return arg0.index < arg1.index ? -1 : 1;
      }
   };

   /******************************************************************************************************
    * Data members
    ******************************************************************************************************/
   private TourLoadedHandler tourLoadedHandler = new TourLoadedHandler();

   /**
    * A non-empty cached copy is shown and a cache refresh is started. Otherwise the code falls
    * back to the bundled file, whose handler may then go on to the remote file.
    */
   private IEventListener cachedFileLoaded = new IEventListener() {
      @Override
      public void handleEvent(Event e) {
         KeyValueLoaderEvent event = (KeyValueLoaderEvent) e;
         moreTabsLoader.removeAllListeners();
         if (event.dictionary.keysInOrderAdded().size() > 0) {
            reloadExtras(event.dictionary);
            getCachedRemoteURL(true);
         }
         else {
            String localURL = getFinalLocalURL();
            if (localURL != null) {
               loadDictionaryFromLocalURL(localURL, localFileLoaded);
            }
         }
      }
   };

   /**
    * After showing the bundled file, either refreshes the cache when caching is configured or
    * fetches the remote file directly.
    */
   private IEventListener localFileLoaded = new IEventListener() {
      @Override
      public void handleEvent(Event e) {
         KeyValueLoaderEvent event = (KeyValueLoaderEvent) e;
         moreTabsLoader.removeAllListeners();
         reloadExtras(event.dictionary);
         if (hasLocalCacheAndRemoteURL()) {
            getCachedRemoteURL(true);
         }
         else {
            String remoteURL = getFinalRemoteURL();
            if (remoteURL != null) {
               moreTabsLoader.addEventListener("KeyValueLoader_Loaded", remoteFileLoaded);
               moreTabsLoader.loadDictionaryFromURL(new KeyValueDictionary(), remoteURL);
            }
         }
      }
   };

   private IEventListener remoteFileLoaded = new IEventListener() {
      @Override
      public void handleEvent(Event e) {
         KeyValueLoaderEvent event = (KeyValueLoaderEvent) e;
         moreTabsLoader.removeAllListeners();
         if (event.dictionary.numKeys() > 0) {
            reloadExtras(event.dictionary);
         }
         if (hasLocalCacheAndRemoteURL()) {
            getCachedRemoteURL(true);
         }
      }
   };

   /**
    * Fires on the cache's Loaded event and re-reads the cached file through moreTabsLoader.
    */
   private IEventListener cachedUpdatedListener = new IEventListener() {
      @Override
      public void handleEvent(Event arg0) {
         String localURL = getCachedRemoteURL(false);
         if (localURL != null) {
            moreTabsLoader.addEventListener("KeyValueLoader_Loaded", updatedCacheFileLoaded);
            moreTabsLoader.loadDictionaryFromURL(new KeyValueDictionary(), localURL);
         }
      }
   };

   /**
    * If the refreshed cache is empty, the code falls back to the bundled file.
    */
   private IEventListener updatedCacheFileLoaded = new IEventListener() {
      @Override
      public void handleEvent(Event e) {
         KeyValueLoaderEvent event = (KeyValueLoaderEvent) e;
         moreTabsLoader.removeAllListeners();
         if (event.dictionary.numKeys() > 0) {
            reloadExtras(event.dictionary);
         }
         else {
            String localURL = getFinalLocalURL();
            if (localURL != null) {
               loadDictionaryFromLocalURL(localURL, localFileLoadedAfterEmptyCacheUpdate);
            }
         }
      }
   };

   /**
    * Unlike localFileLoaded, this only shows the list and starts no further cache or remote load,
    * which ends the chain after an empty cache update.
    */
   private IEventListener localFileLoadedAfterEmptyCacheUpdate = new IEventListener() {
      @Override
      public void handleEvent(Event e) {
         KeyValueLoaderEvent event = (KeyValueLoaderEvent) e;
         moreTabsLoader.removeAllListeners();
         reloadExtras(event.dictionary);
      }
   };
}
