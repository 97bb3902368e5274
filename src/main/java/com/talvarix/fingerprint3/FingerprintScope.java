/*
 * Lists the three scope values that FingerprintUtils.setScope stores under SCOPE_KEY, each decoded
 * once at class load.
 */
package com.talvarix.fingerprint3;

import com.talvarix.der.SimpleStringDecoder;

enum FingerprintScope {
	BOTH(SimpleStringDecoder.decode("64")),
	DISPOSITIVES(SimpleStringDecoder.decode("63")),
	LOGIN(SimpleStringDecoder.decode("7C"));

	private String value;

	FingerprintScope(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
