/*
 * Checks the in-app billing flow against a store whose account already owns an item and completes
 * every purchase. Owned items are reported to the game, consumed on request, and a new purchase
 * comes back with its data and signature. The test installs its store in PlayStore.current before
 * starting the app, and tearDown puts the earlier store back.
 */
package com.android.googleplay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralvatec.werewolf.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 8 when paid: only here, among the tests, is the billing stand-in's store set to one that owns
 * and sells (PlayStore is package-private); the app's own code always meets the unpaid store.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidBillingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    /**
     * Captured when the test instance is made, before the store is swapped, so tearDown can
     * restore it.
     */
    private final PlayStore unpaid = PlayStore.current;

    /** A store whose account owns what it is given and pays for every purchase. */
    static class PaidStore extends PlayStore {
        /**
         * The test reads this list directly to see what is still owned; buy adds to it and consume
         * removes from it.
         */
        final List<Purchase> owned = new ArrayList<>();

        @Override
        synchronized List<Purchase> ownedPurchases(String itemType) {
            // A copy, so a caller iterating it does not see later buys or consumes.
            return new ArrayList<>(owned);
        }

        @Override
        synchronized Purchase buy(String itemType, String sku, String developerPayload) {
            try {
                // The purchase JSON carries the sku and payload, and the token and signature are
                // built from the sku, so gem5 signs as sig-gem5.
                Purchase p = new Purchase(itemType, new JSONObject().put("productId", sku).put("developerPayload", developerPayload)
                        .put("purchaseToken", "tok-" + sku).toString(), "sig-" + sku);
                owned.add(p);
                return p;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        synchronized boolean consume(Purchase purchase) {
            // ArrayList.remove matches by equals; the result is true only when the purchase was
            // owned.
            return owned.remove(purchase);
        }
    }

    @After
    public void tearDown() {
        // PlayStore.current is static and shared by every test, so it is put back even when the
        // test fails.
        PlayStore.current = unpaid;
        host.stop();
    }

    @Test
    public void ownedPurchasesAreReportedConsumedAndAPaidPurchaseSendsItsDataAndSignature() throws Exception {
        PaidStore store = new PaidStore();
        // Bought before the app starts, so the item is already owned when billing first queries.
        store.buy(IabHelper.ITEM_TYPE_INAPP, "gem5", "user42");
        PlayStore.current = store;
        File dir = tmp.newFolder();
        Files.write(new File(dir, "versions.properties").toPath(), "game=1\n".getBytes(StandardCharsets.UTF_8));
        host.start(dir);
        // Up to 1000 pumps of 20 for the engine to start.
        for (int i = 0; i < 1000 && !host.engineStarted(); i++) {
            host.pump(20);
        }

        host.step("initGooglePlay");
        assertTrue(host.until("query_purchases_success_event", 20000));
        String owned = host.last("query_purchases_success_event");
        // The game gets the purchase JSON, then ';', then the signature.
        assertEquals(store.owned.get(0).getOriginalJson() + ";sig-gem5", owned);

        // The reported text is passed back unchanged as the consume argument.
        host.call("GooglePlayConsumeItem", owned);
        // Consumption can finish after the call returns, so the store is polled for up to 100
        // pumps.
        for (int i = 0; i < 100 && !store.owned.isEmpty(); i++) {
            host.pump(20);
        }
        assertTrue(store.owned.isEmpty());

        // The text splits at '_' into sku gold100 and payload user42.
        host.step("GooglePlayPurchaseItem gold100_user42");
        assertTrue(host.until("purchases_result_event", 20000));
        JSONObject result = new JSONObject(host.last("purchases_result_event"));
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        assertEquals(0, result.getInt("responseCode"));
        assertEquals("gold100", result.getJSONObject("purchaseData").getString("productId"));
        assertEquals("user42", result.getJSONObject("purchaseData").getString("developerPayload"));
        assertEquals("sig-gold100", result.getString("signature"));
    }
}
