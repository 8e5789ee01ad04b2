/*
 * Holds shared integer constants: the HTTP status for an exceeded limit, the async request-mode
 * flag, and the two counter mode codes.
 */
package com.jalvonor.common.flowcontrol.client.constant;

/**
 * 常量
 *
 */
public class FlowControlConstant {

    public static final int HTTP_CODE_TOO_MANY_REQUESTS = 429; //超过限制值http code
    public static final int REQUEST_MODE_ASYNC = 1; //异步调用模式
    /**
     * REQUEST_MODE_ASYNC and MODE_COUNTER both equal 1, so a value only has meaning when compared
     * within its own group.
     */
    public static final int MODE_COUNTER = 1;
    public static final int MODE_UNIQUE_COUNTER = 2;
}
