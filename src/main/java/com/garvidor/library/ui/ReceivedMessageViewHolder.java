package com.garvidor.library.ui;

import android.view.View;

/**
 * A text row of a message the user received.
 */
public class ReceivedMessageViewHolder extends TextMessageViewHolder {
    public ReceivedMessageViewHolder(View itemView) {
        super(itemView);
    }
}
