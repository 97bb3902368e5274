/*
 * Claims received messages whose file is a PDF, inflates the incoming PDF layout, and passes
 * binding to a shared PDFViewHolderBinderDelegate with the ActionListener supplied at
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

public class IncomingPDFAdapterDelegate extends AdapterDelegate<List<GarvidorMessage>> {

    /**
     * Stored once and handed to the binder on every bind, where PDF taps are routed to it.
     */
    private final GarvidorRecyclerViewAdapter.ActionListener mActionListener;
    /**
     * The binder holds no state, so one instance serves every row this delegate binds.
     */
    private final PDFViewHolderBinderDelegate pdfViewHolderBinderDelegate = new PDFViewHolderBinderDelegate();

    public IncomingPDFAdapterDelegate(GarvidorRecyclerViewAdapter.ActionListener mActionListener) {
        this.mActionListener = mActionListener;
    }

    @Override
    public boolean isForViewType(@NonNull List<GarvidorMessage> items, int position) {
        GarvidorMessage message = items.get(position);
        GarvidorFile file = message != null ? message.file() : null;
        // Accepts a message only if it is non-null, incoming and has a PDF file; a null file
        // returns false instead of throwing.
        return message != null && message.isIn() && file != null && file.isPdf();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The binder later casts the holder to PDFMessageViewHolder, so this layout must supply
        // its PDF container.
        return new PDFMessageViewHolder(inflater.inflate(R.layout.message_pdf_incoming, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        // Payloads are ignored, so every update rebinds the whole row.
        pdfViewHolderBinderDelegate.onBindViewHolder(items, position, holder, mActionListener);
    }
}
