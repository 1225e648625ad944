package com.welnetra.mobile.fragments;

import com.welnetra.mobile.model.Result;

import java.util.ArrayList;

/**
 * List of Result rows passed as data (stage winners, leaders of a classification, marker
 * results, abandons ...). The row that opens it usually also sets an update event, so the list is
 * redrawn when the results it shows are reloaded.
 */
public class ResultsFragment extends BaseResultsFragment {

	public ResultsFragment() {
		super();
	}

	/**
	 * The data must be an ArrayList of Result, or null to clear the list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) {
		super.setData(data);
		setResults((ArrayList<Result>) data);
	}
}
