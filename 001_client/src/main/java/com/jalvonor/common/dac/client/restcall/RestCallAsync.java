/*
 * Sends a request as a non-blocking JSON POST and returns a ListenableFuture of the typed response
 * entity. Every call shares one AsyncRestTemplate, which is kept in a static field and built on
 * first use from RestCallClient's async factory.
 */
package com.jalvonor.common.dac.client.restcall;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.AsyncRestTemplate;

@SuppressWarnings("deprecation")
public class RestCallAsync {
    private static AsyncRestTemplate template = null;

    /**
     * Synchronized, so two first calls at the same moment still create only one template.
     */
    private static synchronized AsyncRestTemplate getRestClient() {
        if (template == null)
            template = new AsyncRestTemplate(RestCallClient.AsyncHttpFactory());
        return template;
    }

    public static <REQ, RSP> ListenableFuture<ResponseEntity<RSP>> postAsync(String url, REQ request, Class<RSP> returnType) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<REQ> entity = new HttpEntity<REQ>(request, headers);

        return getRestClient().postForEntity(url, entity, returnType);
    }
}
