// Stand-in for the in-app billing helper (IabHelper) over the Play Store. It answers unpaid: setup
// succeeds, the inventory is empty, a purchase opens the purchase screen (PurchaseActivity), which
// answers "not purchased" (response 1, RESULT_CANCELED) to the activity's onActivityResult, and
// there is nothing to consume. What the account owns and buys comes from PlayStore (package-private).
package com.android.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ITEM_TYPE_INAPP = "inapp";

    static final String EXTRA_SKU = "sku";
    static final String EXTRA_ITEM_TYPE = "itemType";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    // The purchase the purchase screen is answering (one at a time, as on the device).
    private static IabHelper purchasingHelper;
    private static OnIabPurchaseFinishedListener purchaseListener;

    private final Context context;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean setupStarted;
    private boolean setupDone;
    private volatile boolean disposed;
    private String asyncOperation;

    public IabHelper(Context ctx, String base64PublicKey) {
        this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Unknown";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            default: return code + ":Unknown";
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private synchronized void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation is in progress (" + asyncOperation + ").");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = null;
    }

    /** Runs r on the main thread unless the helper has been disposed of by then. */
    private void postResult(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    logDebug("disposed; result dropped");
                    return;
                }
                r.run();
            }
        });
    }

    /**
     * Always reports success on the next main-thread turn and reaches no billing service, unlike
     * the sample helper, which binds to the Play billing service and can report billing as
     * unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        synchronized (this) {
            if (setupStarted) {
                throw new IllegalStateException("IAB helper is already set up.");
            }
            setupStarted = true;
        }
        logDebug("Starting in-app billing setup for " + context.getPackageName());
        postResult(new Runnable() {
            @Override
            public void run() {
                synchronized (IabHelper.this) {
                    setupDone = true;
                }
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * The owned purchases come only from PlayStore.current. The sample helper asks the Play
     * billing service for them instead.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult r;
                try {
                    for (Purchase p : PlayStore.current.ownedPurchases(ITEM_TYPE_INAPP)) {
                        inventory.addPurchase(p);
                    }
                    r = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (RuntimeException e) {
                    Log.e(TAG, "inventory query failed", e);
                    r = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory (querying owned items).");
                }
                flagEndAsync();
                final IabResult result = r;
                logDebug("Inventory: " + inventory.getAllPurchases().size() + " purchase(s)");
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    /**
     * Opens the Play Store's purchase screen for sku; it answers act's onActivityResult with
     * requestCode, and listener hears the same outcome.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The flag is cleared in the finally below as soon as the screen starts. The sample helper
        // keeps it set until the app passes the result to handleActivityResult, so here another
        // operation can start while a purchase is still open.
        flagStartAsync("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
            // Starts a screen inside the app with explicit extras. The sample helper gets a buy
            // intent from the billing service and launches it through startIntentSenderForResult.
            Intent buy = new Intent(act, PurchaseActivity.class);
            buy.putExtra(EXTRA_SKU, sku);
            buy.putExtra(EXTRA_ITEM_TYPE, ITEM_TYPE_INAPP);
            buy.putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
            synchronized (IabHelper.class) {
                purchasingHelper = this;
                purchaseListener = listener;
            }
            act.startActivityForResult(buy, requestCode);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to send intent.", e);
            synchronized (IabHelper.class) {
                purchasingHelper = null;
                purchaseListener = null;
            }
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
            }
        } finally {
            // The purchase screen carries on by itself; the helper is free for other work.
            flagEndAsync();
        }
    }

    /** Called by the purchase screen with its answer for the purchase in progress. */
    static void purchaseAnswered(final IabResult result, final Purchase purchase) {
        final IabHelper helper;
        final OnIabPurchaseFinishedListener listener;
        synchronized (IabHelper.class) {
            helper = purchasingHelper;
            listener = purchaseListener;
            purchasingHelper = null;
            purchaseListener = null;
        }
        if (helper == null || listener == null) {
            return;
        }
        helper.logDebug("Purchase finished: " + result + ", purchase: " + purchase);
        helper.postResult(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Consumes the owned purchase named by what: its purchase token, its SKU, or its purchase JSON.
     * With nothing owned there is nothing to consume.
     */
    public void consumeItem(final String what) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase target = find(what);
                    if (target == null) {
                        Log.i(TAG, "Nothing to consume for " + what + " ("
                                + getResponseDesc(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) + ")");
                    } else if (PlayStore.current.consume(target)) {
                        logDebug("Successfully consumed sku: " + target.getSku());
                    } else {
                        Log.w(TAG, "Error consuming sku " + target.getSku());
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "consume failed", e);
                } finally {
                    flagEndAsync();
                }
            }
        }, "IabHelper-consume").start();
    }

    private static Purchase find(String what) {
        if (what == null || what.isEmpty()) {
            return null;
        }
        String token = what;
        String sku = what;
        String json = what;
        // The game may hand back "originalJson;signature" as it got it from the inventory query.
        int semi = json.lastIndexOf("};");
        if (semi >= 0) {
            json = json.substring(0, semi + 1);
        }
        if (json.trim().startsWith("{")) {
            try {
                JSONObject o = new JSONObject(json);
                token = o.optString("token", o.optString("purchaseToken"));
                sku = o.optString("productId");
            } catch (Exception e) {
                Log.w(TAG, "not a purchase: " + what);
            }
        }
        List<Purchase> owned = PlayStore.current.ownedPurchases(ITEM_TYPE_INAPP);
        for (Purchase p : owned) {
            if (!token.isEmpty() && token.equals(p.getToken())) {
                return p;
            }
        }
        for (Purchase p : owned) {
            if (!sku.isEmpty() && sku.equals(p.getSku())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Disposes at once, dropping results already queued and the listener of any open purchase. The
     * sample helper waits for a running async operation to end before it disposes.
     */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        disposed = true;
        synchronized (IabHelper.class) {
            if (purchasingHelper == this) {
                purchasingHelper = null;
                purchaseListener = null;
            }
        }
    }
}
