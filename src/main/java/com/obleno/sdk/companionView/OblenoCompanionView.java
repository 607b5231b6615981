/*
 * A FrameLayout holding one full-size WebView with JavaScript on. It shows either an ad's
 * companion creative or a URL, remembering which in currentAd or currentUrl so reload can repeat
 * it. It also keeps one fallback URL that loadFallback consumes once: after use the fallback is
 * cleared, so a failing fallback page cannot trigger another fallback.
 */
package com.obleno.sdk.companionView;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.tracking.TrackingEvent;
import com.obleno.sdk.data.AdDataImpl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

/**
 * Shows companion banners: the companion creative of the current ad, or a banner page of the ad
 * server; when loading fails, the fallback page (unless fallbacks are disabled).
 */
public class OblenoCompanionView extends FrameLayout {

	private static final String TAG = "OblenoCompanionView";

	/** When true, no fallback banner is shown after a failed load */
	public boolean fallbackDisabled;
	private String currentUrl;
	private String fallbackUrl;
	private AdDataImpl currentAd;
	private final WebView webView;

	public OblenoCompanionView(Context context) {
		this(context, null);
	}

	public OblenoCompanionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only failures of the page itself switch to the fallback; errors in images,
				// scripts or frames are ignored.
				if (request.isForMainFrame()) loadFallback();
			}
		});
	}

	/** Loads the url, or the fallback when the url is null; both null clears the view */
	public void loadUrl(String url, String fallbackUrl) {
		this.currentAd = null;
		this.fallbackUrl = fallbackUrl;
		this.currentUrl = url;
		if (url != null) {
			webView.loadUrl(url);
		} else if (!loadFallback()) {
			webView.loadUrl("about:blank");
		}
	}

	/** Shows the ad's first companion creative */
	public void loadAd(AdDataImpl ad, String fallbackUrl) {
		this.currentAd = ad;
		this.currentUrl = null;
		this.fallbackUrl = fallbackUrl;
		CompanionAd companion = ad.getFirstAdInfo();
		if (companion == null) {
			// currentAd stays set, so a later reload retries the ad.
			loadFallback();
			return;
		}
		String resource = companion.getResourceUrl();
		Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "companion " + companion.getResourceType() + ": " + resource);
		if ("HTMLResource".equals(companion.getResourceType())) {
			// The resource holds the markup itself, loaded inline rather than fetched.
			webView.loadDataWithBaseURL(null, resource, "text/html", "UTF-8", null);
		} else if ("StaticResource".equals(companion.getResourceType())) {
			String image = "<img src=\"" + resource + "\" style=\"width:100%\"/>";
			String click = companion.getClickThroughUrl();
			// The image fills the width and, when a click-through URL exists, is wrapped in a link
			// to it.
			String html = click != null ? "<a href=\"" + click + "\">" + image + "</a>" : image;
			webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\">" + html + "</body></html>", "text/html", "UTF-8", null);
		} else {
			// Any other resource type is loaded as a URL.
			webView.loadUrl(resource);
		}
		// the companion is in view: its creativeView is tracked here, where a companion view shows it
		if (ad.getAdResponse() != null) ad.getAdResponse().getTrackingInfo().trackCompanionCreativeView(new TrackingEvent("CompanionView"));
	}

	/** Loads the current content again */
	public void reload() {
		if (currentAd != null) {
			// Repeats loadAd, so the companion creativeView is tracked again.
			loadAd(currentAd, fallbackUrl);
		} else if (currentUrl != null || fallbackUrl != null) {
			loadUrl(currentUrl, fallbackUrl);
		}
	}

	private boolean loadFallback() {
		if (fallbackDisabled || fallbackUrl == null) return false;
		String url = fallbackUrl;
		// Cleared before loading, so a failure of the fallback page finds no fallback and cannot
		// loop; currentUrl becomes the fallback so reload shows it again.
		fallbackUrl = null;
		currentUrl = url;
		currentAd = null;
		webView.loadUrl(url);
		return true;
	}
}
