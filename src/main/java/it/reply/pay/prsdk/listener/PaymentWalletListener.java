package it.reply.pay.prsdk.listener;

/**
 * Outcome of a wallet check: a success or an error code.
 */
public interface PaymentWalletListener {
    void onSuccess(int code);

    void onFailure(int code);
}
