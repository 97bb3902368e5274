package com.garvidor.library.xmpp;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The library's XMPP connection.
 */
public class GarvidorConnection extends XMPPTCPConnection {

    public GarvidorConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    /**
     * Asks the server for a stream management ack after each message the app sends, so the
     * server confirms it holds every message.
     */
    public enum AckPredicate implements StanzaFilter {
        INSTANCE;

        @Override
        public boolean accept(Stanza stanza) {
            return stanza instanceof Message;
        }
    }
}
