package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * Element type of a server list.
 */
public class DtoP2PDettaglioRichiestaDenaro {
}
