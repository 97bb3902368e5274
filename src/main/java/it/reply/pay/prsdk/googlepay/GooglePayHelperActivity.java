/*
 * Runs Google Pay provisioning from a helper activity that another screen starts for a result.
 * onCreate reads the APP_REQUEST extra and runs one of three flows. Enrollment fetches the active
 * wallet id, creating a wallet first when none exists, then the stable hardware id, and returns a
 * JSON wallet request. Card removal asks Google Pay to delete a token, and card addition decodes
 * opaque card JSON, starts push provisioning and then queries the token status. Google's screens
 * report back through onActivityResult by request code, and the flows end by setting the activity
 * result and finishing.
 */
package it.reply.pay.prsdk.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import it.reply.pay.prsdk.dto.DtoPrWalletRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.dto.DtoWalletRequest;
import it.reply.pay.prsdk.dto.OpaqueCardInfo;
import it.reply.pay.prsdk.dto.google.request.RemoveCardRequestGPay;
import it.reply.pay.prsdk.googlepay.model.GooglePayCard;
import it.reply.pay.prsdk.listener.PaymentWalletListener;
import it.reply.pay.prsdk.util.CustomLogger;
import it.reply.pay.prsdk.util.DeviceUtils;

import java.util.Locale;

/**
 * Implements OnConnectionFailedListener because the auto-managed client reports connection
 * failures to this activity, which turns them into result code -517.
 */
public class GooglePayHelperActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GooglePayHelperActivity";

    /**
     * Intent extra key whose string value selects the flow in onCreate; ENROLL_GOOGLE_PAY,
     * REMOVE_CARD and ADD_CARD are the values it accepts, while REQUEST_REMOVE_CARD,
     * REQUEST_ADD_CARD, CMC_CARD_ID_EXTRA, USER_INFO_EXTRA and OPAQUE_CARD_INFO are keys for each
     * flow's input extras.
     */
    public static final String APP_REQUEST = "appRequest";
    /**
     * Result extra key carrying the integer code set by onSuccess and onFailure.
     */
    public static final String APP_RESPONSE = "appResponse";
    public static final String ENROLL_GOOGLE_PAY = "enrollGooglePay";
    public static final String REQUEST_REMOVE_CARD = "requestRemoveCard";
    public static final String REQUEST_ADD_CARD = "requestAddCard";
    public static final String REMOVE_CARD = "removeCard";
    public static final String ADD_CARD = "manageResponseForAddCard";
    public static final String CMC_CARD_ID_EXTRA = "cmcCardIdExtra";
    public static final String USER_INFO_EXTRA = "userInfoExtra";
    public static final String OPAQUE_CARD_INFO = "opaqueCardInfo";

    /**
     * Set only in the enrollment branch of onCreate and read later by getOpaquePaymentCard,
     * together with cmcCardId.
     */
    private DtoUserInfo dtoUserInfo;

    private String cmcCardId;


    private GoogleApiClient googleApiClient;

    /**
     * Set only in the add-card branch; manageResponsePushTokenize reads its token service provider
     * after Google Pay returns.
     */
    private GooglePayCard card;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outer try turns any exception during client setup or request dispatch into
        // onFailure(-515).
        try {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // Create a new Google API Client.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(TapAndPay.TAP_AND_PAY_API)
                    .enableAutoManage(this, this)
                    .build();

            Intent intent = getIntent();
            String appRequest = intent.getStringExtra(APP_REQUEST);

            // A missing APP_REQUEST extra makes this switch on a null string throw
            // NullPointerException, which the outer catch turns into onFailure(-515).
            switch (appRequest) {
                case ENROLL_GOOGLE_PAY:
                    dtoUserInfo = (DtoUserInfo) getIntent().getSerializableExtra(USER_INFO_EXTRA);
                    cmcCardId = getIntent().getStringExtra(CMC_CARD_ID_EXTRA);
                    getActiveWalletId();
                    break;
                case REMOVE_CARD:
                    // A null RemoveCardRequestGPay fails inside manageRequestDeleteToken and lands
                    // in the outer catch as -515, while a request with no token reference id gives
                    // -519.
                    manageRequestDeleteToken((RemoveCardRequestGPay) getIntent().getSerializableExtra(REQUEST_REMOVE_CARD));
                    break;
                case ADD_CARD:
                    card = (GooglePayCard) getIntent().getSerializableExtra(REQUEST_ADD_CARD);

                    String opaqueCardInfo =  getIntent().getStringExtra(OPAQUE_CARD_INFO);
                    // This inner catch takes any failure of the add-card step, such as malformed
                    // JSON, a missing card extra or a provider name rejected by valueOf, and
                    // reports it as -518 instead of the outer -515.
                    try {
                        OpaqueCardInfo opaque = new Gson().fromJson(opaqueCardInfo, OpaqueCardInfo.class);
                        // The payload string is converted with the platform default charset before
                        // being handed to Google Pay as the opaque payment card bytes.
                        card.setOpaqueCard(opaque.getPayloadCard().getBytes());
                        // Network and token service provider both derive from the same
                        // tokenizationProvider value, so "PROVIDER_VISA" yields network 4 and
                        // TapAndPay.TOKEN_PROVIDER_VISA.
                        card.setCardNetwork(getCardNetworkFromString(opaque.getTokenizationProvider()));
                        card.setTokenServiceProvider(getTokenServiceProviderFromString(opaque.getTokenizationProvider()));
                        
                        callPushTokenize(card);
                    } catch (Exception e) {
                        CustomLogger.e(TAG,"JsonSyntaxException in parsing OpaqueCardInfo object: " + e.getMessage());
                        onFailure(-518);
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            onFailure(-515);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing activity leaves with no transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Maps a TokenizationProvider name to the numeric card network passed to PushTokenizeRequest:
     * "PROVIDER_MASTERCARD" gives 3, "PROVIDER_VISA" gives 4, and any other enum constant keeps
     * -1.
     */
    private int getCardNetworkFromString(String provider) {
        int cardNetwork = -1; // default invalid
        // valueOf needs the exact constant name; an unknown name throws IllegalArgumentException
        // and null throws NullPointerException, both caught by the add-card catch as -518.
        switch (OpaqueCardInfo.TokenizationProvider.valueOf(provider)) {
            case PROVIDER_MASTERCARD:
                cardNetwork = 3;
                break;
            case PROVIDER_VISA:
                cardNetwork = 4;
                break;
        }
        return cardNetwork;
    }

    /**
     * Same lookup as getCardNetworkFromString, but returns TapAndPay's token provider constants,
     * with -1 for enum constants not listed.
     */
    private int getTokenServiceProviderFromString(String provider) {
        int tokenServiceProvider = -1; // default invalid
        switch (OpaqueCardInfo.TokenizationProvider.valueOf(provider)) {
            case PROVIDER_MASTERCARD:
                tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_MASTERCARD;
                break;
            case PROVIDER_VISA:
                tokenServiceProvider = TapAndPay.TOKEN_PROVIDER_VISA;
                break;
        }
        return tokenServiceProvider;
    }


    /**
     * Asks Google Pay for its environment asynchronously; on success the listener receives 1000,
     * while a failed status goes through manageGenericResponse and so finishes this activity with
     * a failure code instead of calling the listener.
     */
    public void getEnvironment(final PaymentWalletListener listener) {
        TapAndPay.TapAndPay.getEnvironment(googleApiClient).setResultCallback(result -> {
            if (result.getStatus().isSuccess()) {
                String environment = result.getEnvironment();
                JsonObject envObj = new JsonObject();
                envObj.addProperty("environment", environment);
                listener.onSuccess(1000);
            } else {
                int statusCode = result.getStatus().getStatusCode();
                manageGenericResponse(statusCode);
            }
        });
    }

    /*
    Step 1 - Approvisionamento GPay : fetch of ActiveWalletId
    */
    private void getActiveWalletId() {

        // Step 1 of enrollment: the callback chains into getStableHardwareId, so the wallet id is
        // known before the hardware id is requested.
        TapAndPay.TapAndPay.getActiveWalletId(googleApiClient)
                .setResultCallback(result -> {
                    if (result.getStatus().isSuccess()) {
                        String activeWalletId = result.getActiveWalletId();
                        getStableHardwareId(activeWalletId);
                    } else {
                        int statusCode = result.getStatus().getStatusCode();
                        // 15002: no active wallet yet, ask Google Pay to create one
                        if (statusCode == 15002) {
                            // Wallet creation uses request code 1; when it returns RESULT_OK,
                            // onActivityResult calls getActiveWalletId again, so enrollment
                            // resumes from step 1 with the new wallet.
                            manageRequestCreateWallet();
                        } else {
                            manageGenericResponse(statusCode);
                        }
                    }
                });
    }
    /*
    Step 2 - Approvisionamento GPay : fetch of the stable hardware id (clientDeviceId)
    */
    private void getStableHardwareId(final String walletId) {

        // Gets the wallet id as a parameter rather than from a field, pairing the hardware id with
        // the wallet id fetched just before it.
        TapAndPay.TapAndPay.getStableHardwareId(googleApiClient)
                .setResultCallback(result -> {
                    if (result.getStatus().isSuccess()) {
                        String hardwareId = result.getStableHardwareId();
                        getOpaquePaymentCard(walletId, hardwareId);
                    } else {
                        int statusCode = result.getStatus().getStatusCode();
                        manageGenericResponse(statusCode);
                    }
                });
    }

    /**
     * Builds the wallet request from the wallet id and the hardware id and returns it to the
     * caller as JSON in the activity result.
     */
    private void getOpaquePaymentCard(String walletId, String hardwareId) {

        // Combines device provider info, the two Google ids and the card id from the launching
        // intent into one DtoPrWalletRequest; this path answers under the extra "jsonResponseData"
        // rather than APP_RESPONSE, so callers read a different key for enrollment.
        DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
        DtoWalletRequest dtoWalletRequest = new DtoWalletRequest();
        dtoWalletRequest.setClientDeviceId(hardwareId);
        dtoWalletRequest.setClientWalletAccountId(walletId);
        dtoWalletRequest.setCmcCardId(cmcCardId);
        dtoWalletRequest.setDeviceType("phone");

        DtoPrWalletRequest dtoPrWalletRequest = new DtoPrWalletRequest(dtoUserInfo, dtoProviderInfo, dtoWalletRequest);

        CustomLogger.d(TAG, "NEW APP REQUEST for encryptedCardDataGooglePay is: " + dtoPrWalletRequest.toString());
        Intent intentResponse = new Intent();
        intentResponse.putExtra("jsonResponseData", new Gson().toJson(dtoPrWalletRequest));
        setResult(Activity.RESULT_OK, intentResponse);
        finish();
    }

      /*
     Step 3 - Approvisionamento GPay : push tokenize call
     */


    /**
     * Starts the Google Pay push provisioning of the given card.
     */
    private void callPushTokenize(GooglePayCard card) {
        CustomLogger.d(TAG, String.format(Locale.getDefault(), "-> PushTokenize request params: cardNetwork: %d, tsp: %d, cardName:%s, opc: %s, lastDigits: %s",
                card.getCardNetwork(),
                card.getTokenServiceProvider(),
                card.getCardName(),
                Base64.encodeToString(card.getOpaqueCard(), Base64.DEFAULT),
                card.getLastDigits()));

        PushTokenizeRequest request =
                new PushTokenizeRequest.Builder()
                        .setOpaquePaymentCard(card.getOpaqueCard())
                        .setNetwork(card.getCardNetwork())
                        .setTokenServiceProvider(card.getTokenServiceProvider())
                        .setDisplayName(card.getCardName())
                        .setLastDigits(card.getLastDigits())
                        .build();

        // Request code 5 routes Google Pay's answer to the push-tokenize case of onActivityResult.
        TapAndPay.TapAndPay.pushTokenize(googleApiClient, this, request, 5);
    }

    /*
     Step 3.1 - creazione wallet
     */
    private void manageRequestCreateWallet() {
        // Request code 1 ties the outcome of the wallet-creation screen back to the create-wallet
        // case in onActivityResult.
        TapAndPay.TapAndPay.createWallet(googleApiClient, this, 1);
    }

      /*
     Step 3.2 - cancellazione token
    */


    private void manageRequestDeleteToken(@NonNull RemoveCardRequestGPay data) {
        // Without a token reference id no delete request is sent and the caller gets -519;
        // otherwise request code 2 routes the outcome to onActivityResult.
        if (data.getTokenReferenceId() != null) {
            TapAndPay.TapAndPay.requestDeleteToken(googleApiClient, this, data.getTokenReferenceId(), data.getTokenServiceProvider(), 2);
        } else {
            onFailure(-519);
        }
    }


    private void manageResponseDeleteToken() {
        onSuccess(1000);
    }

    private void manageResponsePushTokenize(Intent data) {
        // Reads the issuer token id that Google Pay returns in the result intent; data is
        // dereferenced directly, so this path expects a non-null intent along with RESULT_OK.
        final String googleIssuerTokenId = data.getStringExtra("extra_issuer_token_id");

        // Uses the token service provider of the card set in onCreate's add-card branch; the
        // status query answers through this listener, which forwards success and failure to the
        // activity's own result methods.
        GooglePayApi.getInstance(getApplicationContext()).getTokenStatus(card.getTokenServiceProvider(), googleIssuerTokenId, new PaymentWalletListener() {
            @Override
            public void onSuccess(int status) {
                String cardStatus = null;
                // The label is only logged: 2 and 3 read "waiting", 4 "suspended", 5 "active", and
                // any other status leaves it null.
                switch (status) {
                    case 2:
                        cardStatus = "waiting";
                        break;
                    case 3:
                        cardStatus = "waiting";
                        break;
                    case 4:
                        cardStatus = "suspended";
                        break;
                    case 5:
                        cardStatus = "active";
                        break;
                }
                CustomLogger.i(TAG, "GPay addCard getCardStatus = " + cardStatus);
                // Forwards the raw token status, so a successful add-card returns, for example, 5
                // in APP_RESPONSE instead of the 1000 used by the other success paths.
                GooglePayHelperActivity.this.onSuccess(status);
            }

            @Override
            public void onFailure(int status) {
                GooglePayHelperActivity.this.onFailure(status);
            }
        });
    }

    /**
     * Receives both Google status codes and activity result codes. For example, 15003 becomes
     * onFailure(-512), and RESULT_OK becomes onSuccess(1000). Any unlisted code becomes
     * onFailure(-515).
     */
    private void manageGenericResponse(int resultCode) {

        // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so these cases never collide with the
        // 1500x Google status codes that share this switch.
        switch(resultCode) {
            case Activity.RESULT_OK:
                onSuccess(1000);
                break;
            case Activity.RESULT_CANCELED:
                onFailure(-510);
                break;
            case 15002:
                onFailure(-511);
                break;
            case 15003:
                onFailure(-512);
                break;
            case 15004:
                onFailure(-513);
                break;
            case 15005:
                onFailure(-514);
                break;
            case 15009:
                onFailure(-515);
                break;
            default:
                onFailure(-515);
                break;
        }
    }

    //----------------------------------------------------------------
    public void onSuccess(int returnCode) {
        // onSuccess and onFailure differ only in the activity result, RESULT_OK versus
        // RESULT_CANCELED; both put the code under APP_RESPONSE and finish, so the caller reads
        // the outcome from both the result code and the extra.
        Intent intentResponse = new Intent();
        intentResponse.putExtra(APP_RESPONSE, returnCode);
        setResult(Activity.RESULT_OK, intentResponse);
        finish();
    }

    public void onFailure(int returnCode) {
        Intent intentResponse = new Intent();
        intentResponse.putExtra(APP_RESPONSE, returnCode);
        setResult(Activity.RESULT_CANCELED, intentResponse);
        finish();
    }

    //----------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes this activity treats as Google Pay results are handled here; other
        // codes go to FragmentActivity, which passes results on to its fragments.
        if (isGoogleWalletRequestCode(requestCode)) {
            switch (requestCode) {
                // create wallet
                case 1:
                    // A successfully created wallet restarts enrollment at step 1 rather than
                    // finishing.
                    if (resultCode == Activity.RESULT_OK) {
                        getActiveWalletId();
                    } else {
                        manageGenericResponse(resultCode);
                    }
                    break;
                // delete token
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        manageResponseDeleteToken();
                    } else {
                        manageGenericResponse(resultCode);
                    }
                    break;
                // Code 3 goes straight to manageGenericResponse, so RESULT_OK gives 1000 and
                // cancellation gives -510.
                case 3:
                    manageGenericResponse(resultCode);
                    break;
                // push tokenize
                case 5:
                    if (resultCode == Activity.RESULT_OK) {
                        manageResponsePushTokenize(data);
                    } else {
                        manageGenericResponse(resultCode);
                    }
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //----------------------------------------------------------------
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // enableAutoManage routes client connection failures here; the caller receives -517 and
        // the activity finishes.
        onFailure(-517);

    }

    /**
     * Request codes 1, 2 and 5 are the ones this activity passes to Google Pay for wallet
     * creation, token deletion and push tokenize; 3 and 6 are also claimed as Google Pay results.
     */
    private boolean isGoogleWalletRequestCode(int requestCode) {
        return requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3 ||
                requestCode == 5 ||
                requestCode == 6;
    }

}
