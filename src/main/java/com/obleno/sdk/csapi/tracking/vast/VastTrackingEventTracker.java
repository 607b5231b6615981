/*
 * A UrlTracker subtype with no state of its own; its only addition is a toString naming the class,
 * url and trackerId.
 */
package com.obleno.sdk.csapi.tracking.vast;

import com.obleno.sdk.csapi.tracking.UrlTracker;

public class VastTrackingEventTracker extends UrlTracker {

  public VastTrackingEventTracker(String url, String trackerId) {
    super(url, trackerId);
  }

  @Override
  public String toString(){
    return "VastTrackingEventTracker [" + url + " , " + trackerId + "]";
  }

}
