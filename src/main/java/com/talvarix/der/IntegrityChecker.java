/*
 * Reads a zip archive entry by entry, fills a six-slot array with per-entry data, joins the
 * non-empty slots and passes that string with an expected hash to MurmurHash64.hashMatches.
 * Entries whose names match one pattern give text that DerParser extracts from their bytes.
 * Entries matching the other pattern give their CRC, compressed size and size, stored in a slot
 * chosen from the name. Any exception gives false and sets errorCode to "D01".
 */
package com.talvarix.der;

import android.annotation.SuppressLint;

import com.talvarix.device.zip.ZipArchiveReader;
import com.talvarix.device.zip.ZipEntryInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

@SuppressLint({"DefaultLocale", "UseValueOf"})
final public class IntegrityChecker {
	// Only the failure path writes this, and nothing here clears it, so once a call fails it stays
	// set. RootDetector appends it to its log.
	public static String errorCode = "";
	static String decArc = "18572450691A6946\ufffd34294B64\ufffd783E4021495737511242376A56";
	static String[] archiveFields = new String[6];
	public static boolean verifyArchive(final String archivePath, final String zipHash) {
		try {
			// Reset on each call so slots filled from an earlier archive don't enter this hash.
			archiveFields = new String[6];
			// Both patterns share the first piece and differ in the second or third piece, so the
			// split must give at least three parts.
			final String[] decPack = decArc.split("\ufffd");
			final String codeEntryPattern = SimpleStringDecoder.decode(decPack[0] + decPack[1]);
			final String signatureEntryPattern = SimpleStringDecoder.decode(decPack[0] + decPack[2]);
			final ZipArchiveReader archive = new ZipArchiveReader(archivePath);
			String val;
			for (final Enumeration<? extends ZipEntryInfo> en = archive
					.entries(); en.hasMoreElements();)
				{
				final ZipEntryInfo entry = en.nextElement();
				val = entry.getName();
				if (val.matches(signatureEntryPattern)) {

					final int size = (int) entry.getSize();

					final InputStream is = archive.getInputStream(entry);

					final ByteArrayOutputStream bos = new ByteArrayOutputStream(
							size);

					final byte[] buffer = new byte[4096];

					int count;
					while (-1 != (count = is.read(buffer)))
						{
						bos.write(buffer, 0, count);
						}
					final byte[] signatureBytes = bos
							.toByteArray();
					bos.close();
					is.close();
					archiveFields[0] = DerParser.extractText(signatureBytes, signatureBytes.length);
				} else if (val.matches(codeEntryPattern)) {
					// A digit gives its own value and '.' maps to slot 1. Any value outside 0 to 5
					// throws on the array store and ends in false.
					int index = Character.getNumericValue(val.charAt(7));
					if (val.charAt(7) == '.')
						index = 1;
					// The numbers are joined as decimal text, e.g. CRC 123, compressed 45 and size
					// 67 give "1234567".
					val = Long.toString(entry.getCrc())
							+ Long.toString(entry.getCompressedSize())
							+ Long.toString(entry.getSize());
					archiveFields[index] = val;
				}
			}
			archive.close();
			val = "";
			// Slots are joined in index order, so the result doesn't depend on the order of
			// entries in the archive.
			for (final String s : archiveFields) {
				if (s != null && s.length() != 0)
					val += s;
			}

			return MurmurHash64.hashMatches(val, zipHash);
		} catch (final Exception e) {
			errorCode = "D01";
			return false;
		}

	}
}
