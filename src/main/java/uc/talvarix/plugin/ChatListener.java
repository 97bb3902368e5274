/*
 * Callbacks the chat view calls, such as onSend for an escaped copy of each sent message and
 * setErrorMenu to show or hide its menu.
 */
package uc.talvarix.plugin;

import android.widget.RelativeLayout;

public interface ChatListener {

	public boolean onSend(ChatMessage chatMessage);
	public void onMoving(boolean moving);
	public void onDelete();
	public RelativeLayout setErrorMenu(boolean show);
	public void deleteSelected(boolean selected);
	public void onChatOpen(boolean isChatOpen);
}
