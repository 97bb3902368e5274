/*
 * A read receipt naming one message by its uuid, carried as an empty Smack extension element with
 * an id attribute. Provider reads the id back. The class has no fromStanza lookup of its own.
 */
package com.garvidor.common.smack.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Tells the sender that the message with this uuid has been read:
 * {@code <read xmlns="urn:garvidor:read" id="uuid"/>}
 */
public class ReadNotification implements ExtensionElement {
    public static final String ELEMENT = "read";
    public static final String NAMESPACE = "urn:garvidor:read";

    private final String uuid;

    public ReadNotification(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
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
        // The uuid is written as the id attribute with attribute, not optAttribute.
        xml.attribute("id", uuid);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<ReadNotification> {
        @Override
        public ReadNotification parse(XmlPullParser parser, int initialDepth) {
            // A missing id attribute gives a ReadNotification whose uuid is null.
            return new ReadNotification(parser.getAttributeValue(null, "id"));
        }
    }
}
