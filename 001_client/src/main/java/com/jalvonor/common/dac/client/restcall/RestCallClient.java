/*
 * Builds Spring request factories backed by Apache HttpClient, one blocking and one non-blocking,
 * from static pool-size and timeout settings. init overwrites those settings, and each factory
 * reads them only when it is built, so init must run before the first factory is created for its
 * values to apply. Each factory call creates a new client with its own connection pool. The
 * blocking client registers only the plain "http" scheme and installs a retry handler.
 */
package com.jalvonor.common.dac.client.restcall;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class RestCallClient {
    private static Logger logger = LoggerFactory.getLogger(RestCallClient.class);

    private static int maxHttpConnectionTotal = 1000;
    private static int maxHttpConnectionPerRoute = 1000;
    /**
     * Milliseconds, applied alike to the socket read, the connect and the wait for a pooled
     * connection.
     */
    private static int timeout = 1000;
    /**
     * Number of retries allowed after an I/O failure, so a blocking request runs at most
     * failbackRetry + 1 times.
     */
    private static int failbackRetry = 1;

    /**
     * Leaves failbackRetry unchanged and does not affect clients that were already built.
     */
    public static void init(int maxHttpConnectionTotal, int maxHttpConnectionPerRoute, int timeout) {
        RestCallClient.maxHttpConnectionTotal = maxHttpConnectionTotal;
        RestCallClient.maxHttpConnectionPerRoute = maxHttpConnectionPerRoute;
        RestCallClient.timeout = timeout;
    }

    public static ClientHttpRequestFactory SyncHttpFactory() {
        return new HttpComponentsClientHttpRequestFactory(getHttpSyncClient());
    }

    public static HttpComponentsAsyncClientHttpRequestFactory AsyncHttpFactory() {
        return new HttpComponentsAsyncClientHttpRequestFactory(getHttpAsyncClient());
    }

    private static RequestConfig getRequestConfig() {
        // A zero timeout is replaced with 1000 and written back to the static field. Negative
        // values pass through unchanged.
        if (timeout == 0)
            timeout = 1000;

        return RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build();
    }

    /**
     * Each call returns a new pool sized from the current static limits. Clients never share a
     * pool.
     */
    private static PoolingHttpClientConnectionManager getConnectionManager() {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setMaxTotal(maxHttpConnectionTotal);
        connectionManager.setDefaultMaxPerRoute(maxHttpConnectionPerRoute);

        return connectionManager;
    }

    private static HttpClient getHttpSyncClient() {
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(getRequestConfig())
                .setConnectionManager(getConnectionManager())
                .setRetryHandler(new HttpRequestRetryHandler() {
                    // executionCount counts the failures so far on this request.
                    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                        logger.info("HttpClient failback Retry:{}:{}", executionCount, exception);
                        // With failbackRetry 1, the first failure (count 1) retries and the second
                        // (count 2) returns false, so the exception reaches the caller.
                        if (executionCount <= failbackRetry)
                            return true;
                        return false;
                    }
                })
                .build();
    }

    /**
     * The async client gets the same timeouts and limits. It has no retry handler or scheme
     * registry of its own.
     */
    private static HttpAsyncClient getHttpAsyncClient() {
        return HttpAsyncClientBuilder.create()
                .setDefaultRequestConfig(getRequestConfig())
                .setMaxConnTotal(maxHttpConnectionTotal)
                .setMaxConnPerRoute(maxHttpConnectionPerRoute)
                .build();
    }
}
