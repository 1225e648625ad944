package com.torrerel.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The dialogs (alerts, prompts) the app shows over its screens, read and answered as a user does. */
public final class ShownDialogs {
	private ShownDialogs() {
	}

	/** The dialogs still showing, oldest first. */
	public static List<Dialog> showing() {
		List<Dialog> result = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				result.add(dialog);
		return result;
	}

	/** The showing dialog that reads the given text (in its message, title or a button), or null. */
	public static Dialog reading(String text) {
		for (Dialog dialog : showing())
			if (texts(dialog).stream().anyMatch(t -> t.contains(text)))
				return dialog;
		return null;
	}

	/** How many showing dialogs read the given text. */
	public static int countReading(String text) {
		int count = 0;
		for (Dialog dialog : showing())
			if (texts(dialog).stream().anyMatch(t -> t.contains(text)))
				count++;
		return count;
	}

	/** Presses the button titled buttonTitle in the showing dialog that reads text. */
	public static void press(String text, String buttonTitle) {
		Dialog dialog = reading(text);
		if (dialog == null)
			throw new AssertionError("no dialog reads \"" + text + "\"");
		Button button = button(dialog.getWindow().getDecorView(), buttonTitle);
		if (button == null)
			throw new AssertionError("the dialog reading \"" + text + "\" has no button \"" + buttonTitle + "\"");
		button.performClick();
	}

	/** Closes every showing dialog, as a user tapping outside or pressing Back. */
	public static void dismissAll() {
		for (Dialog dialog : showing())
			dialog.dismiss();
	}

	public static List<String> texts(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}

	/** The texts shown in a view of a dialog (a list row, …). */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static Button button(View view, String title) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE
				&& ((Button) view).getText().toString().equals(title))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), title);
				if (found != null)
					return found;
			}
		return null;
	}
}
