// Stand-in for the Play Store's purchase screen, opened by IabHelper.launchPurchaseFlow. No
// payment is taken: it answers "not purchased" (RESULT_CANCELED, RESPONSE_CODE 1) unless
// PlayStore (package-private, reachable only from this package) says the item was bought, and
// finishes at once.
package com.android.googleplay.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PurchaseActivity extends Activity {
    private static final String TAG = "PurchaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String sku = in.getStringExtra(IabHelper.EXTRA_SKU);
        String itemType = in.getStringExtra(IabHelper.EXTRA_ITEM_TYPE);
        String payload = in.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD);
        Purchase purchase = null;
        try {
            purchase = PlayStore.current.buy(itemType != null ? itemType : IabHelper.ITEM_TYPE_INAPP, sku, payload);
        } catch (RuntimeException e) {
            Log.e(TAG, "purchase of " + sku + " failed", e);
        }
        Intent data = new Intent();
        if (purchase == null) {
            Log.i(TAG, "no purchase made for " + sku);
            data.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, data);
            IabHelper.purchaseAnswered(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Purchase not made: no payment"), null);
        } else {
            data.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
            data.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchase.getOriginalJson());
            data.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, purchase.getSignature());
            setResult(RESULT_OK, data);
            IabHelper.purchaseAnswered(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        finish();
    }
}
