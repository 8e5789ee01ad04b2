/*
 * Serializable response type that declares no fields or methods of its own.
 */
package com.jalvonor.common.lac.client.apimodel.response;

import java.io.Serializable;

public class ApiLACResponse implements Serializable {
}
