/*
 * Narrows Spring's ListenableFutureCallback to responses whose body is an ApiLACResponse, so
 * asynchronous calls report success or failure to one handler.
 */
package com.jalvonor.common.lac.client.service;

import com.jalvonor.common.lac.client.apimodel.response.ApiLACResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFutureCallback;

public interface LACCallBack extends ListenableFutureCallback<ResponseEntity<ApiLACResponse>> {

    @Override
    void onSuccess(ResponseEntity<ApiLACResponse> result);

    void onFailure(Throwable ex);
}
