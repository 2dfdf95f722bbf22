// Stand-in for com.android.billingclient:billing 1.x BillingClient: answers unpaid unless a test adds products or purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static void addProductForTest(SkuDetails skuDetails) {
        products.add(skuDetails);
    }

    public static void addPurchaseForTest(Purchase purchase) {
        purchases.add(purchase);
    }

    public static void resetForTest() {
        products.clear();
        purchases.clear();
    }

    /**
     * Always answers OK on the main looper; the library first binds to the Play billing service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    /**
     * Ignores skuType and returns every purchase a test added; the library returns only purchases
     * of that type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.getSkusList().contains(details.getSku())) found.add(details);
        }
        int code = found.isEmpty() ? BillingResponse.ITEM_UNAVAILABLE : BillingResponse.OK;
        handler.post(() -> responseListener.onSkuDetailsResponse(code, found.isEmpty() ? null : found));
    }

    /**
     * Opens no purchase screen: the code is OK only if a test-added purchase has this SKU, else
     * ITEM_UNAVAILABLE.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(params.getSku())) bought = purchase;
        }
        int code = bought == null ? BillingResponse.ITEM_UNAVAILABLE : BillingResponse.OK;
        List<Purchase> list = bought == null ? null : Collections.singletonList(bought);
        handler.post(() -> listener.onPurchasesUpdated(code, list));
        return code;
    }
}
