package com.jalvonor.common.flowcontrol.client.service;

import com.jalvonor.common.flowcontrol.client.model.FlowControlBaseRsp;
import com.jalvonor.common.flowcontrol.client.model.FlowControlCounterReq;
import com.jalvonor.common.flowcontrol.client.model.FlowControlUniqueCounterReq;
import com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol.FlowControlAsyncCallBack;

import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.http.model.response.WebApiResponse;

/**
 * 限流客户端
 *
 */
public interface IFlowControlClient {

    /**
     * 初始化
     * @param serverHost
     * @return
     */
    WebApiBaseResponse init(String serverHost);

    /**
     * 同步限流计数器请求
     *
     * @param flowControlCounterReq
     * @return
     */
    WebApiResponse<FlowControlBaseRsp> counter(FlowControlCounterReq flowControlCounterReq);

    /**
     * 同步限流唯一计数器请求
     * @param flowControlUniqueCounterReq
     * @return
     */
    WebApiResponse<FlowControlBaseRsp> uniqueCounter(FlowControlUniqueCounterReq flowControlUniqueCounterReq);

    /**
     * 异步限流计数器请求
     *
     * @param flowControlCounterReq
     */
    void counter(FlowControlCounterReq flowControlCounterReq, FlowControlAsyncCallBack flowControlAsyncCallBack);

    /**
     * 异步限流唯一计数器请求
     *
     * @param flowControlUniqueCounterReq
     */
    void uniqueCounter(FlowControlUniqueCounterReq flowControlUniqueCounterReq, FlowControlAsyncCallBack flowControlAsyncCallBack);
}
