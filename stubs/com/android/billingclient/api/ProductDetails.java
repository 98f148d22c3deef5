/*
 * Stand-in for Google Play Billing, which no reachable registry serves (see README). Only what the
 * app calls is here.
 */
package com.android.billingclient.api;

/** The details the store gives of one product. */
public final class ProductDetails {
    ProductDetails() {
    }
}
