package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * The P2P payment instruments.
 */
public class DtoGetP2PInstrumentsResponse extends DtoGetInstrumentsResponse {
}
