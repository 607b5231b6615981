/*
 * Fetches an ad-info XML document over HTTP and parses it into an AdInfo. loadUrl opens the
 * connection, and on HTTP 200 it hands the stream to parse, which calls AdInfo.parseAdInfo. A
 * composite result is loaded further by CompositeAdInfo with this fetcher as its listener, so its
 * outcome reaches the outer listener through onCompleted or onError. Any other result completes at
 * once. The static timeout and compositeDepth are shared by every fetcher, and setListener must be
 * called before loading for outcomes to reach a caller.
 */
package com.obleno.sdk.csapi.adinfo.fetch;

import com.obleno.sdk.AdData;
import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.csapi.ApiConfig;
import com.obleno.sdk.csapi.adinfo.AdInfo;
import com.obleno.sdk.csapi.adinfo.AdInfoListener;
import com.obleno.sdk.csapi.adinfo.CompositeAdInfo;
import com.obleno.sdk.csapi.adinfo.EmptyAdInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AdInfoFetcher implements AdInfoListener{

	private static final String logTag = "a";
    /**
     * Read once at class load, so later changes to the configured maximum do not affect it.
     */
    private static int maxDepth = SdkConfig.getInstance().getMaxCompositeDepth();
    /**
     * Counts nested composite loads across all instances and is reset to 0 whenever a
     * non-composite result completes. With maxDepth 3, composites are followed at depths 0 and 1
     * (both below 2); at depth 2 the composite is treated as complete.
     */
    public static int compositeDepth = 0;
	
	private AdInfo adInfo;
	private AdInfoListener listener;
	private HttpURLConnection connection=null;
	private boolean parsed=false;
	/**
	 * Used for both the connect and read timeouts, in milliseconds; under HttpURLConnection, zero
	 * means no timeout.
	 */
	public static int timeout;	
	public void setListener(AdInfoListener listener) {
		this.listener = listener;
	}
	
	public AdInfoFetcher() {
	}
	
	private void reportError(String description)
	{
		Logger.log(LoggingBehavior.ERRORS, logTag, "obleno errorExit "+description);
		if (listener != null)
			listener.onError(description);
	}
	
	
	
	@Override
	public void onCompleted() {
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "Request completed:"+adInfo);
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "anounce listener:"+listener);
		if (listener != null)
			listener.onCompleted();
	}


	/**
	 * Errors arriving through this callback swap in an EmptyAdInfo so getAdInfo still returns an
	 * object, while errors sent through reportError leave adInfo as it was.
	 */
	@Override
	public void onError(String errorDescription) {
		
		adInfo = new EmptyAdInfo();
		if (listener != null)
			listener.onError(errorDescription);
		
	}
	
	/**
	 * Runs synchronously: getResponseCode performs the request, and the listener is called before
	 * this method returns.
	 */
	public void loadUrl(String url, AdData.AdDataSource source) {
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "load "+url);
		URL adUrl;
		try {
			adUrl = new URL(url);
		} catch (MalformedURLException e1) {
			reportError(e1.toString());
			return;
		}
		try { 
			// When a proxy host is configured, it is resolved as an IPv4 address and used as an
			// HTTP proxy on port 8888.
			if (ApiConfig.proxyHost != null){
				Inet4Address in4 = (Inet4Address)Inet4Address.getByName(ApiConfig.proxyHost);
				InetSocketAddress address= new InetSocketAddress(in4, 8888);
				Proxy proxy= new Proxy(Proxy.Type.HTTP, address);
			    connection = (HttpURLConnection) adUrl.openConnection(proxy);
				
			}  else { 
				connection = (HttpURLConnection) adUrl.openConnection();
			}
			connection.setReadTimeout(timeout);
			connection.setConnectTimeout(timeout);
		} catch (IOException e1) {
			reportError(e1.toString());
			return;
		}	
		
		
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "set timer at "+timeout+" miliseconds");
		try {
			int dd = connection.getResponseCode();
			// Only status 200 is parsed; any other code, including other 2xx codes, is reported as
			// an error with the code in the text.
			if (dd == 200) {
				InputStream is;
				try {
					is = connection.getInputStream();
				} catch (IOException e) {
					reportError(e.toString());
					return;
				}
				// Parsing, and any composite loading it triggers, runs before the connection is
				// disconnected.
				parse(is, source);
			}
			else {
				reportError("INCORRECT RETURN CODE: "+dd);
			}
		} catch (IOException e) {
			reportError(e.toString());
			return;
		}
		catch (Exception e2)
		{
			reportError(e2.toString());
			return;
			
		}
		connection.disconnect();
	}
	
	public void parse(InputStream is, AdData.AdDataSource source) {
		Document doc = null;
		try {
	        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
	        try {
	            // Turns off external general and parameter entities, so the parser does not fetch
	            // outside content referenced by the response.
	            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (ParserConfigurationException e1) {
	            // the parser keeps its own defaults when it does not support these features
	        }
	        DocumentBuilder dBuilder = null;
	        try {
	            dBuilder = dbfactory.newDocumentBuilder();
	        } catch (ParserConfigurationException e1) {
				reportError(e1.toString());
	        }  
			doc = dBuilder.parse(new InputSource(is));

			parsed = true;
			// Normalizing merges adjacent text nodes, so later text lookups see one node per
			// element.
			doc.getDocumentElement().normalize();
			adInfo = AdInfo.parseAdInfo(doc.getDocumentElement(), source);
			// Composite responses load their parts, up to the configured depth
			if ((adInfo != null) && adInfo.adTag.equalsIgnoreCase("composite") && (compositeDepth < (maxDepth-1))) {
				compositeDepth ++;
				CompositeAdInfo cai = (CompositeAdInfo)adInfo;
				// Registering this fetcher as the listener routes the composite's success or error
				// back through onCompleted or onError.
				cai.setListener(this);
				cai.load(source);
			}
			else {
				compositeDepth = 0;
				onCompleted();
			}
			
			
		} catch (SAXException e) {
			reportError(e.toString());
			return;
		} catch (IOException e) {
			reportError(e.toString());
			return;
		} catch (DOMException e) {
			reportError(e.toString());
			return;
		} catch (Exception e) {
			reportError(e.toString());
			return;
		} 
	}
	
	public AdInfo getAdInfo() {
		return adInfo;
	}


}
