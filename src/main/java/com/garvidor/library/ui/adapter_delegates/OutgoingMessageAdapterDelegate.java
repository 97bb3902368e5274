/*
 * Claims sent messages that have no file, or a file that is neither an image nor a PDF, inflates
 * the sent message layout, and binds each row through SentMessageViewHolder with the message, the
 * one above it, and two flags fixed at construction.
 */
package com.garvidor.library.ui.adapter_delegates;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.ui.SentMessageViewHolder;
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;

import java.util.List;

public class OutgoingMessageAdapterDelegate extends AdapterDelegate<List<GarvidorMessage>> {
    /**
     * Passed unchanged to the holder's bind for every row; this delegate never reads it itself.
     */
    private final boolean clipboardToast;
    /**
     * Likewise passed through to bind without being read here.
     */
    private final boolean isUrlInPlainMessagesClickable;

    public OutgoingMessageAdapterDelegate(boolean clipboardToast, boolean isUrlInPlainMessagesClickable) {
        this.clipboardToast = clipboardToast;
        this.isUrlInPlainMessagesClickable = isUrlInPlainMessagesClickable;
    }

    @Override
    public boolean isForViewType(@NonNull List<GarvidorMessage> items, int position) {
        GarvidorMessage message = items.get(position);
        GarvidorFile file = message != null ? message.file() : null;
        // An outgoing message with file == null returns true; an image or PDF file returns false,
        // leaving the row to the outgoing image or PDF delegate.
        return message != null && !message.isIn() && (file == null || (!file.isImage() && !file.isPdf()));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The holder created here is cast back to SentMessageViewHolder when the row is bound.
        return new SentMessageViewHolder(inflater.inflate(R.layout.garvidor_sent_message, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        GarvidorMessage message = items.get(position);
        // Null for the first row, so bind must accept a missing predecessor.
        GarvidorMessage previousMessage = position > 0 ? items.get(position - 1) : null;
        ((SentMessageViewHolder) holder).bind(message, previousMessage, clipboardToast, isUrlInPlainMessagesClickable);
    }
}
