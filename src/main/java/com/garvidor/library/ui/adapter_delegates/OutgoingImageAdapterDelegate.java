/*
 * Claims sent messages whose file is an image, inflates the outgoing image layout, and hands
 * binding to a shared ImageViewHolderBinderDelegate, reusing the same loading, title and click
 * logic as received images.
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

public class OutgoingImageAdapterDelegate extends AdapterDelegate<List<GarvidorMessage>> {

    /**
     * Forwarded on every bind; tap events reach it only after the image has finished loading.
     */
    private final GarvidorRecyclerViewAdapter.ActionListener mActionListener;
    /**
     * The binder holds no state, so one instance serves all the rows this delegate binds.
     */
    private final ImageViewHolderBinderDelegate imageViewHolderBinderDelegate = new ImageViewHolderBinderDelegate();

    public OutgoingImageAdapterDelegate(GarvidorRecyclerViewAdapter.ActionListener mActionListener) {
        this.mActionListener = mActionListener;
    }

    @Override
    public boolean isForViewType(@NonNull List<GarvidorMessage> items, int position) {
        GarvidorMessage message = items.get(position);
        GarvidorFile file = message != null ? message.file() : null;
        // The !isIn() check is the only difference from the incoming image check, so each image
        // message matches exactly one of the two image delegates.
        return message != null && !message.isIn() && file != null && file.isImage();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the layout differs from the incoming case; the holder type is shared so one binder
        // fits both.
        return new ImageMessageViewHolder(inflater.inflate(R.layout.message_image_outgoing, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        // Payloads are ignored, so any change rebinds the full row and restarts the image load.
        imageViewHolderBinderDelegate.onBindViewHolder(items, position, holder, mActionListener);
    }
}
