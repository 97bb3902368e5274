/*
 * Binds an image message row: loads the message file's remote URI into the holder's image through
 * the Universal Image Loader singleton, with memory and disk caching and EXIF orientation applied,
 * and drives the progress bar from the loader callbacks. The click listener is attached only once
 * the image has loaded. It then shows or hides the optional title from the preview text and
 * finishes with the shared BaseMessageViewHolder bind. The incoming and outgoing image delegates
 * call it with their ActionListener, and the holder must be an ImageMessageViewHolder that is also
 * a BaseMessageViewHolder, or the casts throw.
 */
package com.garvidor.library.ui.adapter_delegates;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garvidor.library.GarvidorRecyclerViewAdapter;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.ui.BaseMessageViewHolder;
import com.google.android.gms.common.util.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImageViewHolderBinderDelegate {

    /**
     * Holds no state, so each delegate can keep one instance and call it for every row it binds.
     */
    public void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, GarvidorRecyclerViewAdapter.ActionListener mActionListener) {

        // Throws if position is outside the list, before anything on the holder is touched.
        final GarvidorMessage message = items.get(position);
        // Null for the first row; otherwise the row above is passed to the common bind at the end.
        final GarvidorMessage previousMessage = (position > 0 && position < items.size()) ? items.get(position - 1) : null;

        // Needs a non-null file; the image delegates only route here after checking file != null
        // and isImage().
        final String uri = message.file().remoteUri();
        //display options
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        // A recycled row drops the listener of the message it showed before.
        ((ImageMessageViewHolder) holder).imageContainer.setOnClickListener(null);

        // The listener is a new anonymous object for each bind and refers to this bind's holder
        // and message.
        ImageLoader.getInstance().displayImage(uri, ((ImageMessageViewHolder) holder).image, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                //show ProgressBar
                ((ImageMessageViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
            }

            // A failed load hides the spinner but leaves the container without a click listener,
            // because of the reset above.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                //hide ProgressBar
                ((ImageMessageViewHolder) holder).progressBar.setVisibility(View.GONE);
            }

            // Reaching this callback is the only way the row becomes clickable.
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                //hide ProgressBar
                ((ImageMessageViewHolder) holder).progressBar.setVisibility(View.GONE);

                //set listener
                View imageContainer = ((ImageMessageViewHolder) holder).imageContainer;
                // The lambda captures this bind's message, so a tap reports the message that was
                // loaded, not whatever the recycled row shows later.
                imageContainer.setOnClickListener((View v) -> mActionListener.onImageClick(message));
            }

            // Same outcome as a failure: the spinner is hidden and no click listener is set.
            @Override
            public void onLoadingCancelled(String s, View view) {
                //hide ProgressBar
                ((ImageMessageViewHolder) holder).progressBar.setVisibility(View.GONE);
            }
        });

        // set title (if any)
        if (!Strings.isEmptyOrWhitespace(message.previewText()) && ((ImageMessageViewHolder) holder).title != null) {
            ((ImageMessageViewHolder) holder).title.setVisibility(View.VISIBLE);
            ((ImageMessageViewHolder) holder).title.setText(message.previewText());
        } else if (((ImageMessageViewHolder) holder).title != null) {
            ((ImageMessageViewHolder) holder).title.setVisibility(View.GONE);
        }

        //bind common data
        ((BaseMessageViewHolder)holder).bind(message, previousMessage, (BaseMessageViewHolder) holder);
    }
}
