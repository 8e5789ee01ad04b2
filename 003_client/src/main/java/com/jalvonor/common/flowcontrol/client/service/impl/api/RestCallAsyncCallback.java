/*
 * Narrows Spring's ListenableFutureCallback to the flow-control reply type. An async counter
 * result then arrives as a typed ResponseEntity, and a transport failure as a Throwable.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.api;

import com.jalvonor.common.flowcontrol.client.model.FlowControlBaseRsp;

import common.web.tools.http.model.response.WebApiResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * 异步请求回调
 */
public interface RestCallAsyncCallback extends ListenableFutureCallback<ResponseEntity<WebApiResponse<FlowControlBaseRsp>>> {
    @Override
    void onSuccess(ResponseEntity<WebApiResponse<FlowControlBaseRsp>> result);

    @Override
    void onFailure(Throwable ex);
}
