package com.welnetra.mobile.fragments;

/**
 * A fragment that pushes and pops its detail fragments through a stack handler it is given.
 */
public interface IStackHandlerClient {
	void setStackHandler(IStackHandler stackHandler);
}
