/*
 * Holds one tracking URL and fires it as an HTTP request. track validates the stored URL, fills
 * macro tokens from the event's AdStateInfo for AdReport and AdCustomClick events, decorates it
 * through CoordinateFormatter, then opens a connection, reads the response code and disconnects.
 * Every failure is logged instead of thrown. fireAndForget does the same for a bare URL string on
 * the shared pool, without macros. track runs on whatever thread calls it; EventTracker decides
 * whether that is a pool thread.
 */
package com.obleno.sdk.csapi.tracking;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.csapi.settings.audio.VolumeSettings;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class UrlTracker {
    private static final String TAG = "d";

	/**
	 * Base URL as returned by prepareUrl. Macros are never written back here, so each track call
	 * starts from the same base.
	 */
	protected String url;
	protected String trackerId;
	/**
	 * Last URL built by track; it is shared by every call on this instance.
	 */
	private String decoratedUrl;
	public int attempts = 0;
	

    public UrlTracker(String trackerUrl, String trackerId) {
    	this.url = CoordinateFormatter.prepareUrl(trackerUrl);
    	this.trackerId = trackerId;
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "new tracker " + this +": url="+ this.url + " id="+this.trackerId);
    }
    

    public String getUrl() {
        return this.url;
    }
    
    /**
     * Replaces macro tokens in a copy of the URL and returns it; the input string is left
     * unchanged.
     */
    private static String substituteMacros(String trackerUrl, AdStateInfo info) {
    	Logger.log(LoggingBehavior.INFORMATIONAL, TAG, trackerUrl +"::"+ info);
        String decoratedUrl = trackerUrl;
        // The token value is the shared volume times 100, so a volume of 1 gives "100".
        int volume = VolumeSettings.volume*100;
        new Date().getTime();
        int displayTime = 0;
        // Without info, displayTime becomes 0, and the delta and click tokens are left in the URL.
        if(info != null){
        	displayTime = info.getDisplayTime();
        }
        // Each pattern matches the bracket or the brace form, case-insensitively, so "?v=[VOLUME]"
        // and "?v={volume}" both become "?v=100".
        decoratedUrl = decoratedUrl.replaceAll("(?i:\\[volume\\]|\\{volume\\})", volume+"");
        decoratedUrl = decoratedUrl.replaceAll("(?i:\\[displayTime\\]|\\{displayTime\\})", displayTime+"");
        decoratedUrl = decoratedUrl.replaceAll("(?i:\\[paused\\]|\\{paused\\})", true+"");
        
        // Each of these three tokens is replaced only when its value is not negative; a clickX of
        // -1 leaves "[clickx]" in place.
        if (info!=null && info.getDeltaTime() > -1) {
        	decoratedUrl =  decoratedUrl.replaceAll("(?i:\\[deltatime\\]|\\{deltatime\\})", info.getDeltaTime()+"");
        }
        
        if (info!=null && info.clickX > -1) {
        	decoratedUrl =  decoratedUrl.replaceAll("(?i:\\[clickx\\]|\\{clickx\\})", info.clickX+"");
        }
        
        if (info!=null && info.clickY > -1) {
        	decoratedUrl =  decoratedUrl.replaceAll("(?i:\\[clicky\\]|\\{clicky\\})", info.clickY+"");
        }

        return decoratedUrl;
    }

    /**
     * Returns false only when the base URL fails isValidUrl. Otherwise it returns true, even when
     * building the URL, connecting or reading the response fails, because those errors are only
     * logged.
     */
    public boolean track(final TrackingEvent event, TrackingData ad) {
    	
    	int responseCode = 0;
    	Logger.log(LoggingBehavior.INFORMATIONAL, TAG, event.getName() + " executing track event:base url=" + this.url);
        if(CoordinateFormatter.isValidUrl(url)){
        	this.decoratedUrl = this.url;
            // Macros are substituted only for the AdReport and AdCustomClick events, compared by
            // name content.
            if ("AdReport".equals(event.getName()) || "AdCustomClick".equals(event.getName())) {
            	 this.decoratedUrl = substituteMacros(this.decoratedUrl, event.getInfo());
            }
          
            // Decoration runs after macro substitution, so it sees the values already filled in.
            this.decoratedUrl = CoordinateFormatter.decorateUrl(this.decoratedUrl);
           
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "decorated url="+ this.decoratedUrl);
            URL urlObj = null;
        	try {
        		urlObj = new URL(this.decoratedUrl);
        	} catch (Exception e) {
        		Logger.log(LoggingBehavior.ERRORS, TAG, event.getClass().getSimpleName() + ": " + e.getMessage());
        	}
        	
        	HttpURLConnection urlConnection = null;
    		if (urlObj!=null) {
    			try {
					urlConnection = (HttpURLConnection) urlObj.openConnection();
					// 30 second read timeout, and redirects are followed.
					urlConnection.setReadTimeout(30000);
					urlConnection.setInstanceFollowRedirects(true);
				} catch (Exception e) {
	        		Logger.log(LoggingBehavior.ERRORS, TAG, "HttpURLConnection " + event.getClass().getSimpleName() + ": " + e.getMessage());
				}
    		}
    		if (urlConnection != null){  
    			try {
    				// getResponseCode sends the request and waits for the status, so this call is
    				// what actually fires the tracker.
    				responseCode = urlConnection.getResponseCode();
    				Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "Response:"+ responseCode+ " on:"+ this.decoratedUrl);
                } catch (IOException e) {
                	Logger.log(LoggingBehavior.ERRORS, TAG, "IOException::" + "response code="+ responseCode+" url:"+this.decoratedUrl+ " error message:" + e.getMessage() );
                } catch (Exception e) {
                	Logger.log(LoggingBehavior.ERRORS, TAG, "Exception urlConnection.getResponseCode() ::" + "response code="+ responseCode+" " + "error message:" + e.getMessage() );
                } finally {
                    // Disconnect runs whether the status was read or failed, which releases the
                    // connection either way.
                    if (urlConnection!=null) {
                    	urlConnection.disconnect();
                    }
                }
    		}
    	return true;
        }else{
        	return false;
        }
    }
    
	/**
	 * Sends one URL on the shared pool without macros or an event: validate, decorate, connect,
	 * read the status, then disconnect. An invalid URL is dropped without an error log. If execute
	 * throws, for instance when the pool rejects the task, the exception is logged and nothing is
	 * sent.
	 */
	public static void fireAndForget(final String url) {
		try {
			OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.log(LoggingBehavior.INFORMATIONAL, TAG, " executing track event:base url=" + url);
                    URL audioStreamUrl = null;
                    if (CoordinateFormatter.isValidUrl(url)) {
                    	String decorated = CoordinateFormatter.decorateUrl(url);
                        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "decorated url=" + decorated);
                        try {
                            audioStreamUrl = new URL(decorated);
                        } catch (Exception e) {
                            Logger.log(LoggingBehavior.ERRORS, TAG, e.getClass().getSimpleName() + "::" + e.getMessage());
                        }
                        HttpURLConnection urlConnection = null;
                        if (audioStreamUrl != null) {
                            try {
                                urlConnection = (HttpURLConnection) audioStreamUrl.openConnection();
                                urlConnection.setReadTimeout(30000);
                                urlConnection.setInstanceFollowRedirects(true);
                            } catch (IOException e) {
                        	Logger.log(LoggingBehavior.ERRORS, TAG, "HttpURLConnection IOException::" + e.getMessage());
                            } catch (Exception e) {
                        	Logger.log(LoggingBehavior.ERRORS, TAG, "HttpURLConnection Exception::" + e.getMessage());
                            }
                        }
                        if (urlConnection != null) {
                            int responseCode = 0;
                            try {
                                responseCode = urlConnection.getResponseCode();
                                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "Response:" + responseCode + " on:" + decorated);
                            } catch (IOException e) {
                                Logger.log(LoggingBehavior.ERRORS, TAG, "IOException::" + "response code=" + responseCode + " url:" + decorated + " error message:" + e.getMessage());
                            } catch (Exception e) {
                                Logger.log(LoggingBehavior.ERRORS, TAG, "Exception urlConnection.getResponseCode() ::" + "response code=" + responseCode + " " + "error message:" + e.getMessage());
                            } finally {
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                            }
                        }
                    }
                }
            });
		} catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, TAG, "execute exception:" + e.toString());
		}
	}


}
