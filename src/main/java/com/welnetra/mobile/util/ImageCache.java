package com.welnetra.mobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Image files fetched from a remote directory and kept in memory and under the app's cache
 * directory. A lookup returns the image at once when it has one (or null) and fetches it in the
 * background when it is missing or older than the server timestamp; the delegate, and for
 * requests that ask for it the Loaded event, then get the new image on the main thread.
 *
 * The static lookups (cachedImage) use sRemoteDirectory and sLocalDirectory; the bundled copies
 * expanded from the app's assets are read from PLATFORM_DOCUMENTS + sLocalDirectory. Instances
 * use their own remoteDirectory and localDirectory. Downloads go to
 * getCacheDir()/<local directory>/<sub directory>/<file>, each with a "<file>.ts" file that
 * holds the server timestamp the download was made under.
 */
public class ImageCache extends EventDispatcher {

	public static final String Loaded = "ImageCache_Loaded";

	public static boolean sDebug = false;

	public static Context context;
	public static String sLocalDirectory;
	public static String sRemoteDirectory;

	private static long serverTimestamp;

	public String localDirectory = "images";
	public String remoteDirectory;
	/**
	 * When true, images named "...@2x..." are drawn at half their pixel size per density step,
	 * like bundled xhdpi images.
	 */
	public boolean resizeImages;

	private static final String threadGroup = "ImageCache";
	private static final HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	private static final HashMap<String, ArrayList<Request>> pendingRequests = new HashMap<String, ArrayList<Request>>();
	// Server timestamps: what each download was made under, and when each failed one was tried.
	private static final HashMap<String, Long> downloadTimestamps = new HashMap<String, Long>();
	private static final HashMap<String, Long> failedTimestamps = new HashMap<String, Long>();

	public ImageCache() {
		super();
	}

	//================================
	// Server timestamp
	//================================

	public static long getServerTimestamp() {
		return serverTimestamp;
	}

	/**
	 * Images downloaded under an older timestamp (and bundled images) are fetched again the next
	 * time they are looked up on the server. 0 means no timestamp.
	 */
	public static void setServerTimestamp(long timestamp) {
		serverTimestamp = timestamp;
	}

	//================================
	// Lookups
	//================================

	/**
	 * fileName in subDirectory of sRemoteDirectory. With lookOnServer false nothing is downloaded.
	 * isRetina marks an @2x image.
	 */
	public static Drawable cachedImage(String fileName, String subDirectory, boolean lookOnServer, boolean isRetina,
									   ImageCacheDelegate delegate) {
		String localPath = joinPath(joinPath(sLocalDirectory, subDirectory), fileName);
		Request request = new Request();
		request.fileName = fileName;
		request.subDirectory = subDirectory;
		request.cachePath = joinPath(cacheRoot(), localPath);
		request.bundledPath = NetUtils.PLATFORM_DOCUMENTS + localPath;
		request.remoteURL = (sRemoteDirectory != null) ? joinPath(sRemoteDirectory, joinPath(subDirectory, fileName)) : null;
		request.retina = isRetina;
		request.lookOnServer = lookOnServer;
		request.checkForUpdate = true;
		request.delegate = delegate;
		return lookUp(request, false, null);
	}

	/**
	 * @param checkBundle       also look for a bundled copy under PLATFORM_BUNDLE + localDirectory
	 * @param isRetina          treat as an @2x image whatever its name
	 * @param lookOnServer      download the image when there is no copy
	 * @param checkForUpdate    download it again when the copy is older than the server timestamp
	 * @param dispatchLoaded    dispatch Loaded (with data) when a download arrives
	 * @param data              returned as ImageCacheEvent.data
	 * @param remoteURL         the URL to fetch; null builds remoteDirectory/subDirectory/fileName
	 * @param placeholder       returned while there is no copy
	 * @param loadCachedInBackground read a copy that is not in memory on a background thread and
	 *                          hand it to the delegate, returning null now
	 */
	public Drawable cachedFile(String fileName, String subDirectory, boolean checkBundle, boolean isRetina, boolean lookOnServer,
							   boolean checkForUpdate, boolean dispatchLoaded, Object data, String remoteURL, Drawable placeholder,
							   ImageCacheDelegate delegate, boolean loadCachedInBackground) {
		String localPath = joinPath(joinPath(localDirectory, subDirectory), fileName);
		Request request = new Request();
		request.owner = this;
		request.fileName = fileName;
		request.subDirectory = subDirectory;
		request.cachePath = joinPath(cacheRoot(), localPath);
		request.bundledPath = checkBundle ? NetUtils.PLATFORM_BUNDLE + localPath : null;
		if (remoteURL != null) {
			request.remoteURL = remoteURL;
		} else if (remoteDirectory != null) {
			request.remoteURL = joinPath(remoteDirectory, joinPath(subDirectory, fileName));
		}
		request.retina = isRetina || (resizeImages && fileName.contains("@2x"));
		request.lookOnServer = lookOnServer;
		request.checkForUpdate = checkForUpdate;
		request.dispatchLoaded = dispatchLoaded;
		request.data = data;
		request.delegate = delegate;
		return lookUp(request, loadCachedInBackground, placeholder);
	}

	/**
	 * The cached image now (or null); a download that arrives later is dispatched as Loaded with
	 * data.
	 */
	public Drawable cachedFileWithData(String fileName, String subDirectory, Object data) {
		return cachedFile(fileName, subDirectory, false, false, true, true, true, data, null, null, null, false);
	}

	//================================
	// Private
	//================================

	private static class Request {
		ImageCache owner;
		String fileName;
		String subDirectory;
		String cachePath;
		String bundledPath;
		String remoteURL;
		boolean retina;
		boolean lookOnServer;
		boolean checkForUpdate;
		boolean dispatchLoaded;
		Object data;
		ImageCacheDelegate delegate;
	}

	private static Drawable lookUp(final Request request, boolean loadCachedInBackground, Drawable placeholder) {
		Bitmap bitmap;
		synchronized (memoryCache) {
			bitmap = memoryCache.get(request.cachePath);
		}
		final String copyPath = (bitmap != null) ? request.cachePath : existingCopyPath(request);

		if (bitmap == null && copyPath != null) {
			if (loadCachedInBackground) {
				TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
					public void run() {
						Bitmap copy = decodeFile(copyPath, request.retina);
						if (copy != null) {
							remember(request.cachePath, copy);
							deliver(request, copy);
						}
					}
				}, threadGroup);
			} else {
				bitmap = decodeFile(copyPath, request.retina);
				if (bitmap != null) {
					remember(request.cachePath, bitmap);
				}
			}
		}

		boolean haveCopy = (copyPath != null);
		if (request.lookOnServer && (!haveCopy || (request.checkForUpdate && isStale(request, copyPath)))
				&& !failedBefore(request.cachePath)) {
			download(request, haveCopy);
		}

		return (bitmap != null) ? makeDrawable(bitmap) : placeholder;
	}

	/**
	 * The downloaded copy, else the bundled one, else null.
	 */
	private static String existingCopyPath(Request request) {
		if (FileUtils.fileExistsAtPath(request.cachePath)) {
			return request.cachePath;
		}
		if (request.bundledPath != null && FileUtils.fileExistsAtPath(request.bundledPath)) {
			return request.bundledPath;
		}
		return null;
	}

	private static boolean isStale(Request request, String copyPath) {
		if (serverTimestamp <= 0) {
			return false;
		}
		if (!copyPath.equals(request.cachePath)) {
			return true;
		}
		return downloadTimestamp(request.cachePath) < serverTimestamp;
	}

	private static long downloadTimestamp(String cachePath) {
		synchronized (downloadTimestamps) {
			Long timestamp = downloadTimestamps.get(cachePath);
			if (timestamp == null) {
				try {
					timestamp = StringUtils.parseLong(FileUtils.slurpFile(cachePath + ".ts"), 0);
				} catch (Exception e) {
					timestamp = 0L;
				}
				downloadTimestamps.put(cachePath, timestamp);
			}
			return timestamp;
		}
	}

	/**
	 * A download that failed is not tried again until the server timestamp changes.
	 */
	private static boolean failedBefore(String cachePath) {
		synchronized (failedTimestamps) {
			Long timestamp = failedTimestamps.get(cachePath);
			return timestamp != null && timestamp == serverTimestamp;
		}
	}

	/**
	 * The primary URL is tried first unless the delegate wants the backup only. The backup URL is
	 * asked for on this thread; refreshing tells the delegate whether a copy exists already.
	 */
	private static void download(Request request, boolean refreshing) {
		final ArrayList<String> urls = new ArrayList<String>();
		if (request.remoteURL != null && (request.delegate == null || !request.delegate.useBackupUrlOnly())) {
			urls.add(request.remoteURL);
		}
		if (request.delegate != null) {
			String backupURL = request.delegate.backupUrlForName(request.fileName, request.subDirectory, refreshing);
			if (backupURL != null) {
				urls.add(backupURL);
			}
		}
		if (urls.isEmpty()) {
			return;
		}

		synchronized (pendingRequests) {
			ArrayList<Request> waiting = pendingRequests.get(request.cachePath);
			if (waiting != null) {
				// already being fetched; this request gets the same result
				waiting.add(request);
				return;
			}
			waiting = new ArrayList<Request>();
			waiting.add(request);
			pendingRequests.put(request.cachePath, waiting);
		}

		final Request first = request;
		final boolean hadCopy = refreshing;
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			public void run() {
				Bitmap bitmap = null;
				for (String url : urls) {
					bitmap = fetch(url, first);
					if (bitmap != null) {
						break;
					}
				}
				finish(first.cachePath, bitmap, hadCopy);
			}
		}, threadGroup);
	}

	/**
	 * Downloads to a temp file and moves it over the cached copy only when it decodes as an image.
	 */
	private static Bitmap fetch(String url, Request request) {
		String tempPath = request.cachePath + "." + (int) (Math.random() * 1000);
		try {
			if (sDebug) LogUtils.log("ImageCache.fetch " + url);
			if (!FileUtils.copyFileFromURL(url, tempPath)) {
				return null;
			}
			Bitmap bitmap = decodeFile(tempPath, request.retina);
			if (bitmap == null) {
				return null;
			}
			if (!FileUtils.moveFile(tempPath, request.cachePath)) {
				return null;
			}
			FileUtils.writeToDisk(Long.toString(serverTimestamp), request.cachePath + ".ts");
			synchronized (downloadTimestamps) {
				downloadTimestamps.put(request.cachePath, serverTimestamp);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			FileUtils.deleteFileAtPath(tempPath);
		}
	}

	private static void finish(final String cachePath, final Bitmap bitmap, final boolean hadCopy) {
		if (bitmap != null) {
			remember(cachePath, bitmap);
		} else {
			synchronized (failedTimestamps) {
				failedTimestamps.put(cachePath, serverTimestamp);
			}
		}
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			public void run() {
				ArrayList<Request> waiting;
				synchronized (pendingRequests) {
					waiting = pendingRequests.remove(cachePath);
				}
				if (waiting == null) {
					return;
				}
				for (Request request : waiting) {
					if (bitmap != null) {
						notifyRequest(request, bitmap);
					} else if (!hadCopy && request.delegate != null) {
						// A failed refresh keeps the old copy, so only a missing image is reported.
						request.delegate.imageCacheUpdateFailed();
					}
				}
			}
		});
	}

	private static void deliver(final Request request, final Bitmap bitmap) {
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			public void run() {
				notifyRequest(request, bitmap);
			}
		});
	}

	/**
	 * Main thread only. Each receiver gets its own drawable.
	 */
	private static void notifyRequest(Request request, Bitmap bitmap) {
		if (request.delegate != null) {
			request.delegate.imageCacheUpdated(makeDrawable(bitmap));
		}
		if (request.owner != null && request.dispatchLoaded) {
			request.owner.dispatchEvent(request.owner.new ImageCacheEvent(Loaded, request.data, makeDrawable(bitmap)));
		}
	}

	private static void remember(String cachePath, Bitmap bitmap) {
		synchronized (memoryCache) {
			memoryCache.put(cachePath, bitmap);
		}
	}

	/**
	 * An @2x bitmap is marked xhdpi, so its drawable is scaled to the screen's density.
	 */
	private static Bitmap decodeFile(String path, boolean retina) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null && retina) {
			bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
		}
		return bitmap;
	}

	private static Drawable makeDrawable(Bitmap bitmap) {
		Resources resources = (context != null) ? context.getResources() : null;
		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	private static String cacheRoot() {
		if (context != null) {
			return context.getCacheDir().getAbsolutePath();
		}
		return NetUtils.PLATFORM_DOCUMENTS + "cache";
	}

	/**
	 * Joins with one '/'; a null or empty part is left out.
	 */
	private static String joinPath(String a, String b) {
		if (a == null || a.length() == 0) {
			return (b != null) ? b : "";
		}
		if (b == null || b.length() == 0) {
			return a;
		}
		if (a.endsWith("/")) {
			a = a.substring(0, a.length() - 1);
		}
		if (b.startsWith("/")) {
			b = b.substring(1);
		}
		return a + "/" + b;
	}

	//================================
	// Nested types
	//================================

	public interface ImageCacheDelegate {
		void imageCacheUpdated(Drawable drawable);

		void imageCacheUpdateFailed();

		/**
		 * A second URL for the image, or null. refreshing is true when a copy exists and only a
		 * newer one is looked for, false when the image is missing.
		 */
		String backupUrlForName(String name, String subDirectory, boolean refreshing);

		/**
		 * When true, the primary URL is not tried.
		 */
		boolean useBackupUrlOnly();
	}

	public class ImageCacheEvent extends Event {
		public Drawable drawable;

		public ImageCacheEvent(String type, Object data, Drawable drawable) {
			super(type, data);
			this.drawable = drawable;
		}
	}
}
