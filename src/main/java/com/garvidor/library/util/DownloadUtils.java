/*
 * Builds local paths for GarvidorFile downloads inside a Garvidor folder on external storage and
 * queues downloads through the system DownloadManager. A download is written to a ".tmp" path
 * first, and the real file name appears only when markTmpAsCompleted renames it. Call
 * downloadGarvidorFile first, then markTmpAsCompleted once the download has finished. Both paths
 * go through resolveInStorageDir, so a filename that escapes the folder raises
 * IllegalArgumentException from every public method.
 */
package com.garvidor.library.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.garvidor.library.messages.GarvidorFile;

import java.io.File;
import java.io.IOException;

public class DownloadUtils {
    public static final String TAG = "DownloadUtils";

    public static String getDownloadPathByGarvidorFile(GarvidorFile file) {
        return resolveInStorageDir(file.filename());
    }

    public static String getDownloadTmpPathByGarvidorFile(GarvidorFile file) {
        return resolveInStorageDir(file.filename() + ".tmp");
    }

    /**
     * Keeps every returned path inside the Garvidor storage directory. Names that canonicalize
     * elsewhere, such as "../x", throw IllegalArgumentException. Once the check passes, the
     * unresolved baseDir + separator + name is returned.
     */
    private static String resolveInStorageDir(String name) {
        String baseDir = getLocalMediaStorageDir();
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = new File(baseDir, name).getCanonicalPath();
            // The trailing separator makes the directory itself (name "" or ".") and siblings like
            // "Garvidor2" fail the prefix test.
            if (!targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            // An I/O failure while canonicalizing is reported the same way as a rejected name.
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        // The check uses the canonical form, but the raw join is what callers get. For example,
        // "a/./b" passes, because it canonicalizes to base/a/b, and it is returned as base +
        // "/a/./b".
        return baseDir + File.separator + name;
    }

    public static void markTmpAsCompleted(GarvidorFile file) {
        File tmp = new File(getDownloadTmpPathByGarvidorFile(file));
        // Moves the .tmp file to its final name in the same folder. The boolean result is not
        // returned to callers.
        tmp.renameTo(new File(getDownloadPathByGarvidorFile(file)));
    }

    public static long downloadGarvidorFile(Activity activity, GarvidorFile file) {
        // Clears a leftover .tmp from an earlier attempt so the new download starts from no file.
        // The warning is logged only when the delete succeeds.
        File oldTmpFile = new File(getDownloadTmpPathByGarvidorFile(file));
        if (oldTmpFile.exists() && oldTmpFile.delete())
            Log.w(TAG, "Old temp file deleted: " + oldTmpFile.getAbsolutePath());

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(file.remoteUri()));
        request.setMimeType(file.type());
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(file.filename());
        // Hides the entry from the Downloads app but shows a notification while the download runs.
        request.setVisibleInDownloadsUi(false);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        request.setDestinationUri(Uri.parse("file://" + getDownloadTmpPathByGarvidorFile(file)));
        // Returns the DownloadManager id for the queued request.
        return dm.enqueue(request);
    }

    private static String getLocalMediaStorageDir() {
        // Recomputed from the external storage root on every call, and every path helper above
        // builds on it.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Garvidor";
    }
}
