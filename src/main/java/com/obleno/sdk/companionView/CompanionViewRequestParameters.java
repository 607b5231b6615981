/*
 * Holds the zone identifiers and display flag used to request a companion ad position. Callers
 * either build one through the static factory or set the public fields directly, since nothing
 * here reads or validates them.
 */
package com.obleno.sdk.companionView;

public class CompanionViewRequestParameters {

    public String zoneId;
    public String fallbackZoneId;
    public boolean alwaysDisplayAds;

    public CompanionViewRequestParameters() {
        //Init properties with empty strings
        this.zoneId = "";
        this.fallbackZoneId = "";
        this.alwaysDisplayAds = false;
    }

    /**
     *  Simple Class that encapsulates parameters for requesting different ad positions.
     */
    public static CompanionViewRequestParameters createRequestParameters(String zoneId,
                                                                         String fallbackZoneId,
                                                                         boolean alwaysDisplayAds){

        CompanionViewRequestParameters requestParameters = new CompanionViewRequestParameters();
        // Arguments are stored as given, so a null zone replaces the empty-string default set by
        // the constructor.
        requestParameters.zoneId = zoneId;
        requestParameters.fallbackZoneId = fallbackZoneId;
        requestParameters.alwaysDisplayAds = alwaysDisplayAds;

        return requestParameters;
    }
}
