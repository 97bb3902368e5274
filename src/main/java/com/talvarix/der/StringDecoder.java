/*
 * Decodes strings the way SimpleStringDecoder does, except that the key is rebuilt on each call
 * from base-36 groups in BASE_64_KEY and the decoded text is reversed at the end. The steps run as
 * expandRepeats, hexToBytes, xorWithKey, String construction with the platform charset, and then
 * reverse. hexValue uses SimpleStringDecoder for its error message.
 */
package com.talvarix.der;

final class StringDecoder {

    public static final String decode(String aString) {
        if (aString == null) return null;

        String lr = new String(xorWithKey(
                hexToBytes(aString)));
        // Reversal works on characters after the bytes have become a String, so it is the last
        // step.
        lr = reverse(lr);
        return(lr);
    }

    // XOR the given bytes with the decoding key.

    private static final byte[] xorWithKey(byte[] a) {
        if (a == null) return null;

        byte[] out = new byte[a.length];

        // Decode the key and turn it into a byte[].
        byte[] key = base36ToBytes(BASE_64_KEY).getBytes();

        // Cycles through the key: byte i is XOR-ed with key byte i mod key length.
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
        int len = hex.length();
        // Each pair of hexits makes one byte; an odd count makes charAt(i+1) throw.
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
            // The bad character is appended to a message decoded by SimpleStringDecoder.
            throw new IllegalArgumentException(
                    SimpleStringDecoder.decode("79063B182B59514838294B60565B25420F442026007A43") + c);
        }
    }

    // Decompress sequences of repeated hexits.

    private static final String expandRepeats(String in) {
        StringBuffer out = new StringBuffer();
        for (int i=0; i < in.length(); i++) {
            char c = in.charAt(i);
            // Same run format as SimpleStringDecoder: '^', the repeated character, then a letter
            // whose lookup position is the count, so "^fd" appends "fff".
            if (c == '^') {
                char dup = in.charAt(i+1);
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

    // Translate groups of four base 36 digits into a string, one character each.

    private static final String base36ToBytes(String in) {
        // The array is twice as large as needed; j counts the bytes actually written and trims the
        // String to them.
        byte[] out = new byte[in.length()/2];
        int j = 0;
        for (int i=0; i < in.length(); i+=4, j++) {
            // The input length must be a multiple of four, or substring throws on the last group.
            String s = in.substring(i, i+4);
            int num = Integer.parseInt(s, 36);
            // Combines the low and high base-256 parts of the group: num 33153 is 129*256+129,
            // which gives (129+129-254)/2 = 2.
            out[j] = (byte) ((num%256+num/256-254)/2);
        }
        return(new String(out, 0, j));
    }

    private static final String reverse(String in) {
        // Null and empty input come back unchanged.
        if (in == null || in.isEmpty()) return(in);
        String out = "";
        for (int i=in.length()-1; i >= 0; i--) {
            out += in.charAt(i);
        }
        return(out);
    }

    private final static String lookup =
            "abcdefghijklmnopqrstuvwxyz01234567890";

    /**
     * Read only through base36ToBytes, four characters per key byte.
     */
    private final static String BASE_64_KEY = "1kxq1vuf1kl61w9j1q361mph" +
            "1lj91pxx1jeu1dwa194w1cp4166r15sh195u15721k" +
            "1r17ch1fhe1gmy1sbh1gms1san1gne1s9t1gn81ffg17d9" +
            "1jy71568193w15rh165n1com194u1dus1jeg1pwp1lmh1mtl1q5" +
            "o1w871klg1vuv1l1c";
}
