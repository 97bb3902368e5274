/*
 * Plain holder for one online payment request record: ten values, each read and written through a
 * matching getter and setter with no checks or conversion.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import java.math.BigInteger;

public class DtoP2BRichiestaPagamentoOnlineType {

    /**
     * Fields have no access modifier, so classes in this package can read and write them directly,
     * bypassing the accessors.
     */
    String idOnlinePayment;
    /**
     * Numeric id held as BigInteger, so an integer of any size fits, while idOnlinePayment is a
     * separate String identifier.
     */
    BigInteger id;
    String tag;
    /**
     * Amount stays a String; any parsing or decimal handling is left to the code that reads it.
     */
    String importo;
    String causale;
    String numeroTelefonico;
    String merchantName;
    String utenza;
    String idOrdine;
    /**
     * Like the other fields, this one stays null until its setter runs.
     */
    String categoriaPagamento;

    public String getIdOnlinePayment() {
        return idOnlinePayment;
    }

    public void setIdOnlinePayment(String idOnlinePayment) {
        this.idOnlinePayment = idOnlinePayment;
    }

    public BigInteger getId() {
        return id;
    }

    public void setId(BigInteger id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getImporto() {
        return importo;
    }

    public void setImporto(String importo) {
        this.importo = importo;
    }

    public String getCausale() {
        return causale;
    }

    public void setCausale(String causale) {
        this.causale = causale;
    }

    public String getNumeroTelefonico() {
        return numeroTelefonico;
    }

    public void setNumeroTelefonico(String numeroTelefonico) {
        this.numeroTelefonico = numeroTelefonico;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getUtenza() {
        return utenza;
    }

    public void setUtenza(String utenza) {
        this.utenza = utenza;
    }

    public String getIdOrdine() {
        return idOrdine;
    }

    public void setIdOrdine(String idOrdine) {
        this.idOrdine = idOrdine;
    }

    public String getCategoriaPagamento() {
        return categoriaPagamento;
    }

    public void setCategoriaPagamento(String categoriaPagamento) {
        this.categoriaPagamento = categoriaPagamento;
    }
}
