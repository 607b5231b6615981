/*
 * Holds one ad's data: id, context string, companion zone id, duration, position and companion
 * ads. Client-side ads come from an AdResponse through fromAdResponse. Server-side ads arrive as
 * comma-separated Base64 items, which fromEncodedParts decodes and passes to processKeyValueString
 * as key=value text. Once decoded by CoordinateFormatter, the context is a '^'-separated list, and
 * its first segment containing "|i:" is parsed lazily into InteractiveData. getStrippedContext
 * removes such segments for the companion-banner check. The static pendingFragment carries an
 * unterminated part from one fromEncodedParts call to the next, for every instance.
 */
package com.obleno.sdk.data;

import android.util.Base64;

import com.obleno.sdk.AdData;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdResponseImpl;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdDataImpl implements AdData{

    private static final String TAG = "a";
    /**
     * Shared by all instances: text from earlier fromEncodedParts calls not yet closed by a comma,
     * prefixed to the first part of the next input.
     */
    private static String pendingFragment = "";

    /**
     * The no-argument constructor and the factories built on it keep SERVER_SIDE; reset leaves
     * this, adResponse and adInfos untouched.
     */
    private AdDataSource adType = AdDataSource.SERVER_SIDE ;
    private AdResponse adResponse = null;

    private String adID;
    private String oblenoContext;
    private String companionZoneId;
    private long durationMilliseconds;

    private ArrayList<CompanionAd> adInfos;

    /**
     * Base64 of the context minus its interactive segments; filled on the first getStrippedContext
     * call for an interactive ad and cleared only by reset.
     */
    private String cachedInteractiveContext = null;


    @Override
    public String getAdID() {
        return adID;
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    public AdDataSource getAdType(){
        return  adType;
    }

    @Override
    public String getOblenoContext() {
        return oblenoContext;
    }

    @Override
    public String getCompanionZoneId() {
        return companionZoneId;
    }

    @Override
    public long getDurationMilliseconds() {
        return durationMilliseconds;
    }

    /**
     * Client-side ads need a non-empty raw context; server-side ads need a non-empty context after
     * getStrippedContext has removed any interactive segment.
     */
    @Override
    public boolean hasCompanionBanner() {

        switch (this.getAdType()) {
            case CLIENT_SIDE:
                return (getOblenoContext()!=null) && !getOblenoContext().isEmpty();
            case SERVER_SIDE:
                String context = getStrippedContext();
                return (context!=null) && !context.isEmpty();

        }
        return false;
    }

    /**
     * Client-side ads check the response's interactiveAd; server-side ads check the parsed
     * context, and this call may trigger that parse.
     */
    @Override
    public boolean isInteractiveAd() {

        switch (this.getAdType()) {
            case CLIENT_SIDE:
                return (getAdResponse() != null) && (getAdResponse().interactiveAd != null);
            case SERVER_SIDE:
                return getInteractiveData() != null;
        }
        return false;
    }


    public AdDataImpl(){
        reset();
    }

    /**
     * reset runs first so every field has its default before the source type, the response and its
     * adID are set.
     */
    public AdDataImpl(AdDataSource type, AdResponse adResponse){
        reset();
        this.adType = type;
        this.adResponse = adResponse;
        if (adResponse != null) {
            this.adID = adResponse.adID;
        }
    }

    /**
     * The response duration is multiplied by 1000, so 30 becomes 30000 ms. The response must be an
     * AdResponseImpl or the cast throws, and a null or empty ads list leaves adInfos null.
     */
    public static AdDataImpl fromAdResponse(AdResponse adResponse){

        AdDataImpl adData = new AdDataImpl(AdDataSource.CLIENT_SIDE, adResponse);

        if(adResponse!=null){
            adData.setDurationMilliseconds(adResponse.duration*1000);
            adData.setOblenoContext(adResponse.context);

            AdResponseImpl adResponseImpl = (AdResponseImpl) adResponse;

            if( (adResponseImpl.ads != null) && (adResponseImpl.ads.size() > 0)){
                adData.setAdInfos(adResponseImpl.ads);
            }

        }
        return adData;
    }

    /**
     * The payload is decoded with CoordinateFormatter once, at construction; a failure there
     * reaches the caller.
     */
    public class InteractiveData{
        private String payload;

        public InteractiveData(String encodedPayload){
            payload = CoordinateFormatter.decode(encodedPayload);
        }

        public String getPayload(){
            return payload;
        }

        /** The URL of the ad selected for this interactive break: the payload's "directSelectionUrl" */
        public String getDirectSelectionUrl(){
            try {
                return new JSONObject(payload).optString("directSelectionUrl", null);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Stays null until parseInteractiveData builds it successfully; reset clears it.
     */
    private InteractiveData interactiveData;

    public InteractiveData getInteractiveData(){

        // Parsing is lazy and happens once; after it succeeds, later changes to oblenoContext are
        // ignored until reset.
        parseInteractiveData( oblenoContext );
        return interactiveData;
    }


    public ArrayList<CompanionAd> getAdInfos() {
        return adInfos;
    }

    private void setAdInfos(ArrayList<CompanionAd> adInfos) {
        this.adInfos = adInfos;
    }

    /**
     * Only the text before the first ';' becomes the context, so "abc;def" gives "abc"; the input
     * must not be null.
     */
    public static AdDataImpl fromContextString(String contextString){
        AdDataImpl adData = new AdDataImpl();

        String[] ctxParts = contextString.split(";");
        adData.setOblenoContext(ctxParts[0]);

        return adData;
    }


    /**
     * Decodes one chunk of streamed items into a new instance that holds only that chunk's items.
     * Example with nothing pending: "A,B,C" processes A and B and keeps C pending. A following
     * "D," then processes "CD" and clears the pending text. A chunk with no comma is only appended
     * to the pending text, and the call returns null.
     */
    public static AdDataImpl fromEncodedParts(String encodedQueryString){

        AdDataImpl adData;
        if(!encodedQueryString.contains(",")) //incomplete
        {
            pendingFragment += encodedQueryString;
            return null;
        }

        adData = new AdDataImpl();

        String[] aliveParts = encodedQueryString.split(",", -1);


        // When the input does not end with a comma, its last part is incomplete and is left out of
        // this pass. split() keeps trailing empty parts, and those are skipped below.
        int end = encodedQueryString.endsWith(",") ? aliveParts.length : aliveParts.length -1;

        for(int i = 0; i < end; i++){
            String encodedValue = aliveParts[i];

            if (i == 0 && pendingFragment != null && pendingFragment.length() > 0){
                encodedValue = pendingFragment + encodedValue;
            }
            // An empty part is skipped once any pending fragment has been joined.
            if (encodedValue.length() == 0 ) continue;

            byte[] decoded = null;
            String decodedString = null;

            // A part that is not valid Base64 leaves decodedString null, which
            // processKeyValueString logs and skips; the bytes become text in the platform default
            // charset.
            try {
                decoded = Base64.decode(encodedValue, Base64.DEFAULT);
                decodedString = new String(decoded);

            } catch (Exception e) {
            }
            adData.processKeyValueString(decodedString);

        }

        // an unterminated last part is kept and prepended to the next input
        pendingFragment = end == aliveParts.length ? "" : aliveParts[aliveParts.length - 1];

        return adData;
    }


    /**
     * Does nothing once interactive data exists. Otherwise it decodes the context and splits it on
     * '^'. For the first segment containing "|i:", it drops the first three characters and builds
     * InteractiveData from the rest. Later segments are never tried, and a failed build leaves the
     * field null for a retry.
     */
    private void parseInteractiveData(String oblenoContext){
        if( interactiveData != null) { return; }

        String rawContext = CoordinateFormatter.decode(oblenoContext);
        if(rawContext.contains("|i:")) {
            String[] rawStrings = rawContext.split("\\^");
            for (String rawString : rawStrings) {
                if(rawString.contains("|i:")){
                    String everythingButPrefix = rawString.substring(3);

                    try{
                        interactiveData = new InteractiveData(everythingButPrefix);

                    } catch (Exception e){

                    }

                    break;
                }
            }

        }
    }

    /**
     * For an interactive ad, rebuilds the decoded context without its "|i:" segments, rejoined
     * with '^', so "a^x|i:y^b" gives "a^b". The result is then Base64-encoded and cached. Other
     * ads get the raw context.
     */
    private String getStrippedContext(){
        if(isInteractiveAd()){
            if(cachedInteractiveContext != null){
                return  cachedInteractiveContext;
            }

            StringBuffer s = new StringBuffer();
            String rawContext = CoordinateFormatter.decode(oblenoContext);
            if(rawContext.contains("|i:")) {
                String[] rawStrings = rawContext.split("\\^");
                for (String rawString : rawStrings) {
                    if(!rawString.contains("|i:")){
                        if (s.length() > 0) {
                            s.append("^");
                        }
                        s.append(rawString);
                    }
                }
            }
            byte[] result =  Base64.encode(s.toString().getBytes(), Base64.DEFAULT);
            cachedInteractiveContext = new String(result);
            return cachedInteractiveContext;

        } else {
            return oblenoContext;
        }
    }

    /**
     * Both times become -1, which AdBreakManager.startAd treats as no duration. Parsed interactive
     * data and the stripped-context cache are dropped so that both are rebuilt from the next
     * context.
     */
    public void reset(){
        adID = "";
        oblenoContext = "";
        companionZoneId = "";
        durationMilliseconds = -1;
        positionMilliseconds = -1;
        interactiveData = null;
        cachedInteractiveContext = null;
    }

    public void setDurationMilliseconds(long durationMilliseconds) {
        this.durationMilliseconds = durationMilliseconds;
    }



    /**
     * Handles one decoded item of the form key=value, matching the prefixes adId, duration, ctx,
     * czid and pos. For example, "duration=30000" sets 30000 ms as given, with no scaling. A
     * non-numeric duration or pos throws NumberFormatException, which fromEncodedParts does not
     * catch. Unmatched items are only logged.
     */
    public void processKeyValueString(String keyValueString) {

        if(keyValueString==null) { Logger.log(LoggingBehavior.INFORMATIONAL, "processKeyValueString", "keyValueString is null."); return;}

        boolean processed = false;

        if (keyValueString.startsWith("adId=")) {
            adID = keyValueString.substring("adId=".length(), keyValueString.length());
            processed = true;
        } else if (keyValueString.startsWith("duration=")) {
            durationMilliseconds = Long.parseLong(keyValueString.substring("duration=".length(), keyValueString.length()));
            processed = true;
        }
        else if (keyValueString.startsWith("ctx=")) {
            oblenoContext = keyValueString.substring("ctx=".length(), keyValueString.length());
            // The parse returns early when data already exists, so a later ctx item on the same
            // instance keeps the first interactive data.
            parseInteractiveData(oblenoContext);
            processed = true;
        }
        else if (keyValueString.startsWith("czid=")) {

            companionZoneId = keyValueString.substring("czid=".length(), keyValueString.length());
            processed = true;

        } else if (keyValueString.startsWith("pos=")) {
            positionMilliseconds = Long.parseLong(keyValueString.substring("pos=".length(), keyValueString.length()));
            processed = true;

        }
        if(processed) {
            Logger.log(LoggingBehavior.INFORMATIONAL, "processKeyValueString", "processed: " + keyValueString );
        } else {
            Logger.log(LoggingBehavior.ERRORS, "processKeyValueString", "received unknown item: " + keyValueString + ". You probably should update the Obleno SDK." );
        }
    }

    /**
     * Set to -1 by reset and from "pos=" items.
     */
    private long positionMilliseconds;

    public CompanionAd getFirstAdInfo(){
        if (adInfos != null && adInfos.size() > 0)
            return adInfos.get(0);
        return null;
    }

    public void setOblenoContext(String oblenoContext) {
        this.oblenoContext = oblenoContext;
    }

    public void setCompanionZoneId(String companionZoneId) {
        this.companionZoneId = companionZoneId;
    }

}
