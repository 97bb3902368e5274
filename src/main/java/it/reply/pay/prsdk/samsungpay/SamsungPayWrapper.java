package it.reply.pay.prsdk.samsungpay;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import it.reply.pay.prsdk.SamsungPaySdk;
import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.DtoPrWalletRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoStatus;
import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.dto.DtoWalletRequest;
import it.reply.pay.prsdk.dto.samsung.response.AddCardResponseSPay;
import it.reply.pay.prsdk.listener.JsonResponseListener;
import it.reply.pay.prsdk.listener.PaymentWalletListener;
import it.reply.pay.prsdk.listener.samsung.AddCardResponseListenerSPay;
import it.reply.pay.prsdk.listener.samsung.CardInfoListenerSPay;
import it.reply.pay.prsdk.listener.samsung.NetworkListener;
import it.reply.pay.prsdk.samsungpay.model.SamsungPayCard;
import it.reply.pay.prsdk.util.CustomLogger;
import it.reply.pay.prsdk.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Singleton around the Samsung Pay SDK objects. Results reach callers as app status codes: 1000
 * for success and negative codes for every other outcome.
 */
public class SamsungPayWrapper {

    // --- private static members

    /**
     * private static tag field
     *
     * tag for logging
     */
    private static final String TAG = "SamsungPayWrapper";

    /**
     * singleton instance object - private static
     *
     */
    private static SamsungPayWrapper instance;

    /**
     * private static samsungPay field
     *
     * samsungPay instance - used in order to call the samsung pay api
     */
    private static SamsungPay samsungPay;

    /**
     * private static cardManager field
     *
     * cardManager instance - used in order to call the samsung pay api/sdk
     */
    private static CardManager cardManager;

    // --- private instance members

    /**
     * private boolean field
     * <p>
     * this field keeps the status evaluation regarding samsung pay
     */
    private Boolean isSamsungPayReady;

    /**
     * private Context field
     * <p>
     * the context passed at creation
     */
    private Context context;

    // --- public static methods

    /**
     * public static method
     *
     * getInstance method - singleton pattern
     *
     * @param context - the context
     * @return SamsungPayWrapper
     */
    public static synchronized SamsungPayWrapper getInstance(Context context) {

        // Only the first call creates the instance and the SDK objects, using that call's context.
        // Later calls return the same instance and ignore their argument. The static lock keeps
        // two first calls from building it twice.
        if (instance == null) {

            // --- create the singleton instance
            instance = new SamsungPayWrapper(context);

            // --- partner info bundle
            Bundle bundleStatus = new Bundle();
            // Both bundles hold the same entries, but samsungPay and cardManager each get their
            // own Bundle and PartnerInfo.
            bundleStatus.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
            bundleStatus.putString("issuerName", SamsungPaySdk.SPayIssuerName);

            // --- partner info bundle
            Bundle bundleGetAll = new Bundle();
            bundleGetAll.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
            bundleGetAll.putString("issuerName", SamsungPaySdk.SPayIssuerName);

            // --- Create PartnerInfo
            PartnerInfo androidPartnerInfoStatus = new PartnerInfo(SamsungPaySdk.SPayServiceId, bundleStatus);
            PartnerInfo androidPartnerInfoGetAll = new PartnerInfo(SamsungPaySdk.SPayServiceId, bundleGetAll);

            // --- Init samsungPay and cardManager
            samsungPay = new SamsungPay(context, androidPartnerInfoStatus);
            // These statics are assigned only here, once. Since the constructor is private, any
            // instance exists only after this block, so instance methods can use both objects.
            cardManager = new CardManager(context, androidPartnerInfoGetAll);

            // --- initialize the temporary cache for samsung cards
            SamsungCardTemporaryCacheHelper.initialize(context);
        }

        return instance;

    } // --- end getInstance() method

    // --- private constructor (singleton pattern)
    private SamsungPayWrapper(Context context) {
        // --- set the context
        this.context = context;
    } // --- end SamsungPayWrapper() constructor

    /**
     * public method
     *
     * @param paymentWalletListener - reference to payment wallet listener
     * @param forceEvaluateStatusAgain - boolean field - whether after the first invocation of this method, you want SPay availability to be reevaluated or not
     */
    public void isSPayAvailable(boolean forceEvaluateStatusAgain, PaymentWalletListener paymentWalletListener) {

        // --- log
        CustomLogger.d(TAG, "isSPayAvailable FORCED");

        // --- Show samsung pay button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This object is already the singleton, so getInstance returns it without rebuilding
            // anything. Below API 23 the SDK is never queried, and the listener gets -614, the
            // same code as "not supported".
            getInstance(context).checkSamsungPayStatus(paymentWalletListener, forceEvaluateStatusAgain);
        } else {

            // --- wrap in status object and call user listener
            paymentWalletListener.onSuccess(-614);

            // --- log
            CustomLogger.d(TAG, "isSPayAvailable KO");

        }

    } // --- end isSPayAvailable() method

    /**
     * private method
     *
     * checks the samsung pay availability status
     */
    private synchronized void checkSamsungPayStatus(final PaymentWalletListener paymentWalletListener, final boolean forceEvaluateStatusAgain) {

        // --- log
        CustomLogger.d(TAG, "Method calling: checkSamsungPayStatus()");

        // Only the ready flag is cached, so a cached answer is always 1000 or -614. The finer
        // codes -610 to -613 and -355 come only from a fresh SDK query. Pass
        // forceEvaluateStatusAgain to get them again.
        if (isSamsungPayReady != null && !forceEvaluateStatusAgain) {

            CustomLogger.d(TAG, String.format("isSamsungPayReady BOOLEAN value is ALREADY SET and value for --forceEvaluateStatusAgain-- is false | Value for isSamsungPayReady is %s",
                    isSamsungPayReady()));

            // The getter unboxes the Boolean. That is only valid here because the null check above
            // has passed.
            if (isSamsungPayReady()) {
                paymentWalletListener.onSuccess(1000);
            } else {
                paymentWalletListener.onSuccess(-614);
            }

        } else {

            CustomLogger.d(TAG, "isSamsungPayReady BOOLEAN value is null and value for --forceEvaluateStatusAgain-- is " + forceEvaluateStatusAgain);

            // --- get samsung pay status
            samsungPay.getSamsungPayStatus(new StatusListener() {
                // Mapping of SDK status to app code: SPAY_READY gives 1000; SPAY_NOT_READY gives
                // -610 to -613 depending on the error reason (any other reason goes to onFailure
                // with -615); SPAY_NOT_SUPPORTED gives -355 when the package is missing and -614
                // otherwise. Any other status, and an SDK failure, go to onFailure with -615.
                @Override
                public void onSuccess(int status, Bundle data) {
                    switch (status) {
                        case SpaySdk.SPAY_NOT_READY:
                            // --- log
                            CustomLogger.d(TAG, "checkSamsungPayStatus - SPAY_NOT_READY");
                            // --- set the field
                            setSamsungPayReady(false);
                            // --- get the error reason
                            int errorReason = data.getInt(SpaySdk.EXTRA_ERROR_REASON, -1);
                            // --- manage the status code
                            if (errorReason == SpaySdk.ERROR_SPAY_APP_NEED_TO_UPDATE) {
                                paymentWalletListener.onSuccess(-610);
                            } else if (errorReason == SpaySdk.ERROR_SPAY_SETUP_NOT_COMPLETED) {
                                paymentWalletListener.onSuccess(-611);
                            } else if (errorReason == -10) {
                                paymentWalletListener.onSuccess(-612);
                            } else if (errorReason == -11) {
                                paymentWalletListener.onSuccess(-613);
                            } else {
                                paymentWalletListener.onFailure(-615);
                            }
                            break;
                        case SpaySdk.SPAY_NOT_SUPPORTED:
                            // --- log
                            CustomLogger.d(TAG, "checkSamsungPayStatus - SPAY_NOT_SUPPORTED");
                            // --- set the field
                            setSamsungPayReady(false);
                            // --- get the error reason
                            int notSupportedReason = data.getInt(SpaySdk.EXTRA_ERROR_REASON, -1);
                            // This break leaves the switch. As a result, -614 is sent only when
                            // the reason is not a missing package.
                            if (notSupportedReason == SpaySdk.ERROR_SPAY_PKG_NOT_FOUND) {
                                paymentWalletListener.onSuccess(-355);
                                break;
                            }
                            paymentWalletListener.onSuccess(-614);
                            break;
                        case SpaySdk.SPAY_READY:
                            // --- log
                            CustomLogger.d(TAG, "checkSamsungPayStatus - SPAY_READY");
                            // --- set the field
                            setSamsungPayReady(true);
                            // --- user listener
                            paymentWalletListener.onSuccess(1000);
                            break;
                        // Unknown statuses go to onFailure, not onSuccess. Callers therefore see
                        // -615 on the failure path both for these and for onFail below.
                        default:
                            paymentWalletListener.onFailure(-615);
                            break;
                    }
                }

                @Override
                public void onFail(int status, Bundle data) {
                    // --- log
                    CustomLogger.d(TAG, "Check status for samsung pay failed");
                    paymentWalletListener.onFailure(-615);
                }
            });

        }

    } // --- end checkSamsungPayStatus() method

    /**
     *  public synchronized method
     *
     * handles not ready samsung pay status
     *
     * @param statusResult - the status code received from the availability check
     */
    public synchronized void manageSamsungPayNotReadyStatus(int statusResult) {

        // Takes a code produced by isSPayAvailable. -610 opens the update page, -611 starts
        // activation, and -612 is only logged. Any other code, -613 included, does nothing.
        switch (statusResult) {
            case -610:

                // --- log
                CustomLogger.d(TAG, "Calling samsungPay.goToUpdatePage()");

                // --- call samsung api - Simply drive user to update page.
                samsungPay.goToUpdatePage();
                break;

            case -611:

                // --- log
                CustomLogger.d(TAG, "Calling samsungPay.activateSamsungPay()");

                // --- call samsung api
                samsungPay.activateSamsungPay();
                break;

            case -612:

                // --- log
                CustomLogger.d(TAG, "manageSamsungPayNotReadyStatus SPAY_ERROR_PARTNER_SDK_API_LEVEL");

                break;

        }

    } // --- end manageSamsungPayNotReadyStatus() method

    /**
     * public synchronized method - Get all CardInfo added to SPay
     * <p>
     * only the cards whose device type is "phone" are returned.
     *
     * @param issuerName               - the issuer name put in the card info bundle; when empty SamsungPaySdk.SPayIssuerName is used.
     * @param samsungPayCardsListener - the samsung pay card listener
     */
    public synchronized void getWalletTokenizedCard(String issuerName,
                                                    @NonNull final CardInfoListenerSPay samsungPayCardsListener) {

        // --- log
        CustomLogger.d(TAG, "Method calling: getWalletTokenizedCard()");

        // TextUtils.isEmpty is true for both null and "", so either one falls back to the
        // configured issuer name.
        final String issuerNameOrDefault = TextUtils.isEmpty(issuerName) ? SamsungPaySdk.SPayIssuerName : issuerName;

        // --- construct the bundle
        Bundle bundle = new Bundle();
        bundle.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
        bundle.putString("issuerName", issuerNameOrDefault);

        // --- call the card manager getAllCards() sdk method
        cardManager.getAllCards(bundle, new GetCardListener() {
            @Override
            public void onSuccess(List<Card> cardList) {


                // --- samsung cards list
                List<SamsungCard> samsungCards = new ArrayList<>();

                for (Card card : cardList) {
                    // --- log
                    CustomLogger.d(TAG, "SAMSUNG WALLET - Card from getAllCard is:" + card.toString());

                    // Calling equals on the literal means a card without a deviceType is skipped
                    // instead of throwing. Cards of any other device type are dropped from the
                    // result.
                    if ("phone".equals(card.getCardInfo().getString("deviceType"))) {
                        // --- parse the raw card
                        SamsungCard samsungCard = new SamsungCard();
                        samsungCard.setLast4FPan(card.getCardInfo().getString("last4Fpan"));
                        samsungCard.setLast4DPan(card.getCardInfo().getString("last4Dpan"));
                        samsungCard.setDeviceType(card.getCardInfo().getString("deviceType"));
                        samsungCard.setIssuerFromCard(card.getCardInfo().getString("issuerName"));
                        samsungCard.setCardStatus(card.getCardStatus());
                        // --- add to samsung card list
                        samsungCards.add(samsungCard);
                    }
                }

                // --- convert the sdk list to json array
                JsonObject jsonResponse = SamsungPayWalletUtility.makeJsonResponseFromSamsungCardList(samsungCards);

                // --- log
                CustomLogger.d(TAG, "Response object from SamsungPay Wrapper is getWalletTokenizedCard():" + jsonResponse.toString());

                // --- build the successful response
                DtoAppResponse<List<SamsungCard>> dtoResponse = new DtoAppResponse<>();

                DtoStatus dtoStatus = new DtoStatus();
                // Success is always 1000, even when no phone cards were found; in that case the
                // result list is simply empty.
                dtoStatus.setCode(1000);
                dtoStatus.setDetail(getDetailFromStatusCodeForGetAllCardInfo(1000));

                dtoResponse.setDtoStatus(dtoStatus);
                dtoResponse.setRes(samsungCards);

                samsungPayCardsListener.onComplete(dtoResponse);

            }

            @Override
            public void onFail(int responseCode, Bundle extraErrorReason) {
                // --- retrieve the extra error reason (sdk property)
                int errorReason = extraErrorReason.getInt(SpaySdk.EXTRA_ERROR_REASON, -1);

                // --- log
                CustomLogger.d(TAG, "Samsung SDK getAllCards() wrapper!");
                CustomLogger.d(TAG, "onFail callback for Samsung SDK is called with status/result: " + responseCode + "/" + errorReason);

                // --- create empty list of samsung cards
                List<SamsungCard> samsungCards = new ArrayList<>();

                DtoAppResponse<List<SamsungCard>> dtoResponse = new DtoAppResponse<>();

                DtoStatus dtoStatus = new DtoStatus();
                // The failure code is the SDK's extra error reason, or -1 when the bundle lacks
                // one. The listener still gets an empty list rather than null, so callers can
                // iterate on both paths.
                dtoStatus.setCode(errorReason);
                dtoStatus.setDetail(getDetailFromStatusCodeForGetAllCardInfo(errorReason));

                dtoResponse.setDtoStatus(dtoStatus);
                dtoResponse.setRes(samsungCards);
                // --- call the listener
                samsungPayCardsListener.onComplete(dtoResponse);
            }
        });

    } // --- end getWalletTokenizedCard() method

    /**
     * this method is internal - called whenever we want to get information (wallet id, device id)
     *
     * call samsung sdk method
     *  get wallet information from samsung pay
     * note that: walletDMId field is not used at all, so not stored into json object
     *
     * @param walletInfoListener - listener receiving the wallet information
     */
    private synchronized void getWalletInfo(@NonNull final JsonResponseListener walletInfoListener) {

        // --- log
        CustomLogger.d(TAG, "Method calling: getWalletInfo()");

        // --- list of string keys 
        List<String> walletInfoKeys = new ArrayList<>();
        walletInfoKeys.add("walletDMId");
        walletInfoKeys.add("deviceId");
        walletInfoKeys.add("walletUserId");

        // walletDMId is requested alongside the other keys but is never read back from the result.
        samsungPay.getWalletInfo(walletInfoKeys, new StatusListener() {

            @Override
            public void onSuccess(int status, Bundle data) {
                CustomLogger.d(TAG, "getWalletInfo onComplete callback is called!");

                // Missing keys become "" rather than null, so addCard finds both properties
                // present on this success path.
                String deviceId = data.getString("deviceId", "");
                String walletUserId = data.getString("walletUserId", "");

                CustomLogger.d(TAG, String.format("SamsungPay getWalletInfo result: [deviceId: %s, walletDmId: not used, walletUserId: %s]", deviceId, walletUserId));

                // --- parse in json string
                JsonObject jsonObject = new JsonObject();
                // addCard reads these same keys back from the result, so the names used here and
                // there must stay identical.
                jsonObject.addProperty(SPAY_DEVICE_ID, deviceId);
                jsonObject.addProperty(SPAY_WALLET_USER_ID, walletUserId);

                DtoAppResponse<JsonObject> dtoAppResponse = new DtoAppResponse<>();
                DtoStatus dtoStatus = new DtoStatus();
                dtoStatus.setCode(1000);
                dtoAppResponse.setDtoStatus(dtoStatus);
                dtoAppResponse.setRes(jsonObject);

                walletInfoListener.onComplete(dtoAppResponse);
            }

            @Override
            public void onFail(int errorCode, Bundle errorData) {

                // --- log
                CustomLogger.d(TAG, "getWalletInfo onFail callback is called!");

                // -1 stands in when the SDK gives no reason.
                int extraErrorReason = errorData.getInt(SpaySdk.EXTRA_ERROR_REASON, -1);

                // --- log
                CustomLogger.d(TAG, String.format(Locale.getDefault(), "getWalletInfo -> onFail called with error code %d and extraErrorReason %d", errorCode, extraErrorReason));

                // --- response without result, only the error status
                DtoAppResponse<JsonObject> dtoAppResponse = new DtoAppResponse<>();
                DtoStatus dtoStatus = new DtoStatus();
                // The result is deliberately left unset. addCard treats a null result as this
                // failure and forwards this code unchanged.
                dtoStatus.setCode(extraErrorReason);
                dtoAppResponse.setDtoStatus(dtoStatus);

                walletInfoListener.onComplete(dtoAppResponse);

            }
        });

    } // --- end getWalletInfo() method

    /**
     * public synchronized method - Initiates the samsung addCard api call
     *
     * in order to call samsung api addCard() -> we need to retrieve device id and wallet user id
     * NOTE: update the samsungPayCard entity setting the payload returned by the network listener and calling addCard()
     *
     * @param samsungPayCard - card object to be added via addCard() api call
     * @param dtoUserInfo - the dto object with user info
     * @param networkListener - called with the wallet request in order to get the provisioning payload
     * @param addWalletListener - reference to add listener (the user api)
     */
    public synchronized void addCard(final SamsungPayCard samsungPayCard, final DtoUserInfo dtoUserInfo,
                                     @NonNull final NetworkListener networkListener,
                                     @NonNull final AddCardResponseListenerSPay addWalletListener) {

        // Order of steps: fetch the wallet ids, build the wallet request, get the provisioning
        // payload from networkListener, then call the SDK addCard. Every step after the first runs
        // inside this callback.
        getWalletInfo(new JsonResponseListener() {
            @Override
            public void onComplete(DtoAppResponse<JsonObject> dtoAppResponse) {

                // A null result means getWalletInfo failed. Its code, the SDK reason or -1, is
                // passed through with the matching detail text.
                if (dtoAppResponse.getRes() == null) {

                    DtoAppResponse<AddCardResponseSPay> dtoAddCardResponse = new DtoAppResponse<>();
                    DtoStatus dtoAddCardStatus = new DtoStatus();
                    dtoAddCardStatus.setCode(dtoAppResponse.getDtoStatus().getCode());
                    dtoAddCardStatus.setDetail(getDetailFromStatusCodeForAddCard(dtoAppResponse.getDtoStatus().getCode()));
                    dtoAddCardResponse.setDtoStatus(dtoAddCardStatus);
                    addWalletListener.onComplete(dtoAddCardResponse);
                    return;
                }

                DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
                String deviceId;
                String walletUserId;

                try {

                    // JsonObject.get returns null for an absent key, and getAsString throws for a
                    // non-primitive value. Either case lands in the catch and reports -617.
                    deviceId = dtoAppResponse.getRes().get(SPAY_DEVICE_ID).getAsString();
                    walletUserId = dtoAppResponse.getRes().get(SPAY_WALLET_USER_ID).getAsString();

                } catch (Exception ex) {

                    DtoAppResponse<AddCardResponseSPay> dtoAddCardResponse = new DtoAppResponse<>();
                    DtoStatus dtoAddCardStatus = new DtoStatus();
                    dtoAddCardStatus.setCode(-617);
                    dtoAddCardStatus.setDetail(getDetailFromStatusCodeForAddCard(-617));
                    dtoAddCardResponse.setDtoStatus(dtoAddCardStatus);
                    addWalletListener.onComplete(dtoAddCardResponse);
                    return;

                }

                // --- set payload object request
                DtoWalletRequest dtoWalletRequest = new DtoWalletRequest();
                // The device id and wallet user id go into the request as the client device and
                // wallet account ids, and the device type is fixed to "phone", the same type
                // getWalletTokenizedCard keeps.
                dtoWalletRequest.setClientDeviceId(deviceId);
                dtoWalletRequest.setClientWalletAccountId(walletUserId);
                dtoWalletRequest.setCmcCardId(samsungPayCard.getCmcCardId());
                dtoWalletRequest.setDeviceType("phone");

                DtoPrWalletRequest dtoPrWalletRequest = new DtoPrWalletRequest(dtoUserInfo, dtoProviderInfo, dtoWalletRequest);

                Gson gson = new Gson();
                String walletRequest = gson.toJson(dtoPrWalletRequest);
                // The return value is used directly as the provisioning payload. callService must
                // therefore hand the payload back before returning, because the SDK call below
                // depends on it.
                final String payload = networkListener.callService(walletRequest);

                // This stores the payload on the caller's own card object. That same object is
                // returned in the success response.
                samsungPayCard.setPayload(payload);

                // --- log (the provisioning payload is sensitive and is not logged)
                CustomLogger.d(TAG, String.format("Called requestWalletData with params: [%s, %s]", samsungPayCard.getCardType(), samsungPayCard.getTokenizationProvider()));

                // --- construct the bundle
                Bundle provisionPayloadBundle = new Bundle();
                provisionPayloadBundle.putString(AddCardInfo.PROVISION_PAYLOAD, samsungPayCard.getPayload());

                // The card type and tokenization provider come from the caller's card as given;
                // only the payload is filled in by this method.
                AddCardInfo addCardInfo = new AddCardInfo(samsungPayCard.getCardType(), samsungPayCard.getTokenizationProvider(), provisionPayloadBundle);

                // --- add the card to samsung pay
                cardManager.addCard(addCardInfo, new AddCardListener() {

                    @Override
                    public void onSuccess(int status, Card card) {
                        CustomLogger.d(TAG, "addCard - onComplete callback is called");
                        CustomLogger.d(TAG, "Card object is : " + card.toString());
                        CustomLogger.d(TAG, "App card status wrapped is " + SamsungPayInfoUtility.getCardStatus(card.getCardStatus()));

                        // --- store to cache
                        String cardStatus = SamsungPayInfoUtility.getCardStatus(card.getCardStatus());
                        // --- create cache object
                        CardTemporaryCacheObject cacheObject = new CardTemporaryCacheObject(samsungPayCard.getCmcCardId(), System.currentTimeMillis(), cardStatus);

                        // A failure to write the cache is only logged. The card was already added,
                        // so success is still reported.
                        try {
                            // --- store object into cache
                            SamsungCardTemporaryCacheHelper.storeIntoCache(context, cacheObject);
                        } catch (Exception ex) {
                            CustomLogger.e(TAG, ex.getMessage());
                        }

                        AddCardResponseSPay response = new AddCardResponseSPay();
                        response.setCardStatus(cardStatus);
                        response.setCard(samsungPayCard);

                        DtoAppResponse<AddCardResponseSPay> dtoResponse = new DtoAppResponse<>();

                        DtoStatus dtoStatus = new DtoStatus();
                        dtoStatus.setCode(1000);
                        dtoStatus.setDetail(getDetailFromStatusCodeForAddCard(1000));

                        dtoResponse.setDtoStatus(dtoStatus);
                        dtoResponse.setRes(response);

                        addWalletListener.onComplete(dtoResponse);

                    }

                    @Override
                    public void onFail(int errorCode, Bundle errorData) {
                        // There is no default here, and Bundle.getInt yields 0 for an absent key.
                        // 0 then gets the fallback detail "SamsungPay AddCard status = 0".
                        int errorReason = errorData.getInt(SpaySdk.EXTRA_ERROR_REASON);

                        // --- log
                        CustomLogger.d(TAG, String.format(Locale.getDefault(), "addCard - onFail callback is called, code %d and extra error reason: %d", errorCode, errorReason));

                        DtoAppResponse<AddCardResponseSPay> dtoResponse = new DtoAppResponse<>();

                        DtoStatus dtoStatus = new DtoStatus();
                        dtoStatus.setCode(errorReason);
                        dtoStatus.setDetail(getDetailFromStatusCodeForAddCard(errorReason));

                        dtoResponse.setDtoStatus(dtoStatus);

                        addWalletListener.onComplete(dtoResponse);

                    }

                    @Override
                    public void onProgress(int currentCount, int totalCount, Bundle bundleData) {
                        // Progress is only logged; the listener hears only the final success or
                        // failure.
                        CustomLogger.d(TAG, "requestWalletData - onProgress callback is called : " + currentCount + " / " + totalCount);
                    }

                });

            }
        });


    } // --- end addCard() method

    /**
     * @return boolean
     */
    private synchronized boolean isSamsungPayReady() {
        // Unboxing throws if the field was never set. Call this only after checking the field for
        // null, as checkSamsungPayStatus does.
        return isSamsungPayReady;
    }

    /**
     * @param payReady boolean field setter
     */
    private synchronized  void setSamsungPayReady(Boolean payReady) {
        // Synchronized so that the write from the status callback takes the same lock as the reads
        // in checkSamsungPayStatus.
        isSamsungPayReady = payReady;
    }

    // --- private static constants

    /**
     * private static final SPAY_DEVICE_ID
     */
    private static final String SPAY_DEVICE_ID = "deviceId";

    /**
     * private static final SPAY_WALLET_USER_ID
     */
    private static final String SPAY_WALLET_USER_ID = "walletUserId";

    /**
     * private method returns a detail message for the debug purpose and logs
     *
     * @param samsungPayStatusCode - the status code received as result from samsung pay
     * @return string representation
     */
    private String getDetailFromStatusCodeForAddCard(final int samsungPayStatusCode) {

        // Turns an app status code into a readable label for the response detail. The codes
        // include SDK error reasons, the local -617 used when wallet ids can't be read, and 1000
        // for success.
        String detail = "";

        switch (samsungPayStatusCode) {

            case SpaySdk.ERROR_SPAY_APP_NEED_TO_UPDATE:
                detail = "SamsungPay AddCard status = ERROR_SPAY_APP_NEED_TO_UPDATE";
                break;

            case SpaySdk.ERROR_SPAY_SETUP_NOT_COMPLETED:
                detail = "SamsungPay AddCard status = ERROR_SPAY_SETUP_NOT_COMPLETED";
                break;

            case -354:
                detail = "SamsungPay AddCard status = ERROR_MISSING_INFORMATION";
                break;

            case -350:
                detail = "SamsungPay AddCard status = ERROR_DEVICE_NOT_SAMSUNG";
                break;

            case SpaySdk.ERROR_SPAY_PKG_NOT_FOUND:
                detail = "SamsungPay AddCard status = ERROR_SPAY_PKG_NOT_FOUND";
                break;

            case -353:
                detail = "SamsungPay AddCard status = ERROR_DEVICE_INTEGRITY_CHECK_FAIL";
                break;

            case -361:
                detail = "SamsungPay AddCard status = ERROR_ANDROID_PLATFORM_CHECK_FAIL";
                break;

            case -352:
                detail = "SamsungPay AddCard status = ERROR_SPAY_SDK_SERVICE_NOT_AVAILABLE";
                break;

            case -618:
                detail = "SamsungPay AddCard status = ERROR_INVALID_CARD";
                break;

            case -616:
                detail = "SamsungPay AddCard status = ERROR_CARD_ALREADY_REGISTERED";
                break;

            case -619:
                detail = "SamsungPay AddCard status = ERROR_INVALID_CARDINPUT";
                break;

            case -620:
                detail = "SamsungPay AddCard status = ERROR_INVALID_PARAMETER";
                break;

            case -621:
                detail = "SamsungPay AddCard status = ERROR_SERVER_REJECT";
                break;

            case -622:
                detail = "SamsungPay AddCard status = ERROR_MAX_CARD_NUM_REACHED";
                break;

            // Besides any SDK reason with this value, addCard also produces -617 itself when the
            // wallet ids can't be read.
            case -617:
                detail = "SamsungPay AddCard status = ERROR_FRAMEWORK_INTERNAL";
                break;

            case -359:
                detail = "SamsungPay AddCard status = ERROR_UNABLE_TO_VERIFY_CALLER";
                break;

            case -358:
                detail = "SamsungPay AddCard status = ERROR_PARTNER_SDK_VERSION_NOT_ALLOWED";
                break;

            case -360:
                detail = "SamsungPay AddCard status = ERROR_SPAY_APP_INTEGRITY_CHECK_FAIL";
                break;

            case -604:
                detail = "SamsungPay AddCard status = ERROR_SPAY_FMM_LOCK";
                break;

            case -306:
                detail = "SamsungPay AddCard status = ERROR_USER_NOT_REGISTERED_FOR_DEBUG";
                break;

            case -309:
                detail = "SamsungPay AddCard status = ERROR_UNAUTHORIZED_REQUEST_TYPE";
                break;

            case -308:
                detail = "SamsungPay AddCard status = ERROR_PARTNER_NOT_APPROVED";
                break;

            case -302:
                detail = "SamsungPay AddCard status = ERROR_SERVICE_UNAVAILABLE_FOR_THIS_REGION";
                break;

            case -301:
                detail = "SamsungPay AddCard status = ERROR_SERVICE_ID_INVALID";
                break;

            case -310:
                detail = "SamsungPay AddCard status = ERROR_EXPIRED_OR_INVALID_DEBUG_KEY";
                break;

            case -303:
                detail = "SamsungPay AddCard status = ERROR_SERVICE_NOT_VERIFIED_WITH_PARTNER";
                break;

            case -304:
                detail = "SamsungPay AddCard status = ERROR_SERVICE_VERSION_NOT_SUPPORTED";
                break;

            case -305:
                detail = "SamsungPay AddCard status = ERROR_SERVICE_BLOCKED";
                break;

            case -307:
                detail = "SamsungPay AddCard status = ERROR_SERVICE_NOT_APPROVED_FOR_RELEASE";
                break;

            case -311:
                detail = "SamsungPay AddCard status = ERROR_SERVER_INTERNAL";
                break;

            case -623:
                detail = "SamsungPay AddCard status = ERROR_CARD_NOT_SUPPORTED";
                break;

            case -624:
                detail = "SamsungPay AddCard status = ERROR_MAX_PAN_PROVISION_NUM_REACHED";
                break;

            case -625:
                detail = "SamsungPay AddCard status = ERROR_WALLET_ID_MISMATCH";
                break;

            case 1000:
                detail = "SamsungPay AddCard status = DTO_STATUS_CODE_OK";
                break;

            default:
                // Codes without a label fall back to the number, e.g. 42 gives "SamsungPay AddCard
                // status = 42".
                detail = "SamsungPay AddCard status = " + samsungPayStatusCode;
                break;
        }

        return detail;
    }

    /**
     * private method returns a detail message for the debug purpose and logs
     *
     * @param samsungPayStatusCode - the status code received as result from samsung pay
     * @return string representation
     */
    private String getDetailFromStatusCodeForGetAllCardInfo(final int samsungPayStatusCode) {

        String detail = "";

        // Shares many codes with the add-card table. The -626 to -630 entries appear only here,
        // and the card-specific -616 and -618 to -625 appear only there.
        switch (samsungPayStatusCode) {

            case -626:
                detail = "SamsungPay GetAllCardInfo status = ERROR_DUPLICATED_SDK_API_CALLED";
                break;

            case -628:
                detail = "SamsungPay GetAllCardInfo status = ERROR_AUTHENTICATION_FAILED";
                break;

            case -627:
                detail = "SamsungPay GetAllCardInfo status = ERROR_AUTHENTICATION_NOT_READY";
                break;
            case -630:
                detail = "SamsungPay GetAllCardInfo status = ERROR_AUTHENTICATION_TIMED_OUT";
                break;

            case -629:
                detail = "SamsungPay GetAllCardInfo status = ERROR_AUTHENTICATION_CLOSED";
                break;

            case SpaySdk.ERROR_SPAY_APP_NEED_TO_UPDATE:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SPAY_APP_NEED_TO_UPDATE";
                break;

            case SpaySdk.ERROR_SPAY_SETUP_NOT_COMPLETED:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SPAY_SETUP_NOT_COMPLETED";
                break;

            case -354:
                detail = "SamsungPay GetAllCardInfo status = ERROR_MISSING_INFORMATION";
                break;

            case -350:
                detail = "SamsungPay GetAllCardInfo status = ERROR_DEVICE_NOT_SAMSUNG";
                break;

            case SpaySdk.ERROR_SPAY_PKG_NOT_FOUND:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SPAY_PKG_NOT_FOUND";
                break;

            case -353:
                detail = "SamsungPay GetAllCardInfo status = ERROR_DEVICE_INTEGRITY_CHECK_FAIL";
                break;

            case -361:
                detail = "SamsungPay GetAllCardInfo status = ERROR_ANDROID_PLATFORM_CHECK_FAIL";
                break;

            case -352:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SPAY_SDK_SERVICE_NOT_AVAILABLE";
                break;

            case -359:
                detail = "SamsungPay GetAllCardInfo status = ERROR_UNABLE_TO_VERIFY_CALLER";
                break;

            case -358:
                detail = "SamsungPay GetAllCardInfo status = ERROR_PARTNER_SDK_VERSION_NOT_ALLOWED";
                break;

            case -360:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SPAY_APP_INTEGRITY_CHECK_FAIL";
                break;

            case -604:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SPAY_FMM_LOCK";
                break;

            case -306:
                detail = "SamsungPay GetAllCardInfo status = ERROR_USER_NOT_REGISTERED_FOR_DEBUG";
                break;

            case -309:
                detail = "SamsungPay GetAllCardInfo status = ERROR_UNAUTHORIZED_REQUEST_TYPE";
                break;

            case -308:
                detail = "SamsungPay GetAllCardInfo status = ERROR_PARTNER_NOT_APPROVED";
                break;

            case -302:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SERVICE_UNAVAILABLE_FOR_THIS_REGION";
                break;

            case -301:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SERVICE_ID_INVALID";
                break;

            case -310:
                detail = "SamsungPay GetAllCardInfo status = ERROR_EXPIRED_OR_INVALID_DEBUG_KEY";
                break;

            case -303:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SERVICE_NOT_VERIFIED_WITH_PARTNER";
                break;

            case -304:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SERVICE_VERSION_NOT_SUPPORTED";
                break;

            case -305:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SERVICE_BLOCKED";
                break;

            case -307:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SERVICE_NOT_APPROVED_FOR_RELEASE";
                break;

            case -311:
                detail = "SamsungPay GetAllCardInfo status = ERROR_SERVER_INTERNAL";
                break;

            case 1000:
                detail = "SamsungPay GetAllCardInfo status = DTO_STATUS_CODE_OK";
                break;

            default:
                // Codes without a label fall back to the number, e.g. -1 from a missing reason
                // gives "SamsungPay GetAllCardInfo status = -1".
                detail = "SamsungPay GetAllCardInfo status = " + samsungPayStatusCode;
                break;
        }

        return detail;
    }

    // --- end getDetailFromStatusCodeForGetAllCardInfo() method

} // --- end SamsungPayWrapper class
