/*
 * Plain record of one rider's stage and overall position, value and gap for a single stage.
 */
package com.welnetra.mobile.model;

public class RiderStageResult {
	public String stageNumber;
	public long stagePosition;
	public long stageValue;
	public long stageGap;
	public long gcPosition;
	public long gcValue;
	public long gcGap;
	public Rider rider;
}
