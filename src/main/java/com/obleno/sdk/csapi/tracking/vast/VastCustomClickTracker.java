/*
 * A UrlTracker subtype with no state of its own; toString prints the class name, url and
 * trackerId.
 */
package com.obleno.sdk.csapi.tracking.vast;

import com.obleno.sdk.csapi.tracking.UrlTracker;

public class VastCustomClickTracker extends UrlTracker {
  public VastCustomClickTracker(String url, String trackerId) {
    super(url, trackerId);
  }

  @Override
  public String toString(){
    return "VastCustomClickTracker [" + url + " , " + trackerId + "]";
  }
}
