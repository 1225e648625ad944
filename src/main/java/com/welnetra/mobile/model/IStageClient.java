package com.welnetra.mobile.model;

/**
 * Receives a stage, or null, from IStageClientUtils.
 */
public interface IStageClient
{
	Stage getStage();
	
	void setStage(Stage stage);
}
