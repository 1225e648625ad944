/*
 * Works out, once per process, whether this launch is a fresh install or an update. It compares
 * the installed version name and code from the package manager with the values saved in
 * UserDefaults, then saves the current ones. copyAssetsInBackground reads those launch flags. It
 * may wipe the tours, tours_images, extras and logs directories, and then copies assets on a
 * background task. The copy refreshes the XML config and the extras and logs archives when the
 * version name or code changed, or when asked to. It expands the tours archives only when the
 * version name changed. ensureLoaded computes all flags lazily under this object's lock.
 */
package com.welnetra.mobile.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;

import java.io.IOException;

public class AssetsManager {

	private Context context;
	private boolean loaded = false;

	public AssetsManager(Context context) {
		this.context = context;
	}

	private String lastVersion = "0.0.0";
	private String thisVersion = "0.0.0";

	private int lastVersionCode = 0;
	private int thisVersionCode = 0;

	private boolean isFirstLaunchEver;
	private boolean isFirstLaunchOfThisVersion;
	private boolean isFirstLaunchOfMajorVersion;
	private boolean isFirstLaunchOfThisVersionCode;
	
	/**
	 * True only for an update where the installed version name equals the argument exactly and
	 * this is its first launch. For example, saved "2.3", installed "2.4" and argument "2.4" gives
	 * true, but argument "2.4.1" gives false.
	 */
	public boolean isUpdateAndFirstLaunchOfVersion(String majorDotMinorVersion) {
		ensureLoaded();
		
		// "0.0.0" is the default ensureLoaded reads when no name was saved, so a fresh install is
		// never counted as an update.
		if (lastVersion .equals("0.0.0")) {
			return false;
		} else if (!thisVersion .equals(majorDotMinorVersion)) {
			return false;
		}
		
		if (!isFirstLaunchOfThisVersion()) {
			return false;
		}
		
		return true;
	}
	
	public boolean isFirstLaunchEver() {
		ensureLoaded();
		return isFirstLaunchEver;
	}

	public boolean isFirstLaunchOfThisVersion() {
		ensureLoaded();		
		return isFirstLaunchOfThisVersion;
	}
	
	public boolean isFirstLaunchOfMajorVersion() {
		ensureLoaded();
		return isFirstLaunchOfMajorVersion;
	}
	
	/**
	 * Does not go through ensureLoaded; it reads the package info directly on every call.
	 */
	public long getMajorVersion() {
		return getMajorVersion(getCurrentVersionName());
	}	
	
	public boolean isFirstLaunchOfThisVersionCode() {
		ensureLoaded();		
		return isFirstLaunchOfThisVersionCode;
	}
	
	private void ensureLoaded() {
		
		// The flags are computed once and the current version is saved straight away. Later calls
		// in this process keep seeing the computed flags, while the next process sees no change.
		synchronized (this) {
			if (loaded) {
				return;
			}
			
			// Set before the work so any later call, including the nested one from
			// deleteVersionRecord, returns at once.
			loaded = true;

			thisVersionCode = getCurrentVersionCode();
			lastVersionCode = UserDefaults.getInstance().getInt("versionCodeInstalled", 0);
			// Any difference counts, including a downgrade or a first install, where the saved
			// default is 0.
			isFirstLaunchOfThisVersionCode = (thisVersionCode != lastVersionCode);	
			UserDefaults.getInstance().setInt("versionCodeInstalled", thisVersionCode);
			
			thisVersion = getCurrentVersionName();
			lastVersion = UserDefaults.getInstance().getString("versionNameInstalled", "0.0.0");
			// First launch ever only when no name was saved and the default "0.0.0" came back.
			isFirstLaunchEver = lastVersion.equalsIgnoreCase("0.0.0");
			isFirstLaunchOfThisVersion = !thisVersion.equalsIgnoreCase(lastVersion);
			// Compares only the leading number: "3.1" against "2.9" gives 3 versus 2, so true. On
			// a first install the saved value "0.0.0" gives 0.
			isFirstLaunchOfMajorVersion = (getMajorVersion(thisVersion) != getMajorVersion(lastVersion));
			
			// Written only after the comparisons, so they use the previous launch's value.
			UserDefaults.getInstance().setString("versionNameInstalled", thisVersion);
		}
	}

	/**
	 * Clears both saved keys and recomputes, so the flags then read like a fresh install. Java
	 * monitors are reentrant, so the nested synchronized block in ensureLoaded does not block.
	 */
	private void deleteVersionRecord() {
		synchronized (this)	{
			loaded = false;
			UserDefaults.getInstance().deleteKey("versionNameInstalled");
			UserDefaults.getInstance().deleteKey("versionCodeInstalled");
			ensureLoaded();
		}
	}
	
	/**
	 * Parses the text before the first dot as a long, so "4.10.2" gives 4; a non-numeric leading
	 * part makes Long.parseLong throw NumberFormatException.
	 */
	private long getMajorVersion(String version) {
		String[] components = version.split("\\.");
		return components.length > 0 ? Long.parseLong(components[0]) : 0;
	}
	
	/**
	 * Falls back to "0.0.0", the same value used for "never saved".
	 */
	private String getCurrentVersionName() {
		String version;
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "0.0.0";
		}
		
		return version;
	}
	
	/**
	 * Returns 0 when the lookup fails, the same as the saved default.
	 */
	private int getCurrentVersionCode() {
		int versionCode = 0;
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return versionCode;
	}	
	
	/**
	 * Wraps reallyCopyAssets so it can be handed to TaskUtils.runTaskInBackground.
	 */
	private class ReallyCopyAssetsTask implements TaskUtils.ITask {

		boolean alwaysCopyConfigAndExtras;
		
		ReallyCopyAssetsTask(boolean alwaysCopyConfigAndExtras) {
			this.alwaysCopyConfigAndExtras = alwaysCopyConfigAndExtras;
		}
		
		@Override
		public void run() {
			reallyCopyAssets(alwaysCopyConfigAndExtras);
		}
	}
	
	/**
	 * forceUpgrade always wipes; includingUpgrade wipes only on the first launch ever;
	 * upgradeOnMajorVersion wipes only when the major version changed. task is passed to
	 * runTaskInBackground together with the copy task.
	 */
	public void copyAssetsInBackground(boolean includingUpgrade, boolean alwaysCopyConfigAndExtras, boolean forceUpgrade, boolean upgradeOnMajorVersion, final TaskUtils.ITask task) {

		// Forces ensureLoaded on the calling thread before the flags are read or the record is
		// reset.
		isFirstLaunchOfThisVersion();
		
		if (forceUpgrade || (includingUpgrade && isFirstLaunchEver()) || (upgradeOnMajorVersion && isFirstLaunchOfMajorVersion())) {
			// After the reset, isFirstLaunchOfThisVersion reads true unless the current name is
			// "0.0.0", so the background copy also expands the tours archives.
			deleteVersionRecord();
			
			// An IOException from any delete skips the deletes after it in this block.
			try {
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "tours");
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "tours_images");
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "extras");
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "logs");
			} catch (IOException e) {}
		}
	

		TaskUtils.runTaskInBackground(new ReallyCopyAssetsTask(alwaysCopyConfigAndExtras), task);
	}
	

	
	/**
	 * Same version name: copies config and extras only when the version code changed or
	 * alwaysCopyConfigAndExtras is set, then stops. New version name: copies config and extras and
	 * also expands both tours archives.
	 */
	private void reallyCopyAssets(boolean alwaysCopyConfigAndExtras) {

		try {
			if (!isFirstLaunchOfThisVersion()) {
				if (isFirstLaunchOfThisVersionCode() || alwaysCopyConfigAndExtras) {
					copyConfigAndExtras();
				}	
				return;
			} else {
				copyConfigAndExtras();
			}
		} catch (IOException e) {
			LogUtils.log("Error during copyAssets");  
			return;
		}
		
		AssetManager assetManager = context.getAssets();

		// Each archive has its own try block, so a failure on one still lets the other expand.
		try {
			FileUtils.expandIntoDirectory(assetManager, "data/tours.zip", "", false);
		} catch (IOException e) {
			LogUtils.log("Error expanding data/tours.zip: " + e);
		}
		
		try {
			FileUtils.expandIntoDirectory(assetManager, "data/tours_images.zip", "", false);
		} catch (IOException e) {
			LogUtils.log("Error expanding data/tours_images.zip: " + e);
		}
	}
	
	/**
	 * Deletes extras and logs first so their archives expand into empty directories. Each step
	 * catches its own error, so one failure does not stop the rest.
	 */
	private void copyConfigAndExtras() throws IOException {
		AssetManager assetManager = context.getAssets();
	
		try {
			FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "extras");
		} catch (IOException e) {}		
		
		try {
			FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "logs");
		} catch (IOException e) {}		
		
		try {
			FileUtils.copyXmlFilesFromAssets(assetManager, "data");
		} catch (IOException e) {
			LogUtils.log("Error copying config files: " + e);
		}
		
		try {
			FileUtils.expandIntoDirectory(assetManager, "data/extras.zip", "", true);
		} catch (IOException e) {
			LogUtils.log("Error expanding data/extras.zip: " + e);
		}
		
		try {
			FileUtils.expandIntoDirectory(assetManager, "data/logs.zip", "", true);
		} catch (IOException e) {
			LogUtils.log("Error expanding data/logs.zip: " + e);
		}
	}
}
