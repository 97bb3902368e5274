/*
 * Builds Token objects by hashing the seed joined to the challenge data with "##" through
 * DigestUtil.sha256Hex, then keeping ten digits of the digest. buildNumberedToken first prefixes a
 * fixed string to the seed when typeOfOtp is 0. Any exception yields a null token with an ERRO9999
 * message.
 */
package eu.fennonex.secure.android.mtoken.factory;

import eu.fennonex.secure.android.mtoken.support.ErrorCode;
import eu.fennonex.secure.android.mtoken.support.Token;
import eu.fennonex.secure.digest.DigestUtil;

/**
 * Factory of tokens derived from a digest of seed and challenge data.
 *
 */
public class SignedTokenFactory
{
	public static final Token buildPlainToken(
			Long otpSecretSeedAndCRD,
			String challengeRandomData,
			Integer typeOfOtp) {
		
		Token token;
		
		try {	
			// A null seed is concatenated as the text "null" rather than failing.
			String seedCRD = otpSecretSeedAndCRD +
					"##" + challengeRandomData;
			
			String digest = DigestUtil.sha256Hex(seedCRD);
			token = new Token();
			token.setToken(DigestUtil.takeDigits(digest, 10));
			token.setMessageToken("");
			
		} catch (Exception e) {
			token = new Token();
			token.setToken(null);
			token.setMessageToken(ErrorCode.ERRO9999.name()+"("+e.getMessage()+")");
		}
		
		return token;
	}
	
	public static final Token buildNumberedToken(
			Long otpSecretSeedAndCRD,
			String challengeRandomData,
			Integer typeOfOtp) {
		
		Token token;
		
		try {	
			// A null typeOfOtp throws here and ends in the ERRO9999 branch.
			String otpSecretSeedAndCRDS = typeOfOtp.equals(0) ? 
					"-11948811580" + otpSecretSeedAndCRD
					: String.valueOf(otpSecretSeedAndCRD);
			
			String seedCRD = otpSecretSeedAndCRDS +
					"##" + challengeRandomData;
			
			String digest = DigestUtil.sha256Hex(seedCRD);
			token = new Token();
			token.setToken(DigestUtil.takeDigits(digest, 10));
			token.setMessageToken("");
									
		} catch (Exception e) {
			token = new Token();
			token.setToken(null);
			token.setMessageToken(ErrorCode.ERRO9999.name()+"("+e.getMessage()+")");
		}
		
		return token;
	}
}
