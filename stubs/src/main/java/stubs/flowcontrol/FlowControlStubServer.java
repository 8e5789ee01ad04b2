package stubs.flowcontrol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's flow-control server (not to be had): a small working JDK HTTP server for 003_client.
 * <ul>
 * <li>{@code POST /api/flowcontrol/init} {appId, appKey, flowControlList:[{key, intervalSeconds, limit, mode, async}]}:
 * registers the appId's keys; answers {retCode, errCode, message}.</li>
 * <li>{@code POST /api/flowcontrol/counter} {appId, appKey, key, value, count}: adds count to (appId, key, value);
 * {@code POST /api/flowcontrol/uniqueCounter} the same with count an array: adds its distinct values.
 * Counts live within windows of intervalSeconds aligned to the epoch (as the client's block keys are). Within the limit
 * HTTP 200 with {retCode 0, errCode 0, message, result:{appId, l1Key, l2Key}}; past it HTTP 429 with the OUT_OF_LIMIT
 * body (as ResponseBuilder.buildResponseOutOfLimit builds it); a key not registered gets NOT_CONFIG.</li>
 * </ul>
 * Codes are those of 003_client's EFlowControlResultCode. Run: {@code FlowControlStubServer PORT}.
 */
public class FlowControlStubServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int OUT_OF_LIMIT = 1001;
    private static final int NOT_CONFIG = 1004;

    private final Map<String, Map<String, JsonNode>> apps = new ConcurrentHashMap<>();
    private final Map<String, Window> windows = new ConcurrentHashMap<>();
    private final HttpServer server;

    private static class Window {
        long period = -1;
        long count;
        final Set<String> values = new HashSet<>();
    }

    public FlowControlStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/flowcontrol/init", ex -> handle(ex, "init"));
        server.createContext("/api/flowcontrol/counter", ex -> handle(ex, "counter"));
        server.createContext("/api/flowcontrol/uniqueCounter", ex -> handle(ex, "uniqueCounter"));
    }

    public FlowControlStubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange, String call) throws IOException {
        int status = 200;
        ObjectNode reply = MAPPER.createObjectNode().put("retCode", 0).put("errCode", 0).put("message", "Success");
        try (InputStream in = exchange.getRequestBody()) {
            JsonNode req = MAPPER.readTree(in);
            String appId = req.path("appId").asText();
            if (call.equals("init")) {
                Map<String, JsonNode> keys = new ConcurrentHashMap<>();
                req.path("flowControlList").forEach(item -> keys.put(item.path("key").asText(), item));
                apps.put(appId, keys);
            } else {
                String key = req.path("key").asText();
                String value = req.path("value").asText();
                JsonNode item = apps.getOrDefault(appId, Map.of()).get(key);
                if (item == null) {
                    reply.put("retCode", 1).put("errCode", NOT_CONFIG).put("message", "Flow control key not configured");
                } else {
                    long period = System.currentTimeMillis() / 1000 / Math.max(item.path("intervalSeconds").asInt(), 1);
                    Window window = windows.computeIfAbsent(appId + "\n" + key + "\n" + value, k -> new Window());
                    if (window.period != period) {
                        window.period = period;
                        window.count = 0;
                        window.values.clear();
                    }
                    long used;
                    if (call.equals("uniqueCounter")) {
                        req.path("count").forEach(v -> window.values.add(v.asText()));
                        used = window.values.size();
                    } else {
                        used = window.count += req.path("count").asLong();
                    }
                    if (used > item.path("limit").asLong()) {
                        status = 429;
                        reply.put("retCode", 1).put("errCode", OUT_OF_LIMIT).put("message", "Out of limit");
                    }
                    reply.putObject("result").put("appId", appId).putNull("appKey").put("l1Key", key).put("l2Key", value);
                }
            }
        } catch (IOException e) {
            status = 400;
            reply.put("retCode", -1).put("errCode", -1).put("message", e.toString());
        }
        byte[] body = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FlowControlStubServer stub = new FlowControlStubServer(Integer.parseInt(args[0])).start();
        System.out.println("Flow-control stand-in listening on port " + stub.getPort());
    }
}
