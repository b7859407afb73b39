// Stand-in for what the Play Store knows about the signed-in account, behind the IAB helper. It
// owns nothing and sells nothing: every purchase ends unpaid and there is nothing to consume.
// Package-private on purpose: only code in this package (a test, by subclassing it and setting
// `current`) can answer otherwise; the app cannot.
package com.android.googleplay.util;

import java.util.ArrayList;
import java.util.List;

class PlayStore {
    static volatile PlayStore current = new PlayStore();

    /** The purchases of this item type the account owns. */
    List<Purchase> ownedPurchases(String itemType) {
        return new ArrayList<>();
    }

    /** The purchase made for sku, or null when nothing was bought (the stand-in never charges). */
    Purchase buy(String itemType, String sku, String developerPayload) {
        return null;
    }

    /** Consumes an owned purchase; true when it was owned and is gone now. */
    boolean consume(Purchase purchase) {
        return false;
    }
}
