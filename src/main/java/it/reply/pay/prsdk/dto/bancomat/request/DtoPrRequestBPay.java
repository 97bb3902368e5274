/*
 * Couples a BPaySdkDtoStatus result with a DtoPrRequest body, so a status and any of the request
 * wrappers travel as one object. It does not extend DtoPrRequest: it holds one as a field, and the
 * only constructor sets both parts together.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.dto.BPaySdkDtoStatus;
import it.reply.pay.prsdk.dto.DtoPrRequest;

public class DtoPrRequestBPay {

  private BPaySdkDtoStatus result;
  private DtoPrRequest body;

  public DtoPrRequestBPay(BPaySdkDtoStatus result, DtoPrRequest body) {
    this.result = result;
    this.body = body;
  }

  public BPaySdkDtoStatus getResult() {
    return result;
  }

  public void setResult(BPaySdkDtoStatus result) {
    this.result = result;
  }

  public DtoPrRequest getBody() {
    return body;
  }

  public void setBody(DtoPrRequest body) {
    this.body = body;
  }

  @NonNull @Override public String toString() {
    return "DtoPrRequestBPay{" +
        "result=" + result +
        ", body='" + body +
        "'}";
  }
}
