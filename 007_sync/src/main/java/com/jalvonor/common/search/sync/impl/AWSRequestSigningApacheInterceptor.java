/*
 * Adapts an Apache HttpClient request to AWS SDK signing. process copies the request into a
 * DefaultRequest, has the signer add its headers using credentials taken from the provider, and
 * writes the resulting header set back onto the request. The only state is the service name,
 * signer and provider given at construction; nothing is kept between requests.
 */
package com.jalvonor.common.search.sync.impl;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.Signer;
import com.amazonaws.http.HttpMethodName;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * Signs each outgoing request with the given AWS signer (e.g. AWS4Signer for the "es" service):
 * method, path, query parameters, headers, body and target host go into a signable request, and
 * the signed headers (Authorization, X-Amz-Date, ...) are copied back onto the request.
 */
public class AWSRequestSigningApacheInterceptor implements HttpRequestInterceptor {

    private final String service;
    private final Signer signer;
    private final AWSCredentialsProvider awsCredentialsProvider;

    public AWSRequestSigningApacheInterceptor(String service, Signer signer, AWSCredentialsProvider awsCredentialsProvider) {
        this.service = service;
        this.signer = signer;
        this.awsCredentialsProvider = awsCredentialsProvider;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        URIBuilder uriBuilder;
        try {
            // The request line carries only the path and query, not the host, so the host is taken
            // from the context below.
            uriBuilder = new URIBuilder(request.getRequestLine().getUri());
        } catch (URISyntaxException e) {
            // process may only throw HttpException or IOException, so a URISyntaxException is
            // wrapped as an IOException.
            throw new IOException("Invalid URI", e);
        }
        DefaultRequest<?> signableRequest = new DefaultRequest<>(service);
        // HttpClient stores the target host in the context; when it is absent, no endpoint is set
        // on the signable request.
        HttpHost host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
        if (host != null) {
            signableRequest.setEndpoint(URI.create(host.toURI()));
        }
        signableRequest.setHttpMethod(HttpMethodName.fromValue(request.getRequestLine().getMethod()));
        signableRequest.setResourcePath(uriBuilder.getPath());
        Map<String, List<String>> parameters = new HashMap<>();
        // Values under a repeated query name go into one list, so for a=1&a=2 both values reach
        // the signer.
        for (NameValuePair pair : uriBuilder.getQueryParams()) {
            parameters.computeIfAbsent(pair.getName(), name -> new ArrayList<>()).add(pair.getValue());
        }
        signableRequest.setParameters(parameters);
        Map<String, String> headers = new HashMap<>();
        for (Header header : request.getAllHeaders()) {
            // Headers are keyed by name, so among several headers with the same name only the last
            // value is kept.
            headers.put(header.getName(), header.getValue());
        }
        signableRequest.setHeaders(headers);
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = entityRequest.getEntity();
            if (entity != null) {
                // Reading a non-repeatable body for the signature would use it up. The buffered
                // copy is put back on the request so the same bytes are still sent.
                if (!entity.isRepeatable()) {
                    entity = new BufferedHttpEntity(entity);
                    entityRequest.setEntity(entity);
                }
                signableRequest.setContent(entity.getContent());
            }
        }

        // Credentials are fetched from the provider on every request, so credentials it refreshes
        // are used by the next request.
        signer.sign(signableRequest, awsCredentialsProvider.getCredentials());

        List<Header> signedHeaders = new ArrayList<>();
        for (Map.Entry<String, String> header : signableRequest.getHeaders().entrySet()) {
            signedHeaders.add(new BasicHeader(header.getKey(), header.getValue()));
        }
        // setHeaders replaces every header on the request with the signed map, which holds the
        // original headers plus those the signer added; headers collapsed by name above stay
        // collapsed.
        request.setHeaders(signedHeaders.toArray(new Header[0]));
    }
}
