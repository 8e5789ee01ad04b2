/*
 * Applies rate limiting around every method carrying the annotation. The API name comes from the
 * annotation or, when that is empty, from the request path; a lookup turns it into a flow-control
 * key, and the call is counted against that key and the caller's remote host. Over the limit, the
 * method is skipped, the response gets the too-many-requests status and null is returned. Without
 * a key the method runs unchecked. Failures other than ApiException are logged and replaced by a
 * generic ApiException.
 */
package com.jalvonor.common.flowcontrol.client.web.annotation.processor;

import com.google.common.base.Strings;
import com.jalvonor.common.flowcontrol.client.constant.FlowControlConstant;
import com.jalvonor.common.flowcontrol.client.service.impl.flowcontrol.FlowControlClient;
import com.jalvonor.common.flowcontrol.client.web.annotation.WebApiRateLimit;

import common.base.tools.exception.ApiException;
import common.web.tools.http.HttpTools;
import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.webapi.processor.WebApiCallInterceptor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Aspect
public class WebApiRateLimitInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(WebApiCallInterceptor.class);

    @Pointcut("@annotation(com.jalvonor.common.flowcontrol.client.web.annotation.WebApiRateLimit)")
    public void webApiRateLimit() {
    }
    @Around("webApiRateLimit() && @annotation(webApiRateLimit)")
    public Object apiRun(ProceedingJoinPoint pjp, WebApiRateLimit webApiRateLimit) throws ServletException, IOException, ApiException {

        // Taken before the try block, so a missing or wrongly typed first argument escapes
        // unwrapped rather than becoming the generic error.
        HttpServletRequest request = getRequest(pjp);
        String apiName = webApiRateLimit.name();
        if (Strings.isNullOrEmpty(apiName)) {
            apiName = HttpTools.getApiPath(request);
        }
        try {
            String clientIp = HttpTools.getRemoteHost(request);
            String flowControlKey = FlowControlClient.getFlowControlApi(apiName);
            // A null or empty key means no limit is configured for this API, so the method simply
            // proceeds.
            if(!Strings.isNullOrEmpty(flowControlKey)) {
                WebApiBaseResponse resp = FlowControlClient.counter(flowControlKey, clientIp);
                if (FlowControlClient.isOutOfLimit(resp)) {
                    // Too Many Requests
                    HttpServletResponse response = getResponse(pjp);
                    response.setStatus(FlowControlConstant.HTTP_CODE_TOO_MANY_REQUESTS);
                    // The annotated method never runs; its caller receives null and the status set
                    // above.
                    return null;
                }
            }
            return pjp.proceed();
        } catch (ApiException e) {
            // Rethrown as is so ApiExceptions from the counter or the method keep their own codes.
            throw e;
        } catch (Throwable throwable) {
            logger.error("API:[{}] Exception:[{}]", apiName, throwable.toString());
            throw new ApiException(-999, -999, "Internal error");
        }
    }
    // Annotated methods are expected to take the request as first and the response as second argument
    public HttpServletRequest getRequest(JoinPoint jp) {
        return (HttpServletRequest) (jp.getArgs()[0]);
    }
    public HttpServletResponse getResponse(JoinPoint jp) {
        return (HttpServletResponse) (jp.getArgs()[1]);
    }

}
