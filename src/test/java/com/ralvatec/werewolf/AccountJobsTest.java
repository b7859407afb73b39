/*
 * Drives the running app through a Host: tests issue steps (device accounts, permission denials,
 * pause and resume, pushes) and check the calls the app sends back to the game, by name and value.
 * Sign-in tests add an account of each kind and expect its info call, or a failure call without
 * one. Billing tests expect the unpaid answers and the exact result JSON. Voice tests read the
 * streamer and player fields by reflection and check the microphone level in decibels. Push tests
 * check the registered services, the client id and the slot storage.
 */
package com.ralvatec.werewolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.abc.abc.getui.IntentService;
import com.abc.abc.getui.PushService;
import com.facebook.login.LoginManager;
import com.igexin.push.core.b.g;
import com.igexin.push.util.EncryptUtils;
import com.igexin.sdk.PushManager;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.kit.OnAudioRawDataListener;
import com.sypj.gexiang.PJGUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Jobs 5-8 and 27-29: sign-in, billing, live voice and push. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each test gets its own Host, which tearDown stops.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the app against a web server with nothing to update and waits for the engine. */
    private MainActivity startEngine() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "versions.properties").toPath(), "game=1\n".getBytes(StandardCharsets.UTF_8));
        host.start(dir);
        // Up to 1000 pumps of 20; the assert fails the test if the engine is still not up.
        for (int i = 0; i < 1000 && !host.engineStarted(); i++) {
            host.pump(20);
        }
        assertTrue("engine started", host.engineStarted());
        return host.find(MainActivity.class);
    }

    private List<String> values(String name) {
        // Each recorded call is a pair of name and value; this keeps the values of one name, in
        // order.
        return host.calls().stream().filter(c -> c[0].equals(name)).map(c -> c[1]).toList();
    }

    /** Waits for the n-th call back named name and returns the last value. */
    private String await(String name, int n) {
        // At most 150 pumps of 20; n counts every call of that name so far, so await(name, 2)
        // waits for a second one.
        for (int i = 0; i < 150 && values(name).size() < n; i++) {
            host.pump(20);
        }
        assertTrue(name, values(name).size() >= n);
        return host.last(name);
    }

    /**
     * Also accepts "-Infinity", the level reported for silence.
     */
    private static double decibels(String value) {
        return Double.parseDouble(value);
    }

    // Jobs 5-7: sign-in with the device's account of each kind, or the failure path

    @Test
    public void facebookSignInSendsUserIdAndTokenOrFailsAndLogsOutWithoutToken() throws Exception {
        startEngine();
        host.step("clickFacebookLoginBtn public_profile");
        // With no account of this type on the device, login fails and no info is sent.
        assertEquals("Failed to Login", await("facebookMessage", 1));
        assertNull(host.last("facebookInfo"));

        host.step("account com.facebook.auth.login ann@example.org access_token EAAB123");
        host.step("clickFacebookLoginBtn public_profile");
        // Info is the account name and the token joined by '_'; the requested permission ends up
        // on the current access token.
        assertEquals("ann@example.org_EAAB123", await("facebookInfo", 1));
        assertEquals(Arrays.asList("public_profile"),
                List.copyOf(LoginManager.getInstance().getCurrentAccessToken().getPermissions()));

        // A token that is no longer valid is an authorization error: the session is logged out.
        AccountManager.get(Host.app()).invalidateAuthToken("com.facebook.auth.login", "EAAB123");
        host.step("clickFacebookLoginBtn public_profile");
        // A second failure message; the first came from the attempt without an account.
        await("facebookMessage", 2);
        assertNull(LoginManager.getInstance().getCurrentAccessToken());
    }

    @Test
    public void googleSignInScreenSendsTheAccountOrFailsAndNeedsMainActivityVisible() throws Exception {
        startEngine();
        host.step("clickGoogleLoginBtn");
        assertEquals("Failed to Login", await("googleMessage", 1));
        // The sign-in screen is closed again after a failure, as after a success.
        assertNull(host.find(GooglePlusLoginActivity.class));

        host.step("account com.google ann@example.org id_token g-id-tok");
        host.step("clickGoogleLoginBtn");
        JSONObject info = new JSONObject(await("googleInfo", 1));
        assertEquals("ann@example.org", info.getString("email"));
        assertEquals("g-id-tok", info.getString("token"));
        assertNull(host.find(GooglePlusLoginActivity.class));

        // MainActivity.onStop disconnects the sign-in client and onStart connects it again.
        host.step("pause");
        assertFalse(GooglePlusHelper.getClient().isConnected());
        host.step("resume");
        assertTrue(GooglePlusHelper.getClient().isConnected());
    }

    @Test
    public void twitterSignInSendsTokenAndSecretAndNothingWithoutAnAccount() throws Exception {
        startEngine();
        host.step("clickTwitterLoginBtn");
        // Without an account nothing at all is sent, not even a failure, so the test pumps a fixed
        // 500 and checks for absence.
        host.pump(500);
        assertNull(host.last("twitterInfo"));

        host.step("account com.twitter.android.auth.login ann token tw-tok secret tw-sec");
        host.step("clickTwitterLoginBtn");
        JSONObject info = new JSONObject(await("twitterInfo", 1));
        assertEquals("tw-tok", info.getString("token"));
        assertEquals("tw-sec", info.getString("secret"));
    }

    // Job 8: billing answers unpaid

    @Test
    public void billingInitialisesWithNoPurchasesAndAPurchaseEndsUnpaid() throws Exception {
        startEngine();
        host.step("initGooglePlay");
        // Init success carries an empty value.
        assertEquals("", await("init_success_event", 1));
        host.pump(300);
        // With nothing owned, no purchases query result is sent.
        assertNull(host.last("query_purchases_success_event"));

        host.step("GooglePlayPurchaseItem gold100_user42");
        JSONObject result = new JSONObject(await("purchases_result_event", 1));
        // An unpaid purchase answers with RESULT_CANCELED, response code 1 and no purchase data.
        assertEquals(Activity.RESULT_CANCELED, result.getInt("resultCode"));
        assertEquals(1, result.getInt("responseCode"));
        assertFalse(result.has("purchaseData"));

        // Nothing is owned, so there is nothing to consume and the game hears nothing.
        int calls = host.calls().size();
        host.step("GooglePlayConsumeItem gold100");
        host.pump(300);
        assertEquals(calls, host.calls().size());
    }

    @Test
    public void purchaseTextIsSkuThenPayloadAndWithoutUnderscoreThrowsBeforeAnyPurchase() throws Exception {
        MainActivity main = startEngine();
        host.step("initGooglePlay");
        await("init_success_event", 1);
        host.pump(200);
        // Only the first two '_' parts are used; the text after the payload is ignored.
        host.call("GooglePlayPurchaseItem", "gold100_user42_extra");
        // The purchase screen's intent is taken from the activity's queue of screens started for a
        // result.
        Intent buy = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("gold100", buy.getStringExtra("sku"));
        assertEquals("user42", buy.getStringExtra("developerPayload"));

        // Even the unpaid purchase answers exactly once.
        await("purchases_result_event", 1);

        // No purchase screen opens, so no second result comes.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> host.call("GooglePlayPurchaseItem", "gold100"));
        // After the throw, nothing more is sent.
        host.pump(300);
        assertEquals(1, values("purchases_result_event").size());
    }

    @Test
    public void purchaseResultHasOnlyTheCodesUnlessResultOkAndResponseZero() throws Exception {
        MainActivity main = startEngine();
        // A nonzero response code gives only the two codes, even with RESULT_OK.
        main.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        // -1 is the value of RESULT_OK.
        assertEquals("{\"resultCode\":-1,\"responseCode\":7}", host.last("purchases_result_event"));
        // Without a RESPONSE_CODE extra the code reads as 0, so data and signature are added.
        main.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold100\"}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        assertEquals("{\"resultCode\":-1,\"responseCode\":0,\"purchaseData\":{\"productId\":\"gold100\"},\"signature\":\"c2ln\"}",
                host.last("purchases_result_event"));
    }

    // Job 27: live voice

    @Test
    public void publishSendsMicVolumeAndStopKeepsOrReleasesTheStreamer() throws Exception {
        MainActivity main = startEngine();
        // Feeds the microphone a sine of amplitude 1000.
        host.step("microphone 1000");
        host.step("startPublishPlayerVoice rtmp://localhost/live/room1");
        await("micVolume", 1);
        // A 1000 sine doubled by the voice volume: mean power 2000^2 / 2, 63.01 dB.
        assertEquals(63.01, decibels(host.last("micVolume")), 0.1);
        // The streamer is read from MainActivity's private field by reflection.
        KSYStreamer streamer = ReflectionHelpers.getField(main, "_ksyStreamer");
        assertEquals("rtmp://localhost/live/room1", streamer.getUrl());

        host.step("stopPublishPlayerVoice");
        assertFalse(streamer.isStreaming());
        // A plain stop keeps the same streamer; only stop with leave clears the field.
        assertSame(streamer, ReflectionHelpers.getField(main, "_ksyStreamer"));
        host.pump(200);
        // Once streaming stops, no further micVolume calls arrive.
        int heard = values("micVolume").size();
        host.pump(400);
        assertEquals(heard, values("micVolume").size());

        host.step("startPublishPlayerVoice rtmp://localhost/live/room2");
        // Starting again reuses the kept streamer.
        assertTrue(streamer.isStreaming());
        host.step("stopPublishPlayerVoice leave");
        assertFalse(streamer.isStreaming());
        assertNull(ReflectionHelpers.getField(main, "_ksyStreamer"));
    }

    @Test
    public void publishWithoutMicrophonePermissionTellsTheGame() throws Exception {
        startEngine();
        // The permission is denied before publishing is asked for.
        host.step("deny");
        host.step("startPublishPlayerVoice rtmp://localhost/live/room1");
        // The failure call carries an empty value, and no level follows it.
        assertEquals("", await("getGameVoiceRecordPermissionFail", 1));
        host.pump(300);
        assertNull(host.last("micVolume"));
    }

    @Test
    public void playPlaysTheStreamPauseSilencesBothAndResumeRestoresThem() throws Exception {
        MainActivity main = startEngine();
        host.step("microphone 1000");
        host.step("startPublishPlayerVoice rtmp://localhost/live/room1");
        host.step("startPlayPlayerVoice rtmp://localhost/live/room2");
        host.pump(200);
        KSYMediaPlayer player = ReflectionHelpers.getField(main, "_ksyMediaPlayer");
        assertEquals("rtmp://localhost/live/room2", player.getDataSource());
        assertTrue(player.isPlaying());

        // Pause stops playback and mutes the microphone, whose level then reads -Infinity.
        host.step("pause");
        assertFalse(player.isPlaying());
        host.pump(500);
        assertEquals("-Infinity", host.last("micVolume"));
        host.step("resume");
        assertTrue(player.isPlaying());
        host.pump(500);
        // Resume brings back the same 63.01 dB level.
        assertEquals(63.01, decibels(host.last("micVolume")), 0.1);

        host.step("stopPlayPlayerVoice");
        // Stopping clears the field and stops the player.
        assertNull(ReflectionHelpers.getField(main, "_ksyMediaPlayer"));
        assertFalse(player.isPlaying());
    }

    @Test
    public void micVolumeIsTheMeanPowerInDecibelsWithoutOverflow() throws Exception {
        MainActivity main = startEngine();
        OnAudioRawDataListener listener = ReflectionHelpers.getField(main, "mOnAudioRawDataListener");
        // Alternating ±100: each square is 10,000, so the mean power is 10,000 and 10·log10 gives
        // 40.0.
        short[] hundreds = new short[512];
        for (int i = 0; i < hundreds.length; i++) {
            hundreds[i] = (short) (i % 2 == 0 ? 100 : -100);
        }
        // 256 frames × 2 channels covers all 512 samples.
        listener.OnAudioRawData(hundreds, 256, 44100, 2);
        assertEquals("40.0", host.last("micVolume"));
        short[] loudest = new short[8192];
        // 8192 samples of -32768 square-sum to 2^43, past the int range; the exact expected level
        // (about 90.31 dB) holds only if the sum does not overflow.
        Arrays.fill(loudest, Short.MIN_VALUE);
        listener.OnAudioRawData(loudest, 4096, 44100, 2);
        assertEquals(10 * Math.log10(32768.0 * 32768.0), decibels(host.last("micVolume")), 1e-9);
        // All-zero samples: the log of zero gives -Infinity.
        listener.OnAudioRawData(new short[64], 32, 44100, 2);
        assertEquals("-Infinity", host.last("micVolume"));
    }

    // Jobs 28, 29: push

    @Test
    public void initGeTuiRegistersThePushServicesAndForwardsClientIdAndMessages() throws Exception {
        startEngine();
        // The app registers its push and intent service classes with the push manager.
        assertEquals(PushService.class, PushManager.getInstance().getPushServiceClass());
        assertEquals(IntentService.class, PushManager.getInstance().getIntentServiceClass());
        String sent = await("getuiClientId", 1);
        assertNotNull(sent);
        // The client id sent to the game is the manager's own.
        assertEquals(PushManager.getInstance().getClientid(Host.app()), sent);
        // With permissions granted PJGUtil is started; the next test denies and checks the
        // opposite.
        assertTrue(PJGUtil.isStarted(Host.app()));

        host.step("push {\"title\":\"Night falls\"}");
        assertEquals("{\"title\":\"Night falls\"}", await("getuiMessage", 1));
    }

    @Test
    public void refusedPhoneStatePermissionLeavesPJGUtilUnstarted() throws Exception {
        // deny comes before start, so the permission request at startup is refused.
        host.step("deny");
        File dir = tmp.newFolder();
        Files.write(new File(dir, "versions.properties").toPath(), "game=1\n".getBytes(StandardCharsets.UTF_8));
        host.start(dir);
        // A fixed pump, since no call signals this outcome.
        host.pump(500);
        assertFalse(PJGUtil.isStarted(Host.app()));
    }

    @Test
    public void runtimeTasksWriteTheirSlots() throws Exception {
        // The slot store is a singleton; clearing it first keeps earlier tests' writes out.
        g.a().clear();
        startEngine();
        String clientId = await("getuiClientId", 1);
        // The push service's start runs task x: device id raw, session and client id encrypted.
        String androidId = Settings.Secure.getString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android ID is stored as an empty string.
        assertEquals(androidId == null ? "" : androidId, g.a().getSlotText(2, false));
        assertEquals(String.valueOf(com.igexin.push.core.g.q_2), g.a().getSlotText(1, true));
        assertEquals(clientId, g.a().getSlotText(20, true));
        assertTrue(g.a().getLastSaved() > 0);

        // p, q, r, t: one encrypted slot each.
        int[] slots = {31, 30, 23, 22};
        // Each written value must read back decrypted from its own slot.
        for (int slot : slots) {
            g.a().writeSlot(slot, "value" + slot);
        }
        for (int slot : slots) {
            assertEquals("value" + slot, g.a().getSlotText(slot, true));
        }
        // z: a push starts the service again; slots 1 and 20 are written again, freshly encrypted.
        byte[] before = g.a().getSlot(1);
        // Read before the push, to check that exactly one refresh follows.
        int refreshes = com.igexin.push.util.e.getRefreshCount();
        host.step("push {}");
        await("getuiMessage", 1);
        // Re-encryption yields different bytes for slot 1, which still decrypt to the same text.
        assertFalse(Arrays.equals(before, g.a().getSlot(1)));
        assertEquals(String.valueOf(com.igexin.push.core.g.q_2),
                new String(EncryptUtils.getBytesDecrypted(g.a().getSlot(1)), StandardCharsets.UTF_8));
        assertEquals(clientId, g.a().getSlotText(20, true));
        assertEquals(refreshes + 1, com.igexin.push.util.e.getRefreshCount());
    }
}
