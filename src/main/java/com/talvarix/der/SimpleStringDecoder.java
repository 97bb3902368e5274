/*
 * Turns an encoded string back into text: expandRepeats unfolds run markers, hexToBytes parses hex
 * pairs, and xorWithKey XORs each byte with the key bytes, cycling through the key. decode chains
 * these in that order and builds a String from the result with the platform charset.
 */
package com.talvarix.der;

public final class SimpleStringDecoder {

    public static final String decode(String aString) {
        if (aString == null) return null;

        String lr = new String(xorWithKey(
                hexToBytes(aString)));

        return(lr);
    }

    // XOR the given bytes with the decoding key.

    private static final byte[] xorWithKey(byte[] a) {
        if (a == null) return null;

        byte[] out = new byte[a.length];

        // Turn the key into a byte[].
        byte[] key =
                BASE_64_KEY.getBytes();

        // Byte i uses key byte i mod key length, so the key repeats over long inputs.
        for (int i=0; i < a.length; i++) {
            out[i] = (byte) (
                    a[i]
                            ^
                            key[i%key.length]);
        }
        return(out);
    }

    // Turn hexits into a byte array.

    private static final byte[] hexToBytes(String hex) {
        hex = expandRepeats(hex);
        // An odd hex length makes charAt(i+1) throw on the last pair; for example, "4a" gives the
        // single byte 0x4A.
        int len = hex.length();
        byte[] out = new byte[len/2];
        for (int i=0, j=0; i < len; i+=2, j++) {
            out[j] = (byte) (
                    hexValue(hex.charAt(i))
                            << 4 |
                            hexValue(hex.charAt(i+1))
            );
        }
        return(out);
    }

    // Parse a hex digit.

    private static final int hexValue(char c) {
        if ('0' <= c && c <= '9') {
            return(c - '0');
        } else if ('a' <= c && c <= 'f') {
            return(c - 'a' + 10);
        } else if ('A' <= c && c <= 'F') {
            return(c - 'A' + 10);
        } else {
            // The message text is itself decoded, and the bad character is appended to it.
            throw new IllegalArgumentException(
                    decode("79063B182B59514838294B60565B25420F442026007A43") + c);
        }
    }

    // Decompress sequences of repeated hexits.

    private static final String expandRepeats(String in) {
        StringBuffer out = new StringBuffer();
        for (int i=0; i < in.length(); i++) {
            char c = in.charAt(i);
            // A run is '^', then the character to repeat, then a count letter whose position in
            // lookup is the count: "^0c" appends "00". A letter not in lookup gives -1 and appends
            // nothing, and '0' resolves to its first position, 26.
            if (c == '^') {
                char dup = in.charAt(i+1);
                // This lands on the count letter, and the loop's i++ then steps past it; a '^'
                // within the last two characters makes charAt throw.
                i+=2;
                c = in.charAt(i);
                for (int j=lookup.indexOf(c); j > 0; j--) {
                    out.append(dup);
                }
            } else {
                out.append(c);
            }
        }
        return(out.toString());
    }

    private final static String lookup =
            "abcdefghijklmnopqrstuvwxyz01234567890";

    private final static String BASE_64_KEY = "0hMyG05hPL3@53D0n'TCr@cKTH15.!!!!721IRoztaRpq";
}
