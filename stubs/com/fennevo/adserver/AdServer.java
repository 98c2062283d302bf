// Stand-in for the ad server that Statistics reports to, which can't be had here: a small HTTP
// server on 127.0.0.1 that records each form it receives and answers "OK".
package com.fennevo.adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AdServer {
    /** Each form received, in order of arrival, as its fields. */
    public final BlockingQueue<Map<String, String>> forms = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<>();
            for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
                form.put(pair.getName(), pair.getValue());
            }
            forms.add(form);
            byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    /** Where Statistics.API_URL_STATISTICS is pointed. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/adapi/statistics";
    }

    public void stop() {
        server.stop(0);
    }
}
