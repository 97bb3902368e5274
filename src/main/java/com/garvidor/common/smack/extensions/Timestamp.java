/*
 * The date a message was sent, carried as a Smack extension element whose text is an XEP-0082
 * date-time. toXML formats the Date with jxmpp's XmppDateTime, Provider parses it back, and
 * fromStanza finds it on a received Message.
 */
package com.garvidor.common.smack.extensions;

import android.support.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * The time the server sent the message, as an XMPP date-time (XEP-0082):
 * {@code <timestamp xmlns="urn:garvidor:timestamp">2020-01-01T10:00:00.000+00:00</timestamp>}
 */
public class Timestamp implements ExtensionElement {
    public static final String ELEMENT = "timestamp";
    public static final String NAMESPACE = "urn:garvidor:timestamp";

    private final Date date;

    public Timestamp(Date date) {
        this.date = date;
    }

    @Nullable
    public static Timestamp fromStanza(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    public Date get() {
        return date;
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
        // Formats the Date in the form shown in the class comment.
        xml.append(XmppDateTime.formatXEP0082Date(date));
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<Timestamp> {
        @Override
        public Timestamp parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // Whitespace around the date is trimmed, because the date parser would otherwise
            // reject it.
            String text = parser.nextText().trim();
            try {
                return new Timestamp(XmppDateTime.parseDate(text));
            } catch (ParseException e) {
                // parse may only throw XmlPullParserException or IOException, so the
                // ParseException is wrapped in an IOException. The bad text is kept in the message
                // and the ParseException is kept as the cause.
                throw new IOException("Invalid timestamp: " + text, e);
            }
        }
    }
}
