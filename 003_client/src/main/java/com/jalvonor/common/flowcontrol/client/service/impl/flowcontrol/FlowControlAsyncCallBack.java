/*
 * Handles replies to asynchronous counter calls. When the server reports a key as out of limit,
 * the callback marks that key in the local cache, after which the tests see later calls refused.
 * Failures are only logged.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol;

import com.jalvonor.common.flowcontrol.client.model.FlowControlBaseRsp;
import com.jalvonor.common.flowcontrol.client.service.impl.api.RestCallAsyncCallback;
import com.jalvonor.common.flowcontrol.client.service.impl.cache.CacheFactory;

import common.web.tools.http.model.response.WebApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

/**
 * 异步计数回调: 服务端返回超限时, 在本地标记该key超限
 */
public class FlowControlAsyncCallBack implements RestCallAsyncCallback {

    private static Logger logger = LoggerFactory.getLogger(FlowControlAsyncCallBack.class);

    @Override
    public void onSuccess(ResponseEntity<WebApiResponse<FlowControlBaseRsp>> result) {
        WebApiResponse<FlowControlBaseRsp> response = result.getBody();
        if (response != null && FlowControlClient.isOutOfLimit(response) && response.getResult() != null) {
            FlowControlBaseRsp rsp = response.getResult();
            // The cache key joins the configured window of the L1 key, the L1 and L2 keys and the
            // current window index, so the mark lapses when the window turns.
            CacheFactory.addOutOfLimit(FlowControlKeyBuilder.buildKey(
                    FlowControlClient.getIntervalSeconds(rsp.getL1Key()), rsp.getL1Key(), rsp.getL2Key()));
        }
    }

    @Override
    public void onFailure(Throwable ex) {
        logger.error("Flow control async request failed: {}", ex.toString());
    }
}
