/*
 * Static helpers that build WebApiBaseResponse and WebApiResponse objects from raw codes or from
 * an EFlowControlResultCode constant. The plain builders carry only the return code, error code
 * and message. buildResponseOutOfLimit also attaches a FlowControlBaseRsp that names the appId and
 * the keys that hit the limit.
 */
package com.jalvonor.common.flowcontrol.client.service;

import com.jalvonor.common.flowcontrol.client.constant.EFlowControlResultCode;
import com.jalvonor.common.flowcontrol.client.model.FlowControlBaseRsp;

import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.http.model.response.WebApiResponse;

/**
 * 响应体
 *
 */
public class ResponseBuilder {

    /**
     * 返回不带数据
     * @param retCode
     * @param errCode
     * @param message
     * @return
     */
    public static WebApiBaseResponse buildResponse(int retCode, int errCode, String message) {
        WebApiBaseResponse response = new WebApiBaseResponse();
        // An error code of 0 forces the return code to 0 whatever retCode says, so (5, 0, "ok")
        // yields retCode 0; any non-zero error code keeps the given retCode.
        if (0 == errCode) {
            response.setRetCode(0);
        } else {
            response.setRetCode(retCode);
        }

        response.setErrCode(errCode);
        response.setMessage(message);
        return response;
    }

    /**
     * 返回不带数据
     * @param retCode 返回码对象
     * @return 返回bean
     */
    public static WebApiBaseResponse buildResponse(EFlowControlResultCode retCode) {
        // Delegates to the raw-code overload, so the zero-error-code rule applies to enum values
        // too.
        return buildResponse(retCode.getReturnCode(), retCode.getErrorCode(), retCode.getMessage());
    }

    /**
     * 带数据返回
     * @param retCode
     * @return
     */
    @SuppressWarnings("all")
    public static WebApiResponse buildResponseWithResult(EFlowControlResultCode retCode) {
        // Unlike buildResponse, this copies the return code unchanged even when the error code is
        // 0, and it leaves the result empty.
        WebApiResponse response = new WebApiResponse();
        response.setRetCode(retCode.getReturnCode());
        response.setErrCode(retCode.getErrorCode());
        response.setMessage(retCode.getMessage());
        return response;
    }

    /**
     * 超出限制值响应
     * @param appId 业务appId
     * @param l1 一键值
     * @param l2 二键值
     * @return
     */
    public static WebApiResponse buildResponseOutOfLimit(String appId, String l1, String l2) {
        WebApiResponse<FlowControlBaseRsp> response = new WebApiResponse<>();
        response.setRetCode(EFlowControlResultCode.OUT_OF_LIMIT.getReturnCode());
        response.setErrCode(EFlowControlResultCode.OUT_OF_LIMIT.getErrorCode());
        response.setMessage(EFlowControlResultCode.OUT_OF_LIMIT.getMessage());
        FlowControlBaseRsp flowControlBaseRsp = new FlowControlBaseRsp();
        flowControlBaseRsp.setAppId(appId);
        flowControlBaseRsp.setL1Key(l1);
        flowControlBaseRsp.setL2Key(l2);
        response.setResult(flowControlBaseRsp);

        return response;
    }
}
