/*
 * Something that owns a BillingManager and hands it to others.
 */
package com.ixrator.funklips.billing;

public interface BillingProvider {
    BillingManager getBillingManager();
}
