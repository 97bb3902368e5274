package it.reply.pay.prsdk.dto;

/**
 * Result of a wallet call: the status and, on success, the data of type T.
 */
public class DtoAppResponse<T> {
    private T res;
    private DtoStatus dtoStatus;

    public T getRes() {
        return res;
    }

    public void setRes(T res) {
        this.res = res;
    }

    public DtoStatus getDtoStatus() {
        return dtoStatus;
    }

    public void setDtoStatus(DtoStatus dtoStatus) {
        this.dtoStatus = dtoStatus;
    }
}
