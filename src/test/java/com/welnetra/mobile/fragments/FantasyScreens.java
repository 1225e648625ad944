package com.welnetra.mobile.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What the fantasy and chat tests do on the screen besides RunningApp's taps: the back key, the
 * shown button with a text, texts shown in order, the dialog being filled in, the alert being
 * read, the list being scrolled to a row, the page the chat's web view was given, a call to the
 * stand-in API as another device makes it.
 */
final class FantasyScreens {
	private FantasyScreens() {
	}

	/** The back key, which closes the screen on top of the current tab. */
	static void back(RunningApp app) {
		app.currentActivity().onBackPressed();
		app.settle();
	}

	/** The shown button (or other text view) that reads exactly the text. */
	static TextView button(RunningApp app, String text) {
		TextView view = shownText(app.activity.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no shown button reads \"" + text + "\"");
		return view;
	}

	/** Whether the screen shows these texts (each contained in a shown text) in this order. */
	static boolean showsInOrder(RunningApp app, String... texts) {
		int next = 0;
		for (String shown : app.visibleTexts())
			if (next < texts.length && shown.contains(texts[next]))
				next++;
		return next == texts.length;
	}

	/** Fills in the fields of the dialog last shown and presses its button. */
	static void fillInDialog(RunningApp app, int[] fields, String[] values) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			throw new AssertionError("no dialog is shown");
		for (int i = 0; i < fields.length; i++)
			((EditText) dialog.findViewById(fields[i])).setText(values[i]);
		View okay = dialog.findViewById(R.id.okayButton);
		(okay != null ? okay : dialog.findViewById(R.id.buttonJoin)).performClick();
		app.settle();
	}

	/** The message of the alert shown last, which is then closed; null when none is showing. */
	static String alert(RunningApp app) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert == null || !alert.isShowing())
			return null;
		String message = shadowOf(alert).getMessage().toString();
		alert.dismiss();
		app.settle();
		return message;
	}

	/** Scrolls the shown list to the row whose title contains the text, so that it can be tapped. */
	static void scrollTo(RunningApp app, String text) {
		ListView list = shown(app.activity.getWindow().getDecorView(), ListView.class);
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item != null && item.toString().contains(text)) {
				list.setSelection(i);
				app.settle();
				return;
			}
		}
		throw new AssertionError("the list has no row \"" + text + "\"");
	}

	/** The address the shown web view was last given. */
	static String loadedUrl(RunningApp app) {
		WebView view = shown(app.activity.getWindow().getDecorView(), WebView.class);
		if (view == null)
			throw new AssertionError("no web view is shown");
		return shadowOf(view).getLastLoadedUrl();
	}

	/** A GET of the stand-in API, as another device would make it. */
	static String api(RunningApp app, String pathAndQuery) throws Exception {
		try (InputStream in = new URL(app.server.getBaseUrl() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static <T extends View> T shown(View view, Class<T> type) {
		if (!view.isShown())
			return null;
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = shown(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static TextView shownText(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return (TextView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = shownText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
