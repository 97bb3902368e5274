/*
 * Metadata for a file sent with a message, carried as a Smack extension element. toXML writes each
 * field as an attribute of one empty element, and the nested Provider rebuilds an Attachment from
 * those attributes. fromStanza looks the element up on a received Message by element name and
 * namespace.
 */
package com.garvidor.common.smack.extensions;

import android.support.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

import java.net.URI;

/**
 * A file sent with a message: its name, media type, download URL, SHA-1 hash and size in bytes.
 * {@code <attachment xmlns="urn:garvidor:attachment" filename="" media-type="" url="" hash="" size=""/>}
 */
public class Attachment implements ExtensionElement {
    public static final String ELEMENT = "attachment";
    public static final String NAMESPACE = "urn:garvidor:attachment";

    private final String filename;
    private final String mediaType;
    private final URI url;
    private final String hash;
    private final long size;

    public Attachment(String filename, String mediaType, URI url, String hash, long size) {
        this.filename = filename;
        this.mediaType = mediaType;
        this.url = url;
        this.hash = hash;
        this.size = size;
    }

    /**
     * Returns null when the message carries no element with this name and namespace.
     */
    @Nullable
    public static Attachment fromStanza(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    public String getFilename() {
        return filename;
    }

    public String getMediaType() {
        return mediaType;
    }

    public URI getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute leaves the attribute out when its value is null, so unset fields do not
        // appear on the wire.
        xml.optAttribute("filename", filename);
        xml.optAttribute("media-type", mediaType);
        xml.optAttribute("url", url != null ? url.toString() : null);
        xml.optAttribute("hash", hash);
        // Size is always written; an attachment built without a size goes out as size="0".
        xml.attribute("size", Long.toString(size));
        // Ends the start tag with "/>", because the element has only attributes and no content.
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<Attachment> {
        @Override
        public Attachment parse(XmlPullParser parser, int initialDepth) {
            // Missing attributes come back as null. A missing url gives a null URI and a missing
            // size gives 0. A malformed url makes URI.create throw IllegalArgumentException, and a
            // non-numeric size makes Long.parseLong throw NumberFormatException.
            String url = parser.getAttributeValue(null, "url");
            String size = parser.getAttributeValue(null, "size");
            return new Attachment(parser.getAttributeValue(null, "filename"),
                    parser.getAttributeValue(null, "media-type"),
                    url != null ? URI.create(url) : null,
                    parser.getAttributeValue(null, "hash"),
                    size != null ? Long.parseLong(size) : 0);
        }
    }
}
