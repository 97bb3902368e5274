/*
 * Carries a generated token, null when generation failed, plus a message that is empty, a
 * timestamp or an error code.
 */
package eu.fennonex.secure.android.mtoken.support;

/**
 * Token bean.
 *
 */
public class Token
{
	private String token;
	private String messageToken;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMessageToken() {
		return messageToken;
	}

	public void setMessageToken(String messageToken) {
		this.messageToken = messageToken;
	}
}
