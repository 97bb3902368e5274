/*
 * Pairs a BPaySdkDtoStatus result with a DtoPrResponse body. The only constructor takes both, and
 * the setters allow replacing either later.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.dto.BPaySdkDtoStatus;

public class DtoPrResponseBPay {

    private BPaySdkDtoStatus result;
    private DtoPrResponse body;

    public DtoPrResponseBPay(BPaySdkDtoStatus result, DtoPrResponse body) {
        this.result = result;
        this.body = body;
    }

    public BPaySdkDtoStatus getResult() {
        return result;
    }

    public void setResult(BPaySdkDtoStatus result) {
        this.result = result;
    }

    public DtoPrResponse getBody() {
        return body;
    }

    public void setBody(DtoPrResponse body) {
        this.body = body;
    }

    @NonNull
    @Override
    public String toString() {
        // The body is printed through its own toString inside single quotes, so a null body prints
        // as 'null'.
        return "DtoPrResponseBPay{" +
                "result=" + result +
                ", body='" + body +
                '\'' +
                '}';
    }
}
