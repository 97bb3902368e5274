/*
 * Stand-in for the bank's card-provisioning backend that the MobileFirst adapter
 * UC_MBR_IT_BE_PROVISIONING fronts: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver,
 * port chosen at start). It holds the bank's cards (addCard), reads the request the plug-ins send
 * (query parameter "params" = [{"serviceType":"GOOGLE"|"SAMSUNG","contentRequest":"<wallet
 * request JSON>"}]) and answers in the SOAP-as-JSON envelope the plug-ins read:
 * Envelope.Body.provisioningEncryptedCardDataResponse.return.dtoResponse, a JSON text whose
 * dtoResponse holds cardType, tokenizationProvider and payloadCard. The payload is Base64 of a JSON
 * object with the card id, the card's last four digits, the wallet account and the service type.
 * An unknown card or service, or an unreadable request, gets HTTP 500 with an error text.
 */
package provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProvisioningServer {
    public static final String PATH = "/adapters/UC_MBR_IT_BE_PROVISIONING/provisioningEncryptedCardData";

    private final Map<String, String[]> cards = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ProvisioningServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The MobileFirst base URL that reaches this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A card of the bank: cardType CARD_TYPE_CREDIT|CARD_TYPE_DEBIT, provider PROVIDER_VISA|PROVIDER_MASTERCARD. */
    public void addCard(String cmcCardId, String cardType, String tokenizationProvider, String pan) {
        cards.put(cmcCardId, new String[]{cardType, tokenizationProvider, pan});
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            JSONObject params = new JSONArray(queryParameter(exchange.getRequestURI().getRawQuery(), "params")).getJSONObject(0);
            String serviceType = params.getString("serviceType");
            if (!"GOOGLE".equals(serviceType) && !"SAMSUNG".equals(serviceType)) {
                throw new IllegalArgumentException("unknown serviceType " + serviceType);
            }
            JSONObject walletRequest = new JSONObject(params.getString("contentRequest")).getJSONObject("dtoRequest");
            String cmcCardId = walletRequest.getString("cmcCardId");
            String[] card = cards.get(cmcCardId);
            if (card == null) {
                throw new IllegalArgumentException("card not found: " + cmcCardId);
            }
            JSONObject payload = new JSONObject()
                    .put("cmcCardId", cmcCardId)
                    .put("last4", card[2].substring(card[2].length() - 4))
                    .put("walletAccountId", walletRequest.optString("clientWalletAccountId"))
                    .put("serviceType", serviceType);
            JSONObject inner = new JSONObject().put("dtoResponse", new JSONObject()
                    .put("cardType", card[0])
                    .put("tokenizationProvider", card[1])
                    .put("payloadCard", Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8))));
            body = new JSONObject().put("Envelope", new JSONObject().put("Body", new JSONObject()
                    .put("provisioningEncryptedCardDataResponse", new JSONObject()
                            .put("return", new JSONObject().put("dtoResponse", inner.toString()))))).toString();
        } catch (Exception e) {
            status = 500;
            body = "{\"errorMsg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParameter(String rawQuery, String name) throws IOException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        throw new IllegalArgumentException("missing query parameter " + name);
    }
}
