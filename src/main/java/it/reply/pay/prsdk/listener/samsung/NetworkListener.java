package it.reply.pay.prsdk.listener.samsung;

/**
 * Sends a provisioning request to the backend and returns what the card needs (its payload).
 */
public interface NetworkListener {
    String callService(String request);
}
