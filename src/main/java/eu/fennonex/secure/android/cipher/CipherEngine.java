/*
 * Builds a keystream by running an eight-byte counter, seeded from the first eight nonce bytes,
 * through a 32-round byte-oriented block transform, and XORs that keystream into the data, so the
 * same call both encrypts and decrypts. cipherBytes pads the input to a multiple of eight and
 * packs it into int words. processChunk then encrypts the counter into each output word pair, XORs
 * in the matching input pair and increments the counter. initState must run first: it loads the
 * counter, copies the key into CipherState and expands it with the permutation table into the
 * 128-byte round-key buffer. Padding bytes are zeroed and cut off before the result is returned.
 */
package eu.fennonex.secure.android.cipher;

final class CipherEngine {
	/**
	 * Converts between byte arrays and int words. byteOrder 0 puts byte 0 in the top eight bits of
	 * a word, and any other value puts it in the low eight bits. Every caller must pass the same
	 * flag so byte index k of a word array keeps meaning byte k of the stream.
	 */
	static final class WordPacker {

		static final long wordModulus = (long) Math.pow(2, 32);

		static final void copyBytes(byte[] dst, byte[] src, int count) {
			for (int i = 0; i < count; i++)
				dst[i] = src[i];
		}

		static final void bytesToWordsAt(int[] dst, byte[] src, int count,
				int byteOrder) {
			int i;
			// Integer division drops a trailing partial word: a count of 10 fills only two words
			// and ignores the last two bytes.
			int wordCount = count / 4;

			for (i = 0; i < wordCount; i++)
				readWord(dst, i, src, i * 4, byteOrder);
		}

		static final void setByte(int[] arr, int index, byte value,
				int byteOrder) {
			// Clears the eight-bit lane of byte index, then ORs in the new value; with byteOrder
			// 1, index 5 is bits 8..15 of arr[1].
			arr[index / 4] = (arr[index / 4] & ~(255 << ((byteOrder == 0) ? (8 * (3 - index % 4))
					: (8 * (index % 4))))) | ((value & 255) << ((byteOrder == 0) ? (8 * (3 - index % 4))
					: (8 * (index % 4))));
		}

		static final byte getByte(int[] arr, int index, int byteOrder) {
			// The signed shift can leave high bits set for the top lane, but the cast to byte
			// keeps only the low eight.
			return (byte) ((arr[index / 4] & (255 << ((byteOrder == 0) ? (8 * (3 - index % 4))
					: (8 * (index % 4))))) >> ((byteOrder == 0) ? (8 * (3 - index % 4))
					: (8 * (index % 4))));
		}

		static final void readWord(int[] dst, int wordIndex, byte[] src,
				int srcOffset, int byteOrder) {
			// Each byte is masked with 255 before shifting so a negative byte does not sign-extend
			// into the other lanes.
			if (byteOrder == 0)
				dst[wordIndex] = (src[srcOffset] & 255) << 24 | (src[srcOffset + 1] & 255) << 16 | (src[srcOffset + 2] & 255) << 8 | (src[srcOffset + 3] & 255);
			else
				dst[wordIndex] = (src[srcOffset] & 255) | (src[srcOffset + 1] & 255) << 8 | (src[srcOffset + 2] & 255) << 16 | (src[srcOffset + 3] & 255) << 24;
		}

		static final void writeWordAt(byte[] dst, int dstOffset, int[] src,
				int wordIndex, int byteOrder) {
			writeWord(dst, dstOffset, src[wordIndex], byteOrder);
		}

		static final void writeWord(byte[] dst, int dstOffset, int value,
				int byteOrder) {
			// Exact inverse of readWord for the same byteOrder.
			if (byteOrder == 0) {
				dst[dstOffset] = (byte) (value >> 24 & 255);
				dst[dstOffset + 1] = (byte) (value >> 16 & 255);
				dst[dstOffset + 2] = (byte) (value >> 8 & 255);
				dst[dstOffset + 3] = (byte) (value & 255);
			} else {
				dst[dstOffset] = (byte) (value & 255);
				dst[dstOffset + 1] = (byte) (value >> 8 & 255);
				dst[dstOffset + 2] = (byte) (value >> 16 & 255);
				dst[dstOffset + 3] = (byte) (value >> 24 & 255);
			}
		}
	}

	/**
	 * Fixed at 1, so all packing in this class keeps byte 0 of each group of four in the low bits
	 * of its word.
	 */
	private static int byteOrder = 1;

	/**
	 * Indexed by a state value in 0..255; feistelRound alternates between this table and
	 * sboxInverse.
	 */
	private static final byte sbox[] = { 0, -122, 13, -117, 26, -100, 23, -111,
			52, -78, 57, -65, 46, -88, 35, -91, 104, -18, 101, -29, 114, -12,
			127, -7, 92, -38, 81, -41, 70, -64, 75, -51, -48, 86, -35, 91, -54,
			76, -57, 65, -28, 98, -23, 111, -2, 120, -13, 117, -72, 62, -75,
			51, -94, 36, -81, 41, -116, 10, -127, 7, -106, 16, -101, 29, -95,
			39, -84, 42, -69, 61, -74, 48, -107, 19, -104, 30, -113, 9, -126, 4,
			-55, 79, -60, 66, -45, 85, -34, 88, -3, 123, -16, 118, -25, 97, -22,
			108, 113, -9, 124, -6, 107, -19, 102, -32, 69, -61, 72, -50, 95,
			-39, 82, -44, 25, -97, 20, -110, 3, -123, 14, -120, 45, -85, 32,
			-90, 55, -79, 58, -68, 67, -59, 78, -56, 89, -33, 84, -46, 119, -15,
			122, -4, 109, -21, 96, -26, 43, -83, 38, -96, 49, -73, 60, -70, 31,
			-103, 18, -108, 5, -125, 8, -114, -109, 21, -98, 24, -119, 15,
			-124, 2, -89, 33, -86, 44, -67, 59, -80, 54, -5, 125, -10, 112, -31,
			103, -20, 106, -49, 73, -62, 68, -43, 83, -40, 94, -30, 100, -17,
			105, -8, 126, -11, 115, -42, 80, -37, 93, -52, 74, -63, 71, -118,
			12, -121, 1, -112, 22, -99, 27, -66, 56, -77, 53, -92, 34, -87, 47,
			50, -76, 63, -71, 40, -82, 37, -93, 6, -128, 11, -115, 28, -102, 17,
			-105, 90, -36, 87, -47, 64, -58, 77, -53, 110, -24, 99, -27, 116,
			-14, 121, -1 };
	private static final byte sboxInverse[] = { 0, 88, -80, -24, 97, 57, -47,
			-119, -62, -102, 114, 42, -93, -5, 19, 75, -123, -35, 53, 109, -28,
			-68, 84, 12, 71, 31, -9, -81, 38, 126, -106, -50, 11, 83, -69, -29,
			106, 50, -38, -126, -55, -111, 121, 33, -88, -16, 24, 64, -114, -42,
			62, 102, -17, -73, 95, 7, 76, 20, -4, -92, 45, 117, -99, -59, 22,
			78, -90, -2, 119, 47, -57, -97, -44, -116, 100, 60, -75, -19, 5, 93,
			-109, -53, 35, 123, -14, -86, 66, 26, 81, 9, -31, -71, 48, 104,
			-128, -40, 29, 69, -83, -11, 124, 36, -52, -108, -33, -121, 111, 55,
			-66, -26, 14, 86, -104, -64, 40, 112, -7, -95, 73, 17, 90, 2, -22,
			-78, 59, 99, -117, -45, 44, 116, -100, -60, 77, 21, -3, -91, -18,
			-74, 94, 6, -113, -41, 63, 103, -87, -15, 25, 65, -56, -112, 120,
			32, 107, 51, -37, -125, 10, 82, -70, -30, 39, 127, -105, -49, 70,
			30, -10, -82, -27, -67, 85, 13, -124, -36, 52, 108, -94, -6, 18, 74,
			-61, -101, 115, 43, 96, 56, -48, -120, 1, 89, -79, -23, 58, 98,
			-118, -46, 91, 3, -21, -77, -8, -96, 72, 16, -103, -63, 41, 113,
			-65, -25, 15, 87, -34, -122, 110, 54, 125, 37, -51, -107, 28, 68,
			-84, -12, 49, 105, -127, -39, 80, 8, -32, -72, -13, -85, 67, 27,
			-110, -54, 34, 122, -76, -20, 4, 92, -43, -115, 101, 61, 118, 46,
			-58, -98, 23, 79, -89, -1 };
	/**
	 * initState adds each entry byte-for-byte to a rotated key byte to fill the 128-byte round-key
	 * buffer.
	 */
	private static final byte permutation[] = { 90, 109, 54, 27, 13, 6, 3, 65,
			96, 48, 24, 76, 102, 51, 89, 44, 86, 43, 21, 74, 101, 114, 57, 28,
			78, 103, 115, 121, 60, 94, 111, 55, 91, 45, 22, 11, 5, 66, 33, 80,
			40, 84, 42, 85, 106, 117, 122, 125, 62, 95, 47, 23, 75, 37, 82, 41,
			20, 10, 69, 98, 49, 88, 108, 118, 59, 29, 14, 71, 99, 113, 120, 124,
			126, 127, 63, 31, 15, 7, 67, 97, 112, 56, 92, 110, 119, 123, 61, 30,
			79, 39, 83, 105, 52, 26, 77, 38, 19, 73, 36, 18, 9, 4, 2, 1, 64, 32,
			16, 8, 68, 34, 17, 72, 100, 50, 25, 12, 70, 35, 81, 104, 116, 58,
			93, 46, 87, 107, 53, 90 };

	private static final void xorWordPairs(int[] dst, int dstOffset,
			int[] src1, int src1Offset, int[] src2, int src2Offset) {
		// An index past the end of a source counts as a zero word. For 12 data bytes the input has
		// three words but the output four, so the last output word is pure keystream, later cut
		// off as padding.
		dst[dstOffset + 0] = (src1Offset < src1.length ? src1[src1Offset + 0]
				: 0)
				^ (src2Offset < src2.length ? src2[src2Offset + 0] : 0);
		dst[dstOffset + 1] = (src1Offset + 1 < src1.length ? src1[src1Offset + 1]
				: 0)
				^ (src2Offset + 1 < src2.length ? src2[src2Offset + 1] : 0);
	}

	// Adds startByte to the byte at byteIndex and carries overflow towards byte 0.
	private static final void propagateCarry(int[] dst, int wordIndex,
			int startByte, int byteIndex) {
		if (byteIndex < 0)
			return;

		int i = byteIndex;
		int prev = 0;

		// Keeps the old byte value so a wrap past 255 shows up as the new value being smaller.
		if (byteIndex > 0) {
			prev = WordPacker.getByte(dst, wordIndex * 4 + byteIndex,
					byteOrder) & 255;
			WordPacker.setByte(dst, wordIndex * 4 + byteIndex, (byte) (WordPacker.getByte(dst, wordIndex * 4 + byteIndex, byteOrder) + startByte), byteOrder);
		}

		do {
			if (i <= 1) {
				WordPacker.setByte(dst, wordIndex * 4 + 0, (byte) (WordPacker.getByte(dst, wordIndex * 4 + 0, byteOrder) + startByte), byteOrder);
				return;
			}

			// Stops once the updated byte did not wrap. With startByte 1, bytes 6 and 7 of 0x12
			// and 0xFF become 0x13 and 0x00: byte 7 wraps, byte 6 does not.
			if (prev <= (WordPacker.getByte(dst, wordIndex * 4 + i, byteOrder) & 255))
				break;

			// Carries one into the next lower byte index and keeps its old value in prev for the
			// next wrap check.
			prev = WordPacker.getByte(dst, wordIndex * 4 + i - 1, byteOrder);
			WordPacker.setByte(dst, wordIndex * 4 + i - 1, (byte) (prev + 1), byteOrder);
			prev &= 255;
			i--;
		} while (true);
	}

	/**
	 * Input whitening of the even slots: slots 0 and 4 use addition mod 256, slots 2 and 6 use
	 * XOR, and every result is masked to 0..255.
	 */
	private static final void mixWordHalves(int[] state, byte input0,
			byte input1, byte input2, byte input3, byte key0, byte key1,
			byte key2, byte key3) {
		state[0] = (input0 & 255) + (key0 & 255) & 255;
		state[2] = ((input1 & 255) ^ (key1 & 255)) & 255;
		state[4] = (input2 & 255) + (key2 & 255) & 255;
		state[6] = ((input3 & 255) ^ (key3 & 255)) & 255;
	}

	/**
	 * Writes only the even positions of dst; encryptBlock fills the odd ones afterwards.
	 */
	private static final void mixIntsToBytes(byte[] dst, int input0,
			int input1, int input2, int input3, int key0, int key1, int key2,
			int key3) {
		dst[0] = (byte) (input0 + key0);
		dst[2] = (byte) (input1 ^ key1);
		dst[4] = (byte) (input2 + key2);
		dst[6] = (byte) (input3 ^ key3);
	}

	/**
	 * Each of four slots is updated from its neighbour through a table and one key byte from
	 * key[keyOffset..keyOffset+3]. idx6 and idx2 add sboxInverse(neighbour) XOR key, while idx4
	 * and idx0 XOR in sbox(neighbour) plus key. Written slots are masked to 0..255 so later rounds
	 * can use them as table indexes.
	 */
	private static final void feistelRound(int[] state, int idx0, int idx1,
			int idx2, int idx3, int idx4, int idx5, int idx6, int idx7,
			byte[] key, int keyOffset) {
		int v = state[idx6];
		state[idx6] = (v + ((sboxInverse[state[idx7]] ^ key[keyOffset]) & 255)) & 255;
		int w = state[idx4];
		state[idx4] = (((sbox[state[idx5]] + key[keyOffset + 1]) & 255) ^ w) & 255;
		state[idx2] = (state[idx2] + ((sboxInverse[state[idx3]] ^ key[keyOffset + 2]) & 255)) & 255;
		int x = state[idx0];
		state[idx0] = (((sbox[state[idx1]] + key[keyOffset + 3]) & 255) ^ x) & 255;
	}

	/**
	 * Round-trips both word ranges through bytes so encryptBlock can work on byte arrays.
	 * encryptBlock writes only the first eight bytes of b2, so only words2[words2Offset] and the
	 * next word change, while later words are written back as they were.
	 */
	private static final void processWords(byte[] key, byte[] nonce2,
			int[] words1, int words1Offset, int[] words2, int words2Offset) {
		int i;
		int j;
		int count1 = words1.length - words1Offset;
		int count2 = words2.length - words2Offset;
		byte[] b1 = new byte[count1 * 4];
		byte[] b2 = new byte[count2 * 4];

		for (i = 0; i < count1; i++)
			WordPacker.writeWordAt(b1, i * 4, words1, words1Offset + i,
					byteOrder);

		for (j = 0; j < count2; j++)
			WordPacker.writeWordAt(b2, j * 4, words2, words2Offset + j,
					byteOrder);

		encryptBlock(key, nonce2, b1, b2);

		for (i = 0; i < count1; i++)
			WordPacker.readWord(words1, words1Offset + i, b1, i * 4, byteOrder);

		for (j = 0; j < count2; j++)
			WordPacker.readWord(words2, words2Offset + j, b2, j * 4, byteOrder);
	}

	/**
	 * key must hold at least 128 bytes, four per round, and nonce2 at least 16, since bytes 0..3
	 * and 12..15 are used for whitening.
	 */
	private static final void encryptBlock(byte[] key, byte[] nonce2,
			byte[] nonce1, byte[] output) {
		final int state[] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

		// Odd slots start as signed bytes, but the first round rewrites slots 1, 3, 5 and 7 with
		// masked values before any of them is used as a table index.
		state[1] = nonce1[1];
		state[3] = nonce1[3];
		state[5] = nonce1[5];
		state[7] = nonce1[7];

		mixWordHalves(state, nonce1[0], nonce1[2], nonce1[4], nonce1[6],
				nonce2[12], nonce2[13], nonce2[14], nonce2[15]);

		// Within each group of eight, every slot index shifts down by one per round, so each slot
		// takes every role. The four groups differ only in key offset.
		final int pos0 = 0;
		feistelRound(state, 7, 6, 5, 4, 3, 2, 1, 0, key, pos0 + 0);
		feistelRound(state, 6, 5, 4, 3, 2, 1, 0, 7, key, pos0 + 4);
		feistelRound(state, 5, 4, 3, 2, 1, 0, 7, 6, key, pos0 + 8);
		feistelRound(state, 4, 3, 2, 1, 0, 7, 6, 5, key, pos0 + 12);
		feistelRound(state, 3, 2, 1, 0, 7, 6, 5, 4, key, pos0 + 16);
		feistelRound(state, 2, 1, 0, 7, 6, 5, 4, 3, key, pos0 + 20);
		feistelRound(state, 1, 0, 7, 6, 5, 4, 3, 2, key, pos0 + 24);
		feistelRound(state, 0, 7, 6, 5, 4, 3, 2, 1, key, pos0 + 28);

		final int pos1 = 32;
		feistelRound(state, 7, 6, 5, 4, 3, 2, 1, 0, key, pos1 + 0);
		feistelRound(state, 6, 5, 4, 3, 2, 1, 0, 7, key, pos1 + 4);
		feistelRound(state, 5, 4, 3, 2, 1, 0, 7, 6, key, pos1 + 8);
		feistelRound(state, 4, 3, 2, 1, 0, 7, 6, 5, key, pos1 + 12);
		feistelRound(state, 3, 2, 1, 0, 7, 6, 5, 4, key, pos1 + 16);
		feistelRound(state, 2, 1, 0, 7, 6, 5, 4, 3, key, pos1 + 20);
		feistelRound(state, 1, 0, 7, 6, 5, 4, 3, 2, key, pos1 + 24);
		feistelRound(state, 0, 7, 6, 5, 4, 3, 2, 1, key, pos1 + 28);

		final int pos2 = 64;
		feistelRound(state, 7, 6, 5, 4, 3, 2, 1, 0, key, pos2 + 0);
		feistelRound(state, 6, 5, 4, 3, 2, 1, 0, 7, key, pos2 + 4);
		feistelRound(state, 5, 4, 3, 2, 1, 0, 7, 6, key, pos2 + 8);
		feistelRound(state, 4, 3, 2, 1, 0, 7, 6, 5, key, pos2 + 12);
		feistelRound(state, 3, 2, 1, 0, 7, 6, 5, 4, key, pos2 + 16);
		feistelRound(state, 2, 1, 0, 7, 6, 5, 4, 3, key, pos2 + 20);
		feistelRound(state, 1, 0, 7, 6, 5, 4, 3, 2, key, pos2 + 24);
		feistelRound(state, 0, 7, 6, 5, 4, 3, 2, 1, key, pos2 + 28);

		final int pos3 = 96;
		feistelRound(state, 7, 6, 5, 4, 3, 2, 1, 0, key, pos3 + 0);
		feistelRound(state, 6, 5, 4, 3, 2, 1, 0, 7, key, pos3 + 4);
		feistelRound(state, 5, 4, 3, 2, 1, 0, 7, 6, key, pos3 + 8);
		feistelRound(state, 4, 3, 2, 1, 0, 7, 6, 5, key, pos3 + 12);
		feistelRound(state, 3, 2, 1, 0, 7, 6, 5, 4, key, pos3 + 16);
		feistelRound(state, 2, 1, 0, 7, 6, 5, 4, 3, key, pos3 + 20);
		feistelRound(state, 1, 0, 7, 6, 5, 4, 3, 2, key, pos3 + 24);
		feistelRound(state, 0, 7, 6, 5, 4, 3, 2, 1, key, pos3 + 28);

		// Odd slots, whitened with nonce2[0..3], go to even output positions; slots 2, 4, 6 and 0
		// go unchanged to the odd positions.
		mixIntsToBytes(output, state[1], state[3], state[5], state[7], nonce2[0],
				nonce2[1], nonce2[2], nonce2[3]);
		output[1] = (byte) state[2];
		output[3] = (byte) state[4];
		output[5] = (byte) state[6];
		output[7] = (byte) state[0];
	}

	private static final int[] bytesToWords(byte[] bytes, int length) {
		// Rounds up to include a partial word. It reads four bytes per word, so bytes must hold
		// nbwords*4 entries, which cipherBytes ensures by padding to a multiple of eight.
		int nbwords = (length % 4 > 0) ? (length / 4 + 1) : (length / 4);
		int[] words = new int[nbwords];

		for (int i = 0; i < nbwords; i++)
			WordPacker.readWord(words, i, bytes, i * 4, byteOrder);

		return words;
	}

	private static final byte[] wordsToBytes(int[] words, int bytesCount) {
		byte[] bytes = new byte[bytesCount];

		// Uses the same lane mapping as writeWord, but stops at bytesCount, so a last partial word
		// yields only its leading bytes.
		if (byteOrder == 0)
			for (int i = 0; i < bytesCount; i++)
				bytes[i] = (byte) (words[i / 4] >> ((3 - i % 4) * 8));

		else
			for (int i = 0; i < bytesCount; i++)
				bytes[i] = (byte) (words[i / 4] >> ((i % 4) * 8));

		return bytes;
	}

	private static final void initState(CipherState cipherState,
			CipherDirection direction, byte[] key, byte[] nonce) {
		cipherState.position = direction.value;

		// The first eight nonce bytes become the two counter words and key bytes 0..15 the block
		// key, so the nonce needs at least 8 bytes and the key at least 16.
		WordPacker.bytesToWordsAt(cipherState.workBuffer, nonce, 8, byteOrder);
		WordPacker.copyBytes(cipherState.blockKey, key, 16);

		// Fills 8 rows of 16 bytes. A row's first half is key[0..7] rotated by the row number and
		// its second half key[8..15] rotated the same way, each added mod 256 to the matching
		// permutation entry; for example, row 1, column 0 uses key[7].
		for (byte row = 0; row < 8; row = (byte) (row + 1)) {
			for (byte col = 0; col < 8; col = (byte) (col + 1)) {
				cipherState.tempBuffer.data[row * 16 + col] = (byte) (key[(col - row)
						& 7] + permutation[row * 16 + col]);
			}

			for (byte col = 0; col < 8; col = (byte) (col + 1)) {
				cipherState.tempBuffer.data[row * 16 + col + 8] = (byte) (key[8 + ((col - row) & 7)] + permutation[row * 16
						+ col + 8]);
			}
		}
	}

	private static final int processChunk(CipherState state, int[] input,
			int length, int[] output, int[] bytesProcessed) {
		// Returns 0 and leaves bytesProcessed untouched on a null argument or negative length.
		if (state == null || input == null || output == null || length < 0)
			return 0;

		int totalProcessed = 0;
		int i = 0;
		int j = 0;

		// Each pass encrypts the counter into output[i] and output[i+1], XORs in input[j] and
		// input[j+1], then steps the counter at byte 7 with carry toward byte 0.
		cipherLoop: {
			do {
				if (totalProcessed >= length)
					break cipherLoop;

				processWords(state.tempBuffer.data, state.blockKey, state.workBuffer, 0, output, i);

				xorWordPairs(output, i, input, j, output, i);
				propagateCarry(state.workBuffer, 0, 1, 7);

				totalProcessed += 8;
				j += 2;
				i += 2;
			} while (true);
		}
		// totalProcessed is length rounded up to a multiple of eight, so remaining is zero or
		// minus the pad count; length 13 gives 16 and remaining -3.
		bytesProcessed[0] = totalProcessed;
		state.remaining = length - bytesProcessed[0];

		return 1;
	}

	private static final int flushPadding(CipherState state, int[] output,
			int offset, int[] paddingCount) {
		// For remaining -3 and offset 16, this clears byte indexes 13, 14 and 15 and reports 3
		// padding bytes.
		int i = -state.remaining;
		int padCount = i;
		while (i > 0) {
			WordPacker.setByte(output, offset - i, (byte) 0, byteOrder);
			i -= 1;
		}
		paddingCount[0] = padCount;

		return 1;
	}

	// Counter-mode transform of data[offset .. offset + dataLength) with the given key and nonce.
	final static byte[] cipherBytes(byte[] key, byte[] nonce, byte[] data,
			int offset, int dataLength) {
		// Single-element arrays act as out-parameters for processChunk and flushPadding.
		int[] bytesProcessed = new int[1];
		int[] paddingCount = new int[1];

		CipherState cipherState = new CipherState();
		// Pads to the next multiple of eight, or by 0 if already aligned; 13 bytes give a 16-byte
		// buffer whose last 3 bytes stay zero.
		int paddingLength = (8 - dataLength % 8) % 8;
		byte buffer[] = new byte[paddingLength + dataLength];

		System.arraycopy(data, offset, buffer, 0, dataLength);
		byte result[] = new byte[dataLength];
		initState(cipherState, CipherDirection.ENCRYPT, key, nonce);
		int integerBuffer[] = new int[buffer.length / 8 * 2];
		processChunk(cipherState, bytesToWords(buffer, dataLength), dataLength, integerBuffer, bytesProcessed);
		flushPadding(cipherState, integerBuffer, bytesProcessed[0], paddingCount);
		// bytesProcessed minus paddingCount always equals dataLength, so exactly the input length
		// comes back; empty input yields an empty result.
		WordPacker.copyBytes(result, wordsToBytes(integerBuffer, bytesProcessed[0] - paddingCount[0]),
				bytesProcessed[0] - paddingCount[0]);

		return result;
	}

	/**
	 * Holds the round keys that initState fills and encryptBlock reads four bytes per round.
	 */
	static final class ScratchBuffer {
		byte data[] = new byte[128];

		final void clear() {
			for (int i = 0; i < data.length; i++)
				data[i] = 0;
		}
	}

	/**
	 * workBuffer is the counter, blockKey supplies the whitening bytes and tempBuffer the round
	 * keys. processChunk sets remaining and flushPadding reads it.
	 */
	static final class CipherState {
		int remaining;
		int position;
		int[] workBuffer = new int[2];
		int[] savedWords = new int[2];
		int[] tempWords = new int[2];
		byte[] blockKey = new byte[16];
		ScratchBuffer tempBuffer = new ScratchBuffer();

		CipherState() {
			position = 0;
			workBuffer[1] = 0;
			workBuffer[0] = 0;
			tempBuffer.clear();
			blockKey[7] = 0;
			blockKey[6] = 0;
			blockKey[5] = 0;
			blockKey[4] = 0;
			blockKey[3] = 0;
			blockKey[2] = 0;
			blockKey[1] = 0;
			blockKey[0] = 0;
			blockKey[15] = 0;
			blockKey[14] = 0;
			blockKey[13] = 0;
			blockKey[12] = 0;
			blockKey[11] = 0;
			blockKey[10] = 0;
			blockKey[9] = 0;
			blockKey[8] = 0;
			savedWords[1] = 0;
			savedWords[0] = 0;
			remaining = 0;
			tempWords[1] = 0;
			tempWords[0] = 0;
		}
	}

	/**
	 * ENCRYPT carries 1 and DECRYPT 0; initState stores the value in CipherState.position.
	 */
	static final class CipherDirection {
		int value;

		CipherDirection(int value) {
			this.value = value;
		}

		static final CipherDirection ENCRYPT = new CipherDirection(1);
		static final CipherDirection DECRYPT = new CipherDirection(0);
	}
}
