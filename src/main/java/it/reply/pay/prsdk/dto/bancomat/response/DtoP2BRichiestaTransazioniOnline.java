package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * One online transaction: the merchant that sent it and the payment it asks for.
 */
public class DtoP2BRichiestaTransazioniOnline {
    private MerchantMittente merchantMittente;
    private DtoP2BRichiestaPagamentoOnlineType richiestaPagamentoOnline;

    public MerchantMittente getMerchantMittente() {
        return merchantMittente;
    }

    public DtoP2BRichiestaPagamentoOnlineType getRichiestaPagamentoOnline() {
        return richiestaPagamentoOnline;
    }

    /**
     * The sending merchant. The shop id is read as text whether the server sends it as text or as a number.
     */
    public static class MerchantMittente {
        private String denominazione;
        private String etichettaNegozio;
        private String tag;
        private String idNegozio;
        private Cassa cassa;

        public String getDenominazione() {
            return denominazione;
        }

        public String getEtichettaNegozio() {
            return etichettaNegozio;
        }

        public String getTag() {
            return tag;
        }

        public String getIdNegozio() {
            return idNegozio;
        }

        public Cassa getCassa() {
            return cassa;
        }
    }

    /**
     * The till of the merchant.
     */
    public static class Cassa {
        private String idCassa;

        public String getIdCassa() {
            return idCassa;
        }
    }
}
