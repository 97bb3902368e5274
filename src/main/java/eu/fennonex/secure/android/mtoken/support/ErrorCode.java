package eu.fennonex.secure.android.mtoken.support;

/**
 * Error descriptor.
 * WARNx: warning
 * ERROx: error
 *
 */
public enum ErrorCode
{
	WARN0001,
	ERRO0001,
	ERRO9999, // otp code not generated
	WARN0002,
	WARN0003
}
