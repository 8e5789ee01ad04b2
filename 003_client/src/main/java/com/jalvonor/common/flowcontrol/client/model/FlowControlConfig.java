/*
 * Root configuration object that pairs the client-side parameters with the server-side parameters;
 * both references stay null until their setters are called, so readers must check them before use.
 */
package com.jalvonor.common.flowcontrol.client.model;

import common.base.tools.AbstractPrintable;

/**
 * 配置根节点
 * 服务端及客户端配置
 *
 */
public class FlowControlConfig extends AbstractPrintable {

    /**
     * 客户端参数
     */
    private FlowControlConfigClient client;

    /**
     * 服务器参数
     */
    private FlowControlConfigServer server;

    public FlowControlConfigClient getClient() {
        return client;
    }

    public void setClient(FlowControlConfigClient client) {
        this.client = client;
    }

    public FlowControlConfigServer getServer() {
        return server;
    }

    public void setServer(FlowControlConfigServer server) {
        this.server = server;
    }
}
