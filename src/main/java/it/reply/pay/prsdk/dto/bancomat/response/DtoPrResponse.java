package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * Base of every response body.
 */
public class DtoPrResponse {
}
