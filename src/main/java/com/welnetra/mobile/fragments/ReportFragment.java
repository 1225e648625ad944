package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Report;
import com.welnetra.mobile.model.Sponsor;

/**
 * Shows one Report (an interview or a report of a stage), passed as data: its title as page title
 * and its text, with rider and team names as links.
 */
public class ReportFragment extends TextViewFragment {

	private Report report;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ReportViewController";
		pageName = Sponsor.Reports;
		setEmptyText(R.string.interviews_empty_text);
	}

	/**
	 * The data must be a Report, or null. super.setData is not called, because TextViewFragment
	 * takes its data as text.
	 */
	@Override
	public void setData(Object data) {
		report = (Report) data;

		if (report != null && report.title != null && report.title.length() > 0) {
			setTitle(report.title);
		}

		update();
	}

	@Override
	protected void update() {
		if (report == null || report.text == null || report.text.length() == 0) {
			setText("");
			return;
		}

		// Null means the text names no rider or team, and the plain text is used.
		CharSequence span = addRiderLinksToText(report.text);
		if (span != null) {
			setText(span, TextView.BufferType.SPANNABLE);
		} else {
			setText(report.text);
		}
	}
}
