/*
 * Sends JSON POST requests through a single lazily built RestTemplate and turns client failures
 * into a null result.
 */
package com.jalvonor.common.flowcontrol.client.service.impl.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * http 同步restclient
 *
 */
public class RestCallSync {

    private static Logger logger = LoggerFactory.getLogger(RestCallSync.class);

    private static RestTemplate template = null;

    /**
     * Synchronized so that concurrent first calls build only one template; the template captures
     * RestCallClient's settings at that moment and keeps them.
     */
    private static synchronized RestTemplate getRestClient() {
        if (template == null) {
            template = new RestTemplate(RestCallClient.SyncHttpFactory());
        }
        return template;
    }

    /**
     * 同步post请求
     *
     * @param url
     * @param request
     * @param returnType
     * @param <REQ> 请求类型
     * @param <RSP> 返回类型
     * @return
     */
    public static <REQ, RSP> RSP postSync(String url, REQ request, Class<RSP> returnType) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<REQ> entity = new HttpEntity<>(request, headers);
            return getRestClient().postForObject(url, entity, returnType);
        } catch (RestClientException e) {
            // Any RestClientException ends here, including connection failures and error statuses
            // under RestTemplate's default handler, so callers get null and must check for it.
            logger.error("RestTemplate:{}", e);
            return null;
        }
    }
}
