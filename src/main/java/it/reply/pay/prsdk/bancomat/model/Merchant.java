/*
 * Holds five merchant strings, stored by the constructor exactly as passed and in its parameter
 * order, with no checks, so any of them may be null or empty.
 */
package it.reply.pay.prsdk.bancomat.model;

/**
 * A merchant as shown to the caller.
 */
public class Merchant {

    private String denominazione;
    private String etichettaNegozio;
    private String idCassa;
    private String tag;
    private String idNegozio;

    public Merchant(String denominazione, String etichettaNegozio, String idCassa, String tag, String idNegozio) {
        this.denominazione = denominazione;
        this.etichettaNegozio = etichettaNegozio;
        this.idCassa = idCassa;
        this.tag = tag;
        this.idNegozio = idNegozio;
    }
}
