package com.jalvonor.common.flowcontrol.client.service.impl.api;

import com.jalvonor.common.flowcontrol.client.model.FlowControlBaseRsp;
import com.jalvonor.common.flowcontrol.client.model.FlowControlConfigServer;
import com.jalvonor.common.flowcontrol.client.model.FlowControlCounterReq;
import com.jalvonor.common.flowcontrol.client.model.FlowControlUniqueCounterReq;

import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.http.model.response.WebApiResponse;

/**
 * 限流客户端请求API接口
 *
 */
public interface IFlowControlApi {
    /**
     * 初始化
     * @param flowControlConfigServer
     * @return
     */
    WebApiBaseResponse init(FlowControlConfigServer flowControlConfigServer);

    /**
     * 同步计数器请求
     * @param flowControlCounterReq 计数器请求对象
     * @return 返回码
     */
    WebApiResponse<FlowControlBaseRsp> counter(FlowControlCounterReq flowControlCounterReq);

    /**
     * 同步唯一计数器请求
     * @param flowControlUniqueCounterReq 唯一请求对象
     * @return 返回码
     */
    WebApiResponse<FlowControlBaseRsp> uniqueCounter(FlowControlUniqueCounterReq flowControlUniqueCounterReq);

    /**
     * 异步计数器请求
     * @param flowControlCounterReq 计数器请求对象
     */
    void counterAsync(FlowControlCounterReq flowControlCounterReq, RestCallAsyncCallback restCallAsyncCallback);

    /**
     * 异步唯一计数器请求
     * @param flowControlUniqueCounterReq 唯一请求对象
     */
    void uniqueCounterAsync(FlowControlUniqueCounterReq flowControlUniqueCounterReq, RestCallAsyncCallback restCallAsyncCallback);
}
