/*
 * Runs one synchronous and one asynchronous DAC check, each with an empty request, and prints the
 * outcome. The sync call reports a denial by throwing ApiException with its codes. The async call
 * reports through the callback, which treats errCode 0 as allowed. A latch makes main wait up to
 * ten seconds for either callback.
 */
package com.jalvonor.common.examples.dac;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.jalvonor.common.dac.client.apimodel.request.ApiDACRequest;
import com.jalvonor.common.dac.client.apimodel.response.ApiDACResponse;
import com.jalvonor.common.dac.client.service.DACCallBack;
import com.jalvonor.common.dac.client.service.DACClient;

import common.base.tools.exception.ApiException;
import org.springframework.http.ResponseEntity;

/**
 * DAC example: a sync check, then an async check with a DACCallBack, against the DAC server at setting
 * dac.server.host (default localhost:20181, e.g. the stand-in stubs.dac.DacStubServer).
 */
public class DACExample {

    public static void main(String[] args) throws Exception {
        try {
            // No request fields are set, so the outcome depends only on what the server decides
            // for an empty request.
            DACClient.syncCheck(new ApiDACRequest());
            System.out.println("sync check: allowed");
        } catch (ApiException e) {
            System.out.println("sync check: denied, retCode=" + e.getRetCode() + " errCode=" + e.getErrCode()
                    + " errMsg=" + e.getMessage());
        }

        CountDownLatch done = new CountDownLatch(1);
        DACClient.asyncCheck(new ApiDACRequest()).addCallback(new DACCallBack() {
            public void onSuccess(ResponseEntity<ApiDACResponse> rsp) {
                ApiDACResponse body = rsp.getBody();
                System.out.println("async check callback: " + (body.getErrCode() == 0 ? "allowed" : "denied")
                        + ", retCode=" + body.getRetCode() + " errCode=" + body.getErrCode() + " errMsg=" + body.getErrMsg());
                // Both callback paths count down, so the await below ends early on success and on
                // failure alike.
                done.countDown();
            }

            public void onFailure(Throwable ex) {
                System.out.println("async check failed: " + ex);
                done.countDown();
            }
        });
        // await gives up after ten seconds even if no callback has run; System.exit then ends the
        // JVM either way.
        done.await(10, TimeUnit.SECONDS);
        System.exit(0);
    }
}
