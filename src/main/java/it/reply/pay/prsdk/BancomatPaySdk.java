/*
 * Turns JSON from the host app into request envelopes for a payment backend, and backend JSON
 * replies into response envelopes, with one create/parse pair per operation. Each create method
 * decodes the user info and the request body with Gson, adds provider info from DeviceUtils, and
 * serializes the result together with a status through createRequest. Each parse method decodes a
 * DtoAppResponseBPay envelope, treats status code 1000 as success, sends any other code through
 * checkError, and serializes the result through createResponse. Any exception on either side gives
 * the invalid-input status instead. The contacts pair shares state: createRequestGetContacts
 * stores the phonebook that parseResponseGetContacts later reads, so it must run first on the same
 * instance.
 */
package it.reply.pay.prsdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.reply.pay.prsdk.bancomat.BPayStatusCodes;
import it.reply.pay.prsdk.bancomat.ContactsManager;
import it.reply.pay.prsdk.bancomat.model.Contact;
import it.reply.pay.prsdk.bancomat.model.Merchant;
import it.reply.pay.prsdk.bancomat.model.OnlinePayments;
import it.reply.pay.prsdk.bancomat.model.request.ConfirmPaymentP2BRequest;
import it.reply.pay.prsdk.bancomat.model.request.ConfirmPaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.CustomizeRequestPaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.DiscardOnlinePaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.DiscardPaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.DiscardRequestPaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.GetBlackListRequest;
import it.reply.pay.prsdk.bancomat.model.request.GetContactsRequest;
import it.reply.pay.prsdk.bancomat.model.request.GetRequestPaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.GetTransactionRequest;
import it.reply.pay.prsdk.bancomat.model.request.ModifyLimitsRequest;
import it.reply.pay.prsdk.bancomat.model.request.RetrieveGeolocMerchantRequest;
import it.reply.pay.prsdk.bancomat.model.request.RetrieveMerchantInfoRequest;
import it.reply.pay.prsdk.bancomat.model.request.RetrieveOnlinePaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.RetrieveQrCodePaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.SendRequestPaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.SetDefaultInstrumentsRequest;
import it.reply.pay.prsdk.bancomat.model.request.SwitchP2PRequest;
import it.reply.pay.prsdk.bancomat.model.request.UpdateMsisdAndEmailRequest;
import it.reply.pay.prsdk.bancomat.model.request.VerifyPaymentP2BRequest;
import it.reply.pay.prsdk.bancomat.model.request.VerifyPaymentRequest;
import it.reply.pay.prsdk.bancomat.model.request.VerifyPaymentStatusRequest;
import it.reply.pay.prsdk.bancomat.model.response.ConfirmPaymentP2bResponse;
import it.reply.pay.prsdk.bancomat.model.response.ConfirmPaymentResponse;
import it.reply.pay.prsdk.bancomat.model.response.GetContactsResponse;
import it.reply.pay.prsdk.bancomat.model.response.GetRequestPaymentResponse;
import it.reply.pay.prsdk.bancomat.model.response.GetTransactionsResponse;
import it.reply.pay.prsdk.bancomat.model.response.RetrieveOnlinePaymentRequestResponse;
import it.reply.pay.prsdk.bancomat.model.response.TransactionResponse;
import it.reply.pay.prsdk.bancomat.model.response.VerifyPaymentResponse;
import it.reply.pay.prsdk.dto.BPaySdkDtoStatus;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.dto.bancomat.BPayDtoStatus;
import it.reply.pay.prsdk.dto.bancomat.request.DtoConfirmPaymentP2BRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoConfirmPaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoCustomizeRequestPaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoDiscardOnlinePaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoDiscardPaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoDiscardRequestPayment;
import it.reply.pay.prsdk.dto.bancomat.request.DtoGetBlackListRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoGetContactsRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoGetRequestPaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoGetTransactionsRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoModifyLimitsRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoPrRequestBPay;
import it.reply.pay.prsdk.dto.bancomat.request.DtoRetrieveGeolocMerchantRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoRetrieveMerchantInfoRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoRetrieveOnlinePaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoRetrieveQrCodePaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoSendRequestPaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoSetDefaultInstrumentsRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoSwitchP2PRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoUpdateMsisdAndEmailRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoVerifyPaymentP2BRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoVerifyPaymentRequest;
import it.reply.pay.prsdk.dto.bancomat.request.DtoVerifyPaymentStatusRequest;
import it.reply.pay.prsdk.dto.bancomat.response.DtoAppResponseBPay;
import it.reply.pay.prsdk.dto.bancomat.response.DtoConfirmPaymentP2bResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoConfirmPaymentResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoCustomizeRequestPaymentResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoDailyBalanceResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetBlackListResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetCharitiesResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetContactsResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetP2BInstrumentsResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetP2PInstrumentsResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetRequestPaymentResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetTransactionsForPeriod;
import it.reply.pay.prsdk.dto.bancomat.response.DtoGetTransactionsResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoModifyLimitsResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoP2BRichiestaTransazioniOnline;
import it.reply.pay.prsdk.dto.bancomat.response.DtoPrResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoPrResponseBPay;
import it.reply.pay.prsdk.dto.bancomat.response.DtoRetrieveGeolocMerchantResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoRetrieveOnlinePaymentRequestResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoRetrieveQrCodePaymentResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoSendRequestPaymentResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoSwitchP2PResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoTransactionResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoVerifyPaymentP2BResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoVerifyPaymentResponse;
import it.reply.pay.prsdk.dto.bancomat.response.DtoVerifyPaymentStatusResponse;
import it.reply.pay.prsdk.util.DeviceUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BancomatPay sdk
 */
public class BancomatPaySdk implements BancomatPaySdkInterface {

    /**
     * The single instance handed out by getInstance. Because every caller gets this same object,
     * it is also what keeps tempContactsPhonebook alive between building a contacts request and
     * parsing its reply.
     */
    private static BancomatPaySdk instance;

    /**
     * Phonebook read during createRequestGetContacts, keyed by phone number.
     * parseResponseGetContacts reads it back to build the contact list. It stays null until a
     * contacts request has been built with the permission granted, and each later successful
     * contacts request replaces it.
     */
    private HashMap<String, Contact> tempContactsPhonebook;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all callers share the stored phonebook.
     */
    public static BancomatPaySdk getInstance() {
        if (instance == null) {
            instance = new BancomatPaySdk();
        }
        return instance;
    }

    /**
     * Builds the discard request for an online payment. userInfoJson is decoded into DtoUserInfo
     * and requestJson into DiscardOnlinePaymentRequest, and both are combined with provider info
     * from DeviceUtils. Every create method below that takes requestJson follows this shape; they
     * differ only in the request and DTO classes.
     */
    @Override
    public String createRequestDiscardOnlinePayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            // Provider info is read before either JSON string is decoded. Because this call sits
            // inside the try block, an exception thrown by DeviceUtils also ends in the
            // invalid-input result.
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DiscardOnlinePaymentRequest discardOnlinePaymentRequest = gson.fromJson(requestJson, DiscardOnlinePaymentRequest.class);
            DtoDiscardOnlinePaymentRequest dtoDiscardOnlinePaymentRequest = new DtoDiscardOnlinePaymentRequest(dtoUserInfo, dtoProviderInfo, discardOnlinePaymentRequest);
            // A new success status is paired with the DTO, and createRequest serializes both into
            // the JSON string returned to the caller.
            return createRequest(generateCreateRequestSuccessResult(), dtoDiscardOnlinePaymentRequest);
        } catch (Exception e) {
            // Any exception, such as a JsonSyntaxException from malformed JSON, gives the
            // invalid-input status with a null request instead of reaching the caller.
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the backend reply to discarding an online payment. The payload type is Void, so only
     * the status envelope is read. Both success and backend-error replies carry an empty
     * DtoPrResponse; the payload is null only when decoding fails.
     */
    @Override
    public String parseResponseDiscardOnlinePayment(String responseJson) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic argument, so Gson knows the payload
        // type of the nested response. A plain class literal would lose that argument to type
        // erasure.
        Type dtoAppResponseBancomatType = new TypeToken<DtoAppResponseBPay<Void>>() {
        }.getType();
        try {
            DtoAppResponseBPay<Void> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseBancomatType);
            DtoPrResponse response = new DtoPrResponse();
            BPaySdkDtoStatus result;
            // The status code arrives as a string. Integer.valueOf parses it and the comparison
            // unboxes it, so "1000" means success. A non-numeric code throws NumberFormatException
            // and a missing status throws NullPointerException; both end in the catch below.
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                result = generateParseResponseSuccessResult();
            } else {
                // Any other code is turned into an SDK code and detail by checkError.
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, response);
        } catch (Exception e) {
            // A decoding failure returns invalid input with a null payload. This differs from the
            // backend-error path above, which still carries the empty DtoPrResponse.
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the request that fetches pending online payments from a RetrieveOnlinePaymentRequest,
     * combined with the user and provider info.
     */
    @Override
    public String createRequestRetrieveOnlinePayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            RetrieveOnlinePaymentRequest retrieveOnlinePaymentRequest = gson.fromJson(requestJson, RetrieveOnlinePaymentRequest.class);
            DtoRetrieveOnlinePaymentRequest dtoRetrieveOnlinePaymentRequest = new DtoRetrieveOnlinePaymentRequest(dtoUserInfo, dtoProviderInfo, retrieveOnlinePaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoRetrieveOnlinePaymentRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the pending online payments. Each backend transaction becomes an OnlinePayments entry
     * that may hold a Merchant.
     */
    @Override
    public String parseResponseRetrieveOnlinePayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseRetrieveOnlinePayment = new TypeToken<DtoAppResponseBPay<RetrieveOnlinePaymentRequestResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<RetrieveOnlinePaymentRequestResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseRetrieveOnlinePayment);

            BPaySdkDtoStatus result;
            // Stays null on backend errors, so a payload object is produced only for a success
            // code.
            DtoRetrieveOnlinePaymentRequestResponse dtoRetrieveOnlinePaymentRequestResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoRetrieveOnlinePaymentRequestResponse = new DtoRetrieveOnlinePaymentRequestResponse();
                List<OnlinePayments> onlinePayments = new ArrayList<>();
                // A missing payload or a missing transaction list is accepted and gives an empty
                // list instead of an exception.
                if (dtoAppResponseBPay.getDtoResponse() != null && dtoAppResponseBPay.getDtoResponse().getOnlineTransactions() != null)
                    for (DtoP2BRichiestaTransazioniOnline dtoP2BRichiestaTransazioniOnline : dtoAppResponseBPay.getDtoResponse().getOnlineTransactions()) {
                        // The merchant stays null when a transaction has no getMerchantMittente
                        // part. The payment is still added, carrying a null merchant.
                        Merchant merchant = null;
                        if (dtoP2BRichiestaTransazioniOnline.getMerchantMittente() != null) {
                            // idCassa is set to an empty string when the merchant has no getCassa
                            // object, so that case never passes null to the Merchant constructor.
                            String idCassa = "";
                            if (dtoP2BRichiestaTransazioniOnline.getMerchantMittente().getCassa() != null)
                                idCassa = dtoP2BRichiestaTransazioniOnline.getMerchantMittente().getCassa().getIdCassa();
                            // The arguments are passed as getDenominazione, getEtichettaNegozio,
                            // idCassa, getTag and getIdNegozio. The last one is turned into a
                            // String by concatenating an empty string.
                            merchant = new Merchant(dtoP2BRichiestaTransazioniOnline.getMerchantMittente().getDenominazione(),
                                    dtoP2BRichiestaTransazioniOnline.getMerchantMittente().getEtichettaNegozio(),
                                    idCassa,
                                    dtoP2BRichiestaTransazioniOnline.getMerchantMittente().getTag(),
                                    dtoP2BRichiestaTransazioniOnline.getMerchantMittente().getIdNegozio() + "");
                        }

                        // A transaction without a getRichiestaPagamentoOnline part is skipped, so
                        // the output can be shorter than the input. For example, three
                        // transactions where one lacks that part give two entries.
                        if (dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline() != null) {
                            OnlinePayments onlinePayment = new OnlinePayments(merchant,
                                    dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline().getImporto(),
                                    dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline().getIdOrdine(),
                                    dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline().getIdOnlinePayment(),
                                    dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline().getNumeroTelefonico(),
                                    dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline().getCausale(),
                                    dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline().getUtenza(),
                                    dtoP2BRichiestaTransazioniOnline.getRichiestaPagamentoOnline().getCategoriaPagamento());
                            onlinePayments.add(onlinePayment);
                        }
                    }
                // The list is always a new ArrayList, so a success result always carries a
                // non-null list, which may be empty.
                dtoRetrieveOnlinePaymentRequestResponse.setOnlinePayments(onlinePayments);
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());

            }
            return createResponse(result, dtoRetrieveOnlinePaymentRequestResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds a send-payment-request envelope from a SendRequestPaymentRequest, combined with the
     * user and provider info.
     */
    @Override
    public String createRequestSendRequestPayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            SendRequestPaymentRequest requestPaymentRequest = gson.fromJson(requestJson, SendRequestPaymentRequest.class);
            DtoSendRequestPaymentRequest dtoSendRequestPaymentRequest = new DtoSendRequestPaymentRequest(dtoUserInfo, dtoProviderInfo, requestPaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoSendRequestPaymentRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the reply to sending a payment request. On success the decoded
     * DtoSendRequestPaymentResponse is forwarded unchanged; on a backend error the payload is
     * null.
     */
    @Override
    public String parseResponseSendRequestPayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseSendRequestPaymentType = new TypeToken<DtoAppResponseBPay<DtoSendRequestPaymentResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoSendRequestPaymentResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseSendRequestPaymentType);

            BPaySdkDtoStatus result;
            DtoSendRequestPaymentResponse dtoResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the request that rejects a received payment request, from a
     * DiscardRequestPaymentRequest. The DTO class is DtoDiscardRequestPayment.
     */
    @Override
    public String createRequestDiscardRequestPayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DiscardRequestPaymentRequest discardRequestPaymentRequest = gson.fromJson(requestJson, DiscardRequestPaymentRequest.class);
            DtoDiscardRequestPayment dtoDiscardRequestPayment = new DtoDiscardRequestPayment(dtoUserInfo, dtoProviderInfo, discardRequestPaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoDiscardRequestPayment);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * The payload type is Void here too. Success and backend errors both return an empty
     * DtoPrResponse, so callers can tell them apart only by the status code.
     */
    @Override
    public String parseResponseDiscardRequestPayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseDiscardRequestPaymentType = new TypeToken<DtoAppResponseBPay<Void>>() {
        }.getType();
        try {
            DtoAppResponseBPay<Void> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseDiscardRequestPaymentType);
            DtoPrResponse dtoResponse = new DtoPrResponse();
            BPaySdkDtoStatus result;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the blacklist query from a GetBlackListRequest. It follows the same decode, wrap and
     * serialize steps as the other create methods.
     */
    @Override
    public String createGetBlackList(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            GetBlackListRequest getBlackListRequest = gson.fromJson(requestJson, GetBlackListRequest.class);
            DtoGetBlackListRequest dtoGetBlackListRequest = new DtoGetBlackListRequest(dtoUserInfo, dtoProviderInfo, getBlackListRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoGetBlackListRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * On success the decoded DtoGetBlackListResponse is returned unchanged; on a backend error the
     * payload is null.
     */
    @Override
    public String parseResponseGetBlackList(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseGetBlackListType = new TypeToken<DtoAppResponseBPay<DtoGetBlackListResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoGetBlackListResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseGetBlackListType);
            BPaySdkDtoStatus result;
            DtoGetBlackListResponse dtoResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the query for payment requests from a GetRequestPaymentRequest, combined with the
     * user and provider info.
     */
    @Override
    public String createRequestGetRequestPayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            GetRequestPaymentRequest getRequestPaymentRequest = gson.fromJson(requestJson, GetRequestPaymentRequest.class);
            DtoGetRequestPaymentRequest dtoGetRequestPaymentRequest = new DtoGetRequestPaymentRequest(dtoUserInfo, dtoProviderInfo, getRequestPaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoGetRequestPaymentRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the list of payment requests. The DtoGetRequestPaymentResponse wrapper is created
     * before the status check, so a backend error still returns an empty wrapper instead of null.
     */
    @Override
    public String parseResponseGetRequestPayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseGetRequestPaymentType = new TypeToken<DtoAppResponseBPay<GetRequestPaymentResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<GetRequestPaymentResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseGetRequestPaymentType);
            BPaySdkDtoStatus result;
            DtoGetRequestPaymentResponse dtoResponse = new DtoGetRequestPaymentResponse();
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                // The whole decoded GetRequestPaymentResponse is stored as the payment requests of
                // the wrapper. It is not copied field by field.
                dtoResponse.setPaymentRequests(dtoAppResponseBPay.getDtoResponse());
                result = generateParseResponseSuccessResult();
                // The standard success detail is replaced by the backend status detail code. This
                // is why each status factory returns a new object: changing a shared one would
                // alter every later result.
                result.setDetail(dtoAppResponseBPay.getDtoStatus().getStatusDetailCode());
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the request that customizes a payment request, from a CustomizeRequestPaymentRequest.
     */
    @Override
    public String createRequestCustomizeRequestPayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            CustomizeRequestPaymentRequest customizeRequestPaymentRequest = gson.fromJson(requestJson, CustomizeRequestPaymentRequest.class);
            DtoCustomizeRequestPaymentRequest dtoCustomizeRequestPaymentRequest = new DtoCustomizeRequestPaymentRequest(dtoUserInfo, dtoProviderInfo, customizeRequestPaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoCustomizeRequestPaymentRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the reply to customizing a payment request. Whatever the status, the payload the
     * backend sent is forwarded.
     */
    @Override
    public String parseResponseCustomizeRequestPayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseCustomizeRequestPaymentType = new TypeToken<DtoAppResponseBPay<DtoCustomizeRequestPaymentResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoCustomizeRequestPaymentResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseCustomizeRequestPaymentType);
            BPaySdkDtoStatus result;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            // The payload is read after the status branch, not inside it. It is therefore
            // forwarded for error codes too, holding whatever the backend put there, possibly
            // null.
            DtoCustomizeRequestPaymentResponse dtoResponse = dtoAppResponseBPay.getDtoResponse();
            return createResponse(result, dtoResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the P2B payment confirmation request from a ConfirmPaymentP2BRequest, combined with
     * the user and provider info.
     */
    @Override
    public String createRequestConfirmPaymentP2B(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            ConfirmPaymentP2BRequest confirmPaymentP2BRequest = gson.fromJson(requestJson, ConfirmPaymentP2BRequest.class);
            DtoConfirmPaymentP2BRequest dtoConfirmPaymentP2BRequest = new DtoConfirmPaymentP2BRequest(dtoUserInfo, dtoProviderInfo, confirmPaymentP2BRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoConfirmPaymentP2BRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses a P2B payment confirmation and keeps only the payment id from the backend payload.
     * The wrapper is created in advance, so backend errors return it with no id set.
     */
    @Override
    public String parseResponseConfirmPaymentP2B(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseConfirmPaymentType = new TypeToken<DtoAppResponseBPay<ConfirmPaymentP2bResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<ConfirmPaymentP2bResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseConfirmPaymentType);
            BPaySdkDtoStatus result;
            DtoConfirmPaymentP2bResponse dtoConfirmPaymentP2bResponse = new DtoConfirmPaymentP2bResponse();
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                // A success reply with no payload throws NullPointerException here, and the whole
                // reply is then reported as invalid input.
                dtoConfirmPaymentP2bResponse.setPaymentId(dtoAppResponseBPay.getDtoResponse().getPaymentId());
                result = generateParseResponseSuccessResult();
                // As in parseResponseGetRequestPayment, the backend detail code replaces the
                // standard success detail in the new status object.
                result.setDetail(dtoAppResponseBPay.getDtoStatus().getStatusDetailCode());
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoConfirmPaymentP2bResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the geolocated merchant search request from a RetrieveGeolocMerchantRequest.
     */
    @Override
    public String createRequestRetrieveGeolocMerchant(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            RetrieveGeolocMerchantRequest retrieveGeolocMerchantRequest = gson.fromJson(requestJson, RetrieveGeolocMerchantRequest.class);
            DtoRetrieveGeolocMerchantRequest dtoRetrieveGeolocMerchantRequest = new DtoRetrieveGeolocMerchantRequest(dtoUserInfo, dtoProviderInfo, retrieveGeolocMerchantRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoRetrieveGeolocMerchantRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the merchant search result. On success the decoded DtoRetrieveGeolocMerchantResponse
     * is forwarded unchanged; on a backend error the payload is null.
     */
    @Override
    public String parseResponseRetrieveGeolocMerchant(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseRetrieveMerchantType = new TypeToken<DtoAppResponseBPay<DtoRetrieveGeolocMerchantResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoRetrieveGeolocMerchantResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseRetrieveMerchantType);
            BPaySdkDtoStatus result;
            DtoRetrieveGeolocMerchantResponse dtoRetrieveGeolocMerchantResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoRetrieveGeolocMerchantResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoRetrieveGeolocMerchantResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the merchant detail request from a RetrieveMerchantInfoRequest, with the same steps
     * as the geolocated search.
     */
    @Override
    public String createRequestRetrieveMerchantInfo(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            RetrieveMerchantInfoRequest retrieveMerchantInfoRequest = gson.fromJson(requestJson, RetrieveMerchantInfoRequest.class);
            DtoRetrieveMerchantInfoRequest dtoRetrieveMerchantInfoRequest = new DtoRetrieveMerchantInfoRequest(dtoUserInfo, dtoProviderInfo, retrieveMerchantInfoRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoRetrieveMerchantInfoRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    @Override
    public String parseResponseRetrieveMerchantInfo(String responseJson) {
        Gson gson = new Gson();
        // Merchant info is decoded with the same DtoRetrieveGeolocMerchantResponse type as the
        // geolocated search. Both parse methods therefore give the same output shape and handle
        // status codes the same way.
        Type dtoAppResponseRetrieveMerchantType = new TypeToken<DtoAppResponseBPay<DtoRetrieveGeolocMerchantResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoRetrieveGeolocMerchantResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseRetrieveMerchantType);
            BPaySdkDtoStatus result;
            DtoRetrieveGeolocMerchantResponse dtoRetrieveGeolocMerchantResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoRetrieveGeolocMerchantResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoRetrieveGeolocMerchantResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the request that resolves a QR code payment from a RetrieveQrCodePaymentRequest.
     */
    @Override
    public String createRequestRetrieveQrCodePayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            RetrieveQrCodePaymentRequest retrieveQrCodePaymentRequest = gson.fromJson(requestJson, RetrieveQrCodePaymentRequest.class);
            DtoRetrieveQrCodePaymentRequest dtoRetrieveQrCodePaymentRequest = new DtoRetrieveQrCodePaymentRequest(dtoUserInfo, dtoProviderInfo, retrieveQrCodePaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoRetrieveQrCodePaymentRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the QR code payment lookup. On success the decoded DtoRetrieveQrCodePaymentResponse
     * is forwarded; on a backend error the payload is null.
     */
    @Override
    public String parseResponseRetrieveQrCodePayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseRetrieveQrCodePaymentType = new TypeToken<DtoAppResponseBPay<DtoRetrieveQrCodePaymentResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoRetrieveQrCodePaymentResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseRetrieveQrCodePaymentType);
            BPaySdkDtoStatus result;
            DtoRetrieveQrCodePaymentResponse dtoRetrieveQrCodePaymentResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoRetrieveQrCodePaymentResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoRetrieveQrCodePaymentResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the P2B payment verification request from a VerifyPaymentP2BRequest, combined with
     * the user and provider info.
     */
    @Override
    public String createRequestVerifyPaymentP2B(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            VerifyPaymentP2BRequest verifyPaymentP2BRequest = gson.fromJson(requestJson, VerifyPaymentP2BRequest.class);
            DtoVerifyPaymentP2BRequest dtoVerifyPaymentP2BRequest = new DtoVerifyPaymentP2BRequest(dtoUserInfo, dtoProviderInfo, verifyPaymentP2BRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoVerifyPaymentP2BRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the P2B verification. On success the decoded DtoVerifyPaymentP2BResponse is forwarded
     * unchanged; on a backend error the payload is null.
     */
    @Override
    public String parseResponseVerifyPaymentP2B(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseVerifyPaymentP2BType = new TypeToken<DtoAppResponseBPay<DtoVerifyPaymentP2BResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoVerifyPaymentP2BResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseVerifyPaymentP2BType);
            BPaySdkDtoStatus result;
            DtoVerifyPaymentP2BResponse dtoVerifyPaymentP2BResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoVerifyPaymentP2BResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoVerifyPaymentP2BResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the payment status check request from a VerifyPaymentStatusRequest.
     */
    @Override
    public String createRequestVerifyPaymentStatus(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            VerifyPaymentStatusRequest verifyPaymentStatusRequest = gson.fromJson(requestJson, VerifyPaymentStatusRequest.class);
            DtoVerifyPaymentStatusRequest dtoVerifyPaymentStatusRequest = new DtoVerifyPaymentStatusRequest(dtoUserInfo, dtoProviderInfo, verifyPaymentStatusRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoVerifyPaymentStatusRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the payment status check. On success the decoded DtoVerifyPaymentStatusResponse is
     * forwarded; on a backend error the payload is null.
     */
    @Override
    public String parseResponseVerifyPaymentStatus(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseVerifyPaymentStatusType = new TypeToken<DtoAppResponseBPay<DtoVerifyPaymentStatusResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoVerifyPaymentStatusResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseVerifyPaymentStatusType);
            BPaySdkDtoStatus result;
            DtoVerifyPaymentStatusResponse dtoVerifyPaymentStatusResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoVerifyPaymentStatusResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoVerifyPaymentStatusResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Unlike the other create methods, this one takes an Activity and no request JSON: the request
     * body is built from the device phonebook.
     */
    @Override
    public String createRequestGetContacts(Activity activity, String userInfoJson) {
        // Contacts are read only when READ_CONTACTS is granted. The check runs before the try
        // block, so the permission-denied result never goes through the invalid-input catch.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The map is stored in the field before the request is built, so
                // parseResponseGetContacts can match the backend's enabled numbers against it. It
                // stays stored even if a later step in this block throws.
                tempContactsPhonebook = ContactsManager.readContacts(activity);
                Gson gson = new Gson();
                DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
                DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
                // The request is built from the phonebook map; no JSON from the caller is involved
                // apart from the user info.
                GetContactsRequest getContactsRequest = new GetContactsRequest(tempContactsPhonebook);
                DtoGetContactsRequest dtoGetContactsRequest = new DtoGetContactsRequest(dtoUserInfo, dtoProviderInfo, getContactsRequest);
                return createRequest(generateCreateRequestSuccessResult(), dtoGetContactsRequest);
            } catch (Exception e) {
                return createRequest(generateInvalidInputResult(), null);
            }
        } else {
            // Without the permission no contacts are read and tempContactsPhonebook keeps any
            // earlier value. The result carries the permission-needed code and detail with a null
            // request.
            BPaySdkDtoStatus dtoStatus = new BPaySdkDtoStatus();
            dtoStatus.setCode(BPayStatusCodes.BPAY_ERROR_PERMISSION_NEEDED);
            dtoStatus.setDetail(BPayStatusCodes.BPAY_ERROR_PERMISSION_NEEDED_DETAIL);

            return createRequest(dtoStatus, null);
        }
    }

    /**
     * Parses the contacts reply. It merges the backend's enabled numbers and charity list with the
     * phonebook stored by the last createRequestGetContacts call.
     */
    @Override
    public String parseResponseGetContacts(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseGetContactsListType = new TypeToken<DtoAppResponseBPay<GetContactsResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<GetContactsResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseGetContactsListType);
            BPaySdkDtoStatus result;
            DtoGetContactsResponse dtoGetContactsResponse = new DtoGetContactsResponse();
            // Same success test as the other methods, written with equals on the boxed Integer,
            // which gives the same result as the == 1000 comparisons. Within a success reply, the
            // status detail code picks one of three outcomes. A null detail code throws and is
            // reported as invalid input.
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()).equals(1000)) {
                // Only-charities outcome: the phonebook is not used and only the charity contacts
                // are returned. The backend message becomes the detail when it is non-empty;
                // otherwise the default text is used.
                if (dtoAppResponseBPay.getDtoStatus().getStatusDetailCode().equals(BPayStatusCodes.BE_ONLY_CHARITIES)) {
                    result = new BPaySdkDtoStatus();
                    result.setCode(BPayStatusCodes.BPAY_ONLY_CHARITIES);
                    result.setDetail(TextUtils.isEmpty(dtoAppResponseBPay.getDtoStatus().getMessage()) ? BPayStatusCodes.BPAY_ONLY_CHARITIES_DETAIL : dtoAppResponseBPay.getDtoStatus().getMessage());
                    dtoGetContactsResponse.setCharitiesContacts(dtoAppResponseBPay.getDtoResponse().getCharitiesContacts());
                } else if (dtoAppResponseBPay.getDtoStatus().getStatusDetailCode().equals(BPayStatusCodes.BE_NO_CHARITIES)) {
                    result = new BPaySdkDtoStatus();
                    result.setCode(BPayStatusCodes.BPAY_NO_CHARITIES);
                    result.setDetail(TextUtils.isEmpty(dtoAppResponseBPay.getDtoStatus().getMessage()) ? BPayStatusCodes.BPAY_NO_CHARITIES_DETAIL : dtoAppResponseBPay.getDtoStatus().getMessage());
                    ArrayList<Contact> contacts = new ArrayList<>();
                    GetContactsResponse getContactsResponse = dtoAppResponseBPay.getDtoResponse();
                    // Each phonebook entry is kept and flagged as enabled only when its number
                    // appears in the backend's enabled list. For example, phonebook numbers A and
                    // B with an enabled list of [B] give A disabled and B enabled. The order
                    // follows HashMap iteration, not insertion. If no phonebook was stored, the
                    // null map throws here and the reply becomes invalid input.
                    for (String phoneNumber :
                            tempContactsPhonebook.keySet()) {
                        Contact contact = tempContactsPhonebook.get(phoneNumber);
                        // setEnabled changes the Contact objects held in tempContactsPhonebook
                        // itself. The flags therefore stay in the stored map until a new contacts
                        // request replaces it.
                        contact.setEnabled(getContactsResponse.getEnabledContacts().contains(phoneNumber));
                        contacts.add(contact);
                    }
                    dtoGetContactsResponse.setContacts(contacts);
                } else {
                    // Default success outcome: contacts are flagged as above, the charity list is
                    // added, and the standard success status is used.
                    GetContactsResponse getContactsResponse = dtoAppResponseBPay.getDtoResponse();
                    result = generateParseResponseSuccessResult();
                    ArrayList<Contact> contacts = new ArrayList<>();
                    for (String phoneNumber :
                            tempContactsPhonebook.keySet()) {
                        Contact contact = tempContactsPhonebook.get(phoneNumber);
                        contact.setEnabled(getContactsResponse.getEnabledContacts().contains(phoneNumber));
                        contacts.add(contact);
                    }
                    dtoGetContactsResponse.setContacts(contacts);
                    dtoGetContactsResponse.setCharitiesContacts(dtoAppResponseBPay.getDtoResponse().getCharitiesContacts());
                }
            } else {
                // On backend errors the empty DtoGetContactsResponse is returned and the stored
                // phonebook is not read.
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoGetContactsResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * The daily balance request has no body: only the user and provider info are wrapped, in a
     * plain DtoPrRequest.
     */
    @Override
    public String createRequestDailyBalance(String userInfoJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DtoPrRequest dailyBalanceRequest = new DtoPrRequest(dtoUserInfo, dtoProviderInfo);
            return createRequest(generateCreateRequestSuccessResult(), dailyBalanceRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the daily balance. On success the decoded DtoDailyBalanceResponse is forwarded; on a
     * backend error the payload is null.
     */
    @Override
    public String parseResponseDailyBalance(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseDailyBalanceType = new TypeToken<DtoAppResponseBPay<DtoDailyBalanceResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoDailyBalanceResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseDailyBalanceType);
            BPaySdkDtoStatus result;
            DtoDailyBalanceResponse dailyBalanceResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dailyBalanceResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dailyBalanceResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the same envelope as createRequestDailyBalance, from the same inputs, with only the
     * user and provider info.
     */
    @Override
    public String createRequestDailyBalanceP2B(String userInfoJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DtoPrRequest dailyBalanceRequest = new DtoPrRequest(dtoUserInfo, dtoProviderInfo);
            return createRequest(generateCreateRequestSuccessResult(), dailyBalanceRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Decodes into the same DtoDailyBalanceResponse type as parseResponseDailyBalance and handles
     * status codes the same way.
     */
    @Override
    public String parseResponseDailyBalanceP2B(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseDailyBalanceType = new TypeToken<DtoAppResponseBPay<DtoDailyBalanceResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoDailyBalanceResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseDailyBalanceType);
            BPaySdkDtoStatus result;
            DtoDailyBalanceResponse dailyBalanceResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dailyBalanceResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dailyBalanceResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the transaction history query from a GetTransactionRequest, combined with the user
     * and provider info.
     */
    @Override
    public String createRequestGetTransactions(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            GetTransactionRequest transactionRequest = gson.fromJson(requestJson, GetTransactionRequest.class);
            DtoGetTransactionsRequest getTransactionsRequest = new DtoGetTransactionsRequest(dtoUserInfo, dtoProviderInfo, transactionRequest);
            return createRequest(generateCreateRequestSuccessResult(), getTransactionsRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses transactions that the backend groups by period, and flattens them into a single list
     * of TransactionResponse objects.
     */
    @Override
    public String parseResponseGetTransactions(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseGetTransactionsType = new TypeToken<DtoAppResponseBPay<GetTransactionsResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<GetTransactionsResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseGetTransactionsType);

            BPaySdkDtoStatus result;
            DtoGetTransactionsResponse transactionsResponse = new DtoGetTransactionsResponse();
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                GetTransactionsResponse getTransactionsResponse = dtoAppResponseBPay.getDtoResponse();
                ArrayList<TransactionResponse> transactionResponses = new ArrayList<>();
                // Periods and their transactions are walked in order, and each one is converted by
                // the TransactionResponse constructor. For example, two periods with 2 and 3
                // transactions give 5 entries, with the first period first. A null period list or
                // transaction list throws and becomes invalid input.
                for (DtoGetTransactionsForPeriod dtoGetTransactionsForPeriod : getTransactionsResponse.getTransactionForPeriods()) {
                    for (DtoTransactionResponse dtoTransactionResponse : dtoGetTransactionsForPeriod.getTransactions()) {
                        TransactionResponse transactionResponse = new TransactionResponse(dtoTransactionResponse);
                        transactionResponses.add(transactionResponse);
                    }
                }
                transactionsResponse.setTransactions(transactionResponses);
                result = generateParseResponseSuccessResult();

            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            // The wrapper is created before the status check, so a backend error returns it with
            // no transactions set.
            return createResponse(result, transactionsResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the P2P payment verification request from a VerifyPaymentRequest, combined with the
     * user and provider info.
     */
    @Override
    public String createRequestVerifyPayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            VerifyPaymentRequest verifyPaymentRequest = gson.fromJson(requestJson, VerifyPaymentRequest.class);
            DtoVerifyPaymentRequest dtoVerifyPaymentRequest = new DtoVerifyPaymentRequest(dtoUserInfo, dtoProviderInfo, verifyPaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoVerifyPaymentRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses a P2P payment verification. It copies the fee, the payment id and the recipient name
     * and phone number into the SDK response; backend errors return the empty wrapper.
     */
    @Override
    public String parseResponseVerifyPayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseType = new TypeToken<DtoAppResponseBPay<VerifyPaymentResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<VerifyPaymentResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseType);
            DtoVerifyPaymentResponse dtoVerifyPaymentResponse = new DtoVerifyPaymentResponse();

            BPaySdkDtoStatus result;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                VerifyPaymentResponse response = dtoAppResponseBPay.getDtoResponse();
                dtoVerifyPaymentResponse.setFee(response.getFee());
                dtoVerifyPaymentResponse.setPaymentId(response.getPaymentId());
                // A missing recipient throws NullPointerException here. The whole reply then
                // becomes invalid input rather than a partly filled response.
                dtoVerifyPaymentResponse.setReceiverName(response.getRecipient().getRecipientName());
                dtoVerifyPaymentResponse.setReceiverPhoneNumber(response.getRecipient().getRecipientPhoneNumber());
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoVerifyPaymentResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the P2P payment confirmation request from a ConfirmPaymentRequest, combined with the
     * user and provider info.
     */
    @Override
    public String createRequestConfirmPayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            ConfirmPaymentRequest confirmPaymentRequest = gson.fromJson(requestJson, ConfirmPaymentRequest.class);
            DtoConfirmPaymentRequest dtoConfirmPaymentRequest = new DtoConfirmPaymentRequest(dtoUserInfo, dtoProviderInfo, confirmPaymentRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoConfirmPaymentRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses a payment confirmation. Under a success code, two status detail codes are reported
     * with their own SDK codes and no payment data. Any other success copies the recipient data
     * and the getCro value.
     */
    @Override
    public String parseResponseConfirmPayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseConfirmPaymentType = new TypeToken<DtoAppResponseBPay<ConfirmPaymentResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<ConfirmPaymentResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseConfirmPaymentType);
            BPaySdkDtoStatus result;
            DtoConfirmPaymentResponse dtoConfirmPaymentResponse = new DtoConfirmPaymentResponse();
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                // The detail code is compared first. A null detail code throws here and is
                // reported as invalid input, even when the status code is a success.
                if (dtoAppResponseBPay.getDtoStatus().getStatusDetailCode().equals(BPayStatusCodes.BE_COMPLETED_INVITATION)) {
                    // The completed-invitation outcome gets its own SDK code. A non-empty backend
                    // message takes priority over the default detail.
                    result = new BPaySdkDtoStatus();
                    result.setCode(BPayStatusCodes.BPAY_COMPLETED_INVITATION);
                    result.setDetail(TextUtils.isEmpty(dtoAppResponseBPay.getDtoStatus().getMessage()) ? BPayStatusCodes.BPAY_COMPLETED_INVITATION_DETAIL : dtoAppResponseBPay.getDtoStatus().getMessage());
                } else if (dtoAppResponseBPay.getDtoStatus().getStatusDetailCode().equals(BPayStatusCodes.BE_CHECK_LATER)) {
                    // The check-later outcome is built the same way, with its own code and default
                    // detail.
                    result = new BPaySdkDtoStatus();
                    result.setCode(BPayStatusCodes.BPAY_CHECK_LATER);
                    result.setDetail(TextUtils.isEmpty(dtoAppResponseBPay.getDtoStatus().getMessage()) ? BPayStatusCodes.BPAY_CHECK_LATER_DETAIL : dtoAppResponseBPay.getDtoStatus().getMessage());
                } else {
                    // Only this branch reads the payload, so the two special outcomes return an
                    // empty DtoConfirmPaymentResponse. A missing recipient throws and becomes
                    // invalid input.
                    ConfirmPaymentResponse confirmPaymentResponse = dtoAppResponseBPay.getDtoResponse();
                    dtoConfirmPaymentResponse.setReceiverName(confirmPaymentResponse.getRecipient().getRecipientName());
                    dtoConfirmPaymentResponse.setReceiverPhoneNumber(confirmPaymentResponse.getRecipient().getRecipientPhoneNumber());
                    dtoConfirmPaymentResponse.setCro(confirmPaymentResponse.getCro());
                    result = generateParseResponseSuccessResult();
                }
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());

            }
            return createResponse(result, dtoConfirmPaymentResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the request that cancels a pending P2P payment, from a DiscardPaymentRequest.
     */
    @Override
    public String createRequestDiscardPayment(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DiscardPaymentRequest discardRequest = gson.fromJson(requestJson, DiscardPaymentRequest.class);
            DtoDiscardPaymentRequest dtoDiscardRequest = new DtoDiscardPaymentRequest(dtoUserInfo, dtoProviderInfo, discardRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoDiscardRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * The payload type is Void: success and backend errors both carry an empty DtoPrResponse, and
     * only the status tells them apart.
     */
    @Override
    public String parseResponseDiscardPayment(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseType = new TypeToken<DtoAppResponseBPay<Void>>() {
        }.getType();
        try {
            DtoAppResponseBPay<Void> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseType);
            DtoPrResponse response = new DtoPrResponse();
            BPaySdkDtoStatus result;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, response);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the limit change request from a ModifyLimitsRequest, combined with the user and
     * provider info.
     */
    @Override
    public String createRequestModifyLimits(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            ModifyLimitsRequest modifyLimitsRequest = gson.fromJson(requestJson, ModifyLimitsRequest.class);
            DtoModifyLimitsRequest dtoModifyLimitsRequest = new DtoModifyLimitsRequest(dtoUserInfo, dtoProviderInfo, modifyLimitsRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoModifyLimitsRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the limit change. On success the decoded DtoModifyLimitsResponse is forwarded; on a
     * backend error the payload is null.
     */
    @Override
    public String parseResponseModifyLimits(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseModifyLimitsType = new TypeToken<DtoAppResponseBPay<DtoModifyLimitsResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoModifyLimitsResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseModifyLimitsType);
            BPaySdkDtoStatus result;
            DtoModifyLimitsResponse dtoModifyLimitsResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                dtoModifyLimitsResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();


            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, dtoModifyLimitsResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the same envelope type as createRequestModifyLimits, from the same
     * ModifyLimitsRequest class and the same steps.
     */
    @Override
    public String createRequestModifyLimitsP2B(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            ModifyLimitsRequest modifyLimitsRequest = gson.fromJson(requestJson, ModifyLimitsRequest.class);
            DtoModifyLimitsRequest dtoModifyLimitsRequest = new DtoModifyLimitsRequest(dtoUserInfo, dtoProviderInfo, modifyLimitsRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoModifyLimitsRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Decodes into the same DtoModifyLimitsResponse type as parseResponseModifyLimits and gives
     * the same result for the same input.
     */
    @Override
    public String parseResponseModifyLimitsP2B(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseModifyLimitsType = new TypeToken<DtoAppResponseBPay<DtoModifyLimitsResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoModifyLimitsResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseModifyLimitsType);
            BPaySdkDtoStatus result;
            DtoModifyLimitsResponse dtoModifyLimitsResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {

                dtoModifyLimitsResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();

            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());

            }
            return createResponse(result, dtoModifyLimitsResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the P2P switch request from a SwitchP2PRequest, combined with the user and provider
     * info.
     */
    @Override
    public String createRequestSwitchP2P(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            SwitchP2PRequest switchP2PRequest = gson.fromJson(requestJson, SwitchP2PRequest.class);
            DtoSwitchP2PRequest dtoSwitchP2PRequest = new DtoSwitchP2PRequest(dtoUserInfo, dtoProviderInfo, switchP2PRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoSwitchP2PRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the P2P switch reply. A code that needs confirmation is not a success here:
     * checkError turns it into its own SDK code, and the payload is null.
     */
    @Override
    public String parseResponseSwitchP2P(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseSwitchP2PType = new TypeToken<DtoAppResponseBPay<DtoSwitchP2PResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoSwitchP2PResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseSwitchP2PType);
            BPaySdkDtoStatus result;
            DtoSwitchP2PResponse p2PResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                p2PResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();

            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());

            }
            return createResponse(result, p2PResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * The charities request has no body, like the daily balance: only the user and provider info
     * are wrapped.
     */
    @Override
    public String createRequestGetCharities(String userInfoJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DtoPrRequest charitiesRequest = new DtoPrRequest(dtoUserInfo, dtoProviderInfo);
            return createRequest(generateCreateRequestSuccessResult(), charitiesRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the charities list. On success the decoded DtoGetCharitiesResponse is forwarded; on a
     * backend error the payload is null.
     */
    @Override
    public String parseResponseGetCharities(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseGetCharitiesType = new TypeToken<DtoAppResponseBPay<DtoGetCharitiesResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoGetCharitiesResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseGetCharitiesType);
            BPaySdkDtoStatus result;
            DtoGetCharitiesResponse response = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                response = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, response);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * The P2P instruments request has no body; only the user and provider info are sent.
     */
    @Override
    public String createRequestGetP2PInstruments(String userInfoJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DtoPrRequest instrumentsRequest = new DtoPrRequest(dtoUserInfo, dtoProviderInfo);
            return createRequest(generateCreateRequestSuccessResult(), instrumentsRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the P2P instruments. On success the decoded DtoGetP2PInstrumentsResponse is
     * forwarded; on a backend error the payload is null.
     */
    @Override
    public String parseResponseGetP2PInstruments(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseGetInstrumentType = new TypeToken<DtoAppResponseBPay<DtoGetP2PInstrumentsResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoGetP2PInstrumentsResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseGetInstrumentType);
            BPaySdkDtoStatus result;
            DtoGetP2PInstrumentsResponse getP2PInstrumentsResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                getP2PInstrumentsResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, getP2PInstrumentsResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the same bodiless envelope as createRequestGetP2PInstruments.
     */
    @Override
    public String createRequestGetP2BInstruments(String userInfoJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            DtoPrRequest instrumentsRequest = new DtoPrRequest(dtoUserInfo, dtoProviderInfo);
            return createRequest(generateCreateRequestSuccessResult(), instrumentsRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * Parses the P2B instruments into DtoGetP2BInstrumentsResponse, with the same status handling
     * as the P2P version.
     */
    @Override
    public String parseResponseGetP2BInstruments(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseGetInstrumentType = new TypeToken<DtoAppResponseBPay<DtoGetP2BInstrumentsResponse>>() {
        }.getType();
        try {
            DtoAppResponseBPay<DtoGetP2BInstrumentsResponse> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseGetInstrumentType);
            BPaySdkDtoStatus result;
            DtoGetP2BInstrumentsResponse getP2BInstrumentsResponse = null;
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                getP2BInstrumentsResponse = dtoAppResponseBPay.getDtoResponse();
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, getP2BInstrumentsResponse);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the request that updates the phone number and email, from an
     * UpdateMsisdAndEmailRequest.
     */
    @Override
    public String createRequestUpdateMsisdnAndEmail(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            UpdateMsisdAndEmailRequest updateMsisdAndEmailRequest = gson.fromJson(requestJson, UpdateMsisdAndEmailRequest.class);
            DtoUpdateMsisdAndEmailRequest dtoUpdateMsisdAndEmailRequest = new DtoUpdateMsisdAndEmailRequest(dtoUserInfo, dtoProviderInfo, updateMsisdAndEmailRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoUpdateMsisdAndEmailRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }

    }

    /**
     * The payload type is Void: both success and backend errors return an empty DtoPrResponse with
     * the matching status.
     */
    @Override
    public String parseResponseUpdateMsisdnAndEmail(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseUpdateMsisdnAndEmailType = new TypeToken<DtoAppResponseBPay<Void>>() {
        }.getType();
        try {
            DtoAppResponseBPay<Void> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseUpdateMsisdnAndEmailType);
            BPaySdkDtoStatus result;
            DtoPrResponse response = new DtoPrResponse();
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, response);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /**
     * Builds the request that sets the default instruments, from a SetDefaultInstrumentsRequest.
     */
    @Override
    public String createRequestSetDefaultInstruments(String userInfoJson, String requestJson) {
        Gson gson = new Gson();
        try {
            DtoProviderInfo dtoProviderInfo = DeviceUtils.getDtoProviderInfo();
            DtoUserInfo dtoUserInfo = gson.fromJson(userInfoJson, DtoUserInfo.class);
            SetDefaultInstrumentsRequest setDefaultInstrumentsRequest = gson.fromJson(requestJson, SetDefaultInstrumentsRequest.class);
            DtoSetDefaultInstrumentsRequest dtoSetDefaultInstrumentsRequest = new DtoSetDefaultInstrumentsRequest(dtoUserInfo, dtoProviderInfo, setDefaultInstrumentsRequest);
            return createRequest(generateCreateRequestSuccessResult(), dtoSetDefaultInstrumentsRequest);
        } catch (Exception e) {
            return createRequest(generateInvalidInputResult(), null);
        }
    }

    /**
     * The payload type is Void: only the status distinguishes success from a backend error, and
     * the payload is an empty DtoPrResponse.
     */
    @Override
    public String parseResponseSetDefaultInstruments(String responseJson) {
        Gson gson = new Gson();
        Type dtoAppResponseSetDefaultInstrumentsType = new TypeToken<DtoAppResponseBPay<Void>>() {
        }.getType();
        try {
            DtoAppResponseBPay<Void> dtoAppResponseBPay = gson.fromJson(responseJson, dtoAppResponseSetDefaultInstrumentsType);
            BPaySdkDtoStatus result;
            DtoPrResponse response = new DtoPrResponse();
            if (Integer.valueOf(dtoAppResponseBPay.getDtoStatus().getStatusCode()) == 1000) {
                result = generateParseResponseSuccessResult();
            } else {
                result = checkError(dtoAppResponseBPay.getDtoStatus());
            }
            return createResponse(result, response);
        } catch (Exception e) {
            return createResponse(generateInvalidInputResult(), null);
        }
    }

    /* Helper methods */

    private String createRequest(BPaySdkDtoStatus result, DtoPrRequest request) {
        // Wraps the status together with the request DTO, which is null on every failure path.
        // With Gson's default settings null fields are left out of the output, so failures
        // serialize only the status.
        DtoPrRequestBPay dtoPrRequest = new DtoPrRequestBPay(result, request);
        Gson gson = new Gson();
        return gson.toJson(dtoPrRequest);
    }

    /**
     * The response counterpart of createRequest. It wraps the status and payload, where a null
     * payload is likewise left out of the JSON.
     */
    private String createResponse(BPaySdkDtoStatus result, DtoPrResponse response) {
        DtoPrResponseBPay dtoPrResponse = new DtoPrResponseBPay(result, response);
        Gson gson = new Gson();
        return gson.toJson(dtoPrResponse);
    }

    /**
     * Each factory builds a new status object, because some parse methods later overwrite the
     * detail of the status they receive.
     */
    private BPaySdkDtoStatus generateCreateRequestSuccessResult() {
        BPaySdkDtoStatus dtoStatus = new BPaySdkDtoStatus();
        dtoStatus.setCode(BPayStatusCodes.BPAY_CODE_OK);
        dtoStatus.setDetail(BPayStatusCodes.BPAY_CREATE_REQUEST_OK);
        return dtoStatus;
    }

    /**
     * Same code as the create-request success, with a different detail, so callers can tell which
     * step succeeded.
     */
    private BPaySdkDtoStatus generateParseResponseSuccessResult() {
        BPaySdkDtoStatus dtoStatus = new BPaySdkDtoStatus();
        dtoStatus.setCode(BPayStatusCodes.BPAY_CODE_OK);
        dtoStatus.setDetail(BPayStatusCodes.BPAY_PARSE_RESPONSE_OK);
        return dtoStatus;
    }

    /**
     * Used by every catch block for decoding, conversion and null failures, whatever their actual
     * cause.
     */
    private BPaySdkDtoStatus generateInvalidInputResult() {
        BPaySdkDtoStatus dtoStatus = new BPaySdkDtoStatus();
        dtoStatus.setCode(BPayStatusCodes.BPAY_ERROR_INVALID_INPUT);
        dtoStatus.setDetail(BPayStatusCodes.BPAY_ERROR_INVALID_INPUT_DETAIL);
        return dtoStatus;
    }

    /**
     * Maps a backend error status to an SDK status. Each named code has its own SDK code and
     * default detail, one code is refined through a lookup table, and anything else becomes a
     * generic error.
     */
    private BPaySdkDtoStatus checkError(BPayDtoStatus bancomatPayDtoStatus) {
        String detail;
        int errorCode;
        // The string code is parsed and unboxed for the switch; the case labels are compile-time
        // int constants. A non-numeric code throws out of this method into the calling parse
        // method's catch, which reports invalid input.
        switch (Integer.valueOf(bancomatPayDtoStatus.getStatusCode())) {
            case BPayStatusCodes.BE_SWITCH_P2P_REQUIRED_CONFIRMATION:
                errorCode = BPayStatusCodes.BPAY_SWITCH_P2P_REQUIRED_CONFIRMATION;
                // For named codes the backend message is preferred, and the SDK default detail is
                // used only when the message is null or empty.
                detail = !TextUtils.isEmpty(bancomatPayDtoStatus.getMessage()) ? bancomatPayDtoStatus.getMessage() : BPayStatusCodes.BPAY_SWITCH_P2P_REQUIRED_CONFIRMATION_DETAIL;
                break;

            case BPayStatusCodes.BE_SERVER_INVALID_INPUT:
                errorCode = BPayStatusCodes.BPAY_SERVER_INVALID_INPUT;
                detail = !TextUtils.isEmpty(bancomatPayDtoStatus.getMessage()) ? bancomatPayDtoStatus.getMessage() : BPayStatusCodes.BPAY_SERVER_INVALID_INPUT_DETAIL;
                break;
            case BPayStatusCodes.BE_EXTERNAL_SERVER_GENERIC_ERROR:
                errorCode = BPayStatusCodes.BPAY_EXTERNAL_SERVER_GENERIC_ERROR;
                detail = !TextUtils.isEmpty(bancomatPayDtoStatus.getMessage()) ? bancomatPayDtoStatus.getMessage() : BPayStatusCodes.BPAY_EXTERNAL_SERVER_GENERIC_ERROR_DETAIL;
                break;
            case BPayStatusCodes.BE_SERVER_GENERIC_ERROR:
                errorCode = BPayStatusCodes.BPAY_SERVER_GENERIC_ERROR;
                detail = !TextUtils.isEmpty(bancomatPayDtoStatus.getMessage()) ? bancomatPayDtoStatus.getMessage() : BPayStatusCodes.BPAY_SERVER_GENERIC_ERROR_DETAIL;
                break;
            case BPayStatusCodes.BE_SERVER_GENERIC_ERROR1:
                // This code carries a finer cause in the status detail code, which is looked up in
                // bpayErrorMap by its integer value.
                try {
                    // map the detail code to a known status when one is defined
                    if (!TextUtils.isEmpty(bancomatPayDtoStatus.getStatusDetailCode()) && BPayStatusCodes.bpayErrorMap.containsKey(Integer.parseInt(bancomatPayDtoStatus.getStatusDetailCode()))) {
                        // The mapped status stores its code as a string, so it is parsed back to
                        // an int to match the other branches before the final conversion.
                        BPaySdkDtoStatus detailedStatus = BPayStatusCodes.bpayErrorMap.get(Integer.parseInt(bancomatPayDtoStatus.getStatusDetailCode()));
                        errorCode = Integer.parseInt(detailedStatus.getCode());
                        detail = detailedStatus.getDetail();
                    } else {
                        // A detail code that is empty or has no entry in the map falls back to the
                        // server generic error, keeping the backend message when there is one.
                        errorCode = BPayStatusCodes.BPAY_SERVER_GENERIC_ERROR;
                        detail = !TextUtils.isEmpty(bancomatPayDtoStatus.getMessage()) ? bancomatPayDtoStatus.getMessage() : BPayStatusCodes.BPAY_SERVER_GENERIC_ERROR_DETAIL;
                    }
                } catch (Exception e) {
                    // A non-numeric detail code makes parseInt throw. It is caught here and gets
                    // the same fallback, instead of escaping as invalid input.
                    errorCode = BPayStatusCodes.BPAY_SERVER_GENERIC_ERROR;
                    detail = !TextUtils.isEmpty(bancomatPayDtoStatus.getMessage()) ? bancomatPayDtoStatus.getMessage() : BPayStatusCodes.BPAY_SERVER_GENERIC_ERROR_DETAIL;
                }
                break;
            case BPayStatusCodes.BE_USER_NOT_REGISTERED:
                errorCode = BPayStatusCodes.BPAY_USER_NOT_REGISTERED;
                detail = !TextUtils.isEmpty(bancomatPayDtoStatus.getMessage()) ? bancomatPayDtoStatus.getMessage() : BPayStatusCodes.BPAY_USER_NOT_REGISTERED_DETAIL;
                break;
            default:
                // Unknown codes get the generic SDK error, and the backend message is dropped in
                // favour of the fixed detail.
                errorCode = BPayStatusCodes.BPAY_GENERIC_ERROR;
                detail = BPayStatusCodes.BPAY_GENERIC_ERROR_DETAIL;
                break;
        }

        BPaySdkDtoStatus dtoStatus = new BPaySdkDtoStatus();
        // The int code is turned back into a string, the form in which BPaySdkDtoStatus stores
        // codes.
        dtoStatus.setCode(String.valueOf(errorCode));
        dtoStatus.setDetail(detail);
        return dtoStatus;
    }

}
