package com.welnetra.mobile.fragments;

/**
 * Receives the detail object of the list row that opened it.
 */
public interface IDataClient {
	void setData(Object data);
}
