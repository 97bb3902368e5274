package com.talvarix.der;

/**
 * Reads the outer DER element (tag, length, contents) of a signature block into a {@link Chunk}
 * and condenses the block into a text: the hash of that element's contents.
 */
final class DerParser {

    static String extractText(byte[] der, int length) {
        Chunk c = parse(der, length);
        if (c == null) {
            return Fnv1a64Hash.hashToString(der, 0, length);
        }
        return Fnv1a64Hash.hashToString(der, c.start, c.end - c.start);
    }

    private static Chunk parse(byte[] der, int length) {
        if (length < 2) {
            return null;
        }
        Chunk c = new Chunk();
        c.kind = der[0];
        int b = der[1] & 0xFF;
        int count = b < 0x80 ? 0 : b & 0x7F;
        if (count > 4 || 2 + count > length) {
            return null;
        }
        int contents = b;
        if (count > 0) {
            contents = 0;
            for (int i = 0; i < count; i++) {
                contents = (contents << 8) | (der[2 + i] & 0xFF);
            }
        }
        c.length = contents;
        c.start = 2 + count;
        c.end = Math.min(c.start + contents, length);
        return c.end < c.start ? null : c;
    }
}
