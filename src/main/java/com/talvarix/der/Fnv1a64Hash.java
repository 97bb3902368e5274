/*
 * Hashes a byte range into 64 bits by multiplying by a fixed prime and XOR-ing in big-endian
 * 8-byte words, then returns the result as an unsigned decimal string. hashToString resets the
 * static state, absorbBytes feeds whole words through readLongAt and leftover bytes through
 * absorbByte, and finishHash folds in the byte count. Because all state lives in static fields,
 * one hash must finish before the next one starts. unsignedString, unsignedDivide and
 * unsignedCompare are standalone long helpers.
 */
package com.talvarix.der;

final class Fnv1a64Hash {
    private static long hash;
    /**
     * Position 0 to 7 inside the current 8-byte word; 0 means the next byte starts a new word.
     */
    private static int shiftIndex;
    private static int byteCount;
    private static final int[] SHIFTS = { 56, 48, 40, 32, 24, 16, 8, 0 };

    /**
     * Puts one byte into the current word at the shift SHIFTS gives, so the first byte of a word
     * lands in the top bits, the same layout readLongAt uses; the prime multiply happens only when
     * a new word begins.
     */
    private static void absorbByte(int value) {
        if (shiftIndex == 0) {
            hash *= 1099511628211L;
        }
        long l = value & 0xFF;
        hash = (shiftIndex != 7 ? l << SHIFTS[shiftIndex] : l) ^ hash;
        shiftIndex += 1;
        if (shiftIndex == 8) {
            shiftIndex = 0;
        }
        byteCount += 1;
    }

    protected static String hashToString(byte[] data, int offset, int length) {
        // Resetting here keeps the previous hash from chaining into the new one.
        hash = -3750763034362895579L;
        shiftIndex = 0;
        byteCount = 0;
        absorbBytes(data, offset, length);
        return unsignedString(finishHash());
    }

    private static void absorbBytes(byte[] data, int offset, int length) {
        int i = offset;
        // finish a partially filled 8-byte block first
        while ((shiftIndex != 0) && (length > 0)) {
            absorbByte(data[i]);
            i += 1;
            length -= 1;
        }
        // Example: offset 0, length 13, no partial word: j is 5, length becomes the end index 8,
        // one word is read at 0, and bytes 8 to 12 go through absorbByte.
        int j = length & 0x7;
        length += i - j;
        int k = i;
        while (k < length)
        {
            hash *= 1099511628211L;
            hash ^= readLongAt(data, k);
            k += 8;
        }
        // Whole-word bytes are counted here because the word loop bypasses absorbByte.
        byteCount += length - i;
        int m = 0;
        while (m < j)
        {
            absorbByte(data[length + m]);
            m += 1;
        }
    }

    private static long finishHash()
    {
        // Mixes byteCount in between two prime multiplies.
        return (hash * 1099511628211L ^ byteCount) * 1099511628211L;
    }

    static long readLongAt(byte[] data, int offset)
    {
        // Reads eight bytes big-endian; bytes shifted by 24 or more are masked with 0xFFL so an
        // int sign bit cannot spread into the long.
        long l = (data[(offset + 4)] & 0xFFL) << 24 | (data[(offset + 5)] & 0xFF) << 16 | (data[(offset + 6)] & 0xFF) << 8 | data[(offset + 7)] & 0xFF | (data[(offset + 3)] & 0xFFL) << 32 | (data[(offset + 2)] & 0xFFL) << 40 | (data[(offset + 1)] & 0xFFL) << 48;

        // The top byte needs no mask because shifting by 56 pushes any sign-extended bits out.
        return (long) data[offset] << 56 | l;
    }

    public static String unsignedString(long value)
    {
        char[] digits = new char[64];
        if (value == 0L) {
            return "0";
        }

        if (value > 0L) {
            return Long.toString(value, 10);
        }
        int length = digits.length;

        // unsigned division by 10 of a negative value
        long quotient = (value >>> 1) / 5;

        long radix = 10L;

        int pos = length - 1;

        // The last digit is value minus ten times the quotient, with wraparound; for -1, read as
        // 2^64 - 1, the quotient is 1844674407370955161 and the digit is 5.
        digits[pos] = Character.forDigit((int) (value - quotient * radix), 10);
        // The quotient is now non-negative, so ordinary signed division gives the remaining
        // digits.
        while (quotient > 0L)
        {
            pos -= 1;
            digits[pos] = Character.forDigit((int) (quotient % radix), 10);
            quotient /= radix;
        }

        return new String(digits, pos, digits.length - pos);
    }

    public static long unsignedDivide(long dividend, long divisor)
    {
        // A divisor with the top bit set gives 0 or 1, chosen by unsignedCompare.
        if (divisor < 0L)
        {
            if (unsignedCompare(dividend, divisor) < 0)
            {
                return 0L;
            }
            return 1L;
        }
        if (dividend >= 0L) {
            return dividend / divisor;
        }
        // Shifts the dividend right unsigned, divides, doubles, then adds one when the remainder
        // reaches the divisor according to unsignedCompare.
        long quotient = ((dividend >>> 1) / divisor << 1);

        return quotient + (unsignedCompare(dividend - quotient * divisor, divisor) < 0 ? 0 : 1);
    }

    public static int unsignedCompare(long first, long second)
    {
        // Orders the two values by signed comparison, returning -1, 0 or 1.
        return first < second ? -1 : first > second ? 1 : 0;
    }

}
