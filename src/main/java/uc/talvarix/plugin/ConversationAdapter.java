/*
 * Feeds chat messages to a ListView, keeping them in its own list that add, getCount, getItem and
 * removeItem all use. getView inflates a sent or received row for each message and, for sent ones,
 * shows an error icon or a read-state drawable based on the message state. Tapping the error icon
 * reports the row position back to the owning ConversationChatView. updateItem and
 * setReadAllMessages change states in place and then redraw the list.
 */
package uc.talvarix.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public  class ConversationAdapter extends ArrayAdapter<ChatMessage> {
	private  Context context;
	/**
	 * This list is the one the adapter uses: getCount and getItem read only from it, and
	 * removeItem changes only this list.
	 */
	private  List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
	private ConversationChatView chat;
	
	/**
	 * Leaves context and chat unset, while getView and getAppResource need context and the
	 * error-icon click needs chat, so rows are drawn through the three-argument constructor.
	 */
	public ConversationAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	public  ConversationAdapter(Context context, int resource, ConversationChatView chat) {
		super(context, resource);
		this.chat=chat;
		this.context=context;
	}
	
	@Override
	public void add(ChatMessage object) {
		chatMessageList.add(object);
		super.add(object);
	}
	
	@Override
	public int getCount() {
		return this.chatMessageList.size();
	}
	
	@Override
	public ChatMessage getItem(int index) {
		return this.chatMessageList.get(index);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		ChatMessage message = getItem(position);
		LayoutInflater inflater  =  (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (message.getDescription().equals(ChatMessage.DESCRIPTION_SENT)) {
			row = inflater.inflate(getAppResource("user_message_layout", "layout"), parent, false);
		} else {
			row = inflater.inflate(getAppResource("agent_message_layout", "layout"), parent, false);
		}
		TextView singleMessage = row.findViewById(getAppResource("singleMessage", "id"));
		TextView timestamp = row.findViewById(getAppResource("timestamp", "id"));
		singleMessage.setText(message.getBody());
		timestamp.setText(message.getTimestamp());
		if (message.getDescription().equals(ChatMessage.DESCRIPTION_SENT)) {
			ImageView error_img = row.findViewById(getAppResource("error_image", "id"));
			ImageView read_img = row.findViewById(getAppResource("read_image", "id"));
			if (message.getState().equals(ChatMessage.STATE_ERROR)) {
				error_img.setVisibility(View.VISIBLE);
			} else if (message.getState().equals(ChatMessage.STATE_PENDING)) {
				read_img.setBackgroundResource(getAppResource("usermsg_state0", "drawable"));
			} else if (message.getState().equals(ChatMessage.STATE_DELIVERED)) {
				read_img.setBackgroundResource(getAppResource("usermsg_state1", "drawable"));
			} else if (message.getState().equals(ChatMessage.STATE_READ)) {
				read_img.setBackgroundResource(getAppResource("usermsg_state2", "drawable"));
			}
			// position is captured when the row is drawn, so the error menu acts on the row index
			// as it was at that time.
			error_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a visible icon reacts, and the icon is made visible only for
					// STATE_ERROR messages.
					if (v.isShown()) {
						chat.openErrorMenu(position);
					}
				}
			});
		}
		return row;
	}
 
	/**
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	
	public void removeItem(int position) {
		chatMessageList.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Confirms the oldest pending message whose body matches. For example, if two pending messages
	 * both say "ok", only the first one takes the new state and timestamp. If nothing matches,
	 * only a redraw happens.
	 */
	public void updateItem(ChatMessage message) {
		for (int i=0; i<this.getCount(); i++) {
			ChatMessage chatMessage = this.getItem(i);
			if (message.getBody().equals(chatMessage.getBody()) &&
					chatMessage.getState().equals(ChatMessage.STATE_PENDING)) {
				chatMessage.setState(message.getState());
				chatMessage.setTimestamp(message.getTimestamp());
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Walks from newest to oldest and turns delivered sent messages into read ones, stopping at
	 * the first sent message that is already read. For example, states 2,1,1 (oldest first) become
	 * 2,2,2, and the walk stops at index 0.
	 */
	public void setReadAllMessages() {
		for (int i=this.getCount()-1; i>=0; i--) {
			ChatMessage chatMessage = this.getItem(i);
			if (chatMessage.getDescription().equals(ChatMessage.DESCRIPTION_SENT) &&
					chatMessage.getState().equals(ChatMessage.STATE_DELIVERED)) {
				chatMessage.setState(ChatMessage.STATE_READ);
			} else if (chatMessage.getDescription().equals(ChatMessage.DESCRIPTION_SENT) &&
					chatMessage.getState().equals(ChatMessage.STATE_READ)) {
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Looks up resources by name in the app's package at runtime, and getIdentifier returns 0 when
	 * no match is found.
	 */
	public int getAppResource(String name, String type) {
		Resources res = context.getResources();
		return res.getIdentifier(name, type, context.getPackageName());
	}
}
