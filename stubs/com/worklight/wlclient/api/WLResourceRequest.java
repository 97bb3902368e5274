/*
 * Stand-in for the IBM MobileFirst client: a request to a server resource (an adapter). A relative
 * URI resolves against the MobileFirst server URL, the setting BASE_URL_PROPERTY (a Java system
 * property; a run points it at its server). send() makes the real HTTP request on a thread of its
 * own and answers there: onSuccess for a 2xx status, onFailure otherwise or when the server cannot
 * be reached.
 */
package com.worklight.wlclient.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps query parameters and headers in insertion order; send() then builds the target URL by
 * appending the UTF-8 encoded parameters after "?" or "&", opens an HttpURLConnection on a new
 * thread and gives the listener a WLResponse or WLFailResponse with the status and body text, or
 * status 0 and the exception message when an IOException is thrown.
 */
public class WLResourceRequest {
    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String BASE_URL_PROPERTY = "worklight.server.url";

    private final URI uri;
    private final String method;
    private final Map<String, String> queryParameters = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    public WLResourceRequest(URI uri, String method) {
        this.uri = uri;
        this.method = method;
    }

    public void setQueryParameter(String name, String value) {
        queryParameters.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void send(final WLResponseListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                WLResponse response;
                try {
                    response = execute();
                } catch (IOException e) {
                    listener.onFailure(new WLFailResponse(0, String.valueOf(e.getMessage())));
                    return;
                }
                if (response instanceof WLFailResponse) {
                    listener.onFailure((WLFailResponse) response);
                } else {
                    listener.onSuccess(response);
                }
            }
        }, "WLResourceRequest");
        thread.start();
    }

    private WLResponse execute() throws IOException {
        String base = System.getProperty(BASE_URL_PROPERTY, "");
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        StringBuilder target = new StringBuilder(URI.create(base).resolve(uri).toString());
        char separator = target.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            target.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) URI.create(target.toString()).toURL().openConnection();
        try {
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (POST.equals(method)) {
                connection.setDoOutput(true);
                // A POST opens the output stream and closes it at once, so every POST carries an
                // empty body.
                connection.getOutputStream().close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(in);
            return status >= 200 && status < 300 ? new WLResponse(status, text) : new WLFailResponse(status, text);
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
