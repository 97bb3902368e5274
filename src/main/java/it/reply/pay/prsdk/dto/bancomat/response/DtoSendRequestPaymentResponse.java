package it.reply.pay.prsdk.dto.bancomat.response;

import com.google.gson.annotations.JsonAdapter;

/**
 * Response body passed on as the server sends it.
 */
@JsonAdapter(DtoPrResponse.PassedOn.class)
public class DtoSendRequestPaymentResponse extends DtoPrResponse {
}
