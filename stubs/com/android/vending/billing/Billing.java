/*
 * Stand-in for the app store's billing service, which can't be had here. It is no store: every
 * purchase answers unpaid. Only code among the tests sets it to paid.
 */
package com.android.vending.billing;

import android.app.Activity;

public final class Billing {
    private static boolean paid = false;

    private Billing() {
    }

    /**
     * Asks the store to buy the product; true when it is paid.
     */
    public static boolean purchase(Activity activity, String productId) {
        return paid;
    }
}
