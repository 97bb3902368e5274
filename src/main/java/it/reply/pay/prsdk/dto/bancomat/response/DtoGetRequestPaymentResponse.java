/*
 * Adds one GetRequestPaymentResponse to DtoPrResponse.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import it.reply.pay.prsdk.bancomat.model.response.GetRequestPaymentResponse;

public class DtoGetRequestPaymentResponse extends DtoPrResponse {

    private GetRequestPaymentResponse getRequestPaymentResponse;

    /**
     * Accessor names differ from the field: getPaymentRequests and setPaymentRequests read and
     * write getRequestPaymentResponse, with nothing else in between.
     */
    public GetRequestPaymentResponse getPaymentRequests() {
        return getRequestPaymentResponse;
    }

    public void setPaymentRequests(GetRequestPaymentResponse paymentRequests) {
        this.getRequestPaymentResponse = paymentRequests;
    }
}
