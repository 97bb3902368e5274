package it.reply.pay.prsdk.helpers;

import java.security.MessageDigest;

/**
 * Derives the key of the old (ZERO) storage format from a seed, the way that format seeded a SHA-1
 * generator: SHA-1 over the seed and a block counter, block after block, until the key is long
 * enough. Used only to read values written in the old format.
 */
class InsecureSHA1PRNGKeyDerivator {

    static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] key = new byte[keySizeInBytes];
            int done = 0;
            for (int counter = 0; done < keySizeInBytes; counter++) {
                sha1.update(seed);
                sha1.update(new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
                byte[] block = sha1.digest();
                int n = Math.min(block.length, keySizeInBytes - done);
                System.arraycopy(block, 0, key, done, n);
                done += n;
            }
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
