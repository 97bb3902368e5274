/*
 * Holds the token and message token that TokenGenerator returns together. Instances come only from
 * the two static factories, because the constructor is private. generateToken checks the mpin
 * against a checksum before generating, while generateFingerprintToken uses only a seed, an
 * integer challenge and ky. In both factories any generator failure is rethrown as TokenException
 * without its cause.
 */
package com.talvarix.token;

import com.talvarix.security.mpin.MpinMismatchException;
import com.talvarix.security.mpin.MpinValue;
import com.talvarix.der.SimpleStringDecoder;

import eu.fennonex.secure.android.interfaces.token.TokenGenerator;
import eu.fennonex.secure.android.mtoken.support.Token;

import java.io.Serializable;
import java.util.Date;

/**
 * Classe contenitore per mantenere i due token (Token + MToken) calcolati in un'unica risposta
 */
public class TokenResult implements Serializable {

    private String token;

    private String messageToken;

    private TokenResult(String token, String messageToken) {
        this.token = token;
        this.messageToken = messageToken;
    }

    /**
     * The mpin is checked against the stored checksum first; if that check fails, the generator is never
     * called and MpinMismatchException is thrown.
     */
    public static TokenResult generateToken(MpinValue mpin, String ky, int checksum, String seed, String challenges, int counter, int securityLevel, Date signatureDate) throws MpinMismatchException, TokenException {

        if (mpin.isValid(checksum)) {

            try {
                // The generator gets the mpin's value, not the checksum; counter, securityLevel
                // and signatureDate are forwarded unchanged.
                Token token = TokenGenerator.mTokenGenerator(seed, mpin.getValue(), challenges, counter, ky, securityLevel, signatureDate, true);
                return new TokenResult(token.getToken(), token.getMessageToken());
            } catch (Exception ex) {
                // Catching Exception folds every generator error, runtime ones included, into one
                // TokenException with a fixed message.
                throw new TokenException(SimpleStringDecoder.decode("6400280B22105C1B702D1330475C265C0B4A7424172E0639353C585B4901554944177F6526390A14"));
            }

        } else {
            throw new MpinMismatchException(SimpleStringDecoder.decode("7D382417675D5C1B3D2D47235D12"));
        }

    }

    /**
     * No mpin or checksum is involved here; seed, challenge and ky are the only inputs to the
     * generator.
     */
    public static TokenResult generateFingerprintToken(String seed, int challenge, String ky) throws TokenException {

        try {
            Token token = TokenGenerator.mTokenFingerprintGeneration(seed, challenge, ky);
            return new TokenResult(token.getToken(), token.getMessageToken());
        } catch (Exception ex) {
            // Same decoded message as generateToken's failure, so the two paths can't be told
            // apart by message text.
            throw new TokenException(SimpleStringDecoder.decode("6400280B22105C1B702D1330475C265C0B4A7424172E0639353C585B4901554944177F6526390A14"));
        }
    }


    public String getToken() {
        return token;
    }

    public String getMessageToken() {
        return messageToken;
    }
}
