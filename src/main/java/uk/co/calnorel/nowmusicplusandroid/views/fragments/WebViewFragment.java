/*
 * Shows a titled web page in a WebView, driven by three arguments: url, title and an auto-login
 * flag. onCreateView inflates the views, wires the back button and scroll shadow, and registers
 * the retry callback. onActivityCreated then reads the arguments, shows a loading dialog, sets
 * caching and JavaScript, loads the page and attaches a client. That client dismisses the dialog
 * and may fill in and submit the login form. The code relies on this order, because the title view
 * and web view used in onActivityCreated are found in onCreateView. Closing, by back button or
 * retry, goes either through BaseActivity back handling or by removing the fragment from a
 * PayWallActivity.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.FacebookSdk;

import org.json.JSONObject;

import app.analytics.AnalyticsTracker;
import app.core.common.lib.analytics.MusicApi;
import app.prefs.UserPreferences;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowProgressDialog;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.PayWallActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

public class WebViewFragment extends BaseFragment implements View.OnClickListener, RetryCallback {
    /**
     * Keys for the argument bundle. AUTOLOGIN is private, so outside code sets it only through
     * newInstance.
     */
    public static final String URL = "url";
    public static final String TITLE = "title";
    private static final String AUTOLOGIN = "autologin";
    /**
     * Used only when the arguments carry no url, since this field is the fallback passed to
     * getString.
     */
    private String url = "https://music-service.example";
    private NowProgressDialog loadingDialog;
    private TextView titleText;
    private String title;
    private ImageView dropShadowView;
    private WebView webView;
    private View rootView;
    /**
     * Starts true, but onActivityCreated overwrites it from the arguments, defaulting to false.
     * Once the page client clears it, it stays false for the life of this fragment.
     */
    private boolean autoLogin = true;

    public static WebViewFragment newInstance(String url, String title, boolean autoLogin) {
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putString(TITLE, title);
        args.putBoolean(AUTOLOGIN, autoLogin);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when an active network exists and reports connected. No active network
     * gives false. It needs a context, so it is only valid while the fragment is attached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    @Override
    public void onRetry() {
        // Retry reuses the back button's path by clicking it, so closing gets the same analytics
        // and cleanup.
        rootView.findViewById(R.id.backBtn).performClick();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments nothing is loaded and no dialog appears, and the placeholder title
        // from onCreateView stays.
        if (b == null) return;
        if (activity != null) {
            // The dialog is created only when the activity field is set. It can be cancelled by a
            // touch outside or by back, so the user can dismiss it before the page finishes.
            loadingDialog = new NowProgressDialog(activity);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setCancelable(true);
            loadingDialog.showSafely();
        }
        // getString falls back to the current field when the key is absent or mapped to null, so
        // url then keeps its default.
        url = b.getString(URL, url);
        title = b.getString(TITLE, "WEBVIEW");
        autoLogin = b.getBoolean(AUTOLOGIN, false);
        titleText.setText(title);
        if (url != null) {
            // Sets an app cache of 5 * 1024 * 1024 = 5,242,880 bytes in the application's cache
            // directory. JavaScript and DOM storage are on, which the page scripts and the
            // injected login scripts both rely on.
            webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB
            webView.getSettings().setAppCachePath(FacebookSdk.getApplicationContext().getCacheDir().getAbsolutePath());
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // With no network, the cache mode switches to prefer cached copies, so a page loaded
            // earlier can still show offline. Online it uses default caching.
            if (!isNetworkAvailable()) { // loading offline
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            webView.loadUrl(url);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url1) {
                    super.onPageFinished(view, url1);

                    if (activity != null && loadingDialog != null)
                        loadingDialog.dismissSafely();
                    // This is an exact string match, so any finished page other than the login
                    // address clears autoLogin for good. For example, start on the login page: the
                    // form is filled and submitted, the next page finishes and sets autoLogin to
                    // false, and a later return to the login page is not filled again. A login
                    // address with a query or a trailing slash also counts as another page.
                    if (!url1.equals("https://music-service.example/login"))
                        autoLogin = false;
                    // Three scripts run in order: set the email field, set the password field,
                    // then click the element with id login-button. MusicApi's current user must be
                    // non-null here.
                    if (autoLogin) {
                        if (activity != null) {
                            UserPreferences userPreferences = new UserPreferences(activity);
                            String encryptedPass = userPreferences.getPassword();
                            // values are quoted as JS string literals so that quotes in them cannot break out of the script
                            final String email = "javascript: (function () { var email = document.querySelector (\"input[name=email]\").value = " + JSONObject.quote(MusicApi.getCurrentUser().getEmail()) + "; }) ()";
                            final String pass = "javascript: (function () { var email = document.querySelector (\"input[name=password]\").value = " + JSONObject.quote(encryptedPass) + "; }) ()";
                            // evaluateJavascript exists from KitKat on. Older versions run the
                            // same three scripts by loading them as javascript: URLs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript(email, null);
                                view.evaluateJavascript(pass, null);
                                view.evaluateJavascript("javascript: (function () {document.getElementById(\"login-button\").click(); }) ()", null);
                            } else {
                                view.loadUrl(email);
                                view.loadUrl(pass);
                                view.loadUrl("javascript: (function () {document.getElementById(\"login-button\").click(); }) ()");
                            }
                        }
                    }

                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Runs only above API 21, although the annotation targets 21. While autoLogin
                    // is still true, a navigation whose address contains neither "login" nor
                    // "account" (case-insensitive) starts a load of the account page. The default
                    // result is returned either way.
                    if (Build.VERSION.SDK_INT > 21) {
                        Uri url = request.getUrl();

                        if (!url.toString().toLowerCase().contains("login") &&
                                !url.toString().toLowerCase().contains("account")
                                && autoLogin
                        ) {
                            view.loadUrl("https://music-service.example/account");

                        }
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.backBtn:
                // The back tap is logged under the section whose title string matches the title
                // argument. Any other title, or a missing one, logs nothing here.
                if (getArguments() != null) {
                    if (getArguments().getString(TITLE) != null)
                        if (getArguments().getString(TITLE).equals(getResources().getString(R.string.faqs_title))) {
                            AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "FAQs", "Tap");
                        } else if (getArguments().getString(TITLE).equals(getResources().getString(R.string.legal_title))) {
                            AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "Legal", "Tap");
                        } else if (getArguments().getString(TITLE).equals(getResources().getString(R.string.about_us_title))) {
                            AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "About Us", "Tap");
                        } else if (getArguments().getString(TITLE).equals(getResources().getString(R.string.manage_account))) {
                            AnalyticsTracker.getInstance().trackUiInteraction("cta_back", "Manage Account", "Tap");
                        }
                }
                // The sub screen is hidden through the activity field when it is set. Otherwise a
                // PayWallActivity host is closed.
                if (activity != null) {
                    activity.hideSubScreen();
                } else if (getActivity() != null && getActivity() instanceof PayWallActivity) {
                    ((PayWallActivity) getActivity()).close();
                }

                AnalyticsTracker.getInstance().trackScreenName("Settings");

                // Detaching the client first stops later page callbacks from dismissing the dialog
                // or injecting login scripts once the page is closing.
                if (activity != null) { // if initiated from this main activity

                    if (webView != null)
                        webView.setWebViewClient(null);

                    if (getActivity() instanceof PayWallActivity) {
                        // The isAdded guards stop a second removal or back press when the fragment
                        // has already left its host, for example when a retry click follows a back
                        // tap.
                        if (!this.isAdded()) {
                            return;
                        }
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(this);
                        fragmentTransaction.commit();
                    } else {

                        if (!this.isAdded()) {
                            return;
                        }
                        activity.unregisterFragment(this);
                        activity.onBackPressed();
                    }
                } else { // if initiated from pay wall
                    // In the pay-wall branch, with no host at all there is nothing to remove, so
                    // the method returns.
                    if (getActivity() == null) return;

                    if (webView != null)
                        webView.setWebViewClient(null);

                    if (getActivity() instanceof PayWallActivity) {
                        if (!this.isAdded()) {
                            return;
                        }
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(this);
                        fragmentTransaction.commit();
                    } else {

                        if (activity != null) {
                            if (!this.isAdded()) {
                                return;
                            }
                            activity.unregisterFragment(this);
                            activity.onBackPressed();
                        }
                    }
                }
                break;
            default:
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        RelativeLayout titleBarLayout = (RelativeLayout) rootView.findViewById(R.id.titleBarLayout);
        RelativeLayout backBtn = (RelativeLayout) rootView.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(this);
        titleText = (TextView) rootView.findViewById(R.id.titleText);
        // A placeholder title until onActivityCreated sets the title from the arguments.
        titleText.setText(R.string.web_view);
        titleText.setBackgroundColor(getResources().getColor(R.color.title_bar_color));

        webView = (WebView) rootView.findViewById(R.id.web);
        if (activity != null) {
            // Registers with whichever host exists, so that host's retry action reaches onRetry.
            // If there is neither, no callback is registered.
            activity.registerRetryCallback(this);
        } else {
            if (getActivity() != null && getActivity() instanceof PayWallActivity) {
                ((PayWallActivity) getActivity()).registerRetryCallback(this);
            }
        }

        dropShadowView = (ImageView) rootView.findViewById(R.id.dropShadowView);
        dropShadowView.bringToFront();
        dropShadowView.setVisibility(View.GONE);

        // The shadow follows the scroll position: a scrollY of 120 shows it, and scrolling back to
        // 0 hides it again, matching the GONE state set above.
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() > 0) {
                    dropShadowView.setVisibility(View.VISIBLE);
                } else {
                    dropShadowView.setVisibility(View.GONE);
                }
            }
        });
        // Remote debugging of web contents follows the app's debuggable flag, so it is on only in
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(
                    (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        return rootView;
    }

}
