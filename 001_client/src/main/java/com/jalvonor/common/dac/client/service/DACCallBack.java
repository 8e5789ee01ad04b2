/*
 * Callback type fixed to the response entity of a check call, so it can be attached to the future
 * that asyncCheck returns.
 */
package com.jalvonor.common.dac.client.service;

import com.jalvonor.common.dac.client.apimodel.response.ApiDACResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFutureCallback;

public interface DACCallBack extends ListenableFutureCallback<ResponseEntity<ApiDACResponse>> {
    @Override
    void onSuccess(ResponseEntity<ApiDACResponse> rsp);

    @Override
    void onFailure(Throwable ex);
}
