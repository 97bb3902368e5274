/*
 * Drives the payment SDK's public createRequest and parseResponse calls with JSON strings and
 * checks the JSON they answer. Each answer holds a result object with code and detail, plus a body
 * when the call succeeds. Create calls take the caller's user JSON as dtoUserInfo and place it
 * next to a request object named after the operation. Parse calls read a server envelope of
 * dtoStatus and dtoResponse, which answer() builds. Server status 1000 is success, and other
 * statuses or detail codes become negative SDK codes. The contacts tests register PhoneBook as the
 * contacts provider and grant or deny READ_CONTACTS through Robolectric's application shadow.
 */
package it.reply.pay.prsdk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import it.reply.pay.prsdk.bancomat.BPayStatusCodes;
import it.reply.pay.prsdk.dto.BPaySdkDtoStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BancomatPaySdk's public create/parse calls, as a caller of the library uses them. */
@RunWith(RobolectricTestRunner.class)
public class BancomatPaySdkTest {
    /**
     * Every create call takes this user JSON; its fiscalCode and userCode are read back from
     * dtoUserInfo.
     */
    private static final String USER = "{\"firstname\":\"Anna\",\"surname\":\"Rossi\",\"fiscalCode\":\"RSSNNA80A41H501U\",\"msisdn\":\"+393331234567\",\"userCode\":\"u1\"}";

    /**
     * The SDK is a singleton, and every test uses only its public methods.
     */
    private final BancomatPaySdk sdk = BancomatPaySdk.getInstance();

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /**
     * Builds the server envelope. dtoStatus holds statusCode, statusDetailCode as a JSON string or
     * a literal null, and message; dtoResponse holds body verbatim. For example, answer("1000",
     * null, "", "null") is a success with no detail and a null response. message and body are
     * inserted unescaped, so they must already be valid JSON pieces.
     */
    private static String answer(String statusCode, String detailCode, String message, String body) {
        return "{\"dtoStatus\":{\"statusCode\":\"" + statusCode + "\",\"statusDetailCode\":" + (detailCode == null ? "null" : "\"" + detailCode + "\"")
                + ",\"message\":\"" + message + "\"},\"dtoResponse\":" + body + "}";
    }

    /** A phone book with two mobile numbers and one landline, sorted and indexed as the provider does. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the selection and sort and fills each four-value row into the requested
         * projection by position; MatrixCursor.addRow throws if the projection has a different
         * number of columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Two mobile numbers and one landline starting with 06; the test expects only the two
            // mobiles, rewritten to +39 form without spaces.
            cursor.addRow(new Object[]{1L, "Bruno", "333 111 2222", null});
            cursor.addRow(new Object[]{2L, "Bar", "06 1234 5678", null});
            cursor.addRow(new Object[]{3L, "Carla", "+39 347 000 1111", "content://photo/3"});
            Bundle extras = new Bundle();
            // The address book index puts the first two rows under "b" and the third under "c";
            // the test expects each contact's letter to come from this index.
            extras.putStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES, new String[]{"b", "c"});
            extras.putIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS, new int[]{2, 1});
            cursor.setExtras(extras);
            return cursor;
        }
        /**
         * The write operations answer null or 0, since the tests need only query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactsAreReadFromThePhoneBookAndMarkedEnabled() throws Exception {
        // Registers PhoneBook under the contacts authority, so contacts queries through the
        // application's resolver reach it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the permission granted the SDK reads the phone book;
        // contactsWithoutPermissionAskForIt denies it instead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        JSONObject request = json(sdk.createRequestGetContacts(activity, USER));
        assertEquals("0", request.getJSONObject("result").getString("code"));
        JSONObject body = request.getJSONObject("body");
        assertEquals("RSSNNA80A41H501U", body.getJSONObject("dtoUserInfo").getString("fiscalCode"));
        JSONObject phoneBook = body.getJSONObject("dtoGetContactsRequest").getJSONObject("contacts");
        // Two entries remain because the landline is dropped. The map is keyed by the normalised
        // number, so "333 111 2222" becomes +393331112222.
        assertEquals(2, phoneBook.length());
        assertEquals("Bruno", phoneBook.getJSONObject("+393331112222").getString("name"));
        assertEquals("c", phoneBook.getJSONObject("+393470001111").getString("letter"));

        // With detail code 0 and both lists present the code is 0: only the number in
        // enabledContacts is marked enabled, and the charities are passed through.
        JSONObject parsed = json(sdk.parseResponseGetContacts(answer("1000", "0", "", "{\"enabledContacts\":[\"+393470001111\"],\"charitiesContacts\":[{\"name\":\"Onlus\"}]}")));
        assertEquals("0", parsed.getJSONObject("result").getString("code"));
        JSONArray contacts = parsed.getJSONObject("body").getJSONArray("contacts");
        assertEquals(2, contacts.length());
        // Each contact's enabled flag is true exactly when its phoneNumber is the single enabled
        // number.
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            assertEquals(contact.getString("phoneNumber").equals("+393470001111"), contact.getBoolean("enabled"));
        }
        assertEquals("Onlus", parsed.getJSONObject("body").getJSONArray("charitiesContacts").getJSONObject(0).getString("name"));

        // Detail 1000 gives -5050 with no charitiesContacts, and detail 2000 gives -5051 with no
        // contacts.
        JSONObject noCharities = json(sdk.parseResponseGetContacts(answer("1000", "1000", "", "{\"enabledContacts\":[]}")));
        assertEquals("-5050", noCharities.getJSONObject("result").getString("code"));
        assertFalse(noCharities.getJSONObject("body").has("charitiesContacts"));
        JSONObject onlyCharities = json(sdk.parseResponseGetContacts(answer("1000", "2000", "", "{\"charitiesContacts\":[]}")));
        assertEquals("-5051", onlyCharities.getJSONObject("result").getString("code"));
        assertFalse(onlyCharities.getJSONObject("body").has("contacts"));
    }

    @Test
    public void contactsWithoutPermissionAskForIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        JSONObject request = json(sdk.createRequestGetContacts(activity, USER));
        // Without READ_CONTACTS the code is BPAY_ERROR_PERMISSION_NEEDED and there is no body; the
        // caller must get the permission and call again.
        assertEquals(BPayStatusCodes.BPAY_ERROR_PERMISSION_NEEDED, request.getJSONObject("result").getString("code"));
        assertFalse(request.has("body"));
    }

    @Test
    public void p2pPaymentIsVerifiedConfirmedAndDiscarded() throws Exception {
        JSONObject request = json(sdk.createRequestVerifyPayment(USER, "{\"amount\":\"12.50\",\"phoneNumber\":\"+393331112222\",\"causale\":\"pizza\"}"));
        // Create calls answer the detail "Success on create request", copy the input fields into
        // dtoVerifyPaymentRequest and add dtoProviderInfo with osName android.
        assertEquals("Success on create request", request.getJSONObject("result").getString("detail"));
        JSONObject body = request.getJSONObject("body");
        assertEquals("12.50", body.getJSONObject("dtoVerifyPaymentRequest").getString("amount"));
        assertEquals("android", body.getJSONObject("dtoProviderInfo").getString("osName"));

        // The parsed body is flattened: paymentId stays at the top and recipient.recipientName
        // becomes receiverName.
        JSONObject verified = json(sdk.parseResponseVerifyPayment(answer("1000", null, "", "{\"fee\":\"0.00\",\"paymentId\":\"P1\",\"recipient\":{\"recipientName\":\"Bruno\",\"recipientPhoneNumber\":\"+393331112222\"}}")));
        assertEquals("0", verified.getJSONObject("result").getString("code"));
        assertEquals("P1", verified.getJSONObject("body").getString("paymentId"));
        assertEquals("Bruno", verified.getJSONObject("body").getString("receiverName"));

        assertEquals("0", json(sdk.createRequestConfirmPayment(USER, "{\"paymentId\":\"P1\"}")).getJSONObject("result").getString("code"));
        JSONObject confirmed = json(sdk.parseResponseConfirmPayment(answer("1000", "0", "", "{\"cro\":\"CRO9\",\"recipient\":{\"recipientName\":\"Bruno\",\"recipientPhoneNumber\":\"+393331112222\"}}")));
        assertEquals("CRO9", confirmed.getJSONObject("body").getString("cro"));
        // On status 1000, detail codes 3000 and 4000 turn the confirmation into -5022 and -5021.
        assertEquals("-5022", json(sdk.parseResponseConfirmPayment(answer("1000", "3000", "", "{}"))).getJSONObject("result").getString("code"));
        assertEquals("-5021", json(sdk.parseResponseConfirmPayment(answer("1000", "4000", "", "{}"))).getJSONObject("result").getString("code"));

        assertEquals("P1", json(sdk.createRequestDiscardPayment(USER, "{\"paymentId\":\"P1\"}")).getJSONObject("body").getJSONObject("dtoDiscardPaymentRequest").getString("paymentId"));
        // A literal null dtoResponse is accepted for a discard, and the code is still 0.
        assertEquals("0", json(sdk.parseResponseDiscardPayment(answer("1000", null, "", "null"))).getJSONObject("result").getString("code"));
    }

    @Test
    public void moneyRequestIsSentAndListed() throws Exception {
        JSONObject request = json(sdk.createRequestSendRequestPayment(USER, "{\"amount\":\"5\",\"phoneNumber\":\"+393470001111\"}"));
        assertEquals("+393470001111", request.getJSONObject("body").getJSONObject("dtoSendRequestPaymentRequest").getString("phoneNumber"));
        assertEquals("0", json(sdk.parseResponseSendRequestPayment(answer("1000", null, "", "{}"))).getJSONObject("result").getString("code"));

        assertEquals("0", json(sdk.createRequestGetRequestPayment(USER, "{\"type\":\"received\"}")).getJSONObject("result").getString("code"));
        // Detail code 1001 comes back as the result detail, and the server's requests list sits
        // under getRequestPaymentResponse.
        JSONObject listed = json(sdk.parseResponseGetRequestPayment(answer("1000", "1001", "", "{\"requests\":[{\"paymentRequestId\":\"R1\",\"amount\":\"5\"}]}")));
        assertEquals("1001", listed.getJSONObject("result").getString("detail"));
        assertEquals("R1", listed.getJSONObject("body").getJSONObject("getRequestPaymentResponse").getJSONArray("requests").getJSONObject(0).getString("paymentRequestId"));
    }

    @Test
    public void p2bOnlinePaymentsCarryTheirMerchant() throws Exception {
        assertEquals("Q1", json(sdk.createRequestRetrieveQrCodePayment(USER, "{\"qrCode\":\"Q1\"}")).getJSONObject("body").getJSONObject("dtoRetrieveQrCodePaymentRequest").getString("qrCode"));
        assertEquals("0", json(sdk.createRequestRetrieveMerchantInfo(USER, "{\"tag\":\"T\"}")).getJSONObject("result").getString("code"));
        assertEquals("0", json(sdk.parseResponseRetrieveMerchantInfo(answer("1000", null, "", "{}"))).getJSONObject("result").getString("code"));

        // Two transactions: the first has a merchant and a payment request, while the second has
        // only a merchant with a cassa.
        String transactions = "{\"onlineTransactions\":["
                + "{\"merchantMittente\":{\"denominazione\":\"Bar Sport\",\"etichettaNegozio\":\"Centro\",\"tag\":\"T1\",\"idNegozio\":42},"
                + "\"richiestaPagamentoOnline\":{\"importo\":\"3.20\",\"idOrdine\":\"O1\",\"idOnlinePayment\":\"OP1\",\"numeroTelefonico\":\"+393331112222\",\"causale\":\"caffe\",\"utenza\":\"U\",\"categoriaPagamento\":\"C\"}},"
                + "{\"merchantMittente\":{\"denominazione\":\"No payment\",\"cassa\":{\"idCassa\":\"9\"}}}]}";
        JSONObject parsed = json(sdk.parseResponseRetrieveOnlinePayment(answer("1000", null, "", transactions)));
        JSONArray payments = parsed.getJSONObject("body").getJSONArray("onlinePayments");
        // Only the entry with richiestaPagamentoOnline becomes a payment. Its numeric idNegozio 42
        // comes back as the string "42", and the missing cassa gives an empty idCassa.
        assertEquals(1, payments.length());
        JSONObject merchant = payments.getJSONObject(0).getJSONObject("merchant");
        assertEquals("42", merchant.getString("idNegozio"));
        assertEquals("", merchant.getString("idCassa"));
        assertEquals("OP1", payments.getJSONObject(0).getString("idOnlinePayment"));

        // A null dtoResponse gives an empty onlinePayments array instead of an error.
        assertEquals(0, json(sdk.parseResponseRetrieveOnlinePayment(answer("1000", null, "", "null"))).getJSONObject("body").getJSONArray("onlinePayments").length());
        // Detail code 77 still lets confirmPaymentP2B answer code 0.
        assertEquals("0", json(sdk.parseResponseConfirmPaymentP2B(answer("1000", "77", "", "{\"paymentId\":\"PB\"}"))).getJSONObject("result").getString("code"));
    }

    @Test
    public void instrumentsLimitsAndSettings() throws Exception {
        // A create call with no input of its own has a body of only two keys, one of them
        // dtoUserInfo.
        JSONObject bare = json(sdk.createRequestGetP2PInstruments(USER)).getJSONObject("body");
        assertEquals(2, bare.length());
        assertEquals("u1", bare.getJSONObject("dtoUserInfo").getString("userCode"));
        // Instruments are passed through with their nested limits, and an instrument without
        // limits is kept.
        JSONArray instruments = json(sdk.parseResponseGetP2PInstruments(answer("1000", null, "", "{\"instruments\":[{\"iban\":\"IT00\",\"limits\":{\"daily\":100}},{\"iban\":\"IT01\"}]}"))).getJSONObject("body").getJSONArray("instruments");
        assertEquals(100, instruments.getJSONObject(0).getJSONObject("limits").getInt("daily"));
        assertEquals("IT01", instruments.getJSONObject(1).getString("iban"));

        assertEquals("100", json(sdk.createRequestModifyLimits(USER, "{\"dailyLimit\":\"100\"}")).getJSONObject("body").getJSONObject("dtoModifyLimitsRequest").getString("dailyLimit"));
        // The daily balance puts dailyPlafond and availablePlafond at the top of the body.
        JSONObject balance = json(sdk.parseResponseDailyBalance(answer("1000", null, "", "{\"dailyPlafond\":\"500\",\"availablePlafond\":\"120\"}")));
        assertEquals("120", balance.getJSONObject("body").getString("availablePlafond"));
        assertEquals("0", json(sdk.createRequestSwitchP2P(USER, "{\"iban\":\"IT00\"}")).getJSONObject("result").getString("code"));
        assertEquals("0", json(sdk.parseResponseSetDefaultInstruments(answer("1000", null, "", "null"))).getJSONObject("result").getString("code"));
    }

    @Test
    public void passedOnBodiesKeepTheServerKeys() throws Exception {
        // This body holds a number, a nested object and an array. Each listed parse call must
        // answer it unchanged as body, compared through JSONObject's toString.
        String body = "{\"paymentId\":\"P1\",\"amount\":12.5,\"merchant\":{\"name\":\"Bar\",\"tags\":[\"a\",\"b\"]}}";
        List<Function<String, String>> calls = Arrays.asList(sdk::parseResponseVerifyPaymentStatus, sdk::parseResponseSendRequestPayment,
                sdk::parseResponseCustomizeRequestPayment, sdk::parseResponseRetrieveQrCodePayment, sdk::parseResponseVerifyPaymentP2B,
                sdk::parseResponseRetrieveMerchantInfo, sdk::parseResponseRetrieveGeolocMerchant, sdk::parseResponseSwitchP2P,
                sdk::parseResponseModifyLimits, sdk::parseResponseModifyLimitsP2B, sdk::parseResponseGetBlackList, sdk::parseResponseGetCharities);
        for (Function<String, String> call : calls) {
            assertEquals(new JSONObject(body).toString(), json(call.apply(answer("1000", null, "", body))).getJSONObject("body").toString());
        }
        // Status 1100 makes even a pass-through call answer without a body.
        assertFalse(json(sdk.parseResponseSwitchP2P(answer("1100", null, "", body))).has("body"));
    }

    @Test
    public void transactionsAreListedOverAllPeriods() throws Exception {
        assertEquals("2024-01", json(sdk.createRequestGetTransactions(USER, "{\"from\":\"2024-01\"}")).getJSONObject("body").getJSONObject("dtoGetTransactionsRequest").getString("from"));
        // Transactions from every period are joined in order into one array of three, with their
        // fields kept. A response without transactionForPeriods gives -4010.
        String periods = "{\"transactionForPeriods\":[{\"transactions\":[{\"id\":\"T1\",\"amount\":1.5}]},{\"transactions\":[{\"id\":\"T2\"},{\"id\":\"T3\"}]}]}";
        JSONArray transactions = json(sdk.parseResponseGetTransactions(answer("1000", null, "", periods))).getJSONObject("body").getJSONArray("transactions");
        assertEquals(3, transactions.length());
        assertEquals("T1", transactions.getJSONObject(0).getString("id"));
        assertEquals(1.5, transactions.getJSONObject(0).getDouble("amount"), 0);
        assertEquals("-4010", json(sdk.parseResponseGetTransactions(answer("1000", null, "", "{}"))).getJSONObject("result").getString("code"));
    }

    @Test
    public void serverStatusesMapToSdkCodes() throws Exception {
        // Pairs of server statusCode and expected SDK code; 1300 and 1400 share -3000. The server
        // message becomes the detail, except for 1999, which gets "Generic error". No error answer
        // has a body, even when dtoResponse is present.
        String[][] table = {{"1057", "-5040"}, {"1100", "-4100"}, {"1200", "-3100"}, {"1300", "-3000"}, {"1400", "-3000"}, {"1500", "-5001"}, {"1999", "-9000"}};
        for (String[] row : table) {
            JSONObject result = json(sdk.parseResponseGetBlackList(answer(row[0], "1", "server says", "{}"))).getJSONObject("result");
            assertEquals(row[0], row[1], result.getString("code"));
            assertEquals(row[0], row[0].equals("1999") ? "Generic error" : "server says", result.getString("detail"));
            assertFalse(json(sdk.parseResponseGetBlackList(answer(row[0], "1", "", "{}"))).has("body"));
        }
        // Takes any entry of bpayErrorMap: when its key arrives as the detail code, its code and
        // detail replace the ones the status would give, here under status 1400.
        Map.Entry<Integer, BPaySdkDtoStatus> mapped = BPayStatusCodes.bpayErrorMap.entrySet().iterator().next();
        JSONObject result = json(sdk.parseResponseGetCharities(answer("1400", String.valueOf(mapped.getKey()), "server says", "{}"))).getJSONObject("result");
        assertEquals(mapped.getValue().getCode(), result.getString("code"));
        assertEquals(mapped.getValue().getDetail(), result.getString("detail"));
        // With an empty server message, status 1100 gets the detail "Server invalid input".
        assertEquals("Server invalid input", json(sdk.parseResponseSwitchP2P(answer("1100", null, "", "{}"))).getJSONObject("result").getString("detail"));
    }

    @Test
    public void invalidInputGivesInvalidInputCode() throws Exception {
        // -4010 covers input that is not JSON, an envelope with a non-numeric status and no
        // dtoResponse, an empty object, and a success response that lacks paymentId and recipient.
        assertEquals("-4010", json(sdk.createRequestVerifyPayment(USER, "not json")).getJSONObject("result").getString("code"));
        assertEquals("-4010", json(sdk.parseResponseVerifyPayment("{\"dtoStatus\":{\"statusCode\":\"OK\"}}")).getJSONObject("result").getString("code"));
        assertEquals("-4010", json(sdk.parseResponseDiscardOnlinePayment("{}")).getJSONObject("result").getString("code"));
        assertTrue(json(sdk.parseResponseVerifyPayment(answer("1000", null, "", "{\"fee\":\"1\"}"))).getJSONObject("result").getString("code").equals("-4010"));
    }
}
