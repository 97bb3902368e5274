/*
 * Stand-in for the messaging HTTP API that the Garvidor library registers with (the server named by
 * BuildConfig.SERVER_API). A small loopback server (JDK com.sun.net.httpserver, 127.0.0.1, a port
 * chosen at start) doing the API's work: device registration with an OAuth2 client per
 * registration, client-credentials tokens with an expiry, the push token of a registration, and
 * file upload with download of the uploaded file. Point the library at it with the setting
 * (system property) "garvidor.api.url" = baseUrl().
 */
package example.vendor.messaging;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagingApiServer {
    public static final long TOKEN_LIFETIME_MS = 3600_000L;
    private static final Pattern PUSH_TOKEN_PATH = Pattern.compile("/api/v1/registrations/(\\d+)/push-token");

    /** One registered device of a user. */
    public static class Registration {
        public final int id;
        public final String appKey;
        public final String identifier;
        public final String clientId = UUID.randomUUID().toString();
        public final String clientSecret = UUID.randomUUID().toString();
        public volatile String pushToken;

        Registration(int id, String appKey, String identifier) {
            this.id = id;
            this.appKey = appKey;
            this.identifier = identifier;
        }
    }

    private final int appId;
    private final int customerId;
    private final Gson gson = new Gson();
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, Registration> tokenOwner = new ConcurrentHashMap<>();
    private final List<byte[]> files = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    /**
     * @param appId      the app id the registrations answer (the user's XMPP vhost is push{appId}-{customerId}…)
     * @param customerId the customer id the registrations answer
     */
    public MessagingApiServer(int appId, int customerId) {
        this.appId = appId;
        this.customerId = customerId;
    }

    public MessagingApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Registration> registrations() {
        return new ArrayList<>(registrations);
    }

    /** Method and path of every request served, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Makes every token issued so far expire, as the server would once their lifetime is over. */
    public void expireTokens() {
        tokenExpiry.replaceAll((token, expiry) -> 0L);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(method + " " + path);
        }
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Matcher pushToken = PUSH_TOKEN_PATH.matcher(path);
            if ("POST".equals(method) && "/api/v1/registrations".equals(path)) {
                register(exchange, body);
            } else if ("POST".equals(method) && "/oauth/token".equals(path)) {
                token(exchange, body);
            } else if ("PUT".equals(method) && pushToken.matches()) {
                pushToken(exchange, Integer.parseInt(pushToken.group(1)), body);
            } else if ("POST".equals(method) && "/api/v1/files".equals(path)) {
                upload(exchange, body);
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                download(exchange, path);
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(e.toString()));
        }
    }

    private void register(HttpExchange exchange, byte[] body) throws IOException {
        String appKey = exchange.getRequestHeaders().getFirst("X-App-Key");
        JsonObject request = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (appKey == null || appKey.trim().isEmpty() || request == null || !request.has("identifier")) {
            send(exchange, 400, error("app key and identifier are required"));
            return;
        }
        Registration registration;
        synchronized (this) {
            registration = new Registration(registrations.size() + 1, appKey, request.get("identifier").getAsString());
            registrations.add(registration);
        }
        JsonObject fkCustomer = new JsonObject();
        fkCustomer.addProperty("idCustomer", customerId);
        JsonObject fkApp = new JsonObject();
        fkApp.addProperty("idApp", appId);
        fkApp.add("fkCustomer", fkCustomer);
        JsonObject oauthClient = new JsonObject();
        oauthClient.addProperty("clientId", registration.clientId);
        oauthClient.addProperty("clientSecret", registration.clientSecret);
        JsonObject response = new JsonObject();
        response.addProperty("id", registration.id);
        response.addProperty("clientPlatform", request.has("clientPlatform") ? request.get("clientPlatform").getAsString() : null);
        response.addProperty("sdkPublicKey", UUID.randomUUID().toString());
        response.addProperty("sdkVersion", request.has("sdkVersion") ? request.get("sdkVersion").getAsString() : null);
        response.addProperty("createdAt", System.currentTimeMillis());
        response.add("device", request.get("device"));
        response.addProperty("countryDialingCode", 39);
        response.add("fkApp", fkApp);
        response.add("oauthClient", oauthClient);
        response.add("_links", new JsonObject());
        send(exchange, 201, response.toString());
    }

    private void token(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Registration owner = null;
        synchronized (this) {
            for (Registration registration : registrations) {
                if (registration.clientId.equals(form.get("client_id")) && registration.clientSecret.equals(form.get("client_secret"))) {
                    owner = registration;
                }
            }
        }
        if (!"client_credentials".equals(form.get("grant_type")) || owner == null) {
            send(exchange, 401, error("invalid client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        long expireAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokenExpiry.put(token, expireAt);
        tokenOwner.put(token, owner);
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        response.addProperty("expireAt", expireAt);
        send(exchange, 200, response.toString());
    }

    /** The registration whose valid bearer token the request carries, else null. */
    private Registration authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        Long expiry = tokenExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? tokenOwner.get(token) : null;
    }

    private void pushToken(HttpExchange exchange, int registrationId, byte[] body) throws IOException {
        Registration owner = authorized(exchange);
        if (owner == null || owner.id != registrationId) {
            send(exchange, 401, error("invalid token"));
            return;
        }
        JsonObject request = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (request == null || !request.has("pushToken")) {
            send(exchange, 400, error("pushToken is required"));
            return;
        }
        owner.pushToken = request.get("pushToken").getAsString();
        send(exchange, 204, null);
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        if (authorized(exchange) == null) {
            send(exchange, 401, error("invalid token"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            send(exchange, 400, error("multipart body expected"));
            return;
        }
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "");
        int partStart = text.indexOf(boundary);
        int headersEnd = text.indexOf("\r\n\r\n", partStart);
        int partEnd = text.indexOf("\r\n" + boundary, headersEnd);
        if (partStart < 0 || headersEnd < 0 || partEnd < 0) {
            send(exchange, 400, error("malformed multipart body"));
            return;
        }
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(partStart, headersEnd));
        String filename = name.find() ? name.group(1) : "file";
        byte[] content = new byte[partEnd - headersEnd - 4];
        System.arraycopy(body, headersEnd + 4, content, 0, content.length);
        int index;
        synchronized (this) {
            files.add(content);
            index = files.size() - 1;
        }
        JsonObject response = new JsonObject();
        response.addProperty("remoteUrl", baseUrl() + "/files/" + index + "/" + filename);
        send(exchange, 201, response.toString());
    }

    private void download(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        byte[] content = null;
        synchronized (this) {
            int index = parts.length > 2 ? Integer.parseInt(parts[2]) : -1;
            if (index >= 0 && index < files.size()) {
                content = files.get(index);
            }
        }
        if (content == null) {
            send(exchange, 404, null);
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
