/*
 * Static wrappers that pass strings or bytes to ByteCodec.convert or TextEncoder.encode, turning
 * strings into UTF-8 bytes first where a byte form is needed.
 */
package eu.fennonex.secure.android.codec;

import eu.fennonex.codec.ByteCodec;
import eu.fennonex.codec.TextEncoder;

public class HashUtil {

    public static String sha1Dtm(String srcString) {
        try {
            // The bytes from ByteCodec.convert are turned back into text with the platform default
            // charset; any exception, including a null argument, is rethrown as
            // IllegalArgumentException.
            return new String(ByteCodec.convert(srcString.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception during the generation process.");
        }
    }

    public static String sha1String(String srcString) {
        return ByteCodec.convert(srcString);
    }

    public static byte[] sha1(byte[] srcBytes) {
        return ByteCodec.convert(srcBytes);
    }

    public static String obfuscate(String srcString) {
        return TextEncoder.encode(srcString);
    }

    public static byte[] sha1Bytes(String srcString){
        try {
            return sha1(srcString.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Exception during the generation process.");
        }
    }
}
