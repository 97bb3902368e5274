/*
 * The short summary text of a message, carried as a Smack extension element whose content is the
 * text. toXML escapes the text into the element, Provider reads it back, and from finds it on a
 * received Message.
 */
package com.garvidor.common.smack.extensions;

import android.support.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The short text shown for a message in notifications and lists:
 * {@code <preview-text xmlns="urn:garvidor:preview-text">…</preview-text>}
 */
public class PreviewText implements ExtensionElement {
    public static final String ELEMENT = "preview-text";
    public static final String NAMESPACE = "urn:garvidor:preview-text";

    private final String previewText;

    public PreviewText(String previewText) {
        this.previewText = previewText;
    }

    @Nullable
    public static PreviewText from(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    public String getPreviewText() {
        return previewText;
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
        xml.rightAngleBracket();
        // escape turns characters such as < and & into entities, so any text, including
        // markup-like text, cannot break the XML.
        xml.escape(previewText);
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<PreviewText> {
        @Override
        public PreviewText parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // The parser resolves entities, so the original text comes back. Unlike the preview
            // and timestamp providers, it does not trim, so leading and trailing whitespace is
            // kept.
            return new PreviewText(parser.nextText());
        }
    }
}
