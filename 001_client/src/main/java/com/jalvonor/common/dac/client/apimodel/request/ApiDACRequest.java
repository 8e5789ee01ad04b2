/*
 * Empty request body for the access check; the client test expects it to be sent as {}.
 */
package com.jalvonor.common.dac.client.apimodel.request;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class ApiDACRequest implements Serializable {
}
