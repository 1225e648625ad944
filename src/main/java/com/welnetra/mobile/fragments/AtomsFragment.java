/*
 * Renders an Atom feed as a single HTML page and rebroadcasts each feed load to its own listeners.
 * update calls start, which creates an AtomLoader once from getURL, getDelay and getQueryString
 * and subscribes to its load event. Each load reruns update, which renders loader.items through
 * createContent into TEMPLATE, then dispatches AtomsLoaded. Subclasses supply the feed by
 * overriding getURL; with the empty default no loader is made and start shows the spinner again on
 * each update.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.AtomItem;
import com.welnetra.mobile.model.AtomLoader;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AtomsFragment extends WebViewFragment implements IEventDispatcher {

	/**
	 * Event name dispatched, after each feed load, to listeners added through addEventListener.
	 */
	public static final String AtomsLoaded = "AtomsFragment_AtomsLoaded";
	
	/**
	 * 5 * 60 = 300. Static and mutable, so a change affects loaders that any instance creates
	 * afterwards through getDelay.
	 */
	public static int defaultDelayInSeconds = 5 * 60;
	
	private EventDispatcher dispatcher = new EventDispatcher();
	
	private AtomLoader loader = null;
	
	private boolean started = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker tracker = Tracker.getInstance();
		// The two flags are always opposite: the external-browser parameter sets
		// openLinksInChrome, and its negation sets openLinksInWebViewFragment.
		openLinksInChrome = tracker.getParamBooleanForKey("showNewsInExternalBrowser", Tracker.ShowNewsInExternalBrowser_Default);
		openLinksInWebViewFragment = !Tracker.getInstance().getParamBooleanForKey("showNewsInExternalBrowser", Tracker.ShowNewsInExternalBrowser_Default);
		
		update();
	}
	
	public AtomLoader getAtomLoader()
	{
		AtomLoader loader = null;			
		// An empty URL yields null; otherwise the loader is started at once with URL, delay and
		// query string.
		if (getURL().length() > 0) {
			loader = new AtomLoader();

			loader.start(getURL(), getDelay(), getQueryString());
		}
		
		return loader;
	}
	
	public ArrayList<AtomItem> getItems() {
		return loader!=null ? loader.items : new ArrayList<AtomItem>();		
	}
	
	/**
	 * The passed data is ignored; setData only triggers update.
	 */
	public void setData(Object data) {
		update();
	}

	public void addEventListener(String eventName, IEventListener handler)
	{
		this.dispatcher.addEventListener(eventName, handler);
	}
	
	public void removeEventListener(String eventName, IEventListener handler)
	{
		this.dispatcher.removeEventListener(eventName, handler);
	}

	protected int getBackgroundColor() {
		return this.getResources().getColor(R.color.atom_view_background_color);
	}   	

	protected int getDelay() {
		return defaultDelayInSeconds;
	}
	
	protected void update() {
		if (getActivity() == null) 
			return;

		start();
		
		// HTML is loaded only once the web view exists and the feed has at least one item; an
		// empty feed leaves the current page as it is.
		if ((webView != null) && (loader != null) && (loader.items.size() > 0)) {
			loadHtml(createContent(loader.items));
		}
	}

	public void start()
	{
		// started becomes true only when a loader exists, so with an empty getURL every update
		// retries getAtomLoader and shows the spinner again.
		if (started == false) {
			
			loader = getAtomLoader();		
			if (loader != null) {
				loader.addEventListener("AtomLoader_AtomsLoaded", atomsLoadedHandler);
				started = true;
			}
			
			showSpinner(true);
		}
	}

	String createContent(ArrayList<AtomItem> items) {
		// Created per call, using the default locale and time zone. "EEEE" is the day name and
		// "LLLL" the standalone month name.
		DateFormat dateFormatter = new SimpleDateFormat("EEEE, LLLL d, h:mm a zzz");		
		
		// Each item becomes one of four blocks, depending on whether it has a non-empty link and a
		// positive timestamp; title, description and link are HTML-escaped, the formatted date is
		// not.
		String bodyText = "";
		for (AtomItem atom : items) {
			String title = TextUtils.htmlEncode(atom.title);
			String description = TextUtils.htmlEncode(atom.description);
			
			// A timestamp of 0 or less gives no date line.
			Date publishedDate =  atom.timestamp > 0 ? new Date(atom.timestamp) : null;
			String date = null;
			
			if (publishedDate != null) {
				date = dateFormatter.format(publishedDate);
			}
			
			// Every block ends with a divider whose $HR_COLOR$ placeholder is filled in below,
			// together with the template's placeholders.
			if (atom.link != null && atom.link.length() > 0 && date != null)
				bodyText += "<p><span style=''><a href=\"" + TextUtils.htmlEncode(atom.link) + "\"><b>" + title + "</b></a></span><br/><i>" + date+ "</i></p><p>" + description + "</p><div style='border-bottom:1px solid #$HR_COLOR$'></div>";
			else if (atom.link != null && atom.link.length() > 0)
				bodyText += "<p><span style=''><a href=\"" + TextUtils.htmlEncode(atom.link) + "\"><b>" + title + "</b></a></span></p><p>" + description + "</p><div style='border-bottom:1px solid #$HR_COLOR$'></div>";
			else if (date != null)
				bodyText += "<p><span style=''><b>" + title + "</b></span><br/><i>" + date+ "</i></p><p>" + description + "</p><div style='border-bottom:1px solid #$HR_COLOR$'></div>";
			else
				bodyText += "<p><span style=''><b>" + title + "</b></span></p><p>" + description + "</p><div style='border-bottom:1px solid #$HR_COLOR$'></div>";
		}
		
		// $BODY$ is substituted first so that the $HR_COLOR$ tokens inside the item blocks are
		// also reached by the later replacements; in the opposite order they would stay in the
		// page.
		String content = this.TEMPLATE.replace("$BODY$", bodyText);
		
		// Resource colours are converted by intToHexColor, and the template adds the leading '#';
		// String.replace substitutes every occurrence.
		content = content.replace("$BACKGROUND_COLOR$", StringUtils.intToHexColor(this.getResources().getColor(R.color.atom_view_background_color)));
		content = content.replace("$TEXT_COLOR$", StringUtils.intToHexColor(this.getResources().getColor(R.color.atom_view_text_color)));
		content = content.replace("$LINK_COLOR$", StringUtils.intToHexColor(this.getResources().getColor(R.color.atom_view_link_color)));
		content = content.replace("$HR_COLOR$", StringUtils.intToHexColor(this.getResources().getColor(R.color.atom_view_divider_color)));
		
		return content;
	}

	protected String getURL() {
		return "";
	}	
	
	/**
	 * Placeholders: $BODY$ and four colour tokens, all filled in by createContent.
	 */
	String TEMPLATE = 
	"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
	"\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
	"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
	"<head>\n" +
	"<meta name = \"viewport\" content = \"width = device-width\"/>\n" +
	"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
	"<title>Cycling News</title>\n" +
	"<style type=\"text/css\">\n" +
	"body {\n" +
	"font-family: Arial, Helvetica, sans-serif;\n" +
	"background-color: #$BACKGROUND_COLOR$;\n" +
	"color: #$TEXT_COLOR$;\n" +
	"margin-left: 10px;\n" +
	"margin-top: 10px;\n" +
	"margin-right: 10px;\n" +
	"margin-bottom: 10px;\n" +
	"font-size: 100%;\n" +
	"}\n" +
	".title_text {\n" +
	"color: #$LINK_COLOR$;\n" +
	"font-weight: bold;\n" +
	"}\n" +
	"a:link {color:#$LINK_COLOR$;}\n" +
	"a:visited {color:#$LINK_COLOR$;}\n" +
	"a:hover {color:#$LINK_COLOR$;}\n" +
	"a:active {color:#$LINK_COLOR$;}\n" +
	"</style>\n" +
	"</head>\n" +
	"<body>$BODY$</body>\n" +
	"</html>";
	
	private class AtomsLoadedHandler implements IEventListener
	{		
		/**
		 * update runs before the dispatch, so listeners see the rendered page and current
		 * getItems.
		 */
		public void handleEvent(Event event) {
			update();
			
			AtomsFragment.this.dispatcher.dispatchEvent(AtomsFragment.AtomsLoaded);
		}		
	}
	
	private AtomsLoadedHandler atomsLoadedHandler = new AtomsLoadedHandler();
	

}
