/*
 * An ImageView that loads its picture from one URL, or from the first working URL in a list, on a
 * TaskUtils background group. It can keep decoded Drawables in a static cache shared by all views
 * with the same cacheName. Each request stamps the view with a new Date in `mSetUrlDate`. The
 * loader and the main-thread setter compare their own stamp to it by identity and drop their
 * result once a newer request has replaced it. As a result only the latest request's image is
 * applied, and `mLoadedTask` runs only after a successful apply.
 */
package com.welnetra.mobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welnetra.mobile.library.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("AppCompatCustomView")
public class URLImageView extends ImageView
{
	/**
	 * All views that use the same group share one worker thread and load one image at a time. A
	 * null or empty value sends loads to the shared group instead.
	 */
	public String taskGroup = "images";
	private TaskUtils.ITask mLoadedTask;
	private Date mSetUrlDate;
	private String mLoadingURL;
	/**
	 * Outer key is cacheName, inner key is the URL. Entries are only ever added here.
	 */
	private static HashMap<String, HashMap<String, Drawable>> caches = new HashMap<String, HashMap<String, Drawable>>();
	public String cacheName;

	public boolean clearBackgroundOnLoad = false;

	public URLImageView(Context context) 
	{
		super(context);

		initialize(context, null);
	}

	public URLImageView(Context context, String url)
	{
		super(context);

		initialize(context, null);

		if ( url != null ) this.setImageURL(url);
	}

    /**
     * `attrs` must be non-null here. The "image" attribute is read with no namespace.
     */
    public URLImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialize(context, attrs);

        String url = attrs.getAttributeValue(null, "image");

        if ( url != null ) this.setImageURL(url);
    }
    
    /**
     * Reads cacheName and clearBackgroundOnLoad from the styled attributes. recycle runs in
     * finally, so the TypedArray is released even if a read throws.
     */
    private void initialize(Context context, AttributeSet attrs)
	{
		if ( attrs != null )
		{
		    TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.URLImageView, 0, 0);

		    try
		    {
				cacheName = arr.getString(R.styleable.URLImageView_cacheName);
				clearBackgroundOnLoad = arr.getBoolean(R.styleable.URLImageView_clearBackgroundOnLoad, false);
		    }
		    finally
		    {
				arr.recycle();
		    }
		}
	}
    
    public void setImageURL(String imageUrl)
	{
    	this.setImageURL(imageUrl, null);
	}

	public void setImageURL(String imageUrl, TaskUtils.ITask loadedTask)
	{
		this.setImageURL(imageUrl, loadedTask, null);
	}

	public void setImageURL(String imageUrl, TaskUtils.ITask loadedTask, Drawable imageIfPossible)
	{
		// A repeat of the current URL, compared exactly, is ignored. It neither
		// restarts the load nor replaces `loadedTask`. `mLoadingURL` is only cleared by a URL list
		// request, so this applies even after the load has finished.
		if(mLoadingURL != null && imageUrl != null && mLoadingURL.equals(imageUrl)) return;

		// A fresh Date object makes any in-flight task stale, even one stamped in the same
		// millisecond, because the stamps are compared by reference.
		mSetUrlDate = new Date();
		mLoadingURL = imageUrl;
		
		// Passing a null placeholder clears the previous image right away. A non-null placeholder
		// also makes the background transparent.
		this.setImageDrawable(imageIfPossible);
        if(imageIfPossible != null)
            this.setBackgroundColor(0);
 
		// For a null or empty URL nothing loads and `loadedTask` is not stored, but the new stamp
		// still discards any pending load.
		if(imageUrl != null && imageUrl.length() > 0)
		{
            mLoadedTask = loadedTask;
			TaskUtils.runTaskInBackground(new LoadTask(imageUrl, mSetUrlDate), taskGroup);		
		}		
	}

	public void setImageURLs(String[] imageUrls)
	{
		this.setImageURLs(imageUrls, null, null);
	}


	public void setImageURLs(String[] imageUrls, Drawable imageIfPossible)
	{
		this.setImageURLs(imageUrls, null, imageIfPossible);
	}

    public void setImageURLs(String[] imageUrls, TaskUtils.ITask loadedTask)
    {
        this.setImageURLs(imageUrls, loadedTask, null);
    }

	/**
	 * There is no same-URL check here, and `mLoadingURL` is cleared.
	 */
	public void setImageURLs(String[] imageUrls, TaskUtils.ITask loadedTask, Drawable imageIfPossible)
	{
		mSetUrlDate = new Date();
		mLoadingURL = null;

		this.setImageDrawable(imageIfPossible);

		if(imageUrls != null && imageUrls.length > 0)
		{
            mLoadedTask = loadedTask;
			TaskUtils.runTaskInBackground(new LoadTask(imageUrls, mSetUrlDate), taskGroup);
		}
	}

	/**
	 * Assumes getContent returns a stream. createFromStream returns null for data it cannot
	 * decode, which lets the caller move on to the next URL.
	 */
	private static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException
	{
		Drawable d = null;
		InputStream is = null;

		URL urlObj = new URL(url);

		try
		{
			is = (InputStream) urlObj.getContent();
			d = Drawable.createFromStream(is, "name");
		}
		finally
		{
			if(is != null)
			{
				try { is.close(); } catch(IOException e) {}
			}
		}

		return d;
	}

	private class LoadTask implements TaskUtils.ITask
	{
		Date dateOfThisRequest;
		String[] imageUrls;

		LoadTask(String imageUrl, Date dateOfThisRequest)
		{
			this.imageUrls = new String[]{imageUrl};
			this.dateOfThisRequest = dateOfThisRequest;
		}

		LoadTask(String[] imageUrls, Date dateOfThisRequest)
		{
			this.imageUrls = imageUrls;
			this.dateOfThisRequest = dateOfThisRequest;
		}

		/**
		 * For example, with ["a", "b"], if "a" throws an IOException or decodes to null, then "b"
		 * is fetched. If "b" decodes, it is cached, posted and the loop returns.
		 */
		@Override
		public void run()
		{
			// Tries each URL in turn until one yields an image; stops early if a newer request was made
			for(int i = 0; i < imageUrls.length; i++)
			{
				try
				{
					if(dateOfThisRequest != mSetUrlDate) return;

					String imageUrl = imageUrls[i];
					
					Drawable drawable = null;
					HashMap<String, Drawable> cache = null;
					
					if(cacheName != null && cacheName.length() > 0)
					{
						cache = caches.get(cacheName);
						if(cache != null)
							drawable = cache.get(imageUrl);
					}
					
					if(drawable == null)
						drawable = getDrawableFromUrl(imageUrl);
					
					if(drawable != null)
					{
						
						// Checked again because the download can take long enough for a newer
						// request to arrive in the meantime.
						if(dateOfThisRequest != mSetUrlDate) return;
						
						if(cacheName != null && cacheName.length() > 0)
						{
							if(cache == null)
							{
								cache = new HashMap<String, Drawable>();
								caches.put(cacheName, cache);
							}
							
							// The same Drawable instance is then shared by every view that uses
							// this cacheName.
							cache.put(imageUrl, drawable);
						}
						TaskUtils.runTaskInMainThread(
								new SetImageTask(drawable, imageUrl, dateOfThisRequest));
						
						return;
					}
				}
				catch(IOException e)
				{}
			}
		}
	}

	private class SetImageTask implements TaskUtils.ITask
	{
		Drawable mDrawable;
		String mUrl;
		Date mDateOfThisRequest;
		
		public SetImageTask(Drawable drawable, String url, Date dateOfThisRequest)
		{
			this.mDrawable = drawable;
			this.mUrl = url;
			this.mDateOfThisRequest = dateOfThisRequest;
		}

		@Override
		public void run()
		{
			// Checked once more on the main thread, because the view may have been given a new
			// request while this message sat in the queue.
			if(mDateOfThisRequest != mSetUrlDate) return;
			
			URLImageView.this.setImageDrawable(mDrawable);
            if(clearBackgroundOnLoad)
                setBackgroundColor(0);

            if (mLoadedTask != null)
                mLoadedTask.run();
		}
	}
}
