package com.jalvonor.common.examples.flowcontrol;

import com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol.FlowControlClient;
import com.jalvonor.common.flowcontrol.client.web.annotation.WebApiRateLimit;
import com.jalvonor.common.flowcontrol.client.web.annotation.processor.WebApiRateLimitInterceptor;

import common.web.tools.http.HttpTools;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A Spring Boot web app whose GET /api/hello is rate-limited per client address by @WebApiRateLimit (key "hello" in the
 * flow-control config file given as first argument, which points at the flow-control stand-in).
 */
@SpringBootApplication(scanBasePackageClasses = {RateLimitWebExample.class, WebApiRateLimitInterceptor.class})
@EnableAspectJAutoProxy
public class RateLimitWebExample {

    /** Initialises the flow-control client from the file named by the first plain argument, before the web server starts. */
    public RateLimitWebExample(ApplicationArguments arguments) {
        List<String> files = arguments.getNonOptionArgs();
        System.out.println("FlowControlClient.init: " + FlowControlClient.init(files.isEmpty() ? "flowcontrol.json" : files.get(0)));
    }

    public static void main(String[] args) {
        SpringApplication.run(RateLimitWebExample.class, args);
    }

    @RestController
    public static class HelloController {
        @WebApiRateLimit(name = "hello")
        @GetMapping("/api/hello")
        public String hello(HttpServletRequest request, HttpServletResponse response) {
            return "hello " + HttpTools.getRemoteHost(request);
        }
    }
}
