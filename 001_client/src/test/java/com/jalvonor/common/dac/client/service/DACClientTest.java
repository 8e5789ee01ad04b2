/*
 * Tests DACClient against two local stub servers: one allows the check, the other refuses it with
 * retCode 3, errCode 403 and "no access". Each test points the client at a server by setting the
 * DACClient.KEY_HOST system property to localhost plus the server's port. That setting is global,
 * so every test sets it before calling. The tests cover a sync allow, a sync refusal raised as
 * ApiException, an unreachable host, the async callback, and whether both paths send the same
 * JSON.
 */
package com.jalvonor.common.dac.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.jalvonor.common.dac.client.apimodel.request.ApiDACRequest;
import com.jalvonor.common.dac.client.apimodel.response.ApiDACResponse;

import common.base.tools.exception.ApiException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import stubs.dac.DacStubServer;

class DACClientTest {
    static DacStubServer allowing;
    static DacStubServer denying;

    @BeforeAll
    static void start() throws Exception {
        allowing = new DacStubServer(0, 0, 0, "ok");
        // The last three arguments are the retCode, errCode and message that the refusal test
        // expects back in the ApiException.
        denying = new DacStubServer(0, 3, 403, "no access");
    }

    @AfterAll
    static void stop() {
        allowing.stop();
        denying.stop();
        // Removes the host setting so later test classes in the same JVM do not inherit it.
        System.clearProperty(DACClient.KEY_HOST);
    }

    static void use(DacStubServer server) {
        System.setProperty(DACClient.KEY_HOST, "localhost:" + server.getPort());
    }

    @Test
    void syncCheckAllowed() throws ApiException {
        use(allowing);
        DACClient.syncCheck(new ApiDACRequest());
    }

    @Test
    void syncCheckDeniedThrowsTheServersCodes() {
        use(denying);
        ApiException e = assertThrows(ApiException.class, () -> DACClient.syncCheck(new ApiDACRequest()));
        assertEquals(3, e.getRetCode());
        assertEquals(403, e.getErrCode());
        assertEquals("no access", e.getMessage());
    }

    @Test
    void syncCheckServerDownThrowsTheCallsError() throws Exception {
        // Binding a socket and then closing it leaves a port with no listener, so the call fails
        // to connect and the caller receives a ResourceAccessException.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty(DACClient.KEY_HOST, "localhost:" + free.getLocalPort());
        }
        assertThrows(ResourceAccessException.class, () -> DACClient.syncCheck(new ApiDACRequest()));
    }

    @Test
    void asyncCheckCallbackReceivesTheAnswer() throws Exception {
        use(denying);
        CompletableFuture<ApiDACResponse> answer = new CompletableFuture<>();
        DACClient.asyncCheck(new ApiDACRequest()).addCallback(new DACCallBack() {
            public void onSuccess(ResponseEntity<ApiDACResponse> rsp) {
                answer.complete(rsp.getBody());
            }

            public void onFailure(Throwable ex) {
                answer.completeExceptionally(ex);
            }
        });
        // Waits at most 10 s. The callback completes the future on success and on failure, so a
        // failure shows up here instead of hanging.
        ApiDACResponse rsp = answer.get(10, TimeUnit.SECONDS);
        assertEquals(403, rsp.getErrCode());
        assertEquals("no access", rsp.getErrMsg());
    }

    @Test
    void syncGsonAndAsyncJacksonSendTheSameJson() throws Exception {
        use(allowing);
        DACClient.syncCheck(new ApiDACRequest());
        String sync = allowing.getLastRequest();
        DACClient.asyncCheck(new ApiDACRequest()).get(10, TimeUnit.SECONDS);
        // The stub keeps the last body it received, so comparing after each call shows that both
        // paths serialize the empty request identically.
        assertEquals(sync, allowing.getLastRequest());
        assertEquals("{}", sync);
    }
}
