/*
 * Posts a request body as JSON and blocks for the reply, converted to the given type, through one
 * RestTemplate shared by all callers.
 */
package com.jalvonor.common.dac.client.restcall;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RestCallSync {
    private static Logger logger = LoggerFactory.getLogger(RestCallSync.class);
    private static RestTemplate template = null;

    /**
     * Synchronized so that threads racing on the first call build only one template and connection
     * pool.
     */
    private static synchronized RestTemplate getRestClient() {
        if (template == null)
            template = new RestTemplate(RestCallClient.SyncHttpFactory());
        return template;
    }

    /**
     * Returns null when the server sends an empty body.
     */
    public static <REQ, RSP> RSP postSync(String url, REQ request, Class<RSP> returnType) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<REQ> entity = new HttpEntity<REQ>(request, headers);

            return getRestClient().postForObject(url, entity, returnType);
        } catch (RestClientException e) {
            // Logs the error and rethrows the same exception unchanged.
            logger.error("RestTemplate:{}", e);
            throw e;
        }
    }
}
