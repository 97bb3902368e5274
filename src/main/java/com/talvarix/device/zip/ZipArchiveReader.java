/*
 * Opens a zip archive from a path with java.util.zip and exposes its entries as ZipEntryInfo
 * wrappers. getInputStream reads an entry through the ZipEntry it wraps, so the archive must stay
 * open until close is called.
 */
package com.talvarix.device.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a zip archive (the app's package) through java.util.zip.
 */
public class ZipArchiveReader {
    private final ZipFile zipFile;

    public ZipArchiveReader(String path) throws IOException {
        zipFile = new ZipFile(path);
    }

    public Enumeration<ZipEntryInfo> entries() {
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        return new Enumeration<ZipEntryInfo>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ZipEntryInfo nextElement() {
                // Each call wraps the next underlying entry in a new ZipEntryInfo. Calling past
                // the end fails the same way the wrapped enumeration does.
                return new ZipEntryInfo(entries.nextElement());
            }
        };
    }

    public InputStream getInputStream(ZipEntryInfo entry) throws IOException {
        return zipFile.getInputStream(entry.entry);
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
