/*
 * Computes a keyed 64-bit or 128-bit MAC over a byte range in a single static call that keeps no
 * state between calls. The key is split into two little-endian 64-bit words that seed four state
 * words. Each full 8-byte block, and then a final block made from the leftover bytes plus the
 * length, is mixed in with two rounds. Four finalization rounds produce the first 8 output bytes,
 * and four more produce bytes 8 to 15 in 16-byte mode.
 */
package eu.fennonex.secure.android.cipher;

/**
 * SipHash-2-4 style keyed MAC with 8- or 16-byte output.
 */
final class KeyedMac {

	/**
	 * Computes the MAC of the first inlen bytes of in with the 16-byte key k.
	 *
	 * @return 0 on success, a negative error code otherwise
	 */
	final static int compute(final byte in[], final int inlen,
							 final byte k[], final byte out[], final int outlen) {

		// Argument checks come before any work, so a rejected call leaves out untouched and
		// returns a distinct code from -1 to -4.
		if (in == null) {
			System.out.println(" buffer in must be > 0 bytes");
			return (-1);
		}
		// This check tests whether in is empty, so a zero-length input array is rejected with -2
		// even when inlen is 0.
		if (out == null || in.length == 0) {
			System.out.println(" out must be > 0 bytes");
			return (-2);
		}
		if (k == null || k.length != 16) {
			System.out.println(" key must be 16 bytes");
			return (-3);
		}
		if (outlen != 8 && outlen != 16) {
			System.out.println(" outlen must be 8 or 16 bytes");
			return (-4);
		}


		int i, j;

		long v0, v1, v2, v3, k0, k1, m;


		v0 = 0x736f6d6570736575L;
		v1 = 0x646f72616e646f6dL;
		v2 = 0x6c7967656e657261L;
		v3 = 0x7465646279746573L;

		// Key bytes are read little-endian: if k[0] is 0x01 and k[1..7] are zero, k0 is 1; k1 is
		// built the same way from k[8..15].
		k0 = (k[0] & 0xffL) | (k[1] & 0xffL) << 8
				| (k[2] & 0xffL) << 16 | (k[3] & 0xffL) << 24
				| (k[4] & 0xffL) << 32 | (k[5] & 0xffL) << 40
				| (k[6] & 0xffL) << 48 | (k[7] & 0xffL) << 56;
		k1 = (k[8] & 0xffL) | (k[9] & 0xffL) << 8
				| (k[10] & 0xffL) << 16 | (k[11] & 0xffL) << 24
				| (k[12] & 0xffL) << 32 | (k[13] & 0xffL) << 40
				| (k[14] & 0xffL) << 48 | (k[15] & 0xffL) << 56;

		// k0 | k1 must be computed in least significant byte first order on the
		// processor (i.e. little endian architecture)

		v3 ^= k1;
		v2 ^= k0;
		v1 ^= k1;
		v0 ^= k0;

		// In 16-byte mode the state starts from a different v1, so the two modes do not share a
		// starting state.
		if (outlen == 16)   /* 128-bit output */
			v1 ^= 0xee;

		// For example, inlen 13 gives blocks 1 and mod 5, and last starts as 0x0D00000000000000;
		// only the low 8 bits of inlen survive the shift.
		final int blocks = inlen / 8;
		final int mod = inlen & 7;
		long last = (long) inlen << 56;

		for (i = 0; i < blocks; i++) {
			m = (in[i * 8 + 0] & 0xffL)
					| (in[i * 8 + 1] & 0xffL) << 8
					| (in[i * 8 + 2] & 0xffL) << 16
					| (in[i * 8 + 3] & 0xffL) << 24
					| (in[i * 8 + 4] & 0xffL) << 32
					| (in[i * 8 + 5] & 0xffL) << 40
					| (in[i * 8 + 6] & 0xffL) << 48
					| (in[i * 8 + 7] & 0xffL) << 56;

			// Each block is XORed into v3 before the two rounds and into v0 after them; in must
			// hold at least inlen bytes.
			v3 ^= m;

			// SipRound
			for (j = 0; j < 2; j++) {
				v0 += v1;
				v1 = v1 << 13 | v1 >>> 51;
				v1 ^= v0;
				v0 = v0 << 32 | v0 >>> 32;
				v2 += v3;
				v3 = v3 << 16 | v3 >>> 48;
				v3 ^= v2;
				v0 += v3;
				v3 = v3 << 21 | v3 >>> 43;
				v3 ^= v0;
				v2 += v1;
				v1 = v1 << 17 | v1 >>> 47;
				v1 ^= v2;
				v2 = v2 << 32 | v2 >>> 32;
			}

			v0 ^= m;
		}

		// The cases fall through on purpose, so mod 5 copies tail bytes 4 down to 0; i equals
		// blocks here, and mod 0 leaves only the length byte.
		switch (mod) {
			case 7:
				last |= (in[i * 8 + 6] & 0xffL) << 48;
			case 6:
				last |= (in[i * 8 + 5] & 0xffL) << 40;
			case 5:
				last |= (in[i * 8 + 4] & 0xffL) << 32;
			case 4:
				last |= (in[i * 8 + 3] & 0xffL) << 24;
			case 3:
				last |= (in[i * 8 + 2] & 0xffL) << 16;
			case 2:
				last |= (in[i * 8 + 1] & 0xffL) << 8;
			case 1:
				last |= (in[i * 8 + 0] & 0xffL);
		}

		v3 ^= last;

		// SipRound
		for (j = 0; j < 2; j++) {
			v0 += v1;
			v1 = v1 << 13 | v1 >>> 51;
			v1 ^= v0;
			v0 = v0 << 32 | v0 >>> 32;
			v2 += v3;
			v3 = v3 << 16 | v3 >>> 48;
			v3 ^= v2;
			v0 += v3;
			v3 = v3 << 21 | v3 >>> 43;
			v3 ^= v0;
			v2 += v1;
			v1 = v1 << 17 | v1 >>> 47;
			v1 ^= v2;
			v2 = v2 << 32 | v2 >>> 32;
		}

		v0 ^= last;

		// The finalization constant also depends on the output size.
		if (outlen == 16)
			v2 ^= 0xee;
		else
			v2 ^= 0xff;

		for (j = 0; j < 4; j++) {
			v0 += v1;
			v1 = v1 << 13 | v1 >>> 51;
			v1 ^= v0;
			v0 = v0 << 32 | v0 >>> 32;
			v2 += v3;
			v3 = v3 << 16 | v3 >>> 48;
			v3 ^= v2;
			v0 += v3;
			v3 = v3 << 21 | v3 >>> 43;
			v3 ^= v0;
			v2 += v1;
			v1 = v1 << 17 | v1 >>> 47;
			v1 ^= v2;
			v2 = v2 << 32 | v2 >>> 32;
		}

		long h = v0 ^ v1 ^ v2 ^ v3;

		// The first result is written little-endian, so out must have room for outlen bytes.
		out[0] = (byte) ((h) & 0xff);
		out[1] = (byte) ((h >>> 8) & 0xff);
		out[2] = (byte) ((h >>> 16) & 0xff);
		out[3] = (byte) ((h >>> 24) & 0xff);
		out[4] = (byte) ((h >>> 32) & 0xff);
		out[5] = (byte) ((h >>> 40) & 0xff);
		out[6] = (byte) ((h >>> 48) & 0xff);
		out[7] = (byte) ((h >>> 56) & 0xff);

		if (outlen == 8)   /* 64-bit output */
			return (0);

		// The second 8 bytes continue from the state left after the first, with another tweak to
		// v1 and four more rounds.
		v1 ^= 0xdd;

		for (j = 0; j < 4; j++) {
			v0 += v1;
			v1 = v1 << 13 | v1 >>> 51;
			v1 ^= v0;
			v0 = v0 << 32 | v0 >>> 32;
			v2 += v3;
			v3 = v3 << 16 | v3 >>> 48;
			v3 ^= v2;
			v0 += v3;
			v3 = v3 << 21 | v3 >>> 43;
			v3 ^= v0;
			v2 += v1;
			v1 = v1 << 17 | v1 >>> 47;
			v1 ^= v2;
			v2 = v2 << 32 | v2 >>> 32;
		}

		h = v0 ^ v1 ^ v2 ^ v3;

		out[8]  = (byte) ((h) & 0xff);
		out[9]  = (byte) ((h >>> 8) & 0xff);
		out[10] = (byte) ((h >>> 16) & 0xff);
		out[11] = (byte) ((h >>> 24) & 0xff);
		out[12] = (byte) ((h >>> 32) & 0xff);
		out[13] = (byte) ((h >>> 40) & 0xff);
		out[14] = (byte) ((h >>> 48) & 0xff);
		out[15] = (byte) ((h >>> 56) & 0xff);

		return (0);
	}

}
