/*
 * Extends the base row with a text body that can be copied by long press and can be turned into
 * clickable web links. Its bind sets the body and time, then the day header and sender, without
 * calling the base bind.
 */
package com.garvidor.library.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.util.DateUtil;

public class TextMessageViewHolder extends BaseMessageViewHolder {

    public TextView title;

    public TextMessageViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.garvidor_message_title);
    }

    public void bind(GarvidorMessage message, GarvidorMessage previousMessage, boolean showCopyToast, boolean messageLinkify) {
        long timestamp = getReceivedTime(message);
        setupPlainMessage(message.body(), timestamp, showCopyToast, messageLinkify);
        setupDailyTimestamp(timestamp, previousMessage);
        setupSender(message);
    }

    void setupPlainMessage(final String body, long timestamp, final boolean showToast, boolean messageLinkify) {
        title.setText(body);
        date.setVisibility(View.VISIBLE);
        date.setText(DateUtil.date(timestamp));
        // Returning true consumes the long press so no click follows; the listener captures body,
        // so each rebind replaces it with one copying the new message.
        card.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) card.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("garvidor-message", body);
            clipboard.setPrimaryClip(clip);
            if (showToast)
                Toast.makeText(card.getContext(), "Message copied to clipboard", Toast.LENGTH_SHORT).show();
            return true;
        });
        // Linkify runs after setText because setText replaces the text along with any link spans
        // already added.
        if (messageLinkify)
            Linkify.addLinks(title, Linkify.WEB_URLS);
    }
}
