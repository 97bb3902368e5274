/*
 * Overlays a native chat interface on the Cordova activity and drives it from JavaScript action
 * strings. execute() dispatches each action, and most view work is posted to the UI thread. "open"
 * builds the overlay, the chat icon and the conversation view, then wires one ChatListener into
 * both views so that their events add or remove views and send messages back to JavaScript. The
 * later actions use the views built by "open", so "open" has to run before them. The chatOpen flag
 * is shared by openChat(), close() and checkStatus().
 */
package uc.talvarix.plugin;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dynatrace.android.callback.Callback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class OpenChatPlugin extends CordovaPlugin {

	/**
	 * Set only by "setcallback". onSend and disconnect() send results on it with keepCallback, so
	 * one JavaScript callback receives many results.
	 */
	private CallbackContext callbackContext;
	/**
	 * Full-screen overlay that initChat() adds to the activity content. It holds the icon and chat
	 * view, plus the delete target and error menu while they are shown.
	 */
	private RelativeLayout viewGroup;
	private ConversationChatView chatView;
	private int width, height;
	private IconChatView iconChat;
	/**
	 * Set true at the end of openChat() and cleared by close(). checkStatus() reports it.
	 */
	private boolean chatOpen = false;
	private ChatListener listener;
	private RelativeLayout menuError;
	private RelativeLayout deleteChat;
	private Animation animation;



	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {

		if ("setcallback".equals(action)) {
			this.callbackContext = callbackContext;
			return true;
		}

		if ("open".equals(action)) {
			// Passes the context from the last "setcallback", not this call's own. This call's
			// context never receives a result.
			open(this.callbackContext);
			return true;
		}
		
		if ("setWaitMessage".equals(action)) {
			try {
				// Argument 0 is the wait text. A JSONException is only printed, and the action
				// still returns true.
				setWaitMessage(data.getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		if ("connect".equals(action)) {
			// If argument 0 is missing, the name stays empty and connect() still runs.
			String agentName = "";
			try {
				agentName = data.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			connect(agentName);
			return true;
		}

		if ("receive".equals(action)) {
			try {
				// Argument 0 is a JSON array encoded as a string, so it is read as text and then
				// parsed again. Elements are handled one by one in receive().
				receive(new JSONArray(data.getString(0)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}


		if("send".equals(action)){
			try {
				// As with "receive", argument 0 is a JSON object held as a string and parsed a
				// second time.
				send(new JSONObject(data.getString(0)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} 
		
		if ("disconnect".equals(action)){
			disconnectFromAgent();
			return true;
		}


		if ("close".equals(action)) {
			close();
			return true;
		}

		if ("checkStatus".equals(action)) {
			// Replies with [status, argument 0], for example ["1","x"] when the chat is open and
			// data is ["x"]. Without argument 0, getString throws and the reply is the bare status
			// string.
			JSONArray json = new JSONArray();
			try {
				json.put(checkStatus());
				json.put(data.getString(0));
				callbackContext.success(json);
			} catch (JSONException e) {
				callbackContext.success(checkStatus());
			}
			return true;
		}

		// Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
		return false;
	}



	private void open(final CallbackContext callbackContext) {
		// Everything runs on the UI thread. initChat() builds the views, the listener is assigned,
		// and then openChat() hands the listener to both views.
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				initChat();
				listener  = new ChatListener() {

					@Override
					public void onChatOpen(boolean openChat) {

						// true attaches the chat view, clears the icon badge and tints the overlay
						// with the "color19" resource. false hides the keyboard, detaches the chat
						// view, and makes the overlay non-clickable and transparent.
						if(openChat){
							viewGroup.setClickable(true);
							viewGroup.addView(chatView);
							iconChat.resetBadge();
							viewGroup.setBackgroundColor(cordova.getActivity().getResources().getColor(getAppResource("color19", "color")));
						}else{
							chatView.closeKeyboard();
							viewGroup.removeView(chatView);
							viewGroup.setClickable(false);
							viewGroup.setBackgroundColor(Color.TRANSPARENT);
						}
					}

					@Override
					public void onMoving(boolean moveIcon) {


						// While the icon is being moved, the delete target is added full-size,
						// aligned right, and starts the slide-up animation. When the move ends it
						// is removed, and a NullPointerException from that removal is only logged.
						if(moveIcon){
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);  
							param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							viewGroup.addView(deleteChat, param);
							deleteChat.startAnimation(animation);
						}else{
							try{
								viewGroup.removeView(deleteChat);
							}catch(NullPointerException e){
								Log.i("INFO","LOG: View delete chat does not exist");
							}
						}

					}

					@Override
					public void onDelete() {
						// Sends an empty OK result that keeps the callback, then tears down the
						// overlay through close().
						disconnect();
						close();
					}

					@Override
					public boolean onSend(ChatMessage message) {

						Log.i("SEND", "SENDING MESSAGE "+ message.toJSONObject().toString());
						// The message is serialized twice, once for the log and once as the
						// payload. Keeping the callback lets every sent message reuse the same
						// context.
						PluginResult result = new PluginResult(PluginResult.Status.OK, message.toJSONObject().toString());
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
						return true;
					}

					@Override
					public RelativeLayout setErrorMenu(boolean showOrHide) {

						// Adds or removes the full-size error menu. It returns the menu in both
						// cases so the caller can work with it.
						if(showOrHide){
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);  
							viewGroup.addView(menuError, param);
						}else{
							viewGroup.removeView(menuError);
						}

						return menuError;

					}

					@Override
					public void deleteSelected(boolean selected) {

						// Selected shows the "chat_close_icon_selected" drawable at half alpha.
						// Unselected restores "chat_close_icon" at full alpha.
						ImageView deleteImage = deleteChat.findViewById(getAppResource("deleteImage","id"));
						if(selected){
							deleteImage.setBackgroundResource(getAppResource("chat_close_icon_selected", "drawable"));
							deleteImage.setAlpha(0.5f);
						}else{
							deleteImage.setBackgroundResource(getAppResource("chat_close_icon", "drawable"));
							deleteImage.setAlpha(1f);
						}

					}
				};
				openChat();
			}
		});
	}

	private void setWaitMessage(final String message) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The wait text view is looked up inside chatView, so it needs chatView from
				// "open".
				TextView textView = chatView
						.findViewById(getAppResource("textView1", "id"));
				textView.setText(message);
			}
		});
	}
	

	private void connect(final String agentName) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Switches the chat view to the conversation with the given agent on the UI
				// thread.
				chatView.transitionToChat(agentName);
			}
		});
		
		// Runs on the calling thread, not the UI thread. Afterwards a tap on the overlay
		// background calls iconChat.setChatOpen(false), and the Callback enter and exit calls
		// bracket that handler body.
		viewGroup.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				iconChat.setChatOpen(false);
				Callback.onClick_EXIT();
			}
		});

	}

	
	
	private void receive(final JSONArray messages) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {	
				// Each element becomes a ChatMessage that is unescaped and pushed. An element that
				// fails to parse is printed and skipped, and the rest are still pushed.
				for(int i=0;i<messages.length();i++){
					try {
						ChatMessage msg = new ChatMessage(messages.getJSONObject(i));
						msg.unescapeMessage();
						chatView.pushMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}
	
	

	private void send(final JSONObject jsonMessage) {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Shows the user's own message in the chat view. No plugin result is sent from
				// here.
				ChatMessage message = new ChatMessage(jsonMessage);
				message.unescapeMessage();
				chatView.addUserMessageOnChatView(message);

			}
		});

	}

	
	private void disconnectFromAgent() {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Only hides the send button. The chat stays open and chatOpen is unchanged.
				chatView.hideSendButton();
			}
		});

	}


	private void disconnect(){
		// OK with no payload, keeping the callback so later messages can still use it.
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}


	private void close() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing unless the chat is open, so a repeated close has no effect.
				// Otherwise it removes every child, detaches the overlay from its parent and
				// resets the background. A null parent raises a NullPointerException, which is
				// logged.
				if (chatOpen) {
					chatOpen = false;
					chatView.closeKeyboard();
					viewGroup.removeAllViews();
					ViewGroup parent = (ViewGroup) viewGroup.getParent();
					try {
						parent.removeView(viewGroup);
					}catch(NullPointerException e){
						Log.i("","ViewGroup is null, already removed");
						e.printStackTrace();
					}
					viewGroup.setBackgroundColor(Color.TRANSPARENT);



				}
			}
		});

	}
	
	private String checkStatus() {
		// Reads chatOpen on the calling thread and maps true to "1" and false to "0".
		if (chatOpen) {
			return "1";
		} else {
			return "0";
		}
	}

	private void getScreenInfo() {
		// Root view size, which is passed to the IconChatView constructor.
		this.height = viewGroup.getRootView().getHeight();
		this.width = viewGroup.getRootView().getWidth();
	}

	private void initChat() {
		// Each call creates a fresh overlay. It is added to the content view before
		// getScreenInfo(), because that method reads the overlay's root view. iconChat needs the
		// size, and chatView needs iconChat.
		viewGroup = new RelativeLayout(cordova.getActivity());
		LayoutInflater inflater = cordova.getActivity().getLayoutInflater();

		deleteChat = (RelativeLayout) inflater.inflate(getAppResource("delete_chat_icon", "layout"), null);

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		cordova.getActivity().addContentView(viewGroup, params);
		getScreenInfo();

		this.iconChat = new IconChatView(cordova.getActivity(), width, height);

		menuError = (RelativeLayout) inflater.inflate(getAppResource("chat_send_error_layout", "layout"), null);


		chatView = new ConversationChatView(cordova.getActivity());
		chatView.setIconChatView(iconChat);

		animation	 = AnimationUtils.loadAnimation(cordova.getActivity(), getAppResource("slideup", "anim"));
	}

	private void openChat() {
		chatView.setListener(listener);
		iconChat.setListener(listener);
		viewGroup.setBackgroundColor(cordova.getActivity().getResources().getColor(getAppResource("color19", "color")));
		viewGroup.addView(iconChat);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the chat view below the sibling whose id equals the hash of "chatIcon", at the
		// right edge.
		params.addRule(RelativeLayout.BELOW, "chatIcon".hashCode());
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		viewGroup.addView(chatView, params);

		chatOpen = true;

	}

	/**
	 * Resolves a resource id by name and type in the host app's package at run time.
	 * Resources.getIdentifier returns 0 when no match exists.
	 */
	public int getAppResource(String name, String type) {

		String packageName = cordova.getActivity().getPackageName();
		Resources resources = cordova.getActivity().getResources();
		return resources.getIdentifier(name, type, packageName);

	}

}
