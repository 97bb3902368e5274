package com.garvidor.library.ui;

import android.view.View;

/**
 * A text row of a message the user sent.
 */
public class SentMessageViewHolder extends TextMessageViewHolder {
    public SentMessageViewHolder(View itemView) {
        super(itemView);
    }
}
