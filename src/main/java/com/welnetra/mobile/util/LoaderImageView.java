package com.welnetra.mobile.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welnetra.mobile.library.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An ImageView component that loads an image in a background task.
 *
 */
public class LoaderImageView extends LinearLayout {

	//======================================
	// CONSTANTS
	//======================================
	public static String LoaderImageView_Loaded = "LoaderImageView_Loaded";
	
	//======================================
	// PRIVATE MEMBERS
	//======================================
	private Drawable mDrawable;
	/**
	 * mDrawable is written by the background LoadTask and read on the main thread by SetImageTask.
	 */
	private ProgressBar mSpinner;
	private ImageView mImage;
	private Context mContext;
	private TaskUtils.ITask mLoadedTask;
	private String mLoadingURL;

	//======================================
	// PUBLIC MEMBERS
	//======================================
	public boolean showSpinner = true;
	public String taskGroup = "images";
	public boolean clearBackgroundColorOnLoad = false;
	
	//================================
	// CONSTRUCTOR
	//================================
	/**
	 * Creates a LoaderImageView from within a layout.
     */
	public LoaderImageView(Context context, AttributeSet attrs) {		
		super(context, attrs);
		// The "image" attribute is read with no namespace. An empty value is ignored by
		// instantiate.
		String src = attrs.getAttributeValue(null, "image");
		if (src != null) {
			this.instantiate(context, src);
		} else {			
			this.instantiate(context, null);
		}			
	}

	/**
	 * Creates a LoaderImageView from code.
     */
	public LoaderImageView(Context context, String url) {		
		super(context);
		this.instantiate(context, url);
	}
	
	/** 
	 * Internal instantiation method for LoaderImageView.
	 */
	private void instantiate(Context context, String url) {
		mContext = context;
		
		// build our image view
		mImage = new ImageView(mContext);
		mImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// build our progress bar
		mSpinner = new ProgressBar(mContext);
		// Tints the indeterminate spinner with the app's spinner colour.
		mSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.spinnerColor), PorterDuff.Mode.SRC_IN);
		LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnerLayoutParams.gravity = Gravity.CENTER;
		spinnerLayoutParams.weight = 1;
		mSpinner.setLayoutParams(spinnerLayoutParams);
		mSpinner.setIndeterminate(true);
		mSpinner.setVisibility(GONE);
		
		// The spinner is added before the image. Only one of the two is normally visible.
		this.addView(mSpinner);
		this.addView(mImage);
		
		if (url != null && url.length() > 0)
			setImageURL(url);
	}
	
	/** 
	 * Set an image's URL.
	 */
	public void setImageURL(String url) {
		setImageURL(url, null);
	}
	
	/** 
	 * Set an image's URL, and provide a task to run after the
	 * image loads.
	 */
	public void setImageURL(String url, TaskUtils.ITask loadedTask) {
		
		// Setting the same URL again, compared exactly, is ignored even if the earlier load
		// has finished or failed.
		if (mLoadingURL != null && url != null && mLoadingURL.equals(url))
			return;							
		
		// A null or empty URL hides both the spinner and the image.
		mDrawable = null;
		
		// set the url to grab the image
		if (url != null && url.length() > 0) {
			mLoadingURL = url;
			mLoadedTask = loadedTask;
			mSpinner.setVisibility(showSpinner ? VISIBLE : GONE);
			mImage.setVisibility(GONE);
			TaskUtils.runTaskInBackground(new LoadTask(url), this.taskGroup);
		} else {
			mSpinner.setVisibility(GONE);
			mImage.setVisibility(GONE);
		}							
	}

	/**
	 * Set a list of images to try loading, in order.
	 */
	public void setImageURLs(String[] urls) {
		setImageURLs(urls, null, 0);
	}

	/**
	 * Set a list of images to try loading, and show placeholderImageId while we load them.
	 *
	 * @param placeholderImageId - resourceID for a placeholder
	 */
	public void setImageURLs(String[] urls, int placeholderImageId) {
		setImageURLs(urls, null, placeholderImageId);
	}

	/**
	 * Set a list of images to try loading, running loadedTask when ready.
	 *
	 * @param loadedTask - task to run when ready
	 */
	public void setImageURLs(String[] urls, TaskUtils.ITask loadedTask) {
		setImageURLs(urls, loadedTask, 0);
	}

	/**
	 * Set a list of images to try loading, showing placeholderImageId during the load, and running loadedTask on completion.
	 *
	 * @param loadedTask - task to run when ready
	 * @param placeholderImageId - resourceID for a placeholder
	 */
	public void setImageURLs(String[] urls, TaskUtils.ITask loadedTask, int placeholderImageId) {
		// mLoadingURL is not checked here, and is cleared, so URL lists bypass the same-URL check
		// in setImageURL and a later single URL loads again.
		mLoadingURL = null;
		mDrawable = null;

		if (urls != null && urls.length > 0) {
			mSpinner.setVisibility(showSpinner ? VISIBLE : GONE);
			// Only a positive resource ID is used as a placeholder; 0 means none.
			if (placeholderImageId > 0)
			{
				mImage.setImageResource(placeholderImageId);
				mImage.setVisibility(VISIBLE);
			}
			else
				mImage.setVisibility(GONE);
			mLoadedTask = loadedTask;
			TaskUtils.runTaskInBackground(new LoadTask(urls), this.taskGroup);
		} else {
			mSpinner.setVisibility(GONE);
			mImage.setVisibility(GONE);
		}
	}

	/** 
	 * Set the image to a local drawable.
	 */
	public void setImageDrawable(Drawable drawable) {
		// A null drawable hides the image. The spinner is always hidden.
		mDrawable = drawable;
		mImage.setImageDrawable(mDrawable);
		mImage.setVisibility(mDrawable != null ? VISIBLE : GONE);
		mSpinner.setVisibility(GONE);		
		if (clearBackgroundColorOnLoad)
			setBackgroundColor(0x00000000);
	}
	
	/**
	 * Create a drawable from the image at the url provided. 
	 * Returns null if the image can't be decoded.
	 */
	private static Drawable getDrawableFromUrl(String urlname) throws MalformedURLException, IOException {
		URL url = new URL(urlname);
		InputStream is = (InputStream)url.getContent();
		try {
			return Drawable.createFromStream(is, "name");
		} finally {
			is.close();
		}
	}	
	
	/** 
	 * The task to load an image.
	 */
	private class LoadTask implements TaskUtils.ITask {
		String[] imageUrls;
		
		LoadTask(String url) {
			this.imageUrls = new String[] { url };
		}
		
		LoadTask(String[] urls) {
			this.imageUrls = urls;
		}
		
		/** 
		 * Try each of the URLs in order until one of them loads.
		 */
		public void run() {
			// URLs are tried in order and the first that decodes wins. If none loads, nothing is
			// posted and the view stays in its loading state.
			for (int i = 0; i < imageUrls.length; i++) {				
				try {
					String urlname = imageUrls[i];
					mDrawable = getDrawableFromUrl(urlname);
					// try HTTPS url if HTTP url failed
					if (mDrawable == null && imageUrls.length == 1 && urlname.startsWith("http://")) {
						String httpsUrl = urlname.replace("http://", "https://");
						mDrawable = getDrawableFromUrl(httpsUrl);
					}
					if (mDrawable != null) {
						TaskUtils.runTaskInMainThread(new SetImageTask());
						return;
					}
				} catch (MalformedURLException e) {
				} catch (IOException e) {			
				}			    
			}			
		}		
	}
	
	/**
	 * Runs on the main thread. It shows the loaded drawable, then runs the caller's loadedTask.
	 */
	private class SetImageTask implements TaskUtils.ITask {
		public void run() {
			mImage.setImageDrawable(mDrawable);
			mImage.setVisibility(VISIBLE);
			mSpinner.setVisibility(GONE);
			if (clearBackgroundColorOnLoad)
				setBackgroundColor(0x00000000);
			if (mLoadedTask != null) 
				mLoadedTask.run();
		}				
	}

}
