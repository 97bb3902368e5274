/*
 * Builds one Smack TCP connection for a given user and brand domain; XmppConnectionManager creates
 * a new builder on each fresh connect and reads the result back through getConnection(). The
 * static block sets process-wide Smack defaults once, when the class loads. build() runs config(),
 * which chooses the host by DNS and sets credentials and security, then connection(), which wraps
 * that configuration in a GarvidorConnection. build() must run before getConnection() or
 * setListener() is used.
 */
package com.garvidor.library.xmpp;

import android.support.annotation.NonNull;

import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.xmpp.utils.JidEncoder;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.stringprep.XmppStringprepException;
import org.minidns.dnsname.DnsName;
import org.minidns.hla.ResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.record.CNAME;

import timber.log.Timber;

class GarvidorConnectionBuilder {

    static {
        // Stream management is on by default, so XmppConnectionManager.sendSmAcknowledgement can
        // send acks. Resumption is off, so a broken stream is never resumed.
        SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smack.debugger.JulDebugger");
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(false);
    }

    private final BrandDomain brandDomain;
    private XMPPTCPConnection connection;
    private JidEncoder jidEncoder;
    private User user;

    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public GarvidorConnectionBuilder(User user, BrandDomain brandDomain, JidEncoder jidEncoder) {
        this.user = user;
        this.brandDomain = brandDomain;
        this.jidEncoder = jidEncoder;
    }

    public GarvidorConnectionBuilder build() {
        try {
            // If resolution or configuration throws, the error is only logged. The connection
            // keeps its earlier value, which is null on a new builder, and the builder is still
            // returned.
            this.connection = this.connection(this.config(this.user));
            // These are Smack-wide static defaults, set again on every build. They turn off
            // loading the roster at login, automatic reconnection and automatic delivery receipts;
            // XmppConnectionManager.sendDeliveryReceipt sends receipts itself.
            Roster.setRosterLoadedAtLoginDefault(false);
            ReconnectionManager.setEnabledPerDefault(false);
            DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
        } catch (XMPPException | XmppStringprepException e) {
            Timber.e(e, e.getMessage());
        }
        return this;
    }

    private XMPPTCPConnectionConfiguration.Builder config(@NonNull User user) throws XmppStringprepException {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        boolean cnameSet = false;
        try {
            // Follows two CNAME hops from the service name and takes only the first answer of each
            // lookup. For example, if service s points to a and a points to b, the host is b.
            ResolverResult<CNAME> cnameServiceResult = ResolverApi.INSTANCE.resolve(brandDomain.getServiceName(), CNAME.class);
            if (cnameServiceResult.getAnswersOrEmptySet().size() > 0) {
                DnsName host = cnameServiceResult.getAnswers().iterator().next().getTarget();
                ResolverResult<CNAME> cnameHostResult = ResolverApi.INSTANCE.resolve(host, CNAME.class);
                if (cnameHostResult.getAnswersOrEmptySet().size() > 0) {
                    builder.setHost(cnameHostResult.getAnswers().iterator().next().getTarget());
                    cnameSet = true;
                }
            }
        } catch (IOException e) {
            Timber.d(e, e.getMessage());
        }

        // An IOException, or an empty answer at either hop, leaves cnameSet false, so the brand
        // domain's hostname is used instead.
        if (!cnameSet) {
            builder.setHost(brandDomain.getHostname());
        }

        builder.setPort(brandDomain.getPort());
        builder.setXmppDomain(brandDomain.getServiceName());
        builder.setCompressionEnabled(true);
        // TLS is mandatory, so the connect fails against a server that does not offer it.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setResource("Mobile");
        // The user identifier goes through the JID encoder to become the login name.
        builder.setUsernameAndPassword(this.jidEncoder.encode(user.getIdentifier()), user.getPassword());

        return builder;
    }

    private GarvidorConnection connection(XMPPTCPConnectionConfiguration.Builder builder) throws XMPPException {
        GarvidorConnection garvidorConnection = new GarvidorConnection(builder.build());
        // This predicate decides after which outgoing stanzas the connection asks the server for a
        // stream management ack.
        garvidorConnection.addRequestAckPredicate(GarvidorConnection.AckPredicate.INSTANCE);
        if (garvidorConnection.getUser() != null) {
            Timber.d("GarvidorConnectionBuilder built with user: %s", garvidorConnection.getUser().toString());
        }
        return garvidorConnection;
    }

    public void setListener(ConnectionListener listener) {
        // Needs a connection from build().
        connection.addConnectionListener(listener);
    }
}
