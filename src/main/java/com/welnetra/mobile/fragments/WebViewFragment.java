package com.welnetra.mobile.fragments;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welnetra.mobile.activities.WebViewActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.TaskUtils;

import java.net.URL;

/**
 * Fragment version of WebViewActivity: a WebView showing a URL or a piece of HTML, with a spinner
 * while the page loads. The URL comes from setData or setURL, else from getURL, which subclasses
 * override. "bundle://" pages and the accent_color_value / dark_mode_value placeholders are
 * resolved as in WebViewActivity.
 */
public class WebViewFragment extends BaseFragment {

	/**
	 * Links leaving the loaded site open in the external browser.
	 */
	protected boolean openLinksInChrome = false;
	/**
	 * Links leaving the loaded site open in a new WebViewFragment pushed on top of this one.
	 */
	protected boolean openLinksInWebViewFragment = false;
	protected WebView webView;
	protected ProgressBar progressView;
	/**
	 * The URL set through setData or setURL, already resolved; null when none was set.
	 */
	protected String currentURL;
	/**
	 * The page the WebView shows now; followed as the user navigates inside the same site.
	 */
	protected String loadedURL;
	private String pendingHtml;
	private boolean showProgress = false;

	public WebViewFragment() {
		super();
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout rootView = new FrameLayout(getActivity());
		rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		webView = new WebView(getActivity());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webView.setBackgroundColor(getBackgroundColor());
		webView.setWebViewClient(new MyWebViewClient());
		rootView.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		progressView = new ProgressBar(getActivity());
		progressView.setIndeterminate(true);
		rootView.addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Applies a spinner state set before the views existed.
		showSpinner(showProgress);

		// HTML given before the view existed is loaded now; otherwise update loads the URL.
		if (pendingHtml != null) {
			loadHtml(pendingHtml);
		}
		update();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (webView != null) {
			webView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		progressView = null;
		super.onDestroyView();
	}

	/**
	 * The data is the URL to show; anything but a String clears it.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		setURL(data instanceof String ? (String) data : null);
	}

	public void setURL(String url) {
		currentURL = WebViewActivity.resolveURL(url);
		loadedURL = currentURL;
		update();
	}

	public void loadHtml(String html) {
		if (webView != null) {
			pendingHtml = null;
			// The HTML has no address of its own, so every link in it is routed by
			// shouldOverrideUrlLoading.
			loadedURL = null;
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} else {
			pendingHtml = html;
		}
	}

	/**
	 * Hook for subclasses that show a fixed page. Used only while no URL has been set.
	 */
	protected String getURL() {
		return "";
	}

	/**
	 * Hook for subclasses that build a feed request from getURL: the query string sent with it.
	 * Empty by default.
	 */
	protected String getQueryString() {
		return "";
	}

	protected int getBackgroundColor() {
		return getResources().getColor(R.color.web_view_background_color);
	}

	protected void showSpinner(boolean show) {
		// The state is kept while there is no view. INVISIBLE keeps the spinner's layout space.
		showProgress = show;
		if (progressView != null) {
			progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	protected void update() {
		if (webView == null) {
			return;
		}

		String url = currentURL;
		if (url == null || url.length() == 0) {
			url = WebViewActivity.resolveURL(getURL());
			if (url != null && url.length() > 0 && loadedURL == null) {
				loadedURL = url;
			}
		}

		// A page the WebView already shows is not loaded again. The timer hides the spinner after
		// 10 s in case onPageFinished never arrives.
		if (url != null && url.length() > 0 && !url.equals(webView.getUrl())) {
			webView.loadUrl(url);
			showSpinner(true);
			TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
				@Override
				public void run() {
					showSpinner(false);
				}
			}, 10 * 1000L, 0L);
		}
	}

	/**
	 * Decides where a link tapped in the page goes; true means the WebView does not load it.
	 * Mail links open an email app. Links on the site of the loaded page, or between bundled
	 * pages, load in place. Other links go to the external browser or to a new WebViewFragment when
	 * the matching flag is set, and load in place otherwise.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
		if (urlString.startsWith("mailto:")) {
			MailTo mailTo = MailTo.parse(urlString);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
			intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
			intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
			intent.putExtra(Intent.EXTRA_CC, mailTo.getCc() != null ? new String[]{mailTo.getCc()} : null);
			intent.setType("message/rfc822");
			startExternalActivity(intent);
			return true;
		}

		if (loadedURL != null && loadedURL.length() > 0) {
			if (urlString.equalsIgnoreCase(loadedURL)) {
				return false;
			} else if (loadedURL.startsWith("file://") && urlString.startsWith("file://")) {
				loadedURL = urlString;
				return false;
			} else if (urlHost(loadedURL).length() > 0 && urlHost(loadedURL).equalsIgnoreCase(urlHost(urlString))) {
				loadedURL = urlString;
				return false;
			}
		}

		if (openLinksInChrome) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(urlString));
			startExternalActivity(browserIntent);
			return true;
		}

		if (openLinksInWebViewFragment) {
			WebViewFragment fragment = new WebViewFragment();
			if (_title != null) {
				fragment.setTitle(_title);
			}
			fragment.setData(urlString);
			pushFragment(fragment);
			return true;
		}

		loadedURL = urlString;
		return false;
	}

	private void startExternalActivity(Intent intent) {
		if (getActivity() == null) {
			return;
		}
		try {
			getActivity().startActivity(intent);
		} catch (Exception e) {
			LogUtils.log("WebViewFragment can't open " + intent.getDataString());
		}
	}

	private static String urlHost(String urlString) {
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

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			showSpinner(false);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return WebViewFragment.this.shouldOverrideUrlLoading(view, url);
		}
	}
}
