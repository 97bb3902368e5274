package it.reply.pay.prsdk.helpers;

/**
 * The current encryption of stored values, open to the other packages; SecurityHelperOne does the
 * work.
 */
public class SecurityHelperWrapper {

    public static String encrypt(byte[] password, String input) throws Exception {
        return SecurityHelperOne.encrypt(password, input);
    }

    public static String decrypt(byte[] password, String input) throws Exception {
        return SecurityHelperOne.decrypt(password, input);
    }
}
