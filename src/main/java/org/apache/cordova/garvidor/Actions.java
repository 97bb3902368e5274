package org.apache.cordova.garvidor;

/**
 * Intent action names used for Garvidor events.
 */
public class Actions {
    /**
     * Called when a new message was received from the server.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "com.garvidor.app.demo.action.MESSAGE_RECEIVED";
	
	/**
	 * Called when a new message was received from the server.
	 */
	public static final String MB_ACTION_MESSAGE_RECEIVED = "com.talvarix.action.MESSAGE_RECEIVED";
	
	/**
	 * Called when a message was clicked.
	 */
	public static final String MB_ACTION_MESSAGE_CLICKED = "com.talvarix.action.MESSAGE_CLICKED";
	
	/**
	 * Called when the connection is lost.
	 */
	public static final String ACTION_DISCONNECTED = "com.garvidor.app.demo.action.DISCONNECTED";

	/**
	 * Called while connecting.
	 */
	public static final String ACTION_CONNECTING = "com.garvidor.app.demo.action.CONNECTING";

	/**
	 * Called when connection was successful.
	 */
	public static final String ACTION_CONNECTED = "com.garvidor.app.demo.action.CONNECTED";

	/**
	 * Called when authentication failed.
	 */
	public static final String ACTION_AUTHENTICATION_FAILED = "com.garvidor.app.demo.action.AUTHENTICATION_FAILED";

	/**
	 * Called on a multiple login.
	 */
	public static final String ACTION_MULTIPLE_LOGIN = "com.garvidor.app.demo.action.MULTIPLE_LOGIN";

	/**
	 * Called when an upgrade of Google Play is suggested.
	 */
	public static final String ACTION_UPGRADE_GOOGLE_PLAY = "com.garvidor.app.demo.action.SUGGEST_UPGRADE_GOOGLE_PLAY";
	
	/**
	 * Called when a message was sent to the server.
	 */
	public static final String ACTION_MESSAGE_SENT = "com.garvidor.app.demo.action.MESSAGE_SENT";

	/**
	 * Called when a sent message was confirmed.
	 */
	public static final String ACTION_MESSAGE_SENT_CONFIRMED = "com.garvidor.app.demo.action.MESSAGE_SENT_CONFIRMED";
	
	/**
	 * Called when a message was opened.
	 */
    public static final String ACTION_MESSAGE_OPENED = "com.garvidor.app.demo.action.MESSAGE_OPENED";

}
