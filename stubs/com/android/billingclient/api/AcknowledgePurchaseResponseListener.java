/*
 * Stand-in for Google Play Billing, which no reachable registry serves (see README). Only what the
 * app calls is here.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
