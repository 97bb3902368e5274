package eu.fennonex.secure.encryptor.exception;

/**
 * Raised when an encryption, decryption or key operation of the library fails.
 */
public class EncryptException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptException(String message) {
		super(message);
	}

	public EncryptException(Throwable cause) {
		super(cause);
	}

	public EncryptException(String message, Throwable cause) {
		super(message, cause);
	}
}
