package com.talvarix.device.zip;

import java.util.zip.ZipEntry;

/**
 * Name, sizes and CRC of one entry of a {@link ZipArchiveReader}.
 */
public class ZipEntryInfo {
    final ZipEntry entry;

    ZipEntryInfo(ZipEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public long getSize() {
        return entry.getSize();
    }

    public long getCompressedSize() {
        return entry.getCompressedSize();
    }

    public long getCrc() {
        return entry.getCrc();
    }
}
