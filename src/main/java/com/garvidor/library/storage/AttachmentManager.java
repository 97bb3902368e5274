/*
 * Writes a Bitmap as a PNG file under a "previews" folder in the app's private files directory,
 * named after the given name. It returns that file, or null when it cannot.
 */
package com.garvidor.library.storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Keeps attachment preview images in the app's private files, one PNG per name.
 */
@Singleton
public class AttachmentManager {
    private final Context context;

    @Inject
    public AttachmentManager(Context context) {
        this.context = context;
    }

    public File storeImage(String name, Bitmap bitmap) {
        File dir = new File(context.getFilesDir(), "previews");
        // A repeated name reuses the same path, and FileOutputStream truncates it, so the old
        // preview is overwritten.
        File file = new File(dir, name + ".png");
        // A null bitmap, or a previews folder that neither exists nor can be created, logs a
        // warning and returns null.
        if (bitmap == null || (!dir.isDirectory() && !dir.mkdirs())) {
            Timber.w("AttachmentManager can't store preview %s", name);
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality of 100. compress's boolean result is
            // not checked, so the file is returned even if compress reports failure.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Timber.e(e, "AttachmentManager can't store preview %s", name);
            return null;
        }
    }
}
