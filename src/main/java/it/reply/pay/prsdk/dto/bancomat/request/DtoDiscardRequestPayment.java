/*
 * Holds a DiscardRequestPaymentRequest payload next to the user and provider info from the
 * DtoPrRequest base class. It has no accessors or toString of its own, so code outside this
 * package cannot reach the payload through this class's methods.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.DiscardRequestPaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoDiscardRequestPayment extends DtoPrRequest {
    DiscardRequestPaymentRequest dtoDiscardRequestPayment;

    public DtoDiscardRequestPayment() {
        super();
    }

    /**
     * The only way to set the payload apart from direct field access within the package.
     */
    public DtoDiscardRequestPayment(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, DiscardRequestPaymentRequest dtoDiscardRequestPayment) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoDiscardRequestPayment = dtoDiscardRequestPayment;
    }


}
