package com.welnetra.mobile.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the Live tab tests look at and touch beyond RunningApp's text taps: the sub-tab labels,
 * links inside a text, the profile's drawn markers, the map's markers and info windows, and the
 * activities the app starts.
 */
final class LiveScreen {
	private LiveScreen() {
	}

	static LiveTabActivity liveTab(RunningApp app) {
		return (LiveTabActivity) app.currentActivity();
	}

	static List<String> tabLabels(RunningApp app) {
		List<String> labels = new ArrayList<>();
		TabWidget tabs = liveTab(app).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
		return labels;
	}

	static View root(RunningApp app) {
		return app.activity.getWindow().getDecorView();
	}

	/** The first shown view of the class (or a subclass), in layout order. */
	static <T extends View> T shown(View view, Class<T> type) {
		if (!view.isShown())
			return null;
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = shown(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static TextView textView(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = textView(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the link that covers the given words of a shown text. */
	static void tapLink(RunningApp app, String text, String words) {
		TextView view = textView(root(app), text);
		Spanned spanned = (Spanned) view.getText();
		int at = spanned.toString().indexOf(words);
		ClickableSpan[] links = spanned.getSpans(at, at + words.length(), ClickableSpan.class);
		if (links.length == 0)
			throw new AssertionError("no link on \"" + words + "\"");
		links[0].onClick(view);
		app.settle();
	}

	/**
	 * Touches a drawn view point by point over a band of its width, from the top down, until a
	 * touch is taken (it opens something). The view is drawn first: drawing places its marks.
	 */
	static void touchWithin(RunningApp app, View view, float fromWidth, float toWidth) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		for (int x = (int) (view.getWidth() * fromWidth); x < view.getWidth() * toWidth; x += 6)
			for (int y = 0; y < view.getHeight(); y += 8) {
				long now = SystemClock.uptimeMillis();
				if (view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))) {
					app.settle();
					return;
				}
			}
		throw new AssertionError("no touch was taken");
	}

	/**
	 * Taps the map's marker at a place, then its info window (above the marker), as a finger
	 * does: a miss closes the window, so the marker is tapped again before each try.
	 */
	static void tapMarkerInfo(RunningApp app, double latitude, double longitude) {
		MapView map = shown(root(app), MapView.class);
		GoogleMap[] ready = new GoogleMap[1];
		map.getMapAsync(googleMap -> ready[0] = googleMap);
		shadowOf(Looper.getMainLooper()).idle();
		Point point = ready[0].getProjection().toScreenLocation(new LatLng(latitude, longitude));
		float dp = map.getResources().getDisplayMetrics().density;
		String before = app.visibleTexts().toString();
		for (int up = 4; up < 120; up += 4) {
			tap(map, point.x, point.y);
			tap(map, point.x, point.y - up * dp);
			if (!app.visibleTexts().toString().equals(before)) {
				app.settle();
				return;
			}
		}
		throw new AssertionError("no info window over the marker at " + latitude + "," + longitude);
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// past the double-tap wait, so the tap is confirmed as a single one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** The next activity the app started, or null. */
	static Intent startedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String className(Intent intent) {
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}
}
