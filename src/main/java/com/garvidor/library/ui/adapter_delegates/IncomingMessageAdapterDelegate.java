/*
 * Claims received messages that carry no file, or a file that is neither an image nor a PDF, and
 * shows them in the plain message layout. Its two constructor flags are forwarded unchanged to the
 * holder's bind on every row, along with the message and the one above it.
 */
package com.garvidor.library.ui.adapter_delegates;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.ui.ReceivedMessageViewHolder;
import com.garvidor.library.ui.TextMessageViewHolder;
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;

import java.util.List;

public class IncomingMessageAdapterDelegate extends AdapterDelegate<List<GarvidorMessage>> {
    /**
     * Set only in the constructor and passed through to the holder's bind for each row.
     */
    private boolean clipboardToast;
    /**
     * Also forwarded unchanged to bind; this delegate never reads it itself.
     */
    private boolean isUrlInPlainMessagesClickable;


    public IncomingMessageAdapterDelegate(boolean clipboardToast, boolean isUrlInPlainMessagesClickable) {
        this.clipboardToast = clipboardToast;
        this.isUrlInPlainMessagesClickable = isUrlInPlainMessagesClickable;
    }

    @Override
    public boolean isForViewType(@NonNull List<GarvidorMessage> items, int position) {
        GarvidorMessage garvidorMessage = items.get(position);
        GarvidorFile file = garvidorMessage != null ? garvidorMessage.file() : null;
        // This is the complement of the incoming image and PDF checks among incoming messages:
        // with file == null it returns true, and with an image or PDF file it returns false,
        // leaving the row to those delegates.
        return garvidorMessage != null && garvidorMessage.isIn() && (file == null || (!file.isImage() && !file.isPdf() ));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The bind step below casts this holder to TextMessageViewHolder, so the created type has
        // to stay compatible with that cast.
        return new ReceivedMessageViewHolder(inflater.inflate(R.layout.garvidor_message, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        GarvidorMessage message = items.get(position);
        // The first row has no predecessor and gets null; every later row gets the entry directly
        // above it.
        GarvidorMessage previousMessage = position > 0 ? items.get(position - 1) : null;
        ((TextMessageViewHolder) holder).bind(message, previousMessage, clipboardToast, isUrlInPlainMessagesClickable);
    }
}
