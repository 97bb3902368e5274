/*
 * Reads metadata about content Uris and files through the ContentResolver: a file system path,
 * MIME type, display name, size and a SHA-1 hex digest. Most helpers fall back to a fixed value
 * when data is missing. getPath and sha1 return null, the Uri getMimeType uses
 * "application/octet-stream", getFileName uses "file" and getFileLength uses 0. Every query cursor
 * is closed by try-with-resources.
 */
package com.garvidor.library.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvidor.common.Preconditions;
import com.dynatrace.android.callback.Callback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.util.StringUtils;

public class FileUtils {

    /**
     * Returns null when the provider returns no cursor or no row.
     */
    @Nullable
    public static String getPath(Context context, @NonNull Uri uri) {
        final String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null) return null;
            // getColumnIndexOrThrow makes a provider without a DATA column throw instead of
            // returning null.
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() ? cursor.getString(column_index) : null;
        }
    }

    public static @NonNull
    String getMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        // When the resolver reports no type, the generic binary type is returned.
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    public static @NonNull
    String getMimeType(File f) {
        URLConnection connection = null;
        try {
            connection = new URL("file://" + f.getAbsolutePath()).openConnection();
            // The connection goes through the Dynatrace Callback wrapper. Its type is read from
            // the file: URL, and only an IOException switches to the fallback.
            Callback.openConnection(connection);
            return connection.getContentType();
        } catch (IOException e) {
            return "application/octet-stream";
        } finally {
            if (connection != null) {
                try {
                    // Both closes share one try, so an IOException from the first skips the
                    // second, and any such exception is discarded.
                    Callback.getInputStream(connection).close();
                    Callback.getOutputStream(connection).close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String getFileName(Context context, Uri uri) {
        String result = null;
        // For content Uris, the provider's DISPLAY_NAME from the first row is preferred.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        // Used when there is no display name: the last path segment is kept, so "/docs/report.pdf"
        // gives "report.pdf".
        if (StringUtils.isNullOrEmpty(result)) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        // A path ending in "/" leaves an empty segment, for example "/docs/" gives "", which
        // becomes "file".
        return StringUtils.isNullOrEmpty(result) ? "file" : result;
    }

    public static long getFileLength(Context context, @NonNull Uri uri) {
        Long result = null;
        // Reads SIZE from the first row. With no cursor or no row, the result is 0, so 0 also
        // means the size is unknown.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        }

        if (result != null) {
            return result;
        } else {
            return 0;
        }
    }

    public static @Nullable
    String sha1(Context context, @NonNull Uri uri) {
        // Fails on a null Uri before any digest or stream is created.
        Preconditions.checkNotNull(uri);

        MessageDigest messageDigest;
        InputStream is;

        try {
            // If the platform lacks SHA1, the method returns null rather than throwing.
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            is = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            // A Uri that cannot be opened also gives null, while a later read failure becomes a
            // RuntimeException.
            return null;
        }

        byte[] buffer = new byte[8192];

        try {
            int read;
            // Reads 8 KB chunks until read returns -1 at end of stream, feeding each chunk into
            // the digest.
            while ((read = is.read(buffer)) > 0)
                messageDigest.update(buffer, 0, read);

            byte[] digest = messageDigest.digest();
            // Signum 1 keeps the number positive, so toString(16) has no minus sign. A digest
            // whose first byte is 0x0a gives 39 digits, and the format below pads it back to 40.
            BigInteger bigInt = new BigInteger(1, digest);

            // 40 because sha-1 is 160 bit, ie. 40 hex characters;
            // left pad with 0 if the result is shorter
            String sha1 = String.format("%40s", bigInt.toString(16)).replace(' ', '0');

            return sha1;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for SHA1", e);
        } finally {
            try {
                // Placed in finally so the stream closes after both success and a read failure. A
                // close error is discarded.
                is.close();
            } catch (IOException e) {
            }
        }
    }

}
