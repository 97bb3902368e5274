/*
 * Holds the views of an image attachment row: the image, its progress indicator, the container and
 * a title text. Each view is looked up once, by id, from the item view when the holder is created.
 * The fields are public and not final, so binding code reads and writes them directly.
 */
package com.garvidor.library.ui.adapter_delegates;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvidor.library.R;
import com.garvidor.library.ui.BaseMessageViewHolder;

/**
 * A row with an image attachment: the image, its loading indicator and an optional title.
 */
public class ImageMessageViewHolder extends BaseMessageViewHolder {
    public ImageView image;
    public View progressBar;
    public View imageContainer;
    public TextView title;

    public ImageMessageViewHolder(View itemView) {
        super(itemView);
        // findViewById gives null for an id missing from the inflated layout, so each field may be
        // null with a different row layout.
        image = itemView.findViewById(R.id.garvidor_message_image);
        progressBar = itemView.findViewById(R.id.garvidor_message_image_progress);
        imageContainer = itemView.findViewById(R.id.garvidor_message_image_container);
        title = itemView.findViewById(R.id.garvidor_message_title);
    }
}
