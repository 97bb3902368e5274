/*
 * Computes a 64-bit multiply-and-shift hash of the first length bytes. It reads 8-byte
 * little-endian blocks and mixes the 0 to 7 trailing bytes through a fall-through switch. hash64
 * fixes the seed, and hashMatches compares the low 32 bits of a string's hash, as lowercase hex,
 * against an expected value.
 */
package com.talvarix.der;

final class MurmurHash64 {
    static long hash64WithSeed(byte[] data, int length, int seed)
    {
        long m = -4132994306676758123L;
        int r = 47;

        // The seed is taken as unsigned 32 bits, so a negative seed does not sign-extend.
        long h = seed & 0xFFFFFFFFL ^ length * m;

        int blocks = length / 8;

        for (int k = 0; k < blocks; k++)
        {
            int offset = k * 8;
            long block = ((data[offset + 0] & 0xFFL)
                    + ((data[offset + 1] & 0xFFL) << 8)
                    + ((data[offset + 2] & 0xFFL) << 16)
                    + ((data[offset + 3] & 0xFFL) << 24)
                    + ((data[offset + 4] & 0xFFL) << 32)
                    + ((data[offset + 5] & 0xFFL) << 40)
                    + ((data[offset + 6] & 0xFFL) << 48)
                    + ((data[offset + 7] & 0xFFL) << 56)) * m;

            // Each block is multiplied, xor-shifted by r and multiplied again, then folded into h.
            h ^= (block ^ block >>> r) * m;
            h *= m;
        }

        // remaining bytes, falling through from the highest one
        switch (length % 8)
        {
            // (length & ~7) is where the tail starts; for length 11 it is 8, so case 3 mixes bytes
            // 10 and 9, and case 1 adds byte 8 and multiplies.
            case 7:
                h ^= (long) (data[(length & ~7) + 6] & 0xFF) << 48;
            case 6:
                h ^= (long) (data[(length & ~7) + 5] & 0xFF) << 40;
            case 5:
                h ^= (long) (data[(length & ~7) + 4] & 0xFF) << 32;
            case 4:
                h ^= (long) (data[(length & ~7) + 3] & 0xFF) << 24;
            case 3:
                h ^= (long) (data[(length & ~7) + 2] & 0xFF) << 16;
            case 2:
                h ^= (long) (data[(length & ~7) + 1] & 0xFF) << 8;
            case 1:
                h = (h ^ data[length & ~7] & 0xFF) * m;
                break;
            default:
                break;
        }

        // Final mixing: two xor-shifts around one multiply.
        long result = (h ^ h >>> r) * m;
        return result ^ result >>> r;
    }

    static long hash64(byte[] data, int length)
    {
        return hash64WithSeed(data, length, -512093083);
    }

    static boolean hashMatches(String text, String expectedHex)
    {
        // getBytes uses the platform default charset, so non-ASCII text hashes according to that
        // charset.
        byte[] bytes = text.getBytes();

        long l = hash64(bytes, bytes.length);
        // Only the low 32 bits are compared, and toHexString gives lowercase without leading
        // zeros, so expectedHex must use that exact form.
        return Long.toHexString(l & 0xFFFFFFFFL).equals(expectedHex);
    }

}
