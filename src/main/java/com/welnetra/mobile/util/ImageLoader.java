/*
 * Loads an image from a URL on a background task and reports the result as an event on the main
 * thread. The static loadImage builds a one-off loader, stores the caller's data, registers one
 * listener for both Loaded and Error, and starts LoadTask in the given task group. LoadTask
 * decodes the stream into a bitmap, stores a BitmapDrawable in drawable and dispatches an
 * ImageLoaderEvent carrying data and the drawable. Every failure dispatches Error with a null
 * drawable.
 */
package com.welnetra.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader extends EventDispatcher {

	//================================
	// CONSTANTS
	//================================
	public static String Loaded = "ImageLoader_Loaded";
	public static String Error = "ImageLoader_Error";	

	//================================
	// PUBLIC MEMBERS
	//================================
	public Drawable drawable;
	/**
	 * Passed back unchanged in every event so the listener can tell which request finished.
	 */
	public Object data;
	public String taskGroup = "images";

	//================================
	// CONSTRUCTOR
	//================================
	public ImageLoader () {
		super();
	}
	
	public static void loadImage(String url, Object data, IEventListener listener) {
		loadImage(url, data, listener, null);
	}

	/**
	 * A null taskGroup keeps the default group. The same listener receives both event types and
	 * must check the type.
	 */
	public static void loadImage(String url, Object data, IEventListener listener, String taskGroup) {
		ImageLoader imageLoader = new ImageLoader();
		if (taskGroup != null) 
			imageLoader.taskGroup = taskGroup;
		imageLoader.data = data;
		imageLoader.addEventListener(Loaded, listener);
		imageLoader.addEventListener(Error, listener);
		imageLoader.loadImage(url);		
	}
	
	public void loadImage(String url) {
		loadImage(url, this.taskGroup);
	}

	public void loadImage(String url, String taskGroup) {
		TaskUtils.runTaskInBackground(new LoadTask(url), taskGroup);
	}
	
	private class LoadTask implements TaskUtils.ITask {
		String url;
		LoadTask(String url) {
			this.url = url;
		}
		
		public void run() {
			InputStream inputStream = null;
			try {
				// Content that is not a stream raises ClassCastException, which the general catch
				// turns into Error.
				inputStream = (InputStream) new URL(this.url).getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// decodeStream returns null for data it cannot decode, and that case is also
				// reported as Error.
				if (bitmap != null) {
					int height = bitmap.getHeight();
					int width = bitmap.getWidth();
					drawable = new BitmapDrawable(bitmap);
					// Bounds match the bitmap's pixel size.
					drawable.setBounds(0, 0, width, height);
					dispatchEventOnMainThread(new ImageLoaderEvent(Loaded, data, drawable));					
				} else {
					dispatchEventOnMainThread(new ImageLoaderEvent(Error, data, null));					
				}
			} catch (MalformedURLException e) {
				dispatchEventOnMainThread(new ImageLoaderEvent(Error, data, null));					
			} catch (IOException e) {
				dispatchEventOnMainThread(new ImageLoaderEvent(Error, data, null));
			} catch (Exception e) {
				dispatchEventOnMainThread(new ImageLoaderEvent(Error, data, null));
			} finally {
				// The stream is closed on every path, and a failing close is ignored.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception i) {
					}
				}
			}								
		}			
	}

	public class ImageLoaderEvent extends Event {
		public Drawable drawable;
		public ImageLoaderEvent (String type, Object data, Drawable drawable) {
			super(type, data);
			this.drawable = drawable;
		}		
	}			
}
