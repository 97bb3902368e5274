/*
 * Keeps each setting as an encrypted private file named after its StorageKey. writeSetting encodes
 * the string with CHARSET_NAME, encrypts it with PayloadCrypto under a fixed decoded IV and a key
 * from deriveKey, and passes the bytes to writeFile; readSetting reverses those steps. The key is
 * the first 16 bytes of PayloadCrypto.sha1Bytes applied to the Android ID, so stored data depends
 * on that device value.
 */
package com.talvarix.fingerprint3;

import android.content.ContextWrapper;
import android.provider.Settings;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.crypto.PayloadCrypto;

import eu.fennonex.secure.encryptor.exception.EncryptException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SecureStorage {
	private ContextWrapper context;
	private static final String CHARSET_NAME = SimpleStringDecoder.decode("653C0B547F");

	public SecureStorage(ContextWrapper context) {
		this.context = context;
	}
	
	/**
	 * A non-null, non-empty stored value counts as active; isMobileBankingActive applies the same
	 * rule.
	 */
	public static boolean hasMobileBankingActiveFor(ContextWrapper context) {
		SecureStorage self = new SecureStorage(context);
		String settings = self.readSetting(StorageKey.MOBILE_BANKING_ACTIVE);
		return settings!=null && !settings.equalsIgnoreCase("");		
	}

	/**
	 * A missing file makes openFileInput throw FileNotFoundException, an IOException. That case,
	 * an empty file and any decryption failure all yield null, which callers treat like an empty
	 * string.
	 */
	public String readSetting(StorageKey key) {
		try {
			byte[] encdata = readFile(key.getValue());

			if(encdata != null && encdata.length > 0) {
				byte[] iv = SimpleStringDecoder.decode("585B0718777C7050631C5F21505B7044").getBytes(CHARSET_NAME);
				byte[] cryptoKey = deriveKey();
				byte[] bytes = new PayloadCrypto().decryptBytes(encdata, cryptoKey, iv);
				return new String(bytes, CHARSET_NAME);
			}
		} catch (IOException | EncryptException e) {
		}

		return null;
	}

	/**
	 * Failures are reported only through the false return and are never thrown.
	 */
	public boolean writeSetting(StorageKey key, String data) {
		try {
			byte[] bytes = data.getBytes(CHARSET_NAME);
			byte[] iv = SimpleStringDecoder.decode("585B0718777C7050631C5F21505B7044").getBytes(CHARSET_NAME);
			byte[] cryptoKey = deriveKey();
			writeFile(new PayloadCrypto().encryptBytes(bytes, cryptoKey, iv), key.getValue());
			return true;
		} catch (IOException | EncryptException e) {
		}

		return false;
	}

	public byte[] getDeviceKey() {
		String mykey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new PayloadCrypto().sha1Bytes(mykey);
	}

	/**
	 * If computing or copying the device digest throws, for instance when it has fewer than 16
	 * bytes, a decoded constant key is used instead. The second fallback encodes with the platform
	 * default charset.
	 */
	private byte[] deriveKey() {
		byte[] key = new byte[16];
		try {
			System.arraycopy(getDeviceKey(), 0, key, 0, key.length);
		} catch (Exception e) {
			try {
				key  = SimpleStringDecoder.decode("110D2110255F584B617F067704027414").getBytes(CHARSET_NAME);
			}  catch (Exception e2) {
				key = SimpleStringDecoder.decode("14587C487005065973017C027C7F0111").getBytes();
			}
		}
		return key;
	}

	void writeFile(byte[] content, String file) throws IOException {
		OutputStream fout = context.openFileOutput(file + SimpleStringDecoder.decode("1E18231E"), ContextWrapper.MODE_PRIVATE);
		fout.write(content);
		fout.close();
	}

	/**
	 * Reads one byte at a time until read returns -1; an empty file gives a zero-length array,
	 * which readSetting treats as unset.
	 */
	byte[] readFile(String file) throws IOException {
		int b;
		ByteArrayOutputStream outb = new ByteArrayOutputStream();
		FileInputStream fin = context.openFileInput(file + SimpleStringDecoder.decode("1E18231E"));

		b = fin.read();
		while (b!=-1) {
			outb.write((byte)b);
			b = fin.read();
		}

		byte[] outbytes = outb.toByteArray();
		try { fin.close(); } catch (Exception ex) { }
		try { outb.close(); } catch (Exception ex) { }

		return outbytes;
	}

	public boolean isMobileBankingActive() {
		SecureStorage self = new SecureStorage(context);
		String settings = self.readSetting(StorageKey.MOBILE_BANKING_ACTIVE);
		return settings!=null && !settings.equalsIgnoreCase("");		
	}

}
