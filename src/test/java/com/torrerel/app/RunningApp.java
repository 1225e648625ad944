package com.torrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.DataServer;
import standin.server.SampleData;

/**
 * The host's part of starting the app, as a phone would: the stand-in server on the sample data,
 * the app pointed at it by its settings (the data and API servers, the tours list, the sponsor
 * images, the season's fantasy standings), Firebase initialised from its settings, then the manifest's
 * launcher activity, waited for until its tabs are built.
 * Settings (system properties): app.data (the data folder, default stubs/data), app.server (the URL
 * of a server already running; none is started then).
 */
public class RunningApp {
	public static final String DEEP_LINK_ROOT = "https://racefeed.example/app/";

	public final MainActivity activity;
	public final DataServer server;

	private RunningApp(MainActivity activity, DataServer server) {
		this.activity = activity;
		this.server = server;
	}

	public static RunningApp start() throws IOException {
		DataServer server = null;
		String url = System.getProperty("app.server");
		if (url == null || url.isEmpty()) {
			File folder = Files.createTempDirectory("racefeed").toFile();
			server = DataServer.start(folder, 0);
			url = server.getBaseUrl();
			SampleData.copy(new File(System.getProperty("app.data", "stubs/data")), folder, url, System.currentTimeMillis());
		}
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		Config.HTTPS_DATA_SERVER = url;
		Config.API_SERVER = url;
		BaseApplication.getInstance().toursXmlRoot = url + "/xml";
		BaseApplication.getInstance().sponsorImagesURL = url + "/images";
		Tracker.getInstance().setFantasySeasonStandingsURL(url + "/xml/fantasyCategories.xml");
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
		HostShadows.urlContentAsStreams();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RunningApp app = new RunningApp(activity, server);
		app.waitFor("the main tabs", () -> app.tabs() != null && app.tabs().getTabCount() > 0);
		return app;
	}

	public void stop() {
		if (server != null)
			server.stop();
	}

	/** Opens a deep link …/app/<path> through the app's own router, as a phone hands it on. */
	public void openLink(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEP_LINK_ROOT + path));
		intent.setClass(activity, MainActivity.class);
		activity.onNewIntent(intent);
		settle();
	}

	public TabWidget tabs() {
		return activity.getTabHost() == null ? null : activity.getTabWidget();
	}

	public Activity currentActivity() {
		return BaseApplication.getInstance().getCurrentActivity();
	}

	/**
	 * Lets real time pass (loads run on timers) and runs the main looper in step with it, delayed
	 * posts included, until the condition holds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 90_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			run(50);
		}
	}

	/** Gives pending loads and posts a moment to finish. */
	public void settle() {
		run(1500);
	}

	private static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		do {
			sleep(25);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		} while (last < end);
	}

	/** The text of every shown TextView, in layout order. */
	public List<String> visibleTexts() {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	/**
	 * Taps the main tab whose label contains the given text, where a page may show the same word;
	 * tapping the current tab again pops it to its root page.
	 */
	public void tapTab(String label) {
		for (int i = 0; i < tabs().getTabCount(); i++) {
			View tab = tabs().getChildTabViewAt(i);
			if (find(tab, label) != null) {
				tab.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no tab reads \"" + label + "\"");
	}

	/**
	 * Taps the shown view whose text contains the given text: a list row through its list, as a
	 * finger does, else the nearest clickable view that holds it.
	 */
	public void tap(String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	/** Taps, as tap(text) does, within another window's view, such as a dialog's. */
	public void tap(View root, String text) {
		View view = find(root, text);
		if (view == null)
			throw new AssertionError("nothing shown reads \"" + text + "\"");
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
			if (v.isClickable()) {
				// a finger on a disabled button does nothing
				if (v.isEnabled())
					v.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("\"" + text + "\" is not in anything that can be tapped");
	}

	/** Taps the shown view with the given id, for buttons without text (a star, an arrow, a photo). */
	public void tapView(int id) {
		View view = findShown(activity.getWindow().getDecorView(), id);
		if (view == null)
			throw new AssertionError("no view with id " + activity.getResources().getResourceEntryName(id) + " is shown");
		view.performClick();
		settle();
	}

	/** The shown view with the given id, or null. */
	public View shown(int id) {
		return findShown(activity.getWindow().getDecorView(), id);
	}

	public String text(int id) {
		return ((TextView) shown(id)).getText().toString();
	}

	/** The check box in the row that the shown text labels. */
	public CheckBox checkBox(String label) {
		TextView text = labelled(activity.getWindow().getDecorView(), label);
		ViewGroup row = (ViewGroup) text.getParent();
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i) instanceof CheckBox)
				return (CheckBox) row.getChildAt(i);
		throw new AssertionError("no box beside " + label);
	}

	private static TextView labelled(View view, String label) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && !(view instanceof CheckBox) && ((TextView) view).getText().toString().equals(label))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = labelled(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first shown WebView under the given view (a window's decor view), or null. */
	public static WebView shownWebView(View view) {
		if (!view.isShown())
			return null;
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = shownWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static View findShown(View view, int id) {
		if (!view.isShown())
			return null;
		if (view.getId() == id)
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findShown(group.getChildAt(i), id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The app's stored settings (UserDefaults), to seed before start() as on a phone that has them. */
	public static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.torrerel.welnetra", Context.MODE_PRIVATE);
	}

	public boolean shows(String text) {
		for (String t : visibleTexts())
			if (t.contains(text))
				return true;
		return false;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}

	/** Lays the window out at a phone's size and draws it into a PNG file. */
	public void screenshot(File file, int width, int height) throws IOException {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
