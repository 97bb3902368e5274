/*
 * Stand-in for the internet connectivity probe the library asks before it connects (Google's
 * generate_204 page): a loopback HTTPS server (JDK com.sun.net.httpserver, 127.0.0.1, a port
 * chosen at start) answering 204 on /generate_204 while it is "online", 503 when set offline.
 * HTTPS because the probe always uses https from Android 9 on; the server's certificate comes from
 * a PKCS12 keystore. Point the library at it with the settings "garvidor.probe.url" = url() and
 * "garvidor.probe.port" = port().
 */
package example.probe;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConnectivityProbeServer {
    private final HttpsServer server;
    private volatile boolean online = true;

    public ConnectivityProbeServer(String pkcs12Keystore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pkcs12Keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/generate_204", exchange -> {
            exchange.sendResponseHeaders(online ? 204 : 503, -1);
            exchange.close();
        });
    }

    public ConnectivityProbeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "https://127.0.0.1:" + port() + "/generate_204";
    }
}
