package com.jalvonor.common.search.api.impl;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.Signer;

/**
 * The search-sync part's signing interceptor under the name DefaultSearchApi uses.
 */
public class AWSRequestSigningApacheInterceptor extends com.jalvonor.common.search.sync.impl.AWSRequestSigningApacheInterceptor {

    public AWSRequestSigningApacheInterceptor(String service, Signer signer, AWSCredentialsProvider awsCredentialsProvider) {
        super(service, signer, awsCredentialsProvider);
    }
}
