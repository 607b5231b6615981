/*
 * Sends the tracking URLs of one ad for playback and interaction events. Each track method picks a
 * list of UrlTracker objects from the ad's TrackingData, either a direct field or an entry of its
 * trackingEvents or customData map looked up by event name, and passes it with the event to
 * executeTrackers, which calls track on each one. Impression, start, both quartiles, midpoint and
 * complete are guarded by the flags map, so each sends at most once per instance. Every public
 * method is synchronized on the instance, though sends handed to the pool run outside that lock.
 */
package com.obleno.sdk.csapi.tracking;

import android.os.Looper;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.HashMap;

public class EventTracker {

	private static final String tag = "c";
	public TrackingData ad = null;
	/**
	 * Keys of one-shot events already fired. A key is set before its trackers run, so a failed
	 * send still blocks a repeat.
	 */
	private HashMap<String, Boolean> flags = new HashMap<String, Boolean>();

	public EventTracker(TrackingData ad) {
		this.ad = ad;
	}

	/**
	 * Returns the stored list itself, not a copy. When the map or the key is missing, it returns a
	 * new empty list and logs. Keys are lower-case names such as "firstquartile".
	 */
	private synchronized ArrayList getTrackingEvents(String eventName) {
		ArrayList eventTrackingList = new ArrayList();
		if(ad.trackingEvents != null && ad.trackingEvents.get(eventName) != null){
			eventTrackingList = (ArrayList) ad.trackingEvents.get(eventName);
		}else{
			Logger.log(LoggingBehavior.ERRORS, tag, "No tracking events found! for: "+eventName );
		}
		
		return eventTrackingList;
	}
	
	/**
	 * Same lookup as getTrackingEvents but in customData; it is used only for companion creative
	 * views.
	 */
	private synchronized ArrayList getCompanionEvents(String eventName) {
		ArrayList companionEventTrackingList = new ArrayList();
		if(ad.customData != null && ad.customData.get(eventName) != null){
			companionEventTrackingList = (ArrayList) ad.customData.get(eventName);
		}else{
			Logger.log(LoggingBehavior.ERRORS, tag, "No tracking events found! for: "+eventName );
		}
		
		return companionEventTrackingList;
	}
	
	/**
	 * Each element is cast to UrlTracker, so the list may hold only those or nulls, and nulls are
	 * skipped. A null list throws on size().
	 */
	private void executeTrackers(final TrackingEvent event, ArrayList trackers) {
		final int maxSize = trackers.size();
		Logger.log(LoggingBehavior.INFORMATIONAL, tag, "tracking event:" + event.getName() + " found "+ maxSize +" mathces");
		for (int i=0; i<maxSize; i++) {
			final UrlTracker tracker = (UrlTracker) trackers.get(i);
			if (tracker!=null){
				Logger.log(LoggingBehavior.INFORMATIONAL, tag, "executing tracking event:" + event.getName());
				// track opens an HTTP connection, which Android does not allow on the main thread.
				// Main-thread calls therefore hand each tracker to the pool, while other threads
				// send inline and block until each response or failure.
				if (Looper.myLooper() == Looper.getMainLooper()){
					try {
						OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
			                @Override
			                public void run() {
			                	tracker.track(event, ad);
			                }
			            });
					} catch (Exception e) {
						Logger.log(LoggingBehavior.ERRORS, tag, "executeOnCollection exception:" + e.toString());
					}
				}else{
					tracker.track(event, ad);
				}
			}
			
		}
	}

	public synchronized void trackImpression(TrackingEvent event) {
		
		// The impression fires once per EventTracker; a second call only logs and returns.
		// ad.impressions must be non-null, because its size is read below.
		if(flags.get("trackImpression") != null && flags.get("trackImpression").equals(true)){
			Logger.log(LoggingBehavior.ERRORS, tag, "already tracked the impression");
			return;
		}
		flags.put("trackImpression", true);
		
		//default Impression tracking
		if(ad.impressions.size()>0){
			Logger.log(LoggingBehavior.ERRORS, tag, "track impressions, number of impression urls: "+ ad.impressions.size());
		}else{
			Logger.log(LoggingBehavior.ERRORS, tag, "track impressions, number of impression urls urls: "+ 0 );
		}
		// Impression tracking deliberately uses the impressions field, and trackClick uses
		// impressionTrackers. Keep this pairing unless TrackingData is changed as well.
		executeTrackers(event, ad.impressions);
		
		//eTag Impression tracking
		if(ad.externalImpressions != null){
			Logger.log(LoggingBehavior.INFORMATIONAL, tag, "track e tag impressions, number of e tag impression urls: "+ ad.externalImpressions.size());
		}else{
			Logger.log(LoggingBehavior.INFORMATIONAL, tag, "track e tag impressions, number of e tag impression urls: "+ 0 );
		}
		// externalImpressions may be null according to the check above, but executeTrackers does
		// not accept null.
		if(ad.externalImpressions != null){
			executeTrackers(event, ad.externalImpressions);
		}
		
		//impression tracking events
		executeTrackers(event, getTrackingEvents("impression"));
	}
	
	public synchronized void trackClick(TrackingEvent event) {
		executeTrackers(event, ad.impressionTrackers);
	}
	
	public synchronized void trackCustomClick(TrackingEvent event) {
		// Custom clicks send the unknownItems trackers first and then the "customclick" events; no
		// flag limits this, so every call sends again.
		executeTrackers(event, ad.unknownItems);
		
		executeTrackers(event, getTrackingEvents("customclick"));
	}
	
	/**
	 * No once-only flag applies here, so each call sends the "creativeview" trackers again.
	 */
	public synchronized void trackCreativeView(TrackingEvent event) {
		executeTrackers(event, getTrackingEvents("creativeview"));
	}
	
	/**
	 * Reads customData, not trackingEvents, under the same "creativeview" key.
	 */
	public synchronized void trackCompanionCreativeView(TrackingEvent event) {
		executeTrackers(event, getCompanionEvents("creativeview"));
	}

	public synchronized void trackVideoStart(TrackingEvent event) {
		
		// Start, both quartiles, midpoint and complete each use their own flag key, so firing one
		// does not block another.
		if(flags.get("onVideoStart") != null &&  flags.get("onVideoStart").equals(true)){
			Logger.log(LoggingBehavior.ERRORS, tag, "already tracked the onVideoStart");
			return;
		}
		flags.put("onVideoStart", true);
		executeTrackers(event, getTrackingEvents("start"));
	}

	public synchronized void trackFirstQuartile(TrackingEvent event) {
		if(flags.get("onVideoFirstQuartile") != null &&  flags.get("onVideoFirstQuartile").equals(true)){
			Logger.log(LoggingBehavior.ERRORS, tag, "already tracked the onVideoFirstQuartile");
			return;
		}
		flags.put("onVideoFirstQuartile", true);
		executeTrackers(event, getTrackingEvents("firstquartile"));
	}

	public synchronized void trackMidpoint(TrackingEvent event) {
		
		if(flags.get("onVideoMidPoint") != null &&  flags.get("onVideoMidPoint").equals(true)){
			Logger.log(LoggingBehavior.ERRORS, tag, "already tracked the onVideoMidPoint");
			return;
		}
		flags.put("onVideoMidPoint", true);
		executeTrackers(event, getTrackingEvents("midpoint"));
	}

	public synchronized void trackThirdQuartile(TrackingEvent event) {
		if(flags.get("onVideoThirdQuartile") != null &&  flags.get("onVideoThirdQuartile").equals(true)){
			Logger.log(LoggingBehavior.ERRORS, tag, "already tracked the onVideoThirdQuartile");
			return;
		}
		flags.put("onVideoThirdQuartile", true);
		executeTrackers(event, getTrackingEvents("thirdquartile"));
	}
	
	/**
	 * Unlike the quartile methods, no flag guards this, so every call sends the "5seconds"
	 * trackers again.
	 */
	public synchronized void trackFiveSeconds(TrackingEvent event) {
		executeTrackers(event, getTrackingEvents("5seconds"));
	}

	public synchronized void trackVideoComplete(TrackingEvent event) {
		if(flags.get("onVideoComplete") != null &&  flags.get("onVideoComplete").equals(true)){
			Logger.log(LoggingBehavior.ERRORS, tag, "already tracked the onVideoComplete");
			return;
		}
		flags.put("onVideoComplete", true);
		executeTrackers(event, getTrackingEvents("complete"));
	}

}
