/*
 * Tests for GooglePayPlugin and the Google Pay SDK, run through the host activity, a
 * GooglePayHelperActivity started for each wallet step, TapAndPayService whose static tokens map
 * holds the wallet's tokens, and a ProvisioningServer. Each test starts a backend that knows one
 * card, points WLResourceRequest at it through a system property, clears TapAndPayService and
 * builds a new host. Multi-step flows are played by hand: wait for the host to start a helper for
 * a result, build the helper from that intent, answer the wallet intent it starts, wait for it to
 * finish, then hand its result back to the host. Polling helpers idle the main looper and sleep in
 * small steps because answers come from other threads.
 */
package uc.talvarix.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayService;
import com.worklight.wlclient.api.WLResourceRequest;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;

import it.reply.pay.prsdk.GooglePaySdkInterface;
import it.reply.pay.prsdk.dto.google.request.RemoveCardRequestGPay;
import it.reply.pay.prsdk.googlepay.GooglePayApi;
import it.reply.pay.prsdk.googlepay.GooglePayHelperActivity;
import provisioning.ProvisioningServer;
import uc.talvarix.PluginHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GooglePayPlugin's actions through the host, its helper activity, the TapAndPay stand-in and the loopback backend. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayPluginTest {
    /**
     * Nine arguments. The first is the card id and must match the card registered in setUp; the
     * seventh comes back as dtoUserInfo.fiscalCode in the wallet step's request.
     */
    private static final String PROVISIONING_ARGS = "[\"CMC-7\",\"Visa Classic\",\"7777\",\"x\",\"Anna\",\"Rossi\",\"RSSNNA80A41H501U\",\"+393331234567\",\"u1\"]";

    private ProvisioningServer backend;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        backend = new ProvisioningServer();
        // This is the only card the backend knows, so the refusal test just swaps this id for an
        // unknown one.
        backend.addCard("CMC-7", "CARD_TYPE_CREDIT", "PROVIDER_VISA", "4000000000007777");
        // Set before any plug-in action runs, so every backend request goes to this test's server.
        System.setProperty(WLResourceRequest.BASE_URL_PROPERTY, backend.baseUrl());
        // tokens is static, so it is cleared each time for counts such as tokens.size() == 1 to
        // hold.
        TapAndPayService.reset();
        host = new PluginHost();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Runs the tasks queued on the main looper, then gives background threads 20 ms to post more.
     */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static PluginResult await(PluginHost.Recorder cb) throws Exception {
        // Up to 300 rounds of at least 20 ms each, so about six seconds at most, and it stops as
        // soon as a result exists. The check below then fails on no answer and on a second answer
        // alike.
        for (int i = 0; i < 300 && cb.results.isEmpty(); i++) {
            settle();
        }
        assertEquals(1, cb.results.size());
        return cb.last();
    }

    private static ShadowActivity.IntentForResult started(Activity activity) throws Exception {
        // peek does not consume, so the loop can wait, while getNext below removes the intent so
        // the next call sees the following start.
        for (int i = 0; i < 300 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            settle();
        }
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        return next;
    }

    private static ActivityController<GooglePayHelperActivity> helper(Intent intent) {
        // setup takes the helper through resume, which is where it starts its own wallet intent.
        return Robolectric.buildActivity(GooglePayHelperActivity.class, intent).setup();
    }

    private static void finished(Activity activity) throws Exception {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            settle();
        }
        assertTrue(activity.isFinishing());
    }

    /** The helper is done: the host comes back to the front (onStart) and gets its result. */
    private void backToHost(ShadowActivity.IntentForResult request, Activity helper) {
        // Order matters: the host was stopped earlier, so it must restart before receiveResult,
        // and it is resumed only after, the way a returning result reaches an activity before
        // onResume.
        host.controller.restart();
        shadowOf(host.activity).receiveResult(request.intent, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
        host.controller.resume();
    }

    /**
     * Meant only for actions that answer without a helper activity, because await allows exactly
     * one result.
     */
    private PluginResult run(String action, String args) throws Exception {
        PluginHost.Recorder cb = host.recorder();
        host.exec("GooglePayPlugin", action, args, cb);
        return await(cb);
    }

    /** The library keeps its first context; each eligibility case starts it afresh on this host. */
    private void freshGooglePayApi() throws Exception {
        // The field is static, so it is set on a null target, and the next getInstance builds a
        // new one bound to this test's host.
        Field instance = GooglePayApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void isEligibleWithNfc() throws Exception {
        freshGooglePayApi();
        // OK needs both the NFC hardware and the package manager's NFC feature. The next test sets
        // neither and gets ERROR.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertEquals(PluginResult.Status.OK.ordinal(), run("isEligible", "[]").getStatus());
    }

    @Test
    public void isEligibleWithoutNfc() throws Exception {
        freshGooglePayApi();
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), run("isEligible", "[]").getStatus());
    }

    @Test
    public void isEligibleWhenThePluginIsLoadedAfterTheStart() throws Exception {
        freshGooglePayApi();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Cordova creates a plug-in added by addService only when it is first looked up, so this
        // instance starts long after the host's own start.
        host.webView().getPluginManager().addService("LateGooglePay", GooglePayPlugin.class.getName());
        PluginHost.Recorder cb = host.recorder();
        host.exec("LateGooglePay", "isEligible", "[]", cb);
        assertEquals(PluginResult.Status.OK.ordinal(), await(cb).getStatus());
    }

    @Test
    public void setCardsAnswersTheTokenStates() throws Exception {
        // Per the checks below, state 5 reads as "active", while a card whose only token has state
        // 4 answers ERROR.
        TapAndPayService.tokens.put("tok-active", new TapAndPayService.Token(TapAndPay.TOKEN_PROVIDER_VISA, 5));
        TapAndPayService.tokens.put("tok-suspended", new TapAndPayService.Token(TapAndPay.TOKEN_PROVIDER_MASTERCARD, 4));

        // Nesting: the exec args array, then the card list, then each card as [token ids, name].
        // An unknown id next to an active one still yields an active card with the VISA provider.
        PluginResult one = run("setCards", "[[[[\"tok-unknown\",\"tok-active\"],\"Visa Classic\"]]]");
        assertEquals(PluginResult.Status.OK.ordinal(), one.getStatus());
        JSONObject card = new JSONArray(one.getStrMessage()).getJSONObject(0);
        assertEquals("active", card.getString("cardStatus"));
        assertEquals(TapAndPay.TOKEN_PROVIDER_VISA, card.getInt("tokenServiceProvider"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), run("setCards", "[[[[\"tok-suspended\"],\"Maestro\"]]]").getStatus());

        // With two cards, only the one whose token is active comes back, so the result has length
        // 1.
        PluginResult several = run("setCards", "[[[[\"tok-active\"],\"Visa\"],[[\"tok-suspended\"],\"Mastercard Gold\"]]]");
        JSONArray active = new JSONArray(several.getStrMessage());
        assertEquals(1, active.length());
        assertEquals("tok-active", active.getJSONObject(0).getJSONArray("tokenReferenceIdList").getString(0));

        // An empty card list answers OK with [], unlike a single all-suspended card, which answers
        // ERROR.
        PluginResult none = run("setCards", "[[]]");
        assertEquals(PluginResult.Status.OK.ordinal(), none.getStatus());
        assertEquals(0, new JSONArray(none.getStrMessage()).length());
    }

    @Test
    public void startProvisioningCreatesTheWalletAndPushesTheBackendsCard() throws Exception {
        PluginHost.Recorder cb = host.recorder();
        // No await here, because the plug-in answers only after both helper steps have returned.
        host.exec("GooglePayPlugin", "startProvisioning", PROVISIONING_ARGS, cb);

        ShadowActivity.IntentForResult enroll = started(host.activity);
        assertEquals(1000, enroll.requestCode);
        // The host is paused and stopped as the helper covers it, so the restart in backToHost is
        // a valid transition.
        host.controller.pause().stop();
        GooglePayHelperActivity walletStep = helper(enroll.intent).get();
        ShadowActivity.IntentForResult createWallet = started(walletStep);
        assertEquals(TapAndPayService.ACTION_CREATE_WALLET, createWallet.intent.getAction());
        // Answered with no data, yet the helper still finishes OK, and its jsonResponseData extra
        // holds the request it built from the nine args.
        shadowOf(walletStep).receiveResult(createWallet.intent, Activity.RESULT_OK, null);
        finished(walletStep);
        assertEquals(Activity.RESULT_OK, shadowOf(walletStep).getResultCode());
        JSONObject walletRequest = new JSONObject(shadowOf(walletStep).getResultIntent().getStringExtra("jsonResponseData"));
        assertEquals("CMC-7", walletRequest.getJSONObject("dtoRequest").getString("cmcCardId"));
        assertEquals("RSSNNA80A41H501U", walletRequest.getJSONObject("dtoUserInfo").getString("fiscalCode"));
        backToHost(enroll, walletStep);

        ShadowActivity.IntentForResult addCard = started(host.activity);
        // The second step uses request code 2000, after 1000 for the wallet step.
        assertEquals(2000, addCard.requestCode);
        host.controller.pause().stop();
        GooglePayHelperActivity pushStep = helper(addCard.intent).get();
        ShadowActivity.IntentForResult push = started(pushStep);
        assertEquals(TapAndPayService.ACTION_PUSH_TOKENIZE, push.intent.getAction());
        // The answer copies the push intent's extras back; the helper then reports APP_RESPONSE 5.
        shadowOf(pushStep).receiveResult(push.intent, Activity.RESULT_OK, new Intent().putExtras(push.intent));
        finished(pushStep);
        assertEquals(5, shadowOf(pushStep).getResultIntent().getIntExtra(GooglePayHelperActivity.APP_RESPONSE, 0));
        backToHost(addCard, pushStep);

        // Success leaves exactly one token, stored under the issuer token id the push intent
        // carried, and setCards reads that token as active.
        assertEquals(PluginResult.Status.OK.ordinal(), await(cb).getStatus());
        assertEquals(1, TapAndPayService.tokens.size());
        String token = push.intent.getStringExtra(TapAndPayService.EXTRA_ISSUER_TOKEN_ID);
        assertEquals("active", new JSONArray(run("setCards", "[[[[\"" + token + "\"],\"Visa Classic\"]]]").getStrMessage()).getJSONObject(0).getString("cardStatus"));
    }

    @Test
    public void startProvisioningFailsWhenTheBackendRefuses() throws Exception {
        PluginHost.Recorder cb = host.recorder();
        // The wallet step still succeeds. The failure comes from the backend, so no token is made
        // and no second helper is started.
        host.exec("GooglePayPlugin", "startProvisioning", PROVISIONING_ARGS.replace("CMC-7", "CMC-UNKNOWN"), cb);
        ShadowActivity.IntentForResult enroll = started(host.activity);
        host.controller.pause().stop();
        GooglePayHelperActivity walletStep = helper(enroll.intent).get();
        ShadowActivity.IntentForResult createWallet = started(walletStep);
        shadowOf(walletStep).receiveResult(createWallet.intent, Activity.RESULT_OK, null);
        finished(walletStep);
        backToHost(enroll, walletStep);

        assertEquals(PluginResult.Status.ERROR.ordinal(), await(cb).getStatus());
        assertTrue(TapAndPayService.tokens.isEmpty());
        assertEquals(null, shadowOf(host.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void startProvisioningFailsWhenTheWalletScreenAnswersAnUnlistedCode() throws Exception {
        PluginHost.Recorder cb = host.recorder();
        host.exec("GooglePayPlugin", "startProvisioning", PROVISIONING_ARGS, cb);
        ShadowActivity.IntentForResult enroll = started(host.activity);
        host.controller.pause().stop();
        GooglePayHelperActivity walletStep = helper(enroll.intent).get();
        ShadowActivity.IntentForResult createWallet = started(walletStep);
        // RESULT_FIRST_USER is not a code the helper accepts, so it finishes with RESULT_CANCELED
        // and the plug-in answers ERROR.
        shadowOf(walletStep).receiveResult(createWallet.intent, Activity.RESULT_FIRST_USER, null);
        finished(walletStep);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(walletStep).getResultCode());
        backToHost(enroll, walletStep);

        assertEquals(PluginResult.Status.ERROR.ordinal(), await(cb).getStatus());
    }

    @Test
    public void removeCardDeletesTheToken() throws Exception {
        TapAndPayService.tokens.put("tok-1", new TapAndPayService.Token(TapAndPay.TOKEN_PROVIDER_VISA, 5));
        // This calls the SDK directly rather than through the plug-in; its helper uses request
        // code 3000.
        GooglePaySdkInterface.Factory.getInstance().removeCard(host.activity, new RemoveCardRequestGPay(TapAndPay.TOKEN_PROVIDER_VISA, "tok-1"));
        ShadowActivity.IntentForResult remove = started(host.activity);
        assertEquals(3000, remove.requestCode);
        GooglePayHelperActivity removeStep = helper(remove.intent).get();
        ShadowActivity.IntentForResult confirm = started(removeStep);
        assertEquals(TapAndPayService.ACTION_DELETE_TOKEN, confirm.intent.getAction());
        shadowOf(removeStep).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        finished(removeStep);
        assertEquals(Activity.RESULT_OK, shadowOf(removeStep).getResultCode());
        // A confirmed delete reports APP_RESPONSE 1000 and removes the token from the map.
        assertEquals(1000, shadowOf(removeStep).getResultIntent().getIntExtra(GooglePayHelperActivity.APP_RESPONSE, 0));
        assertFalse(TapAndPayService.tokens.containsKey("tok-1"));

        // With a null token id, the helper starts no delete intent and finishes right away with
        // RESULT_CANCELED and APP_RESPONSE -519.
        GooglePaySdkInterface.Factory.getInstance().removeCard(host.activity, new RemoveCardRequestGPay(TapAndPay.TOKEN_PROVIDER_VISA, null));
        GooglePayHelperActivity noToken = helper(started(host.activity).intent).get();
        finished(noToken);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noToken).getResultCode());
        assertEquals(-519, shadowOf(noToken).getResultIntent().getIntExtra(GooglePayHelperActivity.APP_RESPONSE, 0));
    }
}
