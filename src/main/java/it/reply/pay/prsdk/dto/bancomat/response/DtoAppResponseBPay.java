/*
 * Generic holder that pairs a payload of any type T with a BPayDtoStatus. Callers fill both
 * through the setters and read them back through the getters, and toString renders both for
 * logging using each value's own toString.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.dto.bancomat.BPayDtoStatus;

public class DtoAppResponseBPay<T> {

    /**
     * Payload; stays null until setDtoResponse is called, and toString then prints it as null.
     */
    private T dtoResponse;
    private BPayDtoStatus dtoStatus;

    /**
     * Getter
     *
     * @return T the data
     */
    public T getDtoResponse() {
        return dtoResponse;
    }

    /**
     * Setter
     *
     * @param dtoResponse setter
     */
    public void setDtoResponse(T dtoResponse) {
        this.dtoResponse = dtoResponse;
    }

    /**
     * Getter
     *
     * @return status the status
     */
    public BPayDtoStatus getDtoStatus() {
        return dtoStatus;
    }

    /**
     * Setter
     *
     * @param dtoStatus setter
     */
    public void setDtoStatus(BPayDtoStatus dtoStatus) {
        this.dtoStatus = dtoStatus;
    }

    @NonNull
    @Override
    public String toString() {
        return "DtoAppResponse{ " +
                "dtoResponse=" + dtoResponse +
                ", dtoStatus=" + dtoStatus +
                "}";
    }
}
