/*
 * Builds Spring request factories backed by Apache HttpClient from static settings. init
 * overwrites the pool sizes and the timeout, and the factory methods read them at call time, so
 * init must run before SyncHttpFactory or AsyncHttpFactory for its values to take effect. Each
 * factory call creates a new client with its own connection pool, so callers should keep the
 * factory or template they get, as RestCallSync does. The sync client adds a retry handler for I/O
 * failures, while the async client gets only the request config and the connection limits.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.api;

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
    private static int timeout = 1000;
    /**
     * Highest execution count that still gets a retry; with 1, a request is sent at most twice.
     */
    private static int failbackRetry = 1;

    /**
     * 初始化httpClient,在创建工厂之前调用
     *
     * @param httpConnectionTotal
     * @param httpConnectionPerRoute
     * @param timeoutMills
     */
    public static void init(int httpConnectionTotal, int httpConnectionPerRoute, int timeoutMills) {
        // Only stores the values; clients that were already built keep their old settings.
        maxHttpConnectionTotal = httpConnectionTotal;
        maxHttpConnectionPerRoute = httpConnectionPerRoute;
        timeout = timeoutMills;
    }

    public static ClientHttpRequestFactory SyncHttpFactory() {
        return new HttpComponentsClientHttpRequestFactory(getHttpSyncClient());
    }

    public static HttpComponentsAsyncClientHttpRequestFactory AsyncHttpFactory() {
        return new HttpComponentsAsyncClientHttpRequestFactory(getHttpAsyncClient());
    }

    /**
     * 获取请求配置, 即创建连接的配置
     *
     * @return
     */
    private static RequestConfig getRequestConfig() {
        // Treats 0 as unset and writes 1000 back into the shared field, so later calls see 1000
        // too; negative values pass through unchanged.
        if (timeout == 0) {
            timeout = 1000;
        }
        // One timeout covers connecting, waiting for data and leasing a pooled connection: with
        // 1000, each phase may take up to one second.
        return RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build();
    }

    /**
     * 构建连接池管理器
     *
     * @return
     */
    private static PoolingHttpClientConnectionManager getConnectionManager() {
        RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.create();
        // Only the plain http scheme is registered, so this pool creates sockets for http URLs
        // alone.
        Registry<ConnectionSocketFactory> registry = builder.register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setMaxTotal(maxHttpConnectionTotal);
        connectionManager.setDefaultMaxPerRoute(maxHttpConnectionPerRoute);
        return connectionManager;
    }

    /**
     * 获得同步httpclient
     *
     * @return
     */
    private static HttpClient getHttpSyncClient() {

        return HttpClientBuilder.create()
                .setDefaultRequestConfig(getRequestConfig())
                .setConnectionManager(getConnectionManager())
                .setRetryHandler(new HttpRequestRetryHandler() {  //执行次数不大于failbackRetry时重试
                    @Override
                    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                        logger.info("HttpClient failback Retry:{}:{}", executionCount, exception);
                        // With failbackRetry 1, the first failure arrives with executionCount 1
                        // and is retried; the second arrives with 2 and ends the request with its
                        // exception.
                        if (executionCount <= failbackRetry) {
                            return true; //重试
                        }

                        return false;
                    }
                })
                .build();
    }

    /**
     * 获得异步httpclient
     *
     * @return
     */
    private static HttpAsyncClient getHttpAsyncClient() {
        return HttpAsyncClientBuilder.create()
                .setDefaultRequestConfig(getRequestConfig())
                .setMaxConnTotal(maxHttpConnectionTotal)
                .setMaxConnPerRoute(maxHttpConnectionPerRoute)
                .build();
    }


}
