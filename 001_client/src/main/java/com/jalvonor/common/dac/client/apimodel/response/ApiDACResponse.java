/*
 * Access-check reply holding a return code, an error code and a message. The async callback
 * receives it as is, while the sync check turns a refusal into an ApiException carrying these
 * three values.
 */
package com.jalvonor.common.dac.client.apimodel.response;

import java.io.Serializable;

public class ApiDACResponse implements Serializable {
    private int retCode;
    private int errCode;
    private String errMsg;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
