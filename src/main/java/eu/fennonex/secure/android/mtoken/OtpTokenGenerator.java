package eu.fennonex.secure.android.mtoken;

import eu.fennonex.secure.android.codec.HashUtil;
import eu.fennonex.secure.android.mtoken.support.ErrorCode;
import eu.fennonex.secure.android.mtoken.support.Token;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Generator of OTP token
 *
 */
public class OtpTokenGenerator
{
	/**
	 * Build challenge token: an eight digit code derived from the seed,
	 * with '9' at position 3 and the operation type at position 6.
	 *  
	 * @param seed secret seed
	 * @param operationType operation type
	 * @param challengeData data appended before hashing
	 * @return Token object
	 */
	public static final Token generateChallengeToken(String seed, int operationType, String challengeData)
	{
		Token tokenReturned;
				
		try {
			String cleanCode = extractDigits(seed);				
			String key = extractSegment(seed, operationType) + cleanCode + challengeData;
			String hash = HashUtil.sha1String(key);
					
			String checkCode = toEightDigits(hash);
			
			StringBuilder sb = new StringBuilder(checkCode);
			sb.setCharAt(3, '9');
			sb.setCharAt(6, Character.forDigit(operationType, 10));
		
			tokenReturned = new Token();		
			tokenReturned.setToken(sb.toString());
			tokenReturned.setMessageToken("");
			
		} catch (Exception e) {
			tokenReturned = new Token();
			tokenReturned.setToken(null);
			tokenReturned.setMessageToken(ErrorCode.ERRO9999.name()+"("+e.getMessage()+")");
		}
		
		return tokenReturned;
	}


	/**
	 * Generate OTP token.
	 * 
	 * @param otpSeed OTP secret seed, 40 characters long
	 * @param tokenId Mobile Token ID
	 * @param actionCode Action Code
	 * @param minuteCode Minute Code
	 * @param amountLength Length of Amount Code
	 * @param date date used for the time part, or null for the current time
	 * @param adjustCode whether the code is adjusted by the amount length
	 * @return otpCode
	 */
	public static final Token generateOtp(
			String otpSeed, 
			String tokenId, 
			Integer actionCode,
			String minuteCode,
			Integer amountLength,
			Date date,
			Boolean adjustCode
	) {		
		Token tokenReturned;
				
		try {
			String timeParts[];
			String messageToken = "";
			
			if (otpSeed != null) {
				if (otpSeed.length() != 40) {				
					tokenReturned = new Token();		
					tokenReturned.setToken(null);
					tokenReturned.setMessageToken(ErrorCode.ERRO9999.name()+"(otp)");				
					return tokenReturned;			
				}
			}
			
			String cleanCode = extractDigits(otpSeed);			
			String sub = extractSegment(otpSeed, actionCode);			
			timeParts = formatTimeParts(date);
			
			String timeStamp_ms = timeParts[0];
			String timeStamp_hhmm = timeParts[1];

			messageToken = "##"+timeStamp_ms;
			
			String codeToBeHashed = cleanCode + sub + minuteCode + tokenId + timeStamp_hhmm;	
			String hashedCode = sha1Hex(codeToBeHashed);	
			String checkCode = toEightDigits(hashedCode);
	
			StringBuilder sb = new StringBuilder(checkCode);
			sb.setCharAt(6, Character.forDigit(actionCode, 10));
		
			// calculate the final code
			String finalCode = sb.toString();
			
			if (adjustCode) {
				finalCode = adjustDigit(amountLength, finalCode, 1);
			}
			
			tokenReturned = new Token();		
			tokenReturned.setToken(finalCode);
			tokenReturned.setMessageToken(messageToken);
			
		} catch (Exception e) {
			tokenReturned = new Token();		
			tokenReturned.setToken(null);
			tokenReturned.setMessageToken(ErrorCode.ERRO9999.name()+"("+e.getMessage()+")");
		}
		
		return tokenReturned;
	}
	
		
	/**
	 * Adjust the digit at position 3 of the code according to the amount length.
	 * 
	 * @param lenAmount
	 * @param code
	 * @param transformation
	 * @return the adjusted code
	 */
	private static final String adjustDigit(int lenAmount, String code, int transformation) {		
		String result;
		char[] arr = code.toCharArray();	
		if (lenAmount == 0 && transformation == 0) {
			result = code;
			
		} else {
					
			if (lenAmount == 2) {
				arr[3] = '8';
				result = String.valueOf(arr);
				
			} else {
				
				int value = Integer.parseInt(""+arr[3]);
				
				if (transformation == 1) {
					value = value % 4;
				}
				
				switch (lenAmount) {
				case 0:					
					arr[3] = Character.forDigit(value, 10);
					result = String.valueOf(arr);
					break;
	
				case 1:
					arr[3] = Character.forDigit(value + 4, 10);
					result = String.valueOf(arr);
					break;
					
				default:
					result = code;
				}
			}
		}
		
		return result;		
	}
	
		
	/**
	 * Encode a string as UTF-8 bytes, hash them and
	 * convert the hash back to a string.
	 * 
	 * @param property
	 * @return String property content translated
	 * @throws UnsupportedEncodingException
	 */
	private static final String sha1Hex(String property) throws UnsupportedEncodingException {
		byte[] input = property.getBytes("UTF-8");
		byte[] hashedInput = HashUtil.sha1( input );
		
		return new String(hashedInput);
	}

	private static String extractDigits(String str) {
		
		StringBuilder sb = new StringBuilder(10);
		for (int i = 0; i < str.length(); i++) {
			if (i == 1 || i == 4 || i == 8 || i == 12 || i == 16 ||
					i == 20 || i == 25 || i == 30 || i == 33 || i == 37) {
				sb.append(str.charAt(i));
			}
		}
		
		return sb.toString();
	}

	/**
	 * Extract 3 characters starting at startInd + 26
	 * 
	 * @param str
	 * @param startInd
	 * @return String segment
	 */
	private static String extractSegment(String str, int startInd) {
		String result;
		byte[] arr = str.getBytes();
		int offset = startInd + 26;
		
		result = new String(arr, offset, 3);
		return result;
	}

	/**
	 * Transform a string in 8 digits
	 * 
	 * @param str
	 * @return string of digit length 8
	 */
	private static String toEightDigits(String str) {
		int output;
		String value="";
		int count = 0;
		
		try {
			for (int i = 0; i < str.length() && count < 8; i++) {
				try {
					output = Integer.parseInt(str.substring(i, i+1));
					count++;					
					value += output;
				} catch (NumberFormatException nfe) {
					// not a digit, skipped
				}
			}			
			
			if (value.length() < 8) {
				for (int i = value.length(); i < 8; i++) {
					value += "0";
				}				
			}
			
		} catch (Exception e) {
			throw new IllegalArgumentException("Exception during the generation process.");
		}
		
		return value;
	}

	private static final String[] formatTimeParts(Date formatDate) {
		String[] result = new String[2];	
		SimpleDateFormat f;
		
		f = new SimpleDateFormat("HHmm");
		
		if (formatDate == null) {
			Calendar cal = Calendar.getInstance();
			long value = cal.getTimeInMillis();
			long valueSav = value;
			int offset = cal.getTimeZone().getOffset( value );
			value -= offset;				

			// return the time stamp as the difference between 1970-01-01 0:00 GMT 
			result[0] = String.valueOf(valueSav);
			result[1] = f.format(value);
			
		} else {
			result[1] = f.format(formatDate);
		}
						
		return result;
	}
}
