/*
 * Result codes of the flow-control client, each pairing a return code, an error code and a
 * message. Return codes repeat (OUT_OF_LIMIT and NOT_CONFIG are both 1, INIT_ERROR and HTTP_ERROR
 * both -1). Only the error codes 0 to 1004 tell results apart, and the tests compare those.
 */
package com.jalvonor.common.flowcontrol.client.constant;

/**
 * 返回码
 *
 */
public enum EFlowControlResultCode {

    SUCCESS(0, 0, "Success"),
    OUT_OF_LIMIT(1, 1001, "Out of limit"),
    INIT_ERROR(-1, 1002, "Flow control client not initialized"),
    HTTP_ERROR(-1, 1003, "Flow control server can't be reached"),
    NOT_CONFIG(1, 1004, "Flow control key not configured");

    private final int returnCode;
    private final int errorCode;
    private final String message;

    EFlowControlResultCode(int returnCode, int errorCode, String message) {
        this.returnCode = returnCode;
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
