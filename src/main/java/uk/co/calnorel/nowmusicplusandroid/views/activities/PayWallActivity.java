/*
 * Runs the subscription as a chain of callbacks: subscribe sends presubscribe, and its reply
 * stores the developer payload and starts the purchase. BillingManager then calls sendReceipt, the
 * subscribe reply triggers a fetch of the current user, and that reply may close the screen. All
 * server replies arrive through onResponse and onFailure, keyed by RequestType, so the payload
 * field is state shared between the presubscription reply and sendReceipt. The billing connection
 * opened in onCreate is ended in onDestroy.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;

import java.util.List;

import app.analytics.NowMusicApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.billing.BillingManager;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.WebViewFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

/**
 * The subscribe screen (screen 21, opened by PayWallFragment). Subscribe asks the server for a
 * developer payload (POST_PRESUBSCRIPTION), then starts the Play purchase; BillingManager hands the
 * purchase back through sendReceipt, which posts it (POST_SUBSCRIBE) and, once accepted, reloads
 * the user. Restore looks for an existing subscription purchase. Terms and privacy open in a
 * WebViewFragment over the screen; its back button calls close().
 */
public class PayWallActivity extends AppCompatActivity implements View.OnClickListener, RequestListener {

    /**
     * Intent extra telling this screen it was opened from the main screen; when absent it reads as
     * false, and closing then goes on to BaseActivity.
     */
    public static final String FROM_BASE_ACTIVITY = "FROM_BASE_ACTIVITY";
    /**
     * Play Billing product type for subscriptions, used both to query the price and to start the
     * purchase.
     */
    private static final String SKU_TYPE = "subs";

    private BillingManager billingManager;
    private NowMusicApi api;
    /**
     * Set by the page shown over the paywall and cleared by close(); onFailure calls it only when
     * a failure carries no server message.
     */
    private RetryCallback retryCallback;
    private boolean fromBaseActivity;
    /**
     * Null until the presubscription reply arrives. While it is null, sendReceipt falls back to
     * the receipt's own developer_payload, as when restore runs before any subscribe.
     */
    private String developerPayload;
    private View content;
    private TextView priceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_wall);
        fromBaseActivity = getIntent().getBooleanExtra(FROM_BASE_ACTIVITY, false);
        content = findViewById(R.id.pay_wall_content);
        priceText = findViewById(R.id.pay_wall_price);
        findViewById(R.id.pay_wall_subscribe_btn).setOnClickListener(this);
        findViewById(R.id.pay_wall_restore_btn).setOnClickListener(this);
        findViewById(R.id.pay_wall_close_btn).setOnClickListener(this);
        findViewById(R.id.pay_wall_terms).setOnClickListener(this);
        findViewById(R.id.pay_wall_privacy).setOnClickListener(this);
        api = new NowMusicApi(this);
        api.setResponseListener(this);
        billingManager = new BillingManager(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.pay_wall_subscribe_btn) {
            // Only the first SKU from BillingManager is offered, and the purchase itself starts
            // only after the server answers this request.
            api.presubscribe(billingManager.getSkus().get(0));
        } else if (id == R.id.pay_wall_restore_btn) {
            billingManager.restorePurchases();
        } else if (id == R.id.pay_wall_close_btn) {
            finish();
            // Opened from elsewhere than the main screen, closing goes on to it.
            if (!fromBaseActivity) {
                startActivity(new Intent(this, BaseActivity.class));
            }
        } else if (id == R.id.pay_wall_terms) {
            showWebPage(getString(R.string.start_url_legal), getString(R.string.start_legal_title));
        } else if (id == R.id.pay_wall_privacy) {
            showWebPage(getString(R.string.start_url_privacy), getString(R.string.start_privacy_title));
        }
    }

    private void showWebPage(String url, String title) {
        // The paywall content is hidden rather than removed, so close() only has to show it again.
        content.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.pay_wall_container, WebViewFragment.newInstance(url, title, false)).commit();
    }

    /** The web page over the paywall is closing: the paywall shows again. */
    public void close() {
        retryCallback = null;
        content.setVisibility(View.VISIBLE);
    }

    public void registerRetryCallback(RetryCallback callback) {
        retryCallback = callback;
    }

    /** Billing is connected: the subscription's price is shown. */
    public void onBillingReady() {
        billingManager.querySkuDetails(SKU_TYPE, billingManager.getSkus(), (BillingResult result, List<SkuDetails> details) -> {
            // With no details, whether null or an empty list, the price text keeps whatever it
            // already had.
            if (details != null && details.size() > 0) {
                runOnUiThread(() -> priceText.setText(getString(R.string.money_paywall_price, details.get(0).getPrice())));
            }
        });
    }

    /** A purchase (new or restored) goes to the server with the payload presubscription gave. */
    public void sendReceipt(JSONObject receipt) {
        api.subscribe(receipt.toString(), developerPayload != null ? developerPayload : receipt.optString("developer_payload", null));
    }

    public void onNoPurchasesToRestore() {
        Toast.makeText(this, R.string.money_paywall_nothing_to_restore, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(RequestType requestType, String url, Object response) {
        ApiResponse apiResponse = new ApiResponse(requestType, url);
        if (requestType == RequestType.POST_PRESUBSCRIPTION) {
            // The payload must be stored before the purchase starts, because sendReceipt reads it
            // when BillingManager hands the purchase back.
            developerPayload = apiResponse.getDeveloperPayload();
            billingManager.startPurchase(billingManager.getSkus().get(0), SKU_TYPE);
        } else if (requestType == RequestType.POST_SUBSCRIBE) {
            api.fetchCurrentUser();
        } else if (requestType == RequestType.GET_CURRENT_USER) {
            // The refreshed user is stored first so the check below sees the new state; if the
            // check is false the screen stays open.
            apiResponse.updateCurrentUser();
            if (BillingManager.isCancelledSubscriber()) {
                Toast.makeText(this, R.string.money_paywall_subscribed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onFailure(RequestType requestType, String url, Object error) {
        // A null, empty or TIMEOUT_EXCEPTION body gives no message; any other body is parsed for
        // the server's message, which may still be null.
        String message = url == null || url.isEmpty() || url.equals("TIMEOUT_EXCEPTION") ? null : new ApiResponse(requestType, url).getMessage();
        // Retry happens only when there is no server message and a page has registered for it. The
        // toast shows either way and falls back to the no-connection string.
        if (message == null && retryCallback != null) {
            retryCallback.onRetry();
        }
        Toast.makeText(this, message != null ? message : getString(R.string.money_paywall_no_connection), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Ends the connection of the BillingManager created in onCreate.
        billingManager.endConnection();
        super.onDestroy();
    }
}
