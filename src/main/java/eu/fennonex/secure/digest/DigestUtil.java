/*
 * Hashes UTF-8 text with SHA-256 and renders the digest as uppercase hex; takeDigits separately
 * pulls decimal digits from a string into a fixed-length code.
 */
package eu.fennonex.secure.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DigestUtil {

    static char[] alphabet = 
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	
	public static String sha256Hex(String srcString)
			throws Exception {
		byte[] bytes = toUtf8Bytes(srcString);
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		bytes = d.digest(bytes);
		return toHex(bytes);
	}

	/**
	 * Null input gives null; each byte yields two characters, high nibble first, so 0x0A gives
	 * "0A" and -1 gives "FF". Masking with 0xF0 before shifting keeps the sign-extended bits of
	 * negative bytes out of the index.
	 */
	public static String toHex(byte b[]) {
		if (b == null) {
			return null;
		}

		final String alphabet = "0123456789ABCDEF";
		StringBuilder res = new StringBuilder(2 * b.length);
		for (byte aB : b) {
			res.append(alphabet.charAt((aB & 0xF0) >> 4));
			res.append(alphabet.charAt(aB & 0x0F));
		}
		return res.toString();
	}
    
	protected static byte[] toUtf8Bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
    
    /**
     * Keeps the first quantity digits in order, skips other characters and pads with '0', so
     * ("a1b2", 3) gives "120"; quantity zero or less gives "", and a null source becomes
     * IllegalArgumentException.
     */
    public static String takeDigits(String srcString, int quantity){
        try{
            String returnString = "";
            for(int i = 0, j = 0; i < srcString.length() && j < quantity; i++){
                try{
                    int digit = Integer.parseInt(srcString.substring(i,i+1));
                    j++;
                    returnString = returnString.concat(""+digit);
                }
                catch(NumberFormatException e){
                    continue;
                }
            }
            if(returnString.length() < quantity)
            {
                int missing = quantity - returnString.length();
                for( int k = 0 ; k < missing; k++ )
                    returnString = returnString.concat("0");		
            }
            return returnString;        
        }  
        catch (Exception e) {
            throw new IllegalArgumentException("Exception during the generation process.");
        }        
    }   
}
