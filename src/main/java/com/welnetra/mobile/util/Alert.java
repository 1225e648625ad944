/*
 * Builds and shows themed Android dialogs: plain and yes/no alerts, list pickers and a web page
 * viewer. Button presses and cancels are reported to an optional IEventListener as Events named by
 * the string constants here, while list pickers forward the raw DialogInterface click. Alerts
 * start from createAlertDialog, and the show methods replace its default OK button with one that
 * carries the listener. The static currentURL is shared by every web viewer and tracks the page
 * last loaded inside one.
 */
package com.welnetra.mobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Alert {
	
	/**
	 * Read when a ListDialogAdapter is built, so it picks the left-to-right item layout for list
	 * dialogs created afterwards.
	 */
	public static boolean forceLeftToRight = false;
	
	public static String NoClicked = "Alert_NoClicked";
	public static String YesClicked = "Alert_YesClicked";
	public static String OkayClicked = "Alert_OkayClicked";

	public static void showAlertOnce(Context context, int stringResourceId, String userDefaultsKey, boolean yesNo, IEventListener listener) {
		
		String s = ResourceUtils.getResourceString(stringResourceId);
		showAlertOnce(context, s, userDefaultsKey, yesNo, listener);
	}
	
	/**
	 * The key is marked as shown before the dialog appears, so the alert is offered at most once
	 * per key, even if the context turns out to be null.
	 */
	public static void showAlertOnce(Context context, String message, String userDefaultsKey, boolean yesNo, IEventListener listener) {
		
		if (UserDefaults.getInstance().getBoolean(userDefaultsKey, false)) {
			return;
		}
		UserDefaults.getInstance().setBoolean(userDefaultsKey, true);
		
		if (yesNo) {
			showYesNoAlert(context, message, listener);
		}
		else {
			showAlert(context, message);
		}
	}
	
	public static void showAlert(Context context, String message) {
		
		if (context == null) {
			return;
		}
		Alert.showAlert(context, message, null);
	}
	
	public static void showAlert(Context context, int stringResourceId) {
		
		if (context == null) {
			return;
		}
		Alert.showAlert(context, StringUtils.getResourceString(stringResourceId), null);
	}
	
	public static void showAlert(Context context, int stringResourceId, IEventListener listener) {
		
		if (context == null) {
			return;
		}
		
		String message = StringUtils.getResourceString(stringResourceId);
		showAlert(context, message, listener);
	}
	
	public static void showAlert(Context context, String message, IEventListener listener) {
		
		if (context == null) {
			return;
		}
		
		// Cancelable, and cancelling the dialog reports OkayClicked, the same event as pressing
		// the button.
		AlertDialog alert = createAlertDialog(context, message, true);
		
		alert.setOnCancelListener(new CancelClickListener(listener));
		// setButton replaces the positive button made in createAlertDialog, whose listener is
		// null.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.alert_button_okay), new OkayClickListener(listener));

		alert.show();
	}
	
	/**
	 * Returns null for a null context. The OK button it adds reports nothing, so callers that need
	 * an event set their own button over it.
	 */
	public static AlertDialog createAlertDialog(Context context, String message, boolean cancelable) {
		
		if (context == null) {
			return null;
		}
		
		// Wraps the context in DialogTheme so the dialog is built with that style.
		ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, R.style.DialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);
		
		builder.setTitle(ResourceUtils.getResourceString(R.string.alert_title));
		if (message != null) {
			builder.setMessage( message );
		}
		
		builder.setCancelable(cancelable);

		builder.setPositiveButton(R.string.alert_button_okay, new OkayClickListener(null));
		
		AlertDialog dialog = builder.create();
		updateColors(context, dialog);
		return dialog;
	}
	
	public static void showYesNoAlert(Context context, int stringResourceId, IEventListener listener) {
		if (context == null) {
			return;
		}
		Alert.showYesNoAlert(context, StringUtils.getResourceString(stringResourceId), listener);
	}
	
	public static void showYesNoAlert(Context context, String message, IEventListener listener) {
		
		if (context == null) {
			return;
		}
		
		// Not cancelable, so the user must press Yes or No.
		AlertDialog alert = createAlertDialog(context, message, false);

		alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.alert_button_yes), new YesNoClickListener(listener));
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.alert_button_no), new YesNoClickListener(listener));
		
		alert.show();
		
	}
	
	private static class YesNoClickListener implements DialogInterface.OnClickListener {
		
		private IEventListener listener;
		public YesNoClickListener(IEventListener listener) {
			this.listener = listener;						
		}
		
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			dialogInterface.dismiss();
			
			if (listener == null) {
				return;
			}
			
			// Any button other than the positive one reports NoClicked.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				listener.handleEvent(new Event(Alert.YesClicked));
			}
			else {
				listener.handleEvent(new Event(Alert.NoClicked));
			}
		}
	}
	
	private static class OkayClickListener implements DialogInterface.OnClickListener {
		
		private IEventListener listener;
		public OkayClickListener(IEventListener listener) {
			this.listener = listener;						
		}
		
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			dialogInterface.dismiss();
			if (listener != null) {
				listener.handleEvent(new Event(OkayClicked));
			}
		}
	}
	
	private static class CancelClickListener implements DialogInterface.OnCancelListener {
		
		private IEventListener listener;
		public CancelClickListener(IEventListener listener) {
			this.listener = listener;						
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			dialogInterface.dismiss();
			if (listener != null) {
				listener.handleEvent(new Event(OkayClicked));
			}
		}
	}
	
	// Shows an Alert Dialog with a basic list of items and a Cancel button.
	
	static public class ListDialogAdapter extends BaseArrayAdapter<BaseArrayAdapterItem> {
		public ListDialogAdapter(Context context, List<BaseArrayAdapterItem> objects) {
			super(context, Alert.forceLeftToRight ? R.layout.dialog_item_layout_ltr : R.layout.dialog_item_layout, true, objects);
			this.titleColorResource = R.color.dialog_item_text;
			this.headerBackgroundColorResource = R.color.dialog_item_header;
			this.headerTitleColorResource = R.color.dialog_item_header_text;
			this.disabledTitleColorResource = R.color.dialog_item_disabled_text;
		}
	}
	
	static public class AlertArrayAdapter<T> extends BaseArrayAdapter<T> {

		AlertArrayAdapter(Context context, List<T> objects) {
			super(context, R.layout.dialog_item_layout, true, objects);
		}
	}
	
	public static AlertDialog.Builder showListDialog(
		Context context, 
		String title, 
		ArrayList<BaseArrayAdapterItem> list, 
		DialogInterface.OnClickListener listener
		) {
		// Passing -1 skips scrolling to a chosen item.
		return showListDialog(context, title, list, listener, -1);
	}

	public static AlertDialog.Builder showListDialog(
			Context context, 
			String title, 
			ArrayList<BaseArrayAdapterItem> list, 
			DialogInterface.OnClickListener listener, 
			int ensureVisibleIndex
	) {
		return showListDialog(context, title, new ListDialogAdapter(context, list), listener, ensureVisibleIndex);
	}
	
	private static AlertDialog.Builder showListDialog(
			Context context, 
			String title, 
			BaseArrayAdapter adapter, 
			DialogInterface.OnClickListener listener, 
			int ensureVisibleIndex
	)
	{
		ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, R.style.DialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setCancelable(true);
		
		final BaseArrayAdapter finalAdapter = adapter;
		final DialogInterface.OnClickListener finalListener = listener;
		// Clicks on items the adapter marks as ignorable leave the dialog open. Other clicks
		// cancel it, then pass the position to the caller's listener.
		DialogInterface.OnClickListener wrappedListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Object item = finalAdapter.getItem(which);
				if (finalAdapter.shouldIgnoreClicks(item)) {
					return;
				}
				
				dialog.cancel();
				if (finalListener != null) {
					finalListener.onClick(dialog, which);
				}
			}
		};
		
		builder.setAdapter(adapter, wrappedListener);
				
		DialogInterface.OnClickListener clickCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				dialog.cancel();
			}
		};
		// Cancel only cancels the dialog and reports nothing to the caller's listener.
		builder.setNegativeButton(R.string.alert_button_cancel, clickCancelListener);
		
		AlertDialog dialog = builder.create();
		updateColors(context, dialog);
		
		// Scrolling waits until after show, and only runs for a non-negative index.
		dialog.show();
		
		if (ensureVisibleIndex >= 0) {
			ListView listView = dialog.getListView();
			if (listView != null) {
				ensureVisible(listView, ensureVisibleIndex);
			}
		}
		
		// Returns the builder, not the shown dialog.
		return builder;
	}
	
	/**
	 * Deferred retry of ensureVisible that holds the list view and the target position.
	 */
	private static class EnsureVisibleTask implements TaskUtils.ITask {
		ListView listView;
		int position;
		EnsureVisibleTask(ListView listView, int position) {
			this.listView = listView;
			this.position = position;
		}
		@Override
		public void run() {
			Alert.ensureVisible(listView, position);
		}
	}
	
	/**
	 * Scrolls the list so the position sits 50 density-scaled pixels below its top; at density 2.0
	 * the offset is 100 px.
	 */
	private static void ensureVisible(ListView listView, int position) {

		if (listView == null) {
			return;
		}
		
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = listView.getLastVisiblePosition();
		
		// The list has not been laid out yet, so try again shortly.
		if (firstPosition == -1 || lastPosition == -1) {
			// Retries every 100 ms on the main thread for as long as the list reports no visible
			// rows.
			TaskUtils.runTaskInMainThread(new EnsureVisibleTask(listView, position), 100L);
			return;
		}
		
		int scaledO = Alert.scaleInt(50);
		listView.setSelectionFromTop(position, scaledO);
	}
	
	/**
	 * Multiplies by screen density and truncates toward zero. If the density cannot be read, the
	 * unscaled value is truncated, so 50 stays 50.
	 */
	protected static int scaleInt(float value) {
		
		try {
			float d = ResourceUtils.getDensity();
			value *= d;
		}
		catch (Exception e) {
		}
		
		return (int) value;
	}
	
	public static AlertDialog.Builder showAboutView(Context context, String title, String urlString, IEventListener listener) {
		return showAboutView(context, title, urlString, null, listener);
	}
	
	private static String currentURL;
	
	public static AlertDialog.Builder showAboutView(final Context activity, String title, String urlString, String closeButtonTitle, IEventListener listener) {
		
		if (activity == null) {
			return null;
		}
		
		// Stored statically so the WebViewClient below can compare each link against the page last
		// loaded inside the viewer.
		currentURL = urlString;
		
		ContextThemeWrapper wrappedContext = new ContextThemeWrapper(activity, R.style.DialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);
		
		builder.setTitle(title);

		// The web view loads the URL returned by NetUtils.urlAfterSmartDecoding, while currentURL
		// keeps the URL as passed in, so the first link check compares against that form.
		WebView webView = new WebView(activity);
		String decodedURL = NetUtils.urlAfterSmartDecoding( urlString );
		webView.loadUrl(decodedURL);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
				
				boolean shouldLoadInternally = true;
				
				if (currentURL != null) {
					if (currentURL.startsWith("file://")) {
						shouldLoadInternally = urlString.startsWith("file://");
					}
					else {
						String currentStart = urlStart(currentURL), nextStart = urlStart(urlString);
						if (!currentStart.equals(nextStart)) {
							shouldLoadInternally = false;
						}
					}
				}
				
				if (shouldLoadInternally) {
					currentURL = urlString;
					webView.loadUrl(urlString);
					return true;
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlString));
				activity.startActivity(intent);
				return true;
			}
		});
		
		
		LinearLayout linearLayout = new LinearLayout(activity);
		
		EditText phantomText = new EditText(activity);
		phantomText.setVisibility(View.GONE);
		
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		linearLayout.addView(phantomText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		builder.setView(linearLayout);
		
		// A null title falls back to the Close string resource.
		if (closeButtonTitle == null) {
			closeButtonTitle = ResourceUtils.getResourceString(R.string.alert_button_close);
		}
		
		DialogInterface.OnClickListener clickListener = new CloseClickListener(listener);
		builder.setNegativeButton(closeButtonTitle, clickListener);
		
		AlertDialog dialog = builder.create();
		updateColors(activity, dialog);
		
		dialog.show();
		
		return builder;
	}
	
	/**
	 * Returns the URL's authority, or an empty string when it cannot be parsed, so two unparsable
	 * URLs compare as the same site.
	 */
	private static String urlStart(String urlString) {
		String s = "";
		try {
			s = new URL(urlString).getAuthority();
		} catch (Exception e) {
		}
		return s;
	}
	
	private static class CloseClickListener implements DialogInterface.OnClickListener {
		
		private IEventListener listener;
		public CloseClickListener(IEventListener listener) {
			this.listener = listener;						
		}
		
		/**
		 * Reports OkayClicked on Close; the dialog closes through AlertDialog's own button
		 * handling, not here.
		 */
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (listener != null) {
				listener.handleEvent(new Event(OkayClicked));
			}
		}
	}
	
	public static void updateColors(Context context, AlertDialog dialog) {
	}
}
