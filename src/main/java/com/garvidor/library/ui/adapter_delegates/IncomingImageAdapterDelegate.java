/*
 * Claims received messages whose file is an image, inflates the incoming image layout, and passes
 * binding to a shared ImageViewHolderBinderDelegate together with the ActionListener given at
 * construction.
 */
package com.garvidor.library.ui.adapter_delegates;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garvidor.library.GarvidorRecyclerViewAdapter;
import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.messages.GarvidorMessage;
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;

import java.util.List;

public class IncomingImageAdapterDelegate extends AdapterDelegate<List<GarvidorMessage>> {

    /**
     * Given once at construction and forwarded on every bind; image taps reach it only after a
     * successful load.
     */
    private final GarvidorRecyclerViewAdapter.ActionListener mActionListener;
    private final ImageViewHolderBinderDelegate imageViewHolderBinderDelegate = new ImageViewHolderBinderDelegate();

    public IncomingImageAdapterDelegate(GarvidorRecyclerViewAdapter.ActionListener mActionListener) {
        this.mActionListener = mActionListener;
    }

    @Override
    public boolean isForViewType(@NonNull List<GarvidorMessage> items, int position) {
        // Throws if position is out of range; a null entry is handled below.
        GarvidorMessage message = items.get(position);
        GarvidorFile file = message != null ? message.file() : null;
        // A null message or a missing file gives false, so the row goes to another delegate; for
        // example, an incoming message with no file is left to the incoming text delegate.
        return message != null && message.isIn() && file != null && file.isImage();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Passing parent with attachToRoot false lets the layout parameters resolve while
        // RecyclerView attaches the row itself.
        return new ImageMessageViewHolder(inflater.inflate(R.layout.message_image_incoming, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        imageViewHolderBinderDelegate.onBindViewHolder(items, position, holder, mActionListener);
    }
}
