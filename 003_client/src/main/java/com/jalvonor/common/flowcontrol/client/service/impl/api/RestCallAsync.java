/*
 * Non-blocking JSON POST for the flow-control client, built on one static AsyncRestTemplate
 * created on first use from RestCallClient's async factory. setErrorHandler configures that same
 * shared template, so the handler applies to every later postAsync call.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.api;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * http 异步restclient
 *
 */
@SuppressWarnings("deprecation")
public class RestCallAsync {

    private static AsyncRestTemplate template = null;

    private static AsyncRestTemplate getRestClient() {
        if (template == null) {
            template = new AsyncRestTemplate(RestCallClient.AsyncHttpFactory());
        }
        return template;
    }

    /**
     * Creates the template first if it does not exist yet, then sets the handler on it.
     */
    public static void setErrorHandler(ResponseErrorHandler errorHandler) {
        getRestClient().setErrorHandler(errorHandler);
    }

    /**
     * 异步post请求
     *
     * @param url
     * @param request
     * @param returnType
     * @param <REQ> 请求类型
     * @param <RSP> 返回类型
     * @return
     */
    public static <REQ, RSP> ListenableFuture<ResponseEntity<RSP>> postAsync(String url, REQ request, ParameterizedTypeReference<RSP> returnType) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<REQ> entity = new HttpEntity<>(request, headers);
        // Calling exchange with a ParameterizedTypeReference keeps the generic body type, so
        // callers get e.g. WebApiResponse<FlowControlBaseRsp> rather than a raw type. The result
        // arrives through the returned future.
        return getRestClient().exchange(url, HttpMethod.POST, entity, returnType);
    }
}
