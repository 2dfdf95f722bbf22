/*
 * Checks the premium offer dialog, found under the tag "dialog_tag", against the products and
 * purchases given to BillingClient. The product prices fill the yearly and monthly labels. A
 * gold_monthly purchase marks the user as subscribed, hides the premium frame and closes the
 * offer. With no products, the offer opened by a SubscribeEvent shows the plain annual label, and
 * a subscribe press leaves the user unpaid with the frame still shown.
 */
package com.ixrator.funklips.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixrator.funklips.Host;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.event.SubscribeEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    /**
     * Clears the products and purchases added in a test so that they do not carry into the next
     * one.
     */
    @After
    public void reset() {
        BillingClient.resetForTest();
    }

    /**
     * Casts the fragment found under "dialog_tag", so it fails if the offer has not been opened.
     */
    private static View offer(MainActivity activity) {
        return ((SubscribeFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_tag")).getView();
    }

    @Test
    public void premiumButtonShowsPricesAndAPurchaseSubscribes() throws Exception {
        BillingClient.addProductForTest(new SkuDetails("{\"productId\":\"gold_annually\",\"price\":\"$9.99\"}"));
        BillingClient.addProductForTest(new SkuDetails("{\"productId\":\"gold_monthly\",\"price\":\"$1.99\"}"));
        MainActivity activity = Host.start();
        activity.findViewById(R.id.btPremium).performClick();
        Host.settle();
        View offer = offer(activity);
        // Each price is shown with its period appended, e.g. "$9.99" for gold_annually becomes
        // "$9.99 / Year".
        assertEquals("$9.99 / Year", ((TextView) offer.findViewById(R.id.tvAnnualPrice)).getText().toString());
        assertEquals("$1.99 / Month", ((TextView) offer.findViewById(R.id.btSubscribeMonthly)).getText().toString());

        // The purchase is registered before the click, so the monthly subscribe press ends in a
        // purchase.
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"gold_monthly\"}", ""));
        offer.findViewById(R.id.btSubscribeMonthly).performClick();
        Host.settle();
        assertTrue(SubscriptionPrefs.isSubscribed(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.premiumFrame).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_tag"));
    }

    @Test
    public void withNoProductsTheEventOpensTheOfferAndTheUserStaysUnpaid() throws Exception {
        MainActivity activity = Host.start();
        // Posting the event on the default EventBus opens the same offer as the premium button.
        EventBus.getDefault().post(new SubscribeEvent());
        Host.settle();
        View offer = offer(activity);
        // With no product details the annual label falls back to the R.string.annual text instead
        // of a price.
        assertEquals(activity.getString(R.string.annual), ((TextView) offer.findViewById(R.id.tvAnnualPrice)).getText().toString());
        offer.findViewById(R.id.btSubscribeAnnually).performClick();
        Host.settle();
        assertFalse(SubscriptionPrefs.isSubscribed(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premiumFrame).getVisibility());
    }
}
