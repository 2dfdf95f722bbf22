/*
 * Wraps a Play Billing client for one activity and keeps a stored subscription flag in step with
 * it. The constructor connects, and once setup succeeds it sets the flag from the existing
 * subscription purchases. New purchase results arrive in onPurchasesUpdated, which sets the flag
 * and posts a PurchaseCompletedEvent on the default EventBus for the gold SKUs, or logs a
 * cancellation to analytics. querySkuDetails and initiatePurchaseFlow both fetch subscription SKU
 * details asynchronously, and the latter launches the billing flow with the first result. Nothing
 * here waits for the connection to finish before those calls.
 */
package com.ixrator.funklips.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixrator.funklips.event.PurchaseCompletedEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingClient billingClient;
    private FirebaseAnalytics analytics;

    public BillingManager(Activity activity){
        this.activity = activity;

        analytics = FirebaseAnalytics.getInstance(activity);

        // Registering this object as the listener is what routes every purchase result, including
        // one from launchBillingFlow, into onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; a dropped connection is only logged.
                Log.w("BillingManager", "onBillingServiceDisconnected()");
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {

                if (responseCode == BillingClient.BillingResponse.OK) {

                    Log.i("BillingManager", "onBillingSetupFinished() response: " + responseCode);

                    // queryPurchases returns its result directly rather than through a callback,
                    // so the flag is updated inside this setup callback.
                    Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // A null or empty purchase list clears the flag, so a lapsed subscription
                    // reads as unsubscribed the next time setup completes.
                    if (queryResult.getPurchasesList() == null || queryResult.getPurchasesList().size() == 0) {
                        SubscriptionPrefs.setSubscribed(activity, false);
                    } else {
                        List<Purchase> purchasesList = queryResult.getPurchasesList();
                        // The flag is only ever set true in this loop; if purchases exist but none
                        // is a gold SKU, the stored value stays as it was.
                        for (Purchase purchase : purchasesList) {
                            // The comparison ignores case, so "GOLD_MONTHLY" counts as well.
                            if (purchase.getSku().equalsIgnoreCase("gold_monthly") ||
                                    purchase.getSku().equalsIgnoreCase("gold_annually")) {
                                SubscriptionPrefs.setSubscribed(activity, true);
                            }
                        }

                    }

                } else {
                    Log.w("BillingManager", "onBillingSetupFinished() error code: " + responseCode);

                }

            }
        });

    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        Log.d("BillingManager", "onPurchasesUpdated() response: " + responseCode);
        // An OK response with a null list does nothing.
        if (responseCode == BillingClient.BillingResponse.OK && list != null) {
            for (Purchase purchase : list) {
                if (purchase.getSku().equalsIgnoreCase("gold_monthly") ||
                        purchase.getSku().equalsIgnoreCase("gold_annually")) {
                    SubscriptionPrefs.setSubscribed(activity, true);
                    // One event is posted per matching purchase, so two gold purchases in one
                    // update post two events.
                    EventBus.getDefault().post(new PurchaseCompletedEvent());
                }
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Other error codes change neither the flag nor analytics.
            analytics.logEvent("purchase_canceled", null);
        }
    }

    public void querySkuDetails(SkuDetailsResponseListener listener) {
        // Both gold SKUs are requested as subscriptions. The response code and list are passed to
        // the caller unchanged, so the caller must handle a failure code or an empty result
        // itself.
        List<String> skuList = Arrays.asList("gold_monthly", "gold_annually");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(
                params,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            int responseCode, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                });
    }

    public void initiatePurchaseFlow(String sku) {
        // Only the one requested SKU is looked up, so its details are the first entry of the
        // result.
        List<String> skuList = Arrays.asList(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(
                params,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            int responseCode, List<SkuDetails> skuDetailsList) {
                        // A missing or empty result ends silently. Apart from this, the response
                        // code is never checked.
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            return;
                        }

                        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        // The outcome of the flow comes back later through onPurchasesUpdated, not
                        // from this call.
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                });

    }
}
