/*
 * Posted by BillingManager after a gold subscription purchase succeeds.
 */
package com.ixrator.funklips.event;

public class PurchaseCompletedEvent {
    public PurchaseCompletedEvent() {}
}
