/*
 * Tests @WebApiRateLimit inside a small Spring MVC context. Requests to an annotated handler are
 * counted per client, with the request path as the configured key, and a client over the limit
 * gets HTTP 429. A second test calls an annotated method directly on the bean and expects the
 * method's own ApiException to come out unchanged. Each test starts a stub flow-control server and
 * initializes the static FlowControlClient with a config built by FlowControlClientTest's helpers.
 */
package com.jalvonor.common.flowcontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvonor.common.flowcontrol.client.constant.EFlowControlResultCode;
import com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol.FlowControlClient;
import com.jalvonor.common.flowcontrol.client.web.annotation.WebApiRateLimit;
import com.jalvonor.common.flowcontrol.client.web.annotation.processor.WebApiRateLimitInterceptor;

import common.base.tools.exception.ApiException;

import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import stubs.flowcontrol.FlowControlStubServer;

@SpringJUnitWebConfig(WebApiRateLimitTest.Config.class)
class WebApiRateLimitTest {

    @Configuration
    @EnableWebMvc
    @EnableAspectJAutoProxy
    static class Config {
        @Bean
        WebApiRateLimitInterceptor webApiRateLimitInterceptor() {
            return new WebApiRateLimitInterceptor();
        }

        @Bean
        HelloController helloController() {
            return new HelloController();
        }
    }

    @RestController
    static class HelloController {
        @WebApiRateLimit
        @GetMapping("/hello")
        public String hello(HttpServletRequest request, HttpServletResponse response) {
            return "hello";
        }

        @WebApiRateLimit
        @GetMapping("/film")
        public String film(HttpServletRequest request, HttpServletResponse response) throws ApiException {
            throw new ApiException(1, 404, "no such film");
        }
    }

    @Autowired
    WebApplicationContext context;

    @TempDir
    Path dir;

    @Test
    void tooManyRequestsPerClient() throws Exception {
        FlowControlStubServer server = new FlowControlStubServer(0).start();
        try {
            FlowControlClientTest.assertCode(EFlowControlResultCode.SUCCESS,
                    FlowControlClient.init(FlowControlClientTest.config(dir, server.getPort(), FlowControlClientTest.item("/hello", 2, 1, 0))));
            MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
            for (int i = 0; i < 2; i++) {
                mvc.perform(get("/hello").header("X-Forwarded-For", "client-a")).andExpect(status().isOk());
            }
            // The third request from client-a exceeds the limit of 2 and is answered 429.
            mvc.perform(get("/hello").header("X-Forwarded-For", "client-a")).andExpect(status().isTooManyRequests());
            // The X-Forwarded-For value is what gets counted, so client-b starts from zero while
            // client-a is already refused.
            mvc.perform(get("/hello").header("X-Forwarded-For", "client-b")).andExpect(status().isOk());
        } finally {
            server.stop();
        }
    }

    @Test
    void annotatedMethodsOwnApiExceptionPassesThrough() throws Exception {
        FlowControlStubServer server = new FlowControlStubServer(0).start();
        try {
            // The init result is not checked here. The single call stays within the limit of 2, so
            // only the method's own exception can come out.
            FlowControlClient.init(FlowControlClientTest.config(dir, server.getPort(), FlowControlClientTest.item("/film", 2, 1, 0)));
            ApiException e = assertThrows(ApiException.class, () -> context.getBean(HelloController.class)
                    .film(new MockHttpServletRequest("GET", "/film"), new MockHttpServletResponse()));
            // The ApiException keeps the handler's error code and message rather than being
            // replaced by a rate-limit result.
            assertEquals(404, e.getErrCode());
            assertEquals("no such film", e.getMessage());
        } finally {
            server.stop();
        }
    }
}
