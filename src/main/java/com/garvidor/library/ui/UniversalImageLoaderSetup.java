package com.garvidor.library.ui;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader that shows the images of the message list, once per process.
 */
public final class UniversalImageLoaderSetup {
    private UniversalImageLoaderSetup() {
    }

    public static void setup(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
