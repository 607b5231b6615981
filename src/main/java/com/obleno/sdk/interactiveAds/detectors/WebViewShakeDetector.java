package com.obleno.sdk.interactiveAds.detectors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;

public class WebViewShakeDetector implements ShakeDetector
{
	private Context
	context;

	private InteractionDetails
	adInfo;

	private ShakeDetectorListener
	listener;

	private WebView webView;

	public WebViewShakeDetector(final Context context, final InteractionDetails adInfo, final String javascriptUrl)
	{
		this.context = context;
		this.adInfo = adInfo;

		// WebView must be created and used on the main thread, so setup is posted there rather
		// than run on the calling thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				webView = new WebView(context);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadUrl(javascriptUrl);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.startsWith("mraid://shakeDetected")) {
							listener.onShakeDetected(WebViewShakeDetector.this);
							// Returning true consumes the navigation, so the page stays loaded and
							// can report again.
							return true;
						}
						return false;
					}
				});
			}
		});
	}

	@Override
	public void start() {
	}

	@Override
	public void setListener(ShakeDetectorListener listener) {
		this.listener = listener;
	}

	@Override
	public void stop()
	{
		// Runs on the main thread after the posted constructor task has created the WebView; a
		// repeated call does nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (webView == null) {
					return;
				}
				// Calls the page's stopDetecting function before the view is released.
				webView.loadUrl("javascript:stopDetecting()");
				webView = null;
			}
		});
	}



	@Override
	public InteractionDetails getAdInfo() {
		return adInfo;
	}
}
