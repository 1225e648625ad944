package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;

/**
 * An event about a stage. data, when present, is what a loader delivers for that stage.
 */
public class StageEvent extends Event
{
	public Stage stage;
	
	public StageEvent(Stage stage, String type)
	{
		super(type);
		this.stage = stage;
	}
	
	public StageEvent(Stage stage, String type, Object data)
	{
		super(type, data);
		this.stage = stage;
	}
}
