/*
 * Caller identity, an app id and an app key, that both counter request bodies inherit, so each
 * call carries it next to its own fields.
 */
package com.jalvonor.common.flowcontrol.client.model;

import common.base.tools.AbstractPrintable;

/**
 * 业务标识: appId及appKey
 */
public class FlowControlBase extends AbstractPrintable {

    private String appId;

    private String appKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
