/*
 * Shows the FAQ web page, titled with the FAQ string, in a WebView created in code rather than
 * from a layout.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.calnorel.nowmusicplusandroid.R;

/** The FAQ page for a user not logged in (OfflineView's FAQ link on the forgot-password screen). */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.start_faq_title);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps the links the page follows inside this WebView instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getString(R.string.start_url_faq));
    }
}
