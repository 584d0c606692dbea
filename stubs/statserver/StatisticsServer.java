/*
 * Stand-in for the statistics server (the maker's server can't be had here): a small HTTP server
 * on this machine that takes POST /EventStatSeqRTServ/report.do as the app sends it, decrypts
 * ENCODE_DATA, checks sign, keeps the bodies it accepted and answers "0"; a body that is not
 * well-formed gets "-1", a wrong signature "-2".
 */
package statserver;

import com.common.common.utils.CryptoUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import util.AesUtil;

public class StatisticsServer {

    private final HttpServer server;
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();

    public StatisticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/EventStatSeqRTServ/report.do", this::handle);
        server.start();
    }

    /**
     * The request bodies accepted so far, decrypted.
     */
    public List<JsonObject> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer = "-1";
        } else {
            answer = accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String accept(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String json;
        JsonObject body;
        try {
            json = AesUtil.decrypt(params.get("ENCODE_DATA"), CryptoUtils.KEY, CryptoUtils.IV);
            body = JsonParser.parseString(json).getAsJsonObject();
            if (!body.has("data") || !body.get("data").isJsonArray()) {
                return "-1";
            }
            if (!CryptoUtils.sign(json).equals(params.get("sign"))) {
                return "-2";
            }
        } catch (Exception e) {
            return "-1";
        }
        received.add(body);
        return "0";
    }
}
