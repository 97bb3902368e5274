/*
 * Sets up the XMPP side of the messaging tests. server() makes sure something accepts connections
 * on loopback port 5222, running the start script if nothing does. It then points the JVM's TLS
 * trust properties at truststore.p12 in DIR, first saving the old values for restoreTrust().
 * namesTo() swaps Smack's DNS resolver and MiniDNS's data source so that every host name resolves
 * to one address without any network query. account() and party() both go through connect(), which
 * opens a TLS-required connection to loopback and registers the account in-band, treating a
 * conflict as an account that already exists.
 */
package com.garvidor.library;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.jid.parts.Localpart;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsname.DnsName;
import org.minidns.hla.ResolverApi;
import org.minidns.source.DnsDataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

/**
 * The XMPP side of the messaging tests: the prosody server on 127.0.0.1:5222 (started with
 * prosody/start.sh when it is not running), trust in its certificate, the code's server names
 * resolved to 127.0.0.1, and the server-side parties as Smack clients.
 */
public final class XmppTestSupport {
    /**
     * Taken from the GARVIDOR_PROSODY_DIR environment variable, falling back to
     * /tmp/garvidor-prosody; server() reads truststore.p12 from here.
     */
    public static final String DIR = System.getenv().getOrDefault("GARVIDOR_PROSODY_DIR", "/tmp/garvidor-prosody");
    public static final String USER_DOMAIN = "push1-2.xmpp.messaging.example";
    /**
     * party() always logs in with this password, so an account meant for use as a party must be
     * created with it through account().
     */
    public static final String PARTY_PASSWORD = "party-secret";
    /**
     * The three JSSE properties that server() overrides. SAVED_TRUST keeps each one's earlier
     * value, or null when it was unset; restoreTrust() turns a null into clearProperty.
     */
    private static final String[] TRUST_SETTINGS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private static final java.util.Map<String, String> SAVED_TRUST = new java.util.HashMap<>();

    private XmppTestSupport() {
    }

    /**
     * Synchronized, so concurrent callers cannot both launch the start script. The script must
     * exit with 0 and the port must then accept a connection; otherwise this throws
     * IllegalStateException.
     */
    public static synchronized void server() throws Exception {
        if (!listening()) {
            // inheritIO sends the script's output to the test log, and waitFor blocks until the
            // script exits.
            Process start = new ProcessBuilder("bash", "prosody/start.sh").inheritIO().start();
            if (start.waitFor() != 0 || !listening()) {
                throw new IllegalStateException("prosody is not running on 127.0.0.1:5222 (prosody/start.sh)");
            }
        }
        // The old values are read before the properties below are set, so restoreTrust() gets back
        // whatever the JVM had before this call.
        for (String key : TRUST_SETTINGS) {
            SAVED_TRUST.put(key, System.getProperty(key));
        }
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Gives the JVM back the trust settings it had before server(). */
    public static synchronized void restoreTrust() {
        for (String key : TRUST_SETTINGS) {
            String value = SAVED_TRUST.get(key);
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        }
    }

    /**
     * Probes with a plain TCP connect; any IOException, such as connection refused, counts as not
     * listening.
     */
    private static boolean listening() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 5222)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Every name the code looks up resolves to 127.0.0.1, and no DNS server is asked. */
    public static void loopbackNames() {
        namesTo(InetAddress.getLoopbackAddress());
    }

    /** Every name Smack looks up resolves to {@code address}, and no DNS server is asked. */
    public static void namesTo(InetAddress address) {
        // Forces Smack's static initialisation to run now, so any resolver it installs comes
        // before, and is replaced by, the one set below.
        SmackConfiguration.getVersion();
        // false means the resolver does not support DNSSEC. SRV lookups find nothing, so Smack
        // falls back to the host name itself, which lookupHostAddress0 maps to the given address.
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(DnsName name, List<HostAddress> failedAddresses, ConnectionConfiguration.DnssecMode dnssecMode) {
                return Collections.emptyList();
            }

            @Override
            protected List<InetAddress> lookupHostAddress0(DnsName name, List<HostAddress> failedAddresses, ConnectionConfiguration.DnssecMode dnssecMode) {
                return Collections.singletonList(address);
            }
        });
        // Code that queries through MiniDNS's ResolverApi directly, outside Smack's resolver, gets
        // an IOException instead of a network query.
        ResolverApi.INSTANCE.getClient().setDataSource(new DnsDataSource() {
            @Override
            public DnsMessage query(DnsMessage message, InetAddress address, int port) throws IOException {
                throw new IOException("no DNS server in the tests");
            }
        });
    }

    /** Creates the account if the server does not have it yet. */
    public static void account(String localpart, String domain, String password) throws Exception {
        // Only the connect and registration inside connect() matter here: the "setup" resource is
        // never logged in, and the connection is closed at once.
        connect(localpart, domain, "setup", password).disconnect();
    }

    /** A logged-in party that confirms every message asking for a receipt. */
    public static XMPPTCPConnection party(String localpart, String domain, String resource) throws Exception {
        // connect() has already registered a missing account with PARTY_PASSWORD, so login also
        // works for a new localpart.
        XMPPTCPConnection connection = connect(localpart, domain, resource, PARTY_PASSWORD);
        connection.login();
        // With always, the party answers every receipt request it gets, so tests can wait for
        // messages to reach a delivered state.
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        return connection;
    }

    private static XMPPTCPConnection connect(String localpart, String domain, String resource, String password) throws Exception {
        // SecurityMode.required makes the connect fail unless TLS is negotiated, which needs the
        // trust store set by server(). setHostAddress skips name resolution for the domain.
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(domain)
                .setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setResource(resource)
                .setUsernameAndPassword(localpart, password)
                .build());
        connection.connect();
        try {
            // Registration is tried on every connect. A conflict condition means the localpart
            // already exists and is ignored; any other stanza error is rethrown.
            AccountManager.getInstance(connection).createAccount(Localpart.from(localpart), password);
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getStanzaError().getCondition() != StanzaError.Condition.conflict) {
                throw e;
            }
        }
        return connection;
    }
}
