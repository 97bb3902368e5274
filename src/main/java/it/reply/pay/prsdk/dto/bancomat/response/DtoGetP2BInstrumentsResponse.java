package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * The P2B payment instruments.
 */
public class DtoGetP2BInstrumentsResponse extends DtoGetInstrumentsResponse {
}
