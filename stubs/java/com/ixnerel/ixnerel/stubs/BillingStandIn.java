package com.ixnerel.ixnerel.stubs;

import android.app.Activity;

/**
 * STAND-IN for the app store's billing service, which cannot be had here. Every purchase answers
 * unpaid, so nothing is ever unlocked through it.
 */
public class BillingStandIn {

    /**
     * Returns whether the product was paid for: never.
     */
    public static boolean purchase (Activity activity, String productId, String token) {
        return false;
    }

}
