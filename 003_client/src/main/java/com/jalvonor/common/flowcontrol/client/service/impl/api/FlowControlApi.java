/*
 * Calls the flow-control server over HTTP. Init, counter and unique counter are blocking JSON
 * POSTs, and the two counters are also available as non-blocking POSTs whose results go to a
 * callback. The constructor passes the pool limits and timeout to RestCallClient.init. It then
 * installs an error handler on the sync template and on the static async template, so error
 * replies are still read as bodies. In the sync calls, a RestClientException or a missing body
 * becomes an HTTP_ERROR response. Async failures reach the callback's onFailure instead.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.api;

import com.jalvonor.common.flowcontrol.client.constant.EFlowControlResultCode;
import com.jalvonor.common.flowcontrol.client.model.FlowControlBaseRsp;
import com.jalvonor.common.flowcontrol.client.model.FlowControlConfigClient;
import com.jalvonor.common.flowcontrol.client.model.FlowControlConfigServer;
import com.jalvonor.common.flowcontrol.client.model.FlowControlCounterReq;
import com.jalvonor.common.flowcontrol.client.model.FlowControlUniqueCounterReq;
import com.jalvonor.common.flowcontrol.client.service.ResponseBuilder;

import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.http.model.response.WebApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 限流服务端HTTP接口: POST json 到 http://{serverHost}{path}; 超限时服务端返回429及OUT_OF_LIMIT响应体
 */
public class FlowControlApi implements IFlowControlApi {

    public static final String PATH_INIT = "/api/flowcontrol/init";
    public static final String PATH_COUNTER = "/api/flowcontrol/counter";
    public static final String PATH_UNIQUE_COUNTER = "/api/flowcontrol/uniqueCounter";

    /**
     * Type token that keeps the generic WebApiResponse<FlowControlBaseRsp> type, which a plain
     * Class argument would lose to erasure. The sync and async calls both use it.
     */
    private static final ParameterizedTypeReference<WebApiResponse<FlowControlBaseRsp>> RSP_TYPE =
            new ParameterizedTypeReference<WebApiResponse<FlowControlBaseRsp>>() {
            };

    private static Logger logger = LoggerFactory.getLogger(FlowControlApi.class);

    private final String serverHost;

    private final RestTemplate restTemplate;

    public FlowControlApi(FlowControlConfigClient client) {
        serverHost = client.getServerHost();
        // RestCallClient.init runs before either factory is taken. The async template is created
        // lazily, so unless it already exists it is also built after this init.
        RestCallClient.init(client.getMaxConnectionTotal(), client.getMaxConnectionPerRoute(), client.getTimeout());
        restTemplate = new RestTemplate(RestCallClient.SyncHttpFactory());
        restTemplate.setErrorHandler(new RestErrorHandler()); // 429响应体也要反序列化
        // The async template is static and shared, so this handler applies to every later async
        // call in the package.
        RestCallAsync.setErrorHandler(new RestErrorHandler());
    }

    @Override
    public WebApiBaseResponse init(FlowControlConfigServer flowControlConfigServer) {
        return post(PATH_INIT, flowControlConfigServer);
    }

    @Override
    public WebApiResponse<FlowControlBaseRsp> counter(FlowControlCounterReq flowControlCounterReq) {
        return post(PATH_COUNTER, flowControlCounterReq);
    }

    @Override
    public WebApiResponse<FlowControlBaseRsp> uniqueCounter(FlowControlUniqueCounterReq flowControlUniqueCounterReq) {
        return post(PATH_UNIQUE_COUNTER, flowControlUniqueCounterReq);
    }

    @Override
    public void counterAsync(FlowControlCounterReq flowControlCounterReq, RestCallAsyncCallback restCallAsyncCallback) {
        RestCallAsync.postAsync(url(PATH_COUNTER), flowControlCounterReq, RSP_TYPE).addCallback(restCallAsyncCallback);
    }

    @Override
    public void uniqueCounterAsync(FlowControlUniqueCounterReq flowControlUniqueCounterReq, RestCallAsyncCallback restCallAsyncCallback) {
        RestCallAsync.postAsync(url(PATH_UNIQUE_COUNTER), flowControlUniqueCounterReq, RSP_TYPE).addCallback(restCallAsyncCallback);
    }

    private String url(String path) {
        return "http://" + serverHost + path;
    }

    /**
     * 同步post, 通信失败或无响应体时返回HTTP_ERROR
     */
    @SuppressWarnings("unchecked")
    private <REQ> WebApiResponse<FlowControlBaseRsp> post(String path, REQ request) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            WebApiResponse<FlowControlBaseRsp> response = restTemplate
                    .exchange(url(path), HttpMethod.POST, new HttpEntity<>(request, headers), RSP_TYPE).getBody();
            // A reply without a body is treated like a failed call and falls through to
            // HTTP_ERROR.
            if (response != null) {
                return response;
            }
        } catch (RestClientException e) {
            logger.error("Flow control server {}: {}", url(path), e.toString());
        }
        return ResponseBuilder.buildResponseWithResult(EFlowControlResultCode.HTTP_ERROR);
    }
}
