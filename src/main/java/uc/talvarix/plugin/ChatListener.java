package uc.talvarix.plugin;

import android.widget.RelativeLayout;

/**
 * Callbacks to the host; setErrorMenu(true) must return the error menu layout.
 */
public interface ChatListener {

	public boolean onSend(ChatMessage chatMessage);
	public void onMoving(boolean isOpen);
	public void onDelete();
	public RelativeLayout setErrorMenu(boolean isOpen);
	public void deleteSelected(boolean isOpen);
	public void onChatOpen(boolean isChatOpen);
}
