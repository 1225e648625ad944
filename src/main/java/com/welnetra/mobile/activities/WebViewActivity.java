/*
 * Shows a web page or an HTML string in a WebView inside a full-screen activity, with a close
 * button, an optional done-text title and an optional sponsor image. Callers use showWebView,
 * which parks a done listener in a static field and starts the activity. onCreate takes that
 * listener, fills the URL placeholders and loads the page, and onDestroy fires the listener and
 * records when the screen closed. A spinner shows during URL loads until the page finishes or a
 * timer hides it. Link taps stay in the WebView when they point at the same host or at another
 * file URL, and mailto links open an email intent instead.
 */
package com.welnetra.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.net.URL;

/**
 * A simple activity for viewing a website or a piece of HTML.
 * A progress spinner is shown while the page loads.
 */
public class WebViewActivity extends Activity {
	
	public static String CLOSEBUTTONTITLE = "CLOSEBUTTONTITLE";
	public static String HTML = "HTML";
	public static String SHOWSPONSORICON = "SHOWSPONSORICON";
	public static String URL = "URL";

	private static boolean _isActive = false;
	private static long _lastActiveTime = 0;

	/**
	 * Returns true while a WebView screen is open and for 1000 ms after the last one was
	 * destroyed; showWebView sets _isActive before the activity has actually started, and
	 * onDestroy clears it.
	 */
	public static boolean isOrJustWasActive() {
		if (_isActive) {
			return true;
		}
		if ((System.currentTimeMillis() - _lastActiveTime) < 1000) {
			return true;
		}
		return false;
	}
	
	static public void showWebView(Activity fromActivity, String webURL, IEventListener doneListener, String doneTitle, boolean showSponsorIcon) {
		// The listener is handed over through a static field because an Intent cannot carry it;
		// the next onCreate takes it and clears the field, so a second call before that happens
		// replaces the first listener.
		sActivityDoneListener = doneListener;
		Intent myIntent = new Intent(fromActivity.getApplicationContext(), WebViewActivity.class);
		myIntent.putExtra(URL, webURL);
		// Extras are added only for a non-empty title and a true flag, so onCreate keeps the
		// layout defaults otherwise.
		if (doneTitle != null && doneTitle.length() > 0) {
			myIntent.putExtra(CLOSEBUTTONTITLE, doneTitle);
		}
		if (showSponsorIcon) {
			myIntent.putExtra(SHOWSPONSORICON, showSponsorIcon);
		}
		fromActivity.startActivity(myIntent);
		_isActive = true;
	}
	
	protected boolean openLinksInChrome = false;
	protected IEventListener listener;
	static IEventListener sActivityDoneListener;
	protected WebView webView;
	protected ProgressBar progressView;
	protected String currentURL;
	protected String loadedURL;
	private boolean showProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity_layout);
		
		// Take ownership of the pending listener and clear the static slot so that a later
		// activity does not fire it a second time.
		listener = sActivityDoneListener;
		sActivityDoneListener = null;
		
		String webURL = getIntent().getStringExtra(URL);
		String html = getIntent().getStringExtra(HTML);
		String doneTitle = getIntent().getStringExtra(CLOSEBUTTONTITLE);
		if (getIntent().getBooleanExtra(SHOWSPONSORICON, false)) {
			ImageView imageView = (ImageView)findViewById(R.id.webview_activity_left_image);
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(SponsorHelper.imageForUpperRight(new UpperRightDelegate()));
			}
		}
		
		progressView = (ProgressBar)findViewById(R.id.webview_activity_progress);
		// showProgress starts false, so the spinner stays hidden until update() starts a load.
		showSpinner(showProgress);
		
		webView = (WebView)findViewById(R.id.webview_activity_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webView.setBackgroundColor(getBackgroundColor());
		webView.setWebViewClient(new MyWebViewClient());
		
		ImageButton closeButton = (ImageButton)findViewById(R.id.webview_activity_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});		
		
		TextView textView = (TextView)findViewById(R.id.webview_activity_done_text);
		if (doneTitle != null && doneTitle.length() > 0) {
			textView.setText(doneTitle);
		}
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});		
		
		// A non-empty URL wins over HTML when both extras are present; the resolved URL is stored
		// as both currentURL and loadedURL, which the link handling compares against.
		if (webURL != null && webURL.length() > 0) {
			webURL = resolveURL(webURL);
			currentURL = webURL;
			loadedURL = webURL;
			update();
		} else if (html != null && html.length() > 0) {
			loadHtml(html);
		}
	}
	
	/**
	 * Fills the accent colour and dark mode placeholders of a URL, then decodes it. Null and empty
	 * URLs are returned as they are.
	 */
	public static String resolveURL(String webURL) {
		if (webURL == null || webURL.length() == 0) {
			return webURL;
		}
		// replace the accent color placeholder with the app's accent color
		if (webURL.contains("accent_color=accent_color_value")) {
			String color = ResourceUtils.getResourceString(R.color.accentColor, "");
			// A seven-character value such as #1A2B3C loses its leading character and becomes
			// 1A2B3C; a nine-character value such as #FF1A2B3C also drops the two alpha digits;
			// any other length falls back to 888888.
			if (color.length() == 7) {
				color = color.substring(1);
			} else if (color.length() == 9) {
				color = color.substring(3);
			} else {
				color = "888888";
			}
			webURL = webURL.replace("accent_color_value", color);
		}
		// replace the dark mode placeholder with a flag derived from the background color
		if (webURL.contains("dark_mode=dark_mode_value")) {
			String color = ResourceUtils.getResourceString(R.color.web_view_background_color, "");
			if (color.length() == 7) {
				color = color.substring(1);
			} else if (color.length() == 9) {
				color = color.substring(3);
			} else {
				color = "FFFFFF";
			}
			// Dark mode is reported only for a pure black background, so with the FFFFFF fallback
			// it is always false.
			String darkMode = (color.equals("000000") ? "true" : "false");
			webURL = webURL.replace("dark_mode_value", darkMode);
		}
		// Decoding runs after substitution, so the placeholders are matched in the raw URL text.
		webURL = (webURL != null ? NetUtils.urlAfterSmartDecoding(webURL, false) : null);
		return webURL;
	}
	
	/**
	 * Subclasses can override this to change the WebView background without touching the colour
	 * resource.
	 */
	protected int getBackgroundColor() {
		return getResources().getColor(R.color.web_view_background_color);
	}
	
	@Override
	protected void onDestroy() {
		// The done listener receives an Event built from an empty string whenever the activity is
		// destroyed, whether through the close controls or otherwise.
		if (listener != null) {
			listener.handleEvent(new Event(""));
		}
		_isActive = false;
		// Recording the time lets isOrJustWasActive keep reporting true for one second after
		// closing.
		_lastActiveTime = System.currentTimeMillis();
		super.onDestroy();
	}

	protected void showSpinner(boolean show) {
		showProgress = show;
		if (progressView != null) {
			progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public void loadHtml(String html) {
		if (webView != null) {
			// With a null base URL, relative links in the HTML have nothing to resolve against,
			// and loadedURL stays null, so later link taps skip the same-site checks.
			webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
		}
	}
	
	protected void update() {		
		if (webView != null && currentURL != null) {
			// Loads only when the WebView is not already showing currentURL, so repeated calls do
			// not reload the page.
			if (!currentURL.equals(webView.getUrl())) {
				webView.loadUrl(currentURL);
				showSpinner(true);
				// The 10 * 1000L argument gives the timed fallback that hides the spinner if
				// onPageFinished never does.
				TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
					@Override
					public void run() {
						showSpinner(false);
					}
				}, 10 * 1000L, 0L);
			}
		}
	}
	
	/**
	 * Receives the sponsor drawable if it arrives after onCreate and swaps it into the same image
	 * view; a failure leaves the first image in place.
	 */
	private class UpperRightDelegate implements SponsorHelper.ImageUpdateDelegate {
		@Override
		public void imageUpdated(Drawable d) {
			ImageView imageView = (ImageView)findViewById(R.id.webview_activity_left_image);
			if (imageView != null) {
				imageView.setImageDrawable(d);
			}
		}
		@Override
		public void imageUpdateFailed() {
		}
	}
		
 class MyWebViewClient extends WebViewClient {
	 @Override
	 public void onPageFinished (WebView webView, String url) {
		 // hide spinner on page loaded; update() also sets a timer that hides it
		 showSpinner(false);
	 }

	 @Override
   public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
		 // mailto links are handed to an email app, and returning true keeps the WebView from
		 // loading them.
		 if (urlString.startsWith("mailto:")) {
			 MailTo mailTo = MailTo.parse(urlString);
			 Intent i = newEmailIntent(WebViewActivity.this, mailTo.getTo(),
					 mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
			 startActivity(i);				
			 return true;
		 }
		 
		 if (loadedURL != null && loadedURL.length() > 0) {
			 if (urlString.equalsIgnoreCase(loadedURL)) {
				 return false;
			 } else if (loadedURL.startsWith("file://") && urlString.startsWith("file://")) {
				 loadedURL = urlString;
				 return false;
			 } else if (urlStart(loadedURL).equalsIgnoreCase(urlStart(urlString))) {
				 loadedURL = urlString; 
				 return false;
			 }
		 }
		 
		 // Off-site links go to an external viewer only when a subclass sets openLinksInChrome;
		 // otherwise they also load in place.
		 if (openLinksInChrome) {
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			 browserIntent.setData(Uri.parse(urlString));
			 startActivity(browserIntent);
			 return true;
		 }
		 
		 return false;
   }
   
   private String urlStart(String urlString) {
	   String result = "";
	   try {
		   result = (new URL(urlString)).getHost();
		   if (result.startsWith("www.")) {
			   result = result.substring("www.".length());
		   }
	   } catch (Exception e) {
	   }
	   return result;
   }
   
   public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    // Addresses are wrapped in one-element arrays, as EXTRA_EMAIL and EXTRA_CC expect; a null
	    // cc is stored as a null extra.
	    intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[]{cc} : null);
	    intent.setType("message/rfc822");
	    return intent;
	}
 }
}
