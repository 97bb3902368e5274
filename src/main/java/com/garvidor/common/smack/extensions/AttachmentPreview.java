/*
 * A small preview image, carried as a Smack extension element whose text content is the image
 * bytes in base64. toXML encodes the bytes, Provider decodes them, and fromStanza finds the
 * element on a received Message.
 */
package com.garvidor.common.smack.extensions;

import android.support.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A small preview image of an attachment, as base64 text:
 * {@code <preview xmlns="urn:garvidor:attachment:preview">…</preview>}
 */
public class AttachmentPreview implements ExtensionElement {
    public static final String ELEMENT = "preview";
    public static final String NAMESPACE = "urn:garvidor:attachment:preview";

    /**
     * The constructor stores the array it is given and the getter returns that same array, so
     * changes made through either reference show in the other.
     */
    private final byte[] binaryContent;

    public AttachmentPreview(byte[] binaryContent) {
        this.binaryContent = binaryContent;
    }

    @Nullable
    public static AttachmentPreview fromStanza(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    public byte[] getBinaryContent() {
        return binaryContent;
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
        // Closes the start tag with ">" so that the base64 text becomes the element's content.
        xml.rightAngleBracket();
        xml.append(Base64.encodeToString(binaryContent));
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<AttachmentPreview> {
        @Override
        public AttachmentPreview parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText reads the content up to the end tag. trim drops whitespace around the
            // base64, such as line breaks from pretty-printed XML, before it is decoded.
            return new AttachmentPreview(Base64.decode(parser.nextText().trim()));
        }
    }
}
