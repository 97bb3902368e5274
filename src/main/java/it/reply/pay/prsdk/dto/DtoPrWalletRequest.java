/*
 * Wraps a DtoWalletRequest payload together with the user and provider info that the DtoPrRequest
 * base class holds. The no-argument constructor leaves the payload null until setDtoRequest is
 * called.
 */
package it.reply.pay.prsdk.dto;

import android.support.annotation.NonNull;

public class DtoPrWalletRequest extends DtoPrRequest {

  private DtoWalletRequest dtoRequest;

  public DtoPrWalletRequest() {
    super();
  }

  public DtoPrWalletRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, DtoWalletRequest dtoRequest) {
    super(dtoUserInfo, dtoProviderInfo);
    this.dtoRequest = dtoRequest;
  }

  public DtoWalletRequest getDtoRequest() {
    return dtoRequest;
  }

  public void setDtoRequest(DtoWalletRequest dtoRequest) {
    this.dtoRequest = dtoRequest;
  }

  /**
   * Reads the provider and user info through the base-class getters, so their own toString output
   * is embedded in this string.
   */
  @NonNull @Override public String toString() {
    return "DtoPrWalletRequest{" +
        "dtoRequest=" + dtoRequest +
        ", dtoProviderInfo='" + getDtoProviderInfo() +
        ", dtoUserInfo='" + getDtoUserInfo() +
        "'}";
  }
}
