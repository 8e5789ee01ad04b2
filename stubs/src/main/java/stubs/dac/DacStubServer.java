package stubs.dac;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the DAC (access-control) server: answers every POST /api/dac/check/v1 with the same JSON
 * {retCode, errCode, errMsg} it was started with (errCode 0 allows). Keeps the last request body it received.
 * Run: DacStubServer port errCode [retCode] [errMsg]
 */
public class DacStubServer {
    private final HttpServer server;
    private volatile String lastRequest;

    public DacStubServer(int port, int retCode, int errCode, String errMsg) throws IOException {
        byte[] answer = String.format("{\"retCode\":%d,\"errCode\":%d,\"errMsg\":\"%s\"}", retCode, errCode,
                errMsg.replace("\\", "\\\\").replace("\"", "\\\"")).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/dac/check/v1", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                lastRequest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                out.write(answer);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getLastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int errCode = Integer.parseInt(args[1]);
        int retCode = args.length > 2 ? Integer.parseInt(args[2]) : (errCode == 0 ? 0 : 1);
        String errMsg = args.length > 3 ? args[3] : (errCode == 0 ? "ok" : "denied");
        DacStubServer stub = new DacStubServer(Integer.parseInt(args[0]), retCode, errCode, errMsg);
        System.out.println("DAC stand-in on localhost:" + stub.getPort() + " answers retCode=" + retCode
                + " errCode=" + errCode + " errMsg=" + errMsg);
    }
}
