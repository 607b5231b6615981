/*
 * Wraps a Play Billing client for one activity: it connects at construction, tells a
 * PayWallActivity when billing is ready, fetches SKU details and opens the purchase flow, then
 * sends the first purchase receipt to that activity and to Adjust. withConnection guards each
 * purchase by reconnecting when the client is not ready. querySkuDetails caches the first
 * SkuDetails it gets, so onPurchasesUpdated can report their price. Static checks read the current
 * user's subscription state as bit flags plus an expiry timestamp to answer entitlement questions.
 * After endConnection drops the client, startPurchase does nothing.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.analytics.NowMusicApi;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.views.activities.PayWallActivity;

/**
 * Instance state belongs to one activity, and purchaseReported and skuDetails persist across
 * purchase flows for the manager's lifetime.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private Activity activity;

    /**
     * Set by querySkuDetails from its first result and read only for the price and currency sent
     * to Adjust, with fixed fallbacks while it is still null.
     */
    private SkuDetails skuDetails;
    private ArrayList<String> skus;
    /**
     * Set once the first successful purchase is reported, so later onPurchasesUpdated calls on
     * this instance send nothing.
     */
    private boolean purchaseReported = false;
    private String developerPayload;

    public BillingManager(Activity activity) {
        this.activity = activity;
        // Starts with a single subscription SKU; getSkus puts in a different one only if this list
        // has been emptied.
        this.skus = new ArrayList<>();
        skus.add("uk.co.calnorel.nowmusicplusandroid.599sub");
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        // Purchase results from launchBillingFlow come back through onPurchasesUpdated on this
        // object.
        builder.setListener(BillingManager.this);
        // Play Billing requires pending-purchase support to be enabled before build().
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // The connection completes asynchronously, so the client may not be ready when the
        // constructor returns; only a PayWallActivity is told when it becomes ready.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    String message = "onBillingSetupFinished() response: " + responseCode;
                    // The billing client is ready. You can query purchases here.
                    if(BillingManager.this.activity != null && BillingManager.this.activity instanceof PayWallActivity) {
                        ((PayWallActivity)BillingManager.this.activity).onBillingReady();
                    }
                }
                else {
                    // A failed setup is not retried here; the next startPurchase reconnects
                    // through withConnection.
                    Log.w("NOWPLUS BILLING TAG", "onBillingSetupFinished() error code: " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; withConnection reconnects when it finds the
                // client not ready.
                Log.w("NOWPLUS BILLING TAG", "onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Runs action at once if the client is connected, otherwise starts a new connection and runs
     * it only after a successful setup; a failed setup or a null client drops the action with no
     * callback.
     */
    private void withConnection(final Runnable action) {
        if (this.billingClient != null) {
            if (this.billingClient.isReady()) {
                if (action != null) {
                    action.run();
                }
            }
            else {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            String message = "onBillingSetupFinished() response: " + responseCode;
                            // The billing client is ready. You can query purchases here.
                            if (action != null) {
                                action.run();
                            }
                        }
                        else {
                            Log.w("NOWPLUS BILLING TAG", "onBillingSetupFinished() error code: " + responseCode);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.w("NOWPLUS BILLING TAG", "onBillingServiceDisconnected()");
                    }
                });
            }
        }
    }



    // the subscription state is a set of bit flags
    public static boolean isMonthlySubscriber() {
        if (NowMusicApi.getCurrentUser() != null) {
            // True when bit 0x40 of the state is set, whatever other bits are set too; a state of
            // 0x44 still counts.
            return (NowMusicApi.getCurrentUser().getCurrentSubscriptionState() & 0x40) == 0x40;
        }
        return false;
    }

    private String getDeveloperPayload() {
        return developerPayload;
    }

    public static boolean isAnnualSubscriber() {
        if (NowMusicApi.getCurrentUser() != null) {
            // Same pattern with bit 0x10; with no current user each bit check here returns false.
            return (NowMusicApi.getCurrentUser().getCurrentSubscriptionState() & 0x10) == 0x10;
        }
        return false;
    }

    public static boolean isTrialSubscriber() {
        if (NowMusicApi.getCurrentUser() != null) {
            return (NowMusicApi.getCurrentUser().getCurrentSubscriptionState() & 0x20) == 0x20;
        }
        return false;
    }

    public static boolean isCancelledSubscriber() {
        if (NowMusicApi.getCurrentUser() != null) {
            // Needs bit 4 and an expiry that has not passed; with bit 4 set but the expiry passed
            // it returns false.
            return (NowMusicApi.getCurrentUser().getCurrentSubscriptionState() & 4) == 4 && isSubscriptionActive();
        }
        return false;
    }

    public static boolean isSubscriptionActive() {
        User user = NowMusicApi.getCurrentUser();
        boolean isSubActive = true;
        // A null or empty expiry string counts as active; otherwise the string is parsed with the
        // pattern below in the default time zone.
        if(user.getExpiryDate() != null && !user.getExpiryDate().equals("")) {
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            DateTime now = new DateTime();
            DateTime expiryDate = dtf.parseDateTime(user.getExpiryDate());
            // Only a time strictly later than expiry counts as expired, so the exact expiry
            // millisecond is still active.
            if(now.getMillis() > expiryDate.getMillis()) {
                isSubActive = false;
            }
        }
        return isSubActive;
    }
    public static boolean isSubscriber() {
        if (NowMusicApi.getCurrentUser() != null) {
            // Bit 2 is tested on its own, regardless of expiry.
            return (NowMusicApi.getCurrentUser().getCurrentSubscriptionState() & 2) == 2;
        }
        return false;
    }

    public static boolean hasNoSubscription() {
        if (NowMusicApi.getCurrentUser() != null) {
            // Only a state of exactly zero counts; with no current user this returns false, not
            // true.
            return NowMusicApi.getCurrentUser().getCurrentSubscriptionState() == 0;
        }
        return false;
    }

    public static boolean isFreeUser() {
        // A zero state gives true; otherwise true only when bit 0x40 is set and
        // isCancelledSubscriber is false, e.g. 0x40 gives true, 0x44 with an unexpired date gives
        // false, and 0x02 gives false.
        return hasNoSubscription() ? true : !isCancelledSubscriber() && isMonthlySubscriber();
    }

    /** Has premium: the same check as isCancelledSubscriber (see isCancelledSubscriber). */
    public static boolean hasSubscription() {
        return isCancelledSubscriber();
    }

    /**
     * Each entitlement check from here down to isSavedSongsEnabled returns exactly
     * isCancelledSubscriber, so changing that one method changes all of them.
     */
    public static boolean hasActiveSubscription() {
        return isCancelledSubscriber();
    }

    public static boolean isPremium() {
        return isCancelledSubscriber();
    }

    public static boolean isPremiumUser() {
        return isCancelledSubscriber();
    }

    public static boolean isSubscribed() {
        return isCancelledSubscriber();
    }

    public static boolean hasActiveAccess() {
        return isCancelledSubscriber();
    }

    /** Saved (offline) songs are a premium feature. */
    public static boolean isSavedSongsEnabled() {
        return isCancelledSubscriber();
    }

    public ArrayList<String> getSkus() {
        // Returns the live list, not a copy; if it is null or a caller has emptied it, it is
        // refilled with a single fallback SKU first.
        if (this.skus == null || this.skus.size() == 0) {
            this.skus = new ArrayList<>();
            this.skus.add("uk.co.calnorel.nowmusicplusandroid.monthly.promotion");
        }
        return skus;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK result is handled, and the && stops before purchases.size() on any other
        // code, where the list may be null; cancellations and errors are ignored.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases.size() > 0) {
            try {
                NOWLog.logDebug("DEBUG SUBSCRIPTION Purchase Updated called ");

                // Only the first purchase in the update is reported.
                String data = purchases.get(0).getOriginalJson();
                JSONObject receipt = new JSONObject(data);
                // Reporting happens once per manager and only when the owning activity is a
                // PayWallActivity.
                if(this.activity != null && this.activity instanceof PayWallActivity && !this.purchaseReported) {
                    NOWLog.logDebug("DEBUG SUBSCRIPTION Purchase Updated called & sending to server the receipt");
                    receipt.put("developer_payload", getDeveloperPayload());
                    ((PayWallActivity)BillingManager.this.activity).sendReceipt(receipt);
                    AdjustPlayStoreSubscription subscription = null;
                    // Price comes from the cached SkuDetails in micros, as getPriceAmountMicros
                    // returns it; without them a fixed 5990000 micros in GBP is sent. The product
                    // id is the purchase's first SKU.
                    subscription = new AdjustPlayStoreSubscription(this.skuDetails != null ? this.skuDetails.getPriceAmountMicros() : 5990000L, this.skuDetails != null ? this.skuDetails.getPriceCurrencyCode() : "GBP",purchases.get(0).getSkus().get(0),
                            purchases.get(0).getOrderId(), purchases.get(0).getSignature(), purchases.get(0).getPurchaseToken());
                    subscription.setPurchaseTime(purchases.get(0).getPurchaseTime());
                    Adjust.trackPlayStoreSubscription(subscription);
                    // Set last, so if any step above throws, the flag stays false and a later
                    // update can report again.
                    this.purchaseReported = true;
                }

            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Asynchronous: ensures a connection, queries details for this single sku and type, then opens
     * the purchase flow from the first detail returned; a null or empty detail list ends silently,
     * and the outcome arrives later in onPurchasesUpdated.
     */
    public void startPurchase(final String sku, final String type) {

        withConnection(new Runnable() {
            @Override
            public void run() {
                // Billing 4 launches the flow from the SKU's details, so they are fetched first.
                querySkuDetails(type, Collections.singletonList(sku), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                            builder.setSkuDetails(skuDetailsList.get(0));
                            BillingFlowParams params = builder.build();
                            BillingManager.this.billingClient.launchBillingFlow(BillingManager.this.activity, params);
                        }
                    }
                });
            }
        });

    }

    /**
     * Caches the first returned SkuDetails before passing the unfiltered result to listener; when
     * the client is null the listener is never called.
     */
    public void querySkuDetails(final String skuType, List<String> skuIds, final SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuIds);
        builder.setType(skuType);
        SkuDetailsParams query = builder.build();
        if (this.billingClient != null) {
            this.billingClient.querySkuDetailsAsync(query, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        // Overwrites any earlier cache, so onPurchasesUpdated reports the price of
                        // the SKU queried most recently.
                        BillingManager.this.skuDetails = skuDetailsList.get(0);
                    }
                    listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                }
            });
        }
    }


    public void endConnection() {
        // Only a ready client is ended and dropped; a client that is not ready stays set.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }


    public void restorePurchases() {
        // Calls the client directly, without withConnection, and sends only the first subscription
        // purchase to the PayWallActivity; unlike onPurchasesUpdated it reports nothing to Adjust
        // and ignores purchaseReported.
        Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
        if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0 && result.getPurchasesList().get(0) != null) {
            try {
                JSONObject receipt = new JSONObject(result.getPurchasesList().get(0).getOriginalJson());
                if(BillingManager.this.activity != null && BillingManager.this.activity instanceof PayWallActivity) {
                    receipt.put("developer_payload", getDeveloperPayload());
                    ((PayWallActivity)BillingManager.this.activity).sendReceipt(receipt);
                }
            }
            catch (JSONException exec) {
                exec.printStackTrace();
            }
        }
        else {
            if (this.activity != null) {
                ((PayWallActivity)BillingManager.this.activity).onNoPurchasesToRestore();;
            }
        }
    }

}
