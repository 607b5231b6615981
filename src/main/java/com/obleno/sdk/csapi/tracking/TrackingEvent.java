/*
 * Names a tracking event and may carry its AdStateInfo. UrlTracker reads the name to decide on
 * macros and the info to fill them.
 */
package com.obleno.sdk.csapi.tracking;

public class TrackingEvent {

	private String name = null;
	private AdStateInfo info = null;
	 
	public TrackingEvent(String name) {
		this.name = name;
		this.info = null;
	}
	
	public TrackingEvent(String name, AdStateInfo info) {
		this.name = name;
		this.info = info;
	}
	
	public String getName() {
		return this.name;
	}
	
	public AdStateInfo getInfo() {
		return this.info;
	}
	
}
