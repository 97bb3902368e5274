/*
 * Holds one chat message as ten string fields, which are read from and written to JSON under the
 * same ten key names, so the output of toJSONObject can be read back by the JSON constructor. The
 * view sets description and state to the class constants, and the adapter compares against them to
 * pick a layout and status icon. The copy constructor and unescapeMessage are a pair: the copy
 * escapes the body before it goes to the listener, and unescapeMessage turns it back into the text
 * the user typed.
 */
package uc.talvarix.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
	private String description;
	private String user_id;
	private String secure_key;
	private String chat_alias;
	private String session_id;
	private String script_pos;
	private String info;
	private String body;
	private String timestamp;
	private String state;

	/**
	 * The adapter uses the sent layout only for an exact "sent" match, so any other description,
	 * including an empty one, is drawn as a received message.
	 */
	public final static String DESCRIPTION_SENT = "sent";
	public final static String DESCRIPTION_RECEIVE = "receive";
	/**
	 * States of a sent message. STATE_ERROR shows the error icon. STATE_PENDING waits until
	 * updateItem confirms it. STATE_DELIVERED and STATE_READ pick read-state drawables, and
	 * setReadAllMessages moves 1 to 2.
	 */
	public final static String STATE_ERROR = "-1";
	public final static String STATE_PENDING = "0";
	public final static String STATE_DELIVERED = "1";
	public final static String STATE_READ = "2";

	/**
	 * Every field starts as an empty string rather than null, so the equals calls in the adapter
	 * and view can run on a message built from scratch.
	 */
	public ChatMessage() {
		description = "";
		user_id = "";
		secure_key = "";
		chat_alias = "";
		session_id = "";
		script_pos = "";
		info = "";
		body = "";
		timestamp = "";
		state = "";
	}

	/**
	 * A missing key gives an empty string. If getString throws partway through, the fields
	 * assigned before the failing key keep their values and the later ones stay null.
	 */
	public ChatMessage(JSONObject jsonObj) {
		try {
			description = (jsonObj.has("description")) ? jsonObj.getString("description") : "";
			user_id = (jsonObj.has("user_id")) ? jsonObj.getString("user_id") : "";
			secure_key = (jsonObj.has("secure_key")) ? jsonObj.getString("secure_key") : "";
			chat_alias = (jsonObj.has("chat_alias")) ? jsonObj.getString("chat_alias") : "";
			session_id = (jsonObj.has("session_id")) ? jsonObj.getString("session_id") : "";
			script_pos = (jsonObj.has("script_pos")) ? jsonObj.getString("script_pos") : "";
			info = (jsonObj.has("info")) ? jsonObj.getString("info") : "";
			body = (jsonObj.has("body")) ? jsonObj.getString("body") : "";
			timestamp = (jsonObj.has("timestamp")) ? jsonObj.getString("timestamp") : "";
			state = (jsonObj.has("state")) ? jsonObj.getString("state") : "";

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copy handed to onSend. Only the body is escaped, to numeric entities, so say "hi" becomes
	 * say &#34;hi&#34;. The replacements produce no quote, apostrophe or backslash, so their order
	 * does not matter.
	 */
	public ChatMessage(ChatMessage chatM) {
			description = chatM.getDescription();
			user_id = chatM.getUser_id();
			secure_key = chatM.getSecure_key();
			chat_alias = chatM.getChat_alias();
			session_id = chatM.getSession_id();
			script_pos = chatM.getScript_pos();
			info = chatM.getInfo();
			body = chatM.getBody().replace("\"", "&#34;").replace("'", "&#39;").replace("\\", "&#92;");
			timestamp = chatM.getTimestamp();
			state = chatM.getState();
	}
	
	/**
	 * Reverses the copy constructor's escaping in place, so &#39; becomes an apostrophe again.
	 */
	public void unescapeMessage() {
			body = body.replace("&#34;", "\"").replace("&#39;", "'").replace("&#92;", "\\");
	}
	
	

	/**
	 * Writes the same ten keys that the JSON constructor reads, with the body as it stands, so an
	 * escaped copy is written in escaped form.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("description", description);
			jsonObj.put("user_id", user_id);
			jsonObj.put("secure_key", secure_key);
			jsonObj.put("chat_alias", chat_alias);
			jsonObj.put("session_id", session_id);
			jsonObj.put("script_pos", script_pos);
			jsonObj.put("info", info);
			jsonObj.put("body", body);
			jsonObj.put("timestamp", timestamp);
			jsonObj.put("state", state);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getSecure_key() {
		return secure_key;
	}

	public void setSecure_key(String secure_key) {
		this.secure_key = secure_key;
	}

	public String getChat_alias() {
		return chat_alias;
	}

	public void setChat_alias(String chat_alias) {
		this.chat_alias = chat_alias;
	}

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public String getScript_pos() {
		return script_pos;
	}

	public void setScript_pos(String script_pos) {
		this.script_pos = script_pos;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getBody() {
		return body;
	}

	/**
	 * The body is also the matching key. pushMessage ignores an empty body, and updateItem pairs a
	 * confirmation with a pending message by equal body text.
	 */
	public void setBody(String body) {
		this.body = body;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getState() {
		return state;
	}

	/**
	 * Callers pass one of the STATE_ constants, because getView and updateItem compare against
	 * them with equals.
	 */
	public void setState(String state) {
		this.state = state;
	}
}
