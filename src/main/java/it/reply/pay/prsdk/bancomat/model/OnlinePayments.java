/*
 * Groups the data for one online payment: a Merchant, an amount and phone number kept as strings,
 * two identifiers, and the strings causale, utenza and categoriaPagamento. The only constructor
 * takes all eight values, so each instance starts with every field assigned, though any argument
 * may be null. Each field can still be replaced later through its setter.
 */
package it.reply.pay.prsdk.bancomat.model;

public class OnlinePayments {

    private  String causale;
    private  String utenza;
    private  String categoriaPagamento;
    private Merchant merchant;
    /**
     * The amount is stored as a String, so nothing here parses, rounds or range-checks it, and its
     * format is whatever the caller passed.
     */
    private String amount;
    private String idOrdine;
    private String idOnlinePayment;
    private String phoneNumber;

    /**
     * The parameter order differs from the field order. merchant, amount, idOrdine,
     * idOnlinePayment and phoneNumber come first, and causale, utenza and categoriaPagamento come
     * last. Swapping two adjacent String arguments still compiles, so check the order at each call
     * site.
     */
    public OnlinePayments(Merchant merchant, String amount, String idOrdine, String idOnlinePayment, String phoneNumber, String causale, String utenza, String categoriaPagamento) {
        this.merchant = merchant;
        this.amount = amount;
        this.idOrdine = idOrdine;
        this.idOnlinePayment = idOnlinePayment;
        this.phoneNumber = phoneNumber;
        this.causale = causale;
        this.utenza = utenza;
        this.categoriaPagamento = categoriaPagamento;
    }

    public String getCausale() {
        return causale;
    }

    public void setCausale(String causale) {
        this.causale = causale;
    }

    public String getUtenza() {
        return utenza;
    }

    public void setUtenza(String utenza) {
        this.utenza = utenza;
    }

    public String getCategoriaPagamento() {
        return categoriaPagamento;
    }

    public void setCategoriaPagamento(String categoriaPagamento) {
        this.categoriaPagamento = categoriaPagamento;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getIdOrdine() {
        return idOrdine;
    }

    public void setIdOrdine(String idOrdine) {
        this.idOrdine = idOrdine;
    }

    public String getIdOnlinePayment() {
        return idOnlinePayment;
    }

    public void setIdOnlinePayment(String idOnlinePayment) {
        this.idOnlinePayment = idOnlinePayment;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

}
