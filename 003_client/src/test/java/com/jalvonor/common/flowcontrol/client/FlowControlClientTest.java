/*
 * Runs FlowControlClient against a local stub server. Each test writes a fresh JSON config into a
 * temp directory and passes its path to init. Items use a one-day window, so counts never reset
 * during a test, and the ratios make the client keep counts locally up to half the limit before
 * sending. The tests cover init failures and recovery, plain and unique counting, counts from many
 * threads, async keys answered later, and leftover local counts sent after they expire. Each test
 * stops its server afterwards.
 */
package com.jalvonor.common.flowcontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Sets;
import com.jalvonor.common.flowcontrol.client.constant.EFlowControlResultCode;
import com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol.FlowControlClient;

import common.web.tools.http.model.response.WebApiBaseResponse;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.flowcontrol.FlowControlStubServer;

class FlowControlClientTest {

    @TempDir
    static Path dir;

    private FlowControlStubServer server;

    /** Writes a config for the stand-in at the port: day-long windows, batch size = limit / 2, local counts expire after 1 s. */
    static String config(Path dir, int port, String... items) throws IOException {
        Path file = Files.createTempFile(dir, "flowcontrol", ".json");
        // The server part lists the items as flowControlList under fixed app values; serverHost
        // has no scheme.
        Files.writeString(file, "{\"client\":{\"serverHost\":\"localhost:" + port + "\",\"batchSizeRatio\":2,\"batchTimeRatio\":86400},"
                + "\"server\":{\"appId\":\"test\",\"appKey\":\"secret\",\"flowControlList\":[" + String.join(",", items) + "]}}");
        return file.toString();
    }

    static String item(String key, int limit, int mode, int async) {
        return "{\"key\":\"" + key + "\",\"intervalSeconds\":86400,\"limit\":" + limit + ",\"mode\":" + mode + ",\"async\":" + async + "}";
    }

    private void start(String... items) throws IOException {
        server = new FlowControlStubServer(0).start();
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.init(config(dir, server.getPort(), items)));
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    static void assertCode(EFlowControlResultCode expected, WebApiBaseResponse response) {
        // Compares only error codes, since return codes repeat across results; the full response
        // text becomes the failure message.
        assertEquals(expected.getErrorCode(), response.getErrCode(), response.toString());
    }

    @Test
    void initErrorsAndRetry() throws IOException {
        assertCode(EFlowControlResultCode.INIT_ERROR, FlowControlClient.init(dir.resolve("missing.json").toString()));

        int port;
        // A port that was bound and released has no listener, so both init and the first counter
        // fail with HTTP_ERROR.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertCode(EFlowControlResultCode.HTTP_ERROR, FlowControlClient.init(config(dir, port, item("retry", 1, 1, 0))));
        assertCode(EFlowControlResultCode.HTTP_ERROR, FlowControlClient.counter("retry", "a"));

        server = new FlowControlStubServer(port).start();
        // Without a new init call, the counter succeeds once a server listens on the same port, so
        // a failed init does not leave the client stuck.
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.counter("retry", "a"));
    }

    @Test
    void counter() throws IOException {
        start(item("count", 4, 1, 0));
        // A key missing from the config gets NOT_CONFIG instead of a count.
        assertCode(EFlowControlResultCode.NOT_CONFIG, FlowControlClient.counter("unknown", "a"));
        for (int i = 0; i < 4; i++) { // sent in batches of 2: 2, 4
            assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.counter("count", "a"));
        }
        // Limit 4 gives a batch size of 2, so the four hits were sent as 2 and 2. Adding 2 more
        // brings the server total to 6, over the limit.
        assertCode(EFlowControlResultCode.OUT_OF_LIMIT, FlowControlClient.counter("count", "a", 2));

        server.stop(); // a call to the server would now give HTTP_ERROR
        // With the server gone, the same call is still refused, so the out-of-limit mark lives on
        // the client. Value b is a separate count that has not reached its batch.
        assertCode(EFlowControlResultCode.OUT_OF_LIMIT, FlowControlClient.counter("count", "a", 2));
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.counter("count", "b")); // counted locally
    }

    @Test
    void uniqueCounter() throws IOException {
        start(item("unique", 2, 2, 0));
        // Limit 2 counts distinct items per value. x, then {x, y}, then y leave u1 at 2 distinct
        // items, z makes 3, and u2 is counted apart.
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.uniqueCounter("unique", "u1", "x"));
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.uniqueCounter("unique", "u1", Sets.newHashSet("x", "y")));
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.uniqueCounter("unique", "u1", "y"));
        assertCode(EFlowControlResultCode.OUT_OF_LIMIT, FlowControlClient.uniqueCounter("unique", "u1", "z"));
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.uniqueCounter("unique", "u2", "z"));
    }

    @Test
    void concurrentCallsLoseNoCount() throws Exception {
        start(item("race", 40000, 1, 0), item("urace", 40000, 2, 0)); // batch size 20000
        for (int round = 0; round < 5; round++) {
            // Each round uses a fresh value, so counts from earlier rounds do not add up.
            String value = "v" + round;
            ExecutorService threads = Executors.newFixedThreadPool(8);
            for (int t = 0; t < 8; t++) {
                String thread = value + "-t" + t;
                threads.execute(() -> {
                    for (int i = 0; i < 2000; i += 100) { // 8 x 2000 of each, under the batch size: kept locally
                        FlowControlClient.uniqueCounter("urace", value, values(thread + "-" + i, 100));
                        for (int j = 0; j < 100; j++) {
                            FlowControlClient.counter("race", value);
                        }
                    }
                });
            }
            threads.shutdown();
            assertTrue(threads.awaitTermination(60, TimeUnit.SECONDS));
            // If a race lost even one of the 16000 local counts, the server total would stay at or
            // below 40000 and this call would succeed.
            assertCode(EFlowControlResultCode.OUT_OF_LIMIT, FlowControlClient.counter("race", value, 24001)); // 16000 + 24001 > 40000
            assertCode(EFlowControlResultCode.OUT_OF_LIMIT, FlowControlClient.uniqueCounter("urace", value, values("more", 24001))); // the same
        }
    }

    private static Set<String> values(String prefix, int count) {
        // Strings prefix-0 up to prefix-(count-1). Each thread and step uses its own prefix, so
        // all 16000 unique-counter items per value are distinct.
        Set<String> values = Sets.newHashSet();
        for (int i = 0; i < count; i++) {
            values.add(prefix + "-" + i);
        }
        return values;
    }

    @Test
    void asyncKeysAndLeftovers() throws Exception {
        start(item("async", 1, 1, 1), item("uasync", 1, 2, 1), item("left", 6, 1, 0));
        // Limit 1 on an async key: the second hit is still accepted because the server's refusal
        // only arrives later through the callback.
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.counter("async", "a"));
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.counter("async", "a")); // answered 429 later
        awaitOutOfLimit(() -> FlowControlClient.counter("async", "a"));
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.uniqueCounter("uasync", "u", "x"));
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.uniqueCounter("uasync", "u", "y"));
        awaitOutOfLimit(() -> FlowControlClient.uniqueCounter("uasync", "u", "z"));

        FlowControlClient.counter("left", "a");
        FlowControlClient.counter("left", "a"); // 2 left in the local cache (batch size 3)
        Thread.sleep(1100);
        FlowControlClient.counter("left", "a"); // the expired 2 are sent now
        Thread.sleep(300);
        // The third and fourth hits stay local. Adding 1 fills the batch of 3, which is sent,
        // putting the server at 5 of 6.
        FlowControlClient.counter("left", "a");
        assertCode(EFlowControlResultCode.SUCCESS, FlowControlClient.counter("left", "a", 1)); // 2 + 3
        assertCode(EFlowControlResultCode.OUT_OF_LIMIT, FlowControlClient.counter("left", "a", 3)); // 2 + 3 + 3 > 6
    }

    private static void awaitOutOfLimit(Supplier<WebApiBaseResponse> call) throws InterruptedException {
        // Polls up to 40 times at 50 ms intervals, about 2 s, for the callback to mark the key,
        // then asserts one final call.
        for (int i = 0; i < 40 && !FlowControlClient.isOutOfLimit(call.get()); i++) {
            Thread.sleep(50);
        }
        assertCode(EFlowControlResultCode.OUT_OF_LIMIT, call.get());
    }
}
