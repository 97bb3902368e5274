package com.garvidor.library.ui.adapter_delegates;

import android.view.View;
import android.widget.TextView;

import com.garvidor.library.R;
import com.garvidor.library.ui.BaseMessageViewHolder;

/**
 * A row with a PDF attachment: the tappable document and an optional title.
 */
public class PDFMessageViewHolder extends BaseMessageViewHolder {
    public View pdfContainer;
    public TextView title;

    public PDFMessageViewHolder(View itemView) {
        super(itemView);
        pdfContainer = itemView.findViewById(R.id.garvidor_message_pdf_container);
        title = itemView.findViewById(R.id.garvidor_message_title);
    }
}
