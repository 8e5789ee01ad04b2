/*
 * Response error handler for RestTemplate that logs each response and reports none of them as an
 * error.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.api;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * 处理RestTemplate请求通信失败问题,防止响应429返回不被反序列化
 */
public class RestErrorHandler extends DefaultResponseErrorHandler {

    private static Logger logger = LoggerFactory.getLogger(RestErrorHandler.class);

    /**
     * Returning false means RestTemplate never calls handleError and passes every status,
     * including 429, on to body conversion.
     */
    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        logger.info("++++++++++{}", response);
        return false;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        logger.info("++++++++++{}", response);
    }
}
