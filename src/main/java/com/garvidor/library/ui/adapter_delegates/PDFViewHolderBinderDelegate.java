/*
 * Binds a PDF message row: it makes the holder's PDF container report taps for this message to the
 * ActionListener, shows or hides the optional title from the preview text, and ends with the
 * shared BaseMessageViewHolder bind using the message and its predecessor. The holder must be a
 * PDFMessageViewHolder that is also a BaseMessageViewHolder.
 */
package com.garvidor.library.ui.adapter_delegates;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garvidor.library.GarvidorRecyclerViewAdapter;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.ui.BaseMessageViewHolder;
import com.google.android.gms.common.util.Strings;

import java.util.List;

public class PDFViewHolderBinderDelegate {

    /**
     * Throws if position is out of range, since items.get runs first.
     */
    public void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, GarvidorRecyclerViewAdapter.ActionListener mActionListener) {

        final GarvidorMessage message = items.get(position);
        // Null for the first row; otherwise the row above is passed to the common bind.
        final GarvidorMessage previousMessage = (position > 0 && position < items.size()) ? items.get(position - 1) : null;

        //set listener for pdf click
        View pdf = ((PDFMessageViewHolder) holder).pdfContainer;
        // The listener is set at once on every bind, replacing the one a recycled row held, and
        // the lambda captures this row's message.
        pdf.setOnClickListener((View v) -> mActionListener.onPdfClick(message));

        // set title (if any)
        if (!Strings.isEmptyOrWhitespace(message.previewText()) && ((PDFMessageViewHolder) holder).title != null) {
            ((PDFMessageViewHolder) holder).title.setVisibility(View.VISIBLE);
            ((PDFMessageViewHolder) holder).title.setText(message.previewText());
        } else if (((PDFMessageViewHolder) holder).title != null) {
            ((PDFMessageViewHolder) holder).title.setVisibility(View.GONE);
        }

        //bind common data
        ((BaseMessageViewHolder)holder).bind(message, previousMessage, (BaseMessageViewHolder) holder);
    }
}
