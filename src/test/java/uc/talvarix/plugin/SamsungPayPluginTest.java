/*
 * Exercises the Samsung Pay plug-in through the Cordova host, with the wallet's state and card
 * list held in static fields of SamsungPay and a ProvisioningServer backend on loopback. setUp
 * points WLResourceRequest at that server through a system property, resets the cards and the
 * READY state, then builds the host; tearDown stops the server. The plug-in answers
 * asynchronously, so run() polls for its single result. Other tests reach into static singletons
 * by reflection and restore or reset them.
 */
package uc.talvarix.plugin;

import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.worklight.wlclient.api.WLResourceRequest;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.reply.pay.prsdk.SamsungPaySdkInterface;
import it.reply.pay.prsdk.samsungpay.SamsungCardTemporaryCacheHelper;
import it.reply.pay.prsdk.samsungpay.SamsungPayWrapper;
import it.reply.pay.prsdk.storage.PreferencesHelper;
import it.reply.pay.prsdk.storage.StorageHelper;
import provisioning.ProvisioningServer;
import uc.talvarix.PluginHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** SamsungPayPlugin's actions through the host, against the wallet stand-in and the loopback backend. */
@RunWith(RobolectricTestRunner.class)
public class SamsungPayPluginTest {
    /**
     * Eleven positional arguments; the first selects the backend card, and the tests swap it and
     * "Debit" to vary the case.
     */
    private static final String PROVISIONING_ARGS = "[\"CMC-1\",\"a\",\"b\",\"c\",\"Anna\",\"Rossi\",\"RSSNNA80A41H501U\",\"+393331234567\",\"u1\",\"Visa\",\"Debit\"]";

    private ProvisioningServer backend;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        backend = new ProvisioningServer();
        // The backend's number ends in 0042, the last4Fpan the provisioning test expects.
        backend.addCard("CMC-1", "CARD_TYPE_DEBIT", "PROVIDER_VISA", "4000123412340042");
        // Set before the host is built, so the plug-in's requests go to the loopback server.
        System.setProperty(WLResourceRequest.BASE_URL_PROPERTY, backend.baseUrl());
        // The card list and wallet state are static and would leak between tests without this
        // reset.
        SamsungPay.cards.clear();
        SamsungPay.setWalletState(SamsungPay.WalletState.READY);
        host = new PluginHost();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private PluginResult run(String action, String args) throws Exception {
        PluginHost.Recorder cb = host.recorder();
        host.exec("SamsungPayPlugin", action, args, cb);
        // Waits at most 200 × 50 ms = 10 s for the answer.
        for (int i = 0; i < 200 && cb.results.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Exactly one result must arrive; more or none fails the test.
        assertEquals(1, cb.results.size());
        return cb.last();
    }

    private static Card walletCard(String deviceType, String last4Dpan, String last4Fpan) {
        Bundle info = new Bundle();
        info.putString("deviceType", deviceType);
        info.putString("last4Dpan", last4Dpan);
        info.putString("last4Fpan", last4Fpan);
        // The token is "t-" plus last4Dpan, so the two wallet cards in a test get distinct tokens.
        return new Card("t-" + last4Dpan, "ACTIVE", info);
    }

    @Test
    public void isEligibleFollowsTheWalletState() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), run("isEligible", "[]").getStatus());

        SamsungPay.setWalletState(SamsungPay.WalletState.NEEDS_UPDATE);
        PluginResult needsUpdate = run("isEligible", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), needsUpdate.getStatus());
        // A wallet that needs an update fails with "Error", while a missing wallet fails with the
        // code "-355".
        assertEquals("Error", needsUpdate.getStrMessage());

        SamsungPay.setWalletState(SamsungPay.WalletState.NOT_INSTALLED);
        PluginResult notInstalled = run("isEligible", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), notInstalled.getStatus());
        assertEquals("-355", notInstalled.getStrMessage());
    }

    @Test
    public void setCardsListsThePhoneCardsWithTheirDigitsAsText() throws Exception {
        SamsungPay.cards.add(walletCard("phone", "0123", "0042"));
        SamsungPay.cards.add(walletCard("gear", "9999", "8888"));
        PluginResult result = run("setCards", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONArray cards = new JSONArray(result.getMessage());
        // Only the "phone" card is listed; the "gear" card is left out.
        assertEquals(1, cards.length());
        assertEquals("0123", cards.getJSONObject(0).getString("last4Dpan"));
        // The digits stay text, so leading zeros such as "0123" survive.
        assertEquals("0042", cards.getJSONObject(0).getString("last4Fpan"));

        SamsungPay.setWalletState(SamsungPay.WalletState.SETUP_NOT_DONE);
        assertEquals(PluginResult.Status.ERROR.ordinal(), run("setCards", "[]").getStatus());
    }

    @Test
    public void startProvisioningAddsTheBackendsCardToTheWallet() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), run("startProvisioning", PROVISIONING_ARGS).getStatus());

        assertEquals(1, SamsungPay.cards.size());
        Bundle added = SamsungPay.cards.get(0).getCardInfo();
        assertEquals("0042", added.getString("last4Fpan"));
        // The wallet card's info maps the backend's CARD_TYPE_DEBIT to "DEBIT" and PROVIDER_VISA
        // to "VI".
        assertEquals("DEBIT", added.getString("cardType"));
        assertEquals("VI", added.getString("tokenizationProvider"));
        assertEquals("ExampleBank", added.getString("issuerName"));
        // The card's status is also cached under its id as "active".
        assertEquals("active", SamsungCardTemporaryCacheHelper.getFromCache(host.activity, "CMC-1").getCardStatus());

        JSONObject listed = new JSONArray(run("setCards", "[]").getMessage()).getJSONObject(0);
        assertEquals("0042", listed.getString("last4Fpan"));
    }

    @Test
    public void startProvisioningFailsWhenTheBackendRefuses() throws Exception {
        PluginResult result = run("startProvisioning", PROVISIONING_ARGS.replace("CMC-1", "CMC-UNKNOWN"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // An id the backend does not know fails and adds nothing to the wallet.
        assertEquals(0, SamsungPay.cards.size());
    }

    @Test
    public void isEligibleAnswersAWalletNotReadyForAnotherReason() throws Exception {
        // getInstance runs first so the static samsungPay field holds a wallet before it is saved
        // and replaced.
        SamsungPayWrapper.getInstance(host.activity);
        Field wallet = SamsungPayWrapper.class.getDeclaredField("samsungPay");
        wallet.setAccessible(true);
        Object saved = wallet.get(null);
        // The replacement reports SPAY_NOT_READY with an empty bundle; the finally block puts the
        // saved wallet back because the field is static.
        wallet.set(null, new SamsungPay(host.activity, null) {
            @Override
            public void getSamsungPayStatus(StatusListener listener) {
                listener.onSuccess(SpaySdk.SPAY_NOT_READY, new Bundle());
            }
        });
        try {
            assertEquals(PluginResult.Status.ERROR.ordinal(), run("isEligible", "[]").getStatus());
        } finally {
            wallet.set(null, saved);
        }
    }

    @Test
    public void aWalletNotReadyIsNotKeptAsReady() {
        SamsungPay.setWalletState(SamsungPay.WalletState.SETUP_NOT_DONE);
        List<Integer> codes = new ArrayList<>();
        // The lambdas run before isSPayAvailable returns, since codes is read right afterwards.
        SamsungPaySdkInterface.Factory.getInstance().isSPayAvailable(host.activity, true, r -> codes.add(r.getDtoStatus().getCode()));
        SamsungPaySdkInterface.Factory.getInstance().isSPayAvailable(host.activity, false, r -> codes.add(r.getDtoStatus().getCode()));
        // With the setup not done, the first check gives -611 and the second -614, so the second
        // call does not reuse the first answer.
        assertEquals(Arrays.asList(-611, -614), codes);
    }

    @Test
    public void startProvisioningAddsACreditCardAsCredit() throws Exception {
        backend.addCard("CMC-2", "CARD_TYPE_CREDIT", "PROVIDER_VISA", "4000123412340077");
        String args = PROVISIONING_ARGS.replace("CMC-1", "CMC-2").replace("Debit", "Credit");
        assertEquals(PluginResult.Status.OK.ordinal(), run("startProvisioning", args).getStatus());
        assertEquals("CREDIT", SamsungPay.cards.get(0).getCardInfo().getString("cardType"));
    }

    @Test
    public void clearDataKeepsTheDeviceIdAcrossARestart() throws Exception {
        Field preferences = PreferencesHelper.class.getDeclaredField("instance");
        preferences.setAccessible(true);
        // Clearing the singleton makes the next getInstance load from storage again, as after a
        // restart; it is cleared once more after clearData.
        preferences.set(null, null);
        String id = StorageHelper.getInstance().getMobileDeviceId(host.activity);
        StorageHelper.getInstance().clearData(host.activity);
        preferences.set(null, null);
        assertEquals(id, StorageHelper.getInstance().getMobileDeviceId(host.activity));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        PluginResult result = run("removeCard", "[]");
        // An unknown action still answers through the callback, with ERROR and a message.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertNotNull(result.getStrMessage());
    }
}
