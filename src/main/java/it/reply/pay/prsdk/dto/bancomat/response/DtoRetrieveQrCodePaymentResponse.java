package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * Response body passed on as the server sends it.
 */
public class DtoRetrieveQrCodePaymentResponse extends DtoPrResponse {
}
