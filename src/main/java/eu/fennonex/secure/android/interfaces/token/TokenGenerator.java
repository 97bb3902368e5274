package eu.fennonex.secure.android.interfaces.token;

import eu.fennonex.secure.android.mtoken.OtpTokenGenerator;
import eu.fennonex.secure.android.mtoken.TokenEngine;
import eu.fennonex.secure.android.mtoken.factory.SignedTokenFactory;
import eu.fennonex.secure.android.mtoken.support.Token;

import java.util.Date;

public class TokenGenerator {
	/**
	 * @see TokenEngine#generateToken(String, String, String, Integer, String, Integer, Date, boolean)
	 * 
	 * @param mpin
	 * @param userCode
	 * @param msalt
	 * @param tokenCounter
	 * @param additionalData
	 * @param tokenRule
	 * @param creationDate
	 * @param withTime
	 * 
	 * @return token
	 */
	public final static Token mTokenGenerator(final String mpin, final String userCode, final String msalt,
			final Integer tokenCounter, final String additionalData, final Integer tokenRule,
			final Date creationDate, final boolean withTime) {
		return TokenEngine.generateToken(mpin, userCode, msalt, tokenCounter, additionalData, tokenRule,
				creationDate, withTime);
	}

	public final static Token tokenSessionGenerator(final Long tokenVersion, final String moduleKey,
			final Integer counter) {

		return SignedTokenFactory.buildNumberedToken(tokenVersion, moduleKey, counter);

	}

	public final static Token tokenSessionVerify(final Long tokenVersion, final String moduleKey, final Integer counter) {
		return SignedTokenFactory.buildPlainToken(tokenVersion, moduleKey, counter);

	}
	
	/**
	 * @see OtpTokenGenerator#generateChallengeToken(String, int, String)
	 * 
	 * @param base64Seed
	 * @param challengeTokenCount
	 * @param challengeResponseToken
	 * 
	 * @return token
	 */
	
	public final static Token mTokenFingerprintGeneration(final String base64Seed, final int challengeTokenCount, final String challengeResponseToken) {
		return OtpTokenGenerator.generateChallengeToken(base64Seed, challengeTokenCount, challengeResponseToken);
	}

	/**
	 * @see TokenEngine#generatePsd2Token(String, String, String, String, String, Integer, String, Date, Integer)
	 * 
	 * @param token
	 * @param auth
	 * @param type
	 * @param encryptedCode
	 * @param encryptedSalt
	 * @param tokenCounter
	 * @param additionalData
	 * @param creationDate
	 * @param tokenRule
	 * 
	 * @return token
	 */

	public final static Token mTokenPsd2Generation(final String token, final String auth, final String type,
			final String encryptedCode, final String encryptedSalt, final Integer tokenCounter,
			final String additionalData, final Date creationDate, final Integer tokenRule) {
		return TokenEngine.generatePsd2Token(token, auth, type, encryptedCode, encryptedSalt, tokenCounter, additionalData,
				creationDate, tokenRule);
	}
	
	/**
	 * @see OtpTokenGenerator#generateOtp(String, String, Integer, String, Integer, Date, Boolean)
	 * 
	 * @param mSeed
	 * @param base64Seed
	 * @param iban
	 * @param counter
	 * @param outputLength
	 * @param currentDate
	 * @param psd2
	 * 
	 * @return token
	 */

	public final static Token bioTokenPsd2Generation(final String mSeed, final String base64Seed, final String iban,
			final Integer counter, final Integer outputLength, final Date currentDate, final Boolean psd2) {
		return OtpTokenGenerator.generateOtp(base64Seed, mSeed, counter, iban, outputLength, currentDate, psd2);
	}	
	
}
