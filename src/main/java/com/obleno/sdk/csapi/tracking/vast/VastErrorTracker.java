/*
 * UrlTracker subtype built from a url and trackerId; the shorter constructor delegates to the
 * longer one, and toString names the class and both values.
 */
package com.obleno.sdk.csapi.tracking.vast;

import com.obleno.sdk.csapi.tracking.UrlTracker;

public class VastErrorTracker extends UrlTracker {

  public VastErrorTracker(String url, String trackerId) {
    this(url, trackerId, false);
  }

  public VastErrorTracker(String url, String trackerId, boolean appendImpressionId) {
    super(url, trackerId);
  }

  @Override
  public String toString(){
    return "VastErrorTracker [" + url + " , " + trackerId + "]";
  }

}
