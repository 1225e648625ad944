package com.welnetra.mobile.model;

/**
 * Anything that carries a data timestamp (epoch ms), so a stage can show it or hide it by replay
 * time.
 */
public interface Timestamped
{
	long getTimestamp();
}
