/*
 * Snapshot of ad playback state carried by a TrackingEvent. Duration, paused flag and display time
 * are fixed at construction, while percentage, click position, volume and label are public and set
 * by callers.
 */
package com.obleno.sdk.csapi.tracking;

public class AdStateInfo {
	
	private long deltaTime;
	private int displayTime;
	private int duration;
	private boolean paused;
	public int percentageShown = 0;
	public int clickX;
	public int clickY;
	public int volume;
	public String label = "";

	
	public AdStateInfo () {
		// Defaults are duration 0, paused and displayTime 0. Neither constructor sets deltaTime,
		// so it stays 0.
		this(0, true, 0);
	}
	
	public AdStateInfo (int duration,boolean paused,int displayTime) {
		this.displayTime = displayTime;
		this.duration = duration;
		this.paused = paused;
	}
	
	public int getDisplayTime() {
		return this.displayTime;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public long getDeltaTime() {
		return this.deltaTime;
	}
	
	@Override
	public String toString(){
		return "AdStateInfo::[duration="+getDuration() +" percentageShown="+percentageShown+ " displayTime="+getDisplayTime()+ " deltaTime="+getDeltaTime()+ " volume="+volume+ " percentageShown="+percentageShown+" ]";
	}
	
}
