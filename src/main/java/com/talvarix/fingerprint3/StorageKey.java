/*
 * Names each encrypted setting that SecureStorage keeps. The decoded value forms the base of the
 * private file name, and SecureStorage appends a fixed decoded suffix to it when opening the file
 * for reading or writing.
 */
package com.talvarix.fingerprint3;

import com.talvarix.der.SimpleStringDecoder;

public enum StorageKey {
	ACTIVATION_CODE(SimpleStringDecoder.decode("510B393A285450")),  
	ACTIVATION_CODE_R(SimpleStringDecoder.decode("510B392B045F510D")),
	ACTIVATION_SHA(SimpleStringDecoder.decode("43002C182444")),
	ADESION_CODE_C(SimpleStringDecoder.decode("530729382355462B")),
	CHALLENGES(SimpleStringDecoder.decode("53002C152B555B0F353F")),
	CHECKSUM(SimpleStringDecoder.decode("5300281A2C434005")),
	COUNTER(SimpleStringDecoder.decode("53073817335547")),
	MOBILE_BANKING_ACTIVE(SimpleStringDecoder.decode("5D072F102B5577093E275A2E52722744075131")),
	FINGERPRINT_SETTINGS(SimpleStringDecoder.decode("430D2E0C35557109242D")),
	SEED(SimpleStringDecoder.decode("430D201C")),
	USER_INFO(SimpleStringDecoder.decode("451B280B0E5E5307")),
	TOKENS(SimpleStringDecoder.decode("51")),
	SDS_OPE(SimpleStringDecoder.decode("430C3E363755")),
	TRX(SimpleStringDecoder.decode("441A35")),
	ATP(SimpleStringDecoder.decode("511C391C2A40411B")),
	NEW_FP(SimpleStringDecoder.decode("561820")),

	/**
	 * The lone semicolon closes the constant list, so a new constant can be added above it with a
	 * trailing comma and no other edit.
	 */
	;

	private String value;

	StorageKey(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
