/*
 * A chat panel that first shows a waiting layout with a leave button, then, after
 * transitionToChat, replaces it with the full chat layout. Text typed in that layout becomes a
 * pending sent message, which pushMessage adds to the adapter and hands to the listener as an
 * escaped copy. Received messages mark earlier sent ones as read and update the icon's badge when
 * the chat is collapsed. setListener and setIconChatView must be called before the user can press
 * a button or a message arrives, because the click handlers and pushMessage use both without
 * checks.
 */
package uc.talvarix.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class ConversationChatView extends RelativeLayout {
	private ChatListener listener;
	private Context context;
	private Button sendButton;
	private EditText messageText;
	private ListView conversationList;
	private ConversationAdapter conversationAdapter;

	private Button chatCollapse;
	private IconChatView iconChatView;
	private Button exitButton;
	/**
	 * Set by openErrorMenu before it hides the keyboard, so that Cancel can bring the keyboard
	 * back.
	 */
	private boolean keyboardStatus;

	public ConversationChatView(Context context) {
		super(context);
		this.context = context;
		initWaitingView();
	}

	private void initWaitingView() {
		// In the waiting layout the leave button has the id delete_message. initChatLayout later
		// points exitButton at exit_button.
		View view = inflate(context, getAppResource("chat_waiting_layout", "layout"), null);
		exitButton = view.findViewById(getAppResource("delete_message", "id"));
		addView(view);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the positive answer calls listener.onDelete, and the negative one just
				// closes the dialog.
				new AlertDialog.Builder(context)
						.setTitle("")
						.setMessage("Stai per abbandonare questa chat. Sei sicuro di voler procedere?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								listener.onDelete();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		});
	}

	public void setListener(ChatListener listener) {
		this.listener = listener;
	}

	/**
	 * Must come before pushMessage, addUserMessageOnChatView, showKeyboard and hideSendButton,
	 * because initChatLayout creates messageText, the list and the adapter that they use.
	 */
	public void transitionToChat(String chatTitle) {
		initChatLayout(chatTitle);
		messageText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					sendMessage(messageText.getText().toString());
					// Consuming the key stops a newline from being inserted. An empty field still
					// reaches sendMessage, but pushMessage ignores an empty body.
					return true;
				}
				return false;
			}
		});
		
		TextWatcher textWatcher = new TextWatcher() {
			// The allowed characters come from a string resource that is read once, when the
			// watcher is created.
			String whiteList = getResources().getString(getAppResource("filterString", "string"));
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String message = s.toString();
				for (int i=0; i<message.length(); i++) {
					if (!whiteList.contains(String.valueOf(message.charAt(i)))) {
						Toast.makeText(context, getResources().getString(getAppResource("notSupportedChar", "string")),
								Toast.LENGTH_SHORT).show();
						// Removes every copy of the rejected character and moves the cursor to the
						// end. For example, if "$" is not allowed, "a$b$" becomes "ab". setText
						// calls this watcher again with the new text.
						messageText.setText(s.toString().replace(String.valueOf(message.charAt(i)), ""));
						messageText.setSelection(messageText.getText().length());
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		messageText.addTextChangedListener(textWatcher);
		
		conversationList.setOnTouchListener(new View.OnTouchListener() {

			final int MAX_CLICK_DURATION = 100;
			private long startClickTime;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					startClickTime = Calendar.getInstance().getTimeInMillis();
					break;
				}
				case MotionEvent.ACTION_UP: {
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					// Only a touch shorter than 100 ms closes the keyboard. Returning false still
					// lets the list handle the touch and scroll.
					if (clickDuration < MAX_CLICK_DURATION) {
						closeKeyboard();
					}
				}
				}
				return false;
			}
		});

		// exitButton now refers to the chat layout's button, so the confirm dialog is attached
		// again here.
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(context)
						.setTitle("Attenzione")
						.setMessage("Stai per abbandonare questa chat. Sei sicuro di voler procedere?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								listener.onDelete();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

			}
		});
	}

	/**
	 * Buttons are looked up by id in the layout that the listener returns, so that layout must
	 * contain delete_message, button2 and button3.
	 */
	public void openErrorMenu(final int position) {
		keyboardStatus=isThereKeyboard();
		closeKeyboard();
		RelativeLayout errorMenu = listener.setErrorMenu(true);
		Button deleteButton = errorMenu.findViewById(getAppResource("delete_message", "id"));
		Button resendButton = errorMenu.findViewById(getAppResource("button2", "id"));
		Button cancelButton = errorMenu.findViewById(getAppResource("button3", "id"));
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				conversationAdapter.removeItem(position);
				listener.setErrorMenu(false);
			}
		});
		resendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is read before the removal, because afterwards position points at a
				// different row or lies beyond the end of the list.
				ChatMessage message = conversationAdapter.getItem(position);
				conversationAdapter.removeItem(position);
				// The adapter holds the unescaped body, so the resent text matches what was typed,
				// and it is added at the end as a new pending message.
				sendMessage(message.getBody());
				listener.setErrorMenu(false);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setErrorMenu(false);
				if (keyboardStatus) {
					showKeyboard();
				}
			}
		});
	}

	private void initChatLayout(String chatTitle) {
		View mainView = inflate(context, getAppResource("chat_layout", "layout"), null);
		sendButton = new Button(context);
		exitButton = mainView.findViewById(getAppResource("exit_button", "id"));
		chatCollapse = mainView.findViewById(getAppResource("chat_collapse", "id"));
		messageText = mainView.findViewById(getAppResource("messageText", "id"));
		TextView title = mainView.findViewById(getAppResource("title", "id"));
		title.setText(chatTitle);
		conversationAdapter = new ConversationAdapter(context, 0, this);
		conversationList = mainView.findViewById(getAppResource("conversation", "id"));
		conversationList.setAdapter(conversationAdapter);
		// Keeps the list scrolled to the newest row whenever one is added.
		conversationList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// Drops the waiting layout so that only the chat layout stays in this view.
		removeAllViews();
		addView(mainView);
		showKeyboard();
		chatCollapse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Needs iconChatView from setIconChatView, because it is used here without a
				// check.
				iconChatView.setChatOpen(false);
			}
		});
	}

	public void pushMessage(ChatMessage message) {
		if (message.getBody().equals(""))
			return;
		conversationAdapter.add(message);
		if (message.getDescription().equals(ChatMessage.DESCRIPTION_SENT)) {
			// The adapter keeps the original message, and only the copy that the listener receives
			// has an escaped body.
			this.listener.onSend(new ChatMessage(message));
		} else {
			// An incoming message is taken as a sign that the agent has seen earlier messages, so
			// delivered sent messages become read.
			conversationAdapter.setReadAllMessages();
			if (!iconChatView.isChatOpen()) {
				iconChatView.updateBadge();
			}
		}
	}
	
	public void addUserMessageOnChatView(ChatMessage message) {
		// The message must carry the same body as the pending row and its new state, because
		// updateItem matches on body.
		conversationAdapter.updateItem(message);
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(messageText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void closeKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
		} catch (NullPointerException e) {
			// messageText stays null until transitionToChat, so calling this earlier only logs.
			Log.i("INFO", "The EditText 'messageText' still not exists");
		}

	}

	private boolean isThereKeyboard() {
		final View chatLayout = findViewById(getAppResource("RelativeLayout1", "id"));
		int heightDiff = chatLayout.getRootView().getHeight() - chatLayout.getHeight();
		// Counts the keyboard as open when the root view is more than 400 pixels taller than the
		// chat layout. For example, 1920 − 1100 = 820 gives true.
		return heightDiff > 400;
	}

	public IconChatView getIconChatView() {
		return iconChatView;
	}

	public void setIconChatView(IconChatView iconChatView) {
		this.iconChatView = iconChatView;
	}

	private void sendMessage(String body) {
		ChatMessage message = new ChatMessage();
		message.setBody(body);
		message.setDescription(ChatMessage.DESCRIPTION_SENT);
		message.setState(ChatMessage.STATE_PENDING);
		Calendar now = Calendar.getInstance();
		// Uses a 24-hour clock padded to two digits, so 9:05 in the morning becomes "09:05".
		message.setTimestamp(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
		messageText.setText("");
		pushMessage(message);
	}

	public void hideSendButton() {
		sendButton.setEnabled(false);
		sendButton.setAlpha(0.5f);
		// Disabling messageText blocks both typing and the Enter key path to sendMessage.
		messageText.setEnabled(false);
	}
	
	public int getAppResource(String name, String type) {
		Resources res = context.getResources();
		return res.getIdentifier(name, type, context.getPackageName());
	}
}
