/*
 * Sends check requests to the path /api/dac/check/v1 on a host read from config. syncCheck blocks
 * and turns a nonzero error code into ApiException. asyncCheck returns the pending response
 * without inspecting it.
 */
package com.jalvonor.common.dac.client.service;

import com.google.gson.Gson;
import com.jalvonor.common.dac.client.apimodel.request.ApiDACRequest;
import com.jalvonor.common.dac.client.apimodel.response.ApiDACResponse;
import com.jalvonor.common.dac.client.restcall.RestCallAsync;
import com.jalvonor.common.dac.client.restcall.RestCallSync;

import common.base.tools.exception.ApiException;
import common.config.tools.config.ConfigTools3;

import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFuture;

public class DACClient {
    public static String host;
    public static final String KEY_HOST = "dac.server.host";

    public static void init() {
    }

    /**
     * The request is serialized to a JSON string first, and that string is posted as the body with
     * a JSON content type.
     */
    public static void syncCheck(ApiDACRequest apiDACRequest) throws ApiException {
        Gson gson = new Gson();
        String plainPayload = gson.toJson(apiDACRequest);

        // The host is re-read from config on every call, with localhost:20181 as the default. It
        // is stored in the static field, which keeps the latest value.
        host = ConfigTools3.getConfigAsString(KEY_HOST, "localhost:20181");
        String url = "http://" + host + "/api/dac/check/v1";
        ApiDACResponse apiDACResponse = RestCallSync.postSync(url, plainPayload, ApiDACResponse.class);
        // Only errCode decides failure. retCode and errMsg are just carried into the exception.
        if (apiDACResponse.getErrCode() != 0)
            throw new ApiException(apiDACResponse.getRetCode(), apiDACResponse.getErrCode(), apiDACResponse.getErrMsg());
    }

    public static ListenableFuture<ResponseEntity<ApiDACResponse>> asyncCheck(ApiDACRequest apiDACRequest) {
        host = ConfigTools3.getConfigAsString(KEY_HOST, "localhost:20181");
        String url = String.format("http://%s/api/dac/check/v1", host);

        // The request object itself is passed, so its serialization is left to RestCallAsync.
        return RestCallAsync.postAsync(url, apiDACRequest, ApiDACResponse.class);
    }
}
