package eu.fennonex.secure.android.codec;

import eu.fennonex.codec.ByteCodec;
import eu.fennonex.codec.TextEncoder;

public class HashUtil {

    public static String decryptString(String srcString) {
        try {
        	byte [] retourMobile =
            ByteCodec.convert(srcString.getBytes("UTF-8"));			
            return new String(retourMobile);
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception during the generation process.");
        }
    }

    public static String encryptString(String srcString) {
        return ByteCodec.convert(srcString);
    }

    public static byte[] convertBytes(byte[] srcBytes) {
        return ByteCodec.convert(srcBytes);
    }

    public static String wrapString(String srcString) {
        return TextEncoder.encode(srcString);
    }

    public static byte[] toBytes(String srcString){
        try {
            return convertBytes(srcString.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception during the generation process.");
        }
    }
}
